/*
 * Provides one shared HTTP client and static helpers for talking to the dictation server. The
 * helpers build requests against DeviceSettings.ORIGIN, create sign-in, sign-up and session calls,
 * read size-limited JSON bodies and map server error codes to string resources. Calls are returned
 * without being executed, so callers decide how to run them.
 */
package app.tortedex.dictation;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/** Shared HTTP client, request building, and error-code mapping for the dictation server. */
final class Gateway {
  private static final MediaType JSON = MediaType.get("application/json");
  static final MediaType PCM = MediaType.get("application/octet-stream");
  /**
   * Connections time out after 6 seconds and whole calls after 18. Redirects are not followed, and
   * failed connections are not retried, so each failure reaches the caller.
   */
  static final OkHttpClient HTTP = new OkHttpClient.Builder()
      .connectTimeout(6, TimeUnit.SECONDS).callTimeout(18, TimeUnit.SECONDS)
      .followRedirects(false).followSslRedirects(false)
      .retryOnConnectionFailure(false).build();

  private Gateway() {}

  /**
   * The path resolves against the server origin. An empty language adds no query parameter, and a
   * null token sends no Authorization header; language itself must not be null.
   */
  static Request.Builder request(String path, String bearerToken, String language) {
    HttpUrl url = DeviceSettings.ORIGIN.resolve(path);
    if (!language.isEmpty()) url = url.newBuilder().addQueryParameter("language", language).build();
    Request.Builder request = new Request.Builder().url(url);
    if (bearerToken != null) request.header("Authorization", "Bearer " + bearerToken);
    return request;
  }

  /**
   * signUp chooses the endpoint. Credentials go in a JSON body with no bearer token.
   */
  static Call authenticate(boolean signUp, String email, String password)
      throws JSONException {
    JSONObject body = new JSONObject().put("email", email).put("password", password);
    return HTTP.newCall(request("/v1/auth/" + (signUp ? "signup" : "sign-in"), null, "")
        .post(RequestBody.create(body.toString(), JSON)).build());
  }

  /**
   * The same session path serves both a GET for account details and a DELETE.
   */
  static Call account(String bearerToken, boolean delete) {
    Request.Builder request = request("/v1/auth/session", bearerToken, "");
    return HTTP.newCall((delete ? request.delete() : request.get()).build());
  }

  /**
   * peekBody reads up to limit + 1 bytes without consuming the response, so reaching that extra
   * byte proves the body is too large. For example, with a limit of 4096, a 4097-byte body throws
   * and a 4096-byte body is parsed.
   */
  static JSONObject json(Response response, long limit) throws IOException, JSONException {
    try (ResponseBody body = response.peekBody(limit + 1)) {
      if (body.contentLength() > limit) throw new IOException("Oversized server response");
      return new JSONObject(body.string());
    }
  }

  /**
   * Returns a resource for the error.code field. A missing error object yields an empty code,
   * which falls to the HTTP status: 401 gives invalid_auth, 429 gives limit_reached, and anything
   * else gives fallback.
   */
  static int errorLabel(Response response, JSONObject body, int fallback) {
    JSONObject error = body.optJSONObject("error");
    String code = error == null ? "" : error.optString("code");
    return switch (code) {
      case "INVALID_CREDENTIALS" -> R.string.invalid_credentials;
      case "INVALID_ACCOUNT_DETAILS" -> R.string.invalid_account_details;
      case "ACCOUNT_EXISTS" -> R.string.account_exists;
      case "SIGNUP_DISABLED", "INVALID_INVITE" -> R.string.signup_disabled;
      case "PRO_QUOTA_EXCEEDED" -> R.string.pro_quota_reached;
      case "MEETING_QUOTA_EXCEEDED", "MEETING_BUSY", "RATE_LIMITED" -> R.string.limit_reached;
      case "QUOTA_EXCEEDED" -> R.string.trial_quota_reached;
      case "TRANSCRIPT_EMPTY" -> R.string.no_speech;
      case "UNAUTHORIZED" -> R.string.invalid_auth;
      case "PRIVACY_UNAVAILABLE" -> R.string.privacy_unavailable;
      default -> response.code() == 401 ? R.string.invalid_auth
          : response.code() == 429 ? R.string.limit_reached : fallback;
    };
  }
}
