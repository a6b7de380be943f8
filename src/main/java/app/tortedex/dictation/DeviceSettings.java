/*
 * Keeps dictation preferences in one private SharedPreferences file and holds the signed-in
 * account session there as Base64 text of a sealed JSON document. The session is read lazily once
 * per process into static fields that every instance shares, under the class lock, and is dropped
 * when it is found expired. save and clear update that cache and the stored value together.
 * connection combines the current session token with the account origin and the chosen language.
 */
package app.tortedex.dictation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores device settings and the encrypted account session. */
final class DeviceSettings {
    static final String LANGUAGE = "language";
    static final String FLOATING_CONSENT_KEY = "floating_dictation_consent";
    static final String OVERLAY_MIC_KEY = "overlay_mic";
    static final String KEEP_DICTATION_HISTORY = "keep_dictation_history";
    static final String SESSION_KEY = "account_session";
    private static final String KEY_ALIAS = "r-to-page-session-v1";

    private static final int TOKEN_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    static final String[] LANGUAGES = {"", "el", "en"};
    static final HttpUrl ORIGIN = HttpUrl.get(BuildConfig.ACCOUNT_ORIGIN);

    /**
     * Process-wide cache shared by all instances; read and written only while holding the
     * DeviceSettings class lock.
     */
    private static Session cachedSession;
    private static boolean loaded;
    private final SharedPreferences preferences;

    DeviceSettings(Context context) {
        preferences = context.getSharedPreferences("tortedex-settings", Context.MODE_PRIVATE);
        // Removes stored entries named endpoint or token whenever either is present, so the sealed
        // session is the only stored token.
        if (preferences.contains("endpoint") || preferences.contains("token")) {
            preferences.edit().remove("endpoint").remove("token").apply();
        }
    }

