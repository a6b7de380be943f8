/*
 * Stores each meeting as one encrypted file in no-backup storage, with one subdirectory per scope.
 * save turns title, notes, creation time and transcript into JSON, seals it with a fixed key alias
 * and a label made of the scope string plus the entry id, and writes it through AtomicFile. load
 * reads the file back and opens it with the same label. recent lists the file names that match the
 * id pattern, newest first, and loads up to 50 of them to build summaries.
 */
package app.tortedex.dictation;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class MeetingArchive {
    /**
     * Also caps the transcript response body in MeetingCapture, so anything the archive receives
     * fits the size check in load.
     */
    static final int MAX_RESPONSE = 4 * 1024 * 1024;
    private static final String KEY_ALIAS = "r-to-page-meetings-v1";
    private final File directory;
    private final String scope;

    MeetingArchive(Context context, String scope) {
        directory = new File(new File(context.getNoBackupFilesDir(), "meetings"), scope);
        // Part of the label passed to both seal and open, so save and load must build it the same
        // way.
        this.scope = DeviceSettings.ORIGIN + "|meetings|" + scope;
    }

    Entry save(String title, String notes, JSONObject transcript)
            throws IOException, JSONException, GeneralSecurityException {
        final var now = System.currentTimeMillis();
        // The id starts with the 13-digit millisecond time, which lets recent sort by file name
        // alone.
        final var id = now + "-" + UUID.randomUUID();
        final var entry = new Entry(id, title, notes, now, transcript);
        final var plain = new JSONObject()
                .put("title", title)
                .put("notes", notes)
                .put("createdAt", now)
                .put("transcript", transcript)
                .toString().getBytes(StandardCharsets.UTF_8);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Could not create meeting archive");
        try {
            final var encrypted = EncryptedStorage.seal(KEY_ALIAS, scope + "|" + id, plain);
            var atomic = file(id);
            var stream = atomic.startWrite();
            // failWrite drops the partial file before the error is rethrown, so a failed save
            // leaves any earlier file with this name untouched.
            try { stream.write(encrypted); atomic.finishWrite(stream); } catch (IOException | RuntimeException e) { atomic.failWrite(stream); throw e; }
        } finally { Arrays.fill(plain, (byte) 0); }
        return entry;
    }

    List<Summary> recent() {
        // The pattern is 13 digits, a hyphen and 36 UUID characters, so stray or temporary files
        // are skipped. The name list is null when the directory does not exist yet.
        final String[] names = directory.list((dir, name) -> name.matches("[0-9]{13}-[a-f0-9-]{36}\\.bin"));
        if (names == null) return Collections.emptyList();
        // For equal-length digit prefixes, descending string order is newest-first time order.
        Arrays.sort(names, Comparator.reverseOrder());
        List<Summary> entries = new ArrayList<>();
        for (String name : names) {
            if (entries.size() >= 50) break;
            final String id = name.substring(0, name.length() - 4);
            try { Entry entry = load(id); entries.add(new Summary(id, entry.title(), entry.createdAt())); }
            catch (IOException | GeneralSecurityException | JSONException ignored) { /* Skip unreadable entries so the rest are still listed. */ }
        }
        return entries;
    }

    Entry load(String id) throws IOException, GeneralSecurityException, JSONException {
        var stored = file(id);
        // Rejects files over 4,194,304 + 8,192 = 4,202,496 bytes before reading them, leaving room
        // for encryption overhead around the plaintext.
        if (stored.getBaseFile().length() > MAX_RESPONSE + 8_192L) throw new IOException("Oversized entry");
        final byte[] plain = EncryptedStorage.open(KEY_ALIAS, scope + "|" + id, stored.readFully());
        try {
            final var root = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            return new Entry(id, root.getString("title"), root.getString("notes"), root.getLong("createdAt"), root.getJSONObject("transcript"));
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    void remove(Entry entry) { file(entry.id()).delete(); }

    private AtomicFile file(String id) { return new AtomicFile(new File(directory, id + ".bin")); }

    record Summary(String id, String title, long createdAt) {}
    record Entry(String id, String title, String notes, long createdAt, JSONObject transcript) {}
}