    void watch(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    void unwatch(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    boolean floatingConsent() { return preferences.getBoolean(FLOATING_CONSENT_KEY, false); }

    void setFloatingConsent(boolean enabled) {
        // Floating consent and overlay mic exclude each other: enabling one turns the other off in
        // the same edit, while disabling leaves the other unchanged.
        SharedPreferences.Editor editor = preferences.edit().putBoolean(FLOATING_CONSENT_KEY, enabled);
        if (enabled) editor.putBoolean(OVERLAY_MIC_KEY, false);
        editor.apply();
    }

    boolean overlayMic() { return preferences.getBoolean(OVERLAY_MIC_KEY, false); }

    void setOverlayMic(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit().putBoolean(OVERLAY_MIC_KEY, enabled);
        if (enabled) editor.putBoolean(FLOATING_CONSENT_KEY, false);
        editor.apply();
    }

    boolean keepsDictationHistory() { return preferences.getBoolean(KEEP_DICTATION_HISTORY, true); }

    void setKeepDictationHistory(boolean enabled) { preferences.edit().putBoolean(KEEP_DICTATION_HISTORY, enabled).apply(); }

    static boolean validToken(String token) {
        // 32 bytes encode to 43 unpadded characters, which carry 258 bits, so the re-encoding
        // check rejects tokens whose two spare bits are not zero and allows one spelling per
        // 32-byte value; the decoded bytes are wiped afterwards.
        if (!token.matches("[A-Za-z0-9_-]{43}")) return false;
        byte[] bytes = Base64.decode(token, Base64.URL_SAFE);
        try { return bytes.length == 32 && Base64.encodeToString(bytes, TOKEN_FLAGS).equals(token); }
        finally { Arrays.fill(bytes, (byte) 0); }
    }

    int languageIndex() {
        int index = preferences.getInt(LANGUAGE, 0);
        // A stored index outside LANGUAGES, for example 5 or -1, falls back to index 0.
        return index < 0 || index >= LANGUAGES.length ? 0 : index;
    }

    void setLanguage(int index) {
        if (index >= 0 && index < LANGUAGES.length) preferences.edit().putInt(LANGUAGE, index).apply();
    }

    Connection connection(Session session) {
        // The language is read on each call, so a changed setting applies to the next connection
        // built.
        return new Connection(ORIGIN, session.token(), LANGUAGES[languageIndex()]);
    }

    Session session() {
        synchronized (DeviceSettings.class) {
            if (!loaded) {
                // loaded is set before reading, so a failed read, which returns null, is not
                // retried in this process.
                loaded = true;
                cachedSession = readSession();
            }
            // Expiry is checked on every call, not only at load; an expired session is removed
            // from storage together with the overlay mic setting.
            if (cachedSession != null && !cachedSession.active()) {
                cachedSession = null;
                preferences.edit().remove(SESSION_KEY).remove(OVERLAY_MIC_KEY).apply();
            }
            return cachedSession;
        }
    }

    boolean isCurrent(String token) {
        Session current = session();
        return current != null && current.token().equals(token);
    }

    private Session readSession() {
        String encoded = preferences.getString(SESSION_KEY, "");
        if (encoded.isEmpty()) return null;
        byte[] plaintext = null;
        try {
            byte[] sealed = Base64.decode(encoded, Base64.NO_WRAP);
            // The origin string is passed as the second argument here and in save alike.
            plaintext = EncryptedStorage.open(KEY_ALIAS, ORIGIN.toString(), sealed);
            JSONObject root = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            return Session.parse(root, root.getString("token"));
        } catch (IOException | GeneralSecurityException | JSONException | IllegalArgumentException ignored) {
            preferences.edit().remove(SESSION_KEY).apply();
            return null;
        } finally {
            if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
        }
    }

    void save(Session session) throws GeneralSecurityException, IOException, JSONException {
        synchronized (DeviceSettings.class) {
            if (!session.active()) throw new GeneralSecurityException("Expired session");
            // Same JSON layout that readSession and Session.parse expect: account.id,
            // account.email, token and an ISO-8601 expiresAt.
            byte[] plaintext = new JSONObject()
                .put("account", new JSONObject().put("id", session.accountId()).put("email", session.email()))
                .put("token", session.token())
                .put("expiresAt", session.expiresAt().toString())
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            try {
                byte[] sealed = EncryptedStorage.seal(KEY_ALIAS, ORIGIN.toString(), plaintext);
                String encoded = Base64.encodeToString(sealed, Base64.NO_WRAP);
                // The cache changes before the write; commit, unlike apply, reports failure
                // synchronously, and on failure the previous cached session is restored, the
                // stored value removed and an IOException thrown.
                Session previous = cachedSession;
                cachedSession = session;
                loaded = true;
                if (!preferences.edit().putString(SESSION_KEY, encoded).commit()) {
                    cachedSession = previous;
                    preferences.edit().remove(SESSION_KEY).apply();
                    throw new IOException("Session could not be saved");
                }
            } finally {
                Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    void clear(String token) {
        synchronized (DeviceSettings.class) {
            // Only the session holding this token is cleared, so a caller with an older token
            // leaves a newer session in place; isCurrent re-enters the same lock.
            if (!isCurrent(token)) return;
            cachedSession = null;
            preferences.edit().remove(SESSION_KEY).remove(OVERLAY_MIC_KEY).apply();
        }
    }

    record Session(String accountId, String email, String token, Instant expiresAt) {
        boolean active() { return expiresAt.isAfter(Instant.now()); }

        static Session parse(JSONObject root, String token) throws JSONException {
            JSONObject account = root.getJSONObject("account");
            String accountId = account.getString("id");
            String email = account.getString("email");
            // Account ids must be 1 to 64 URL-safe characters, emails non-blank and at most 254
            // characters, and the token must pass validToken.
            if (!accountId.matches("[A-Za-z0-9_-]{1,64}") || email.trim().isEmpty() || email.length() > 254 || !validToken(token)) {
                throw new JSONException("Invalid session");
            }
            try {
                return new Session(accountId, email, token, Instant.parse(root.getString("expiresAt")));
            } catch (DateTimeParseException ignored) {
                throw new JSONException("Invalid session expiry");
            }
        }
    }

    record Connection(HttpUrl endpoint, String token, String language) {}
}
