/*
 * Stand-in for the account and dictation server at BuildConfig.ACCOUNT_ORIGIN, which cannot be had
 * here. It keeps accounts and sessions in memory and recognises speech for real with Debian's
 * pocketsphinx (en-us model). It listens on 127.0.0.1 at the port of the tortedex.origin setting.
 * Start it alone with the README's server command.
 */
package app.tortedex.dictation.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountServer extends Dispatcher {
  /** The app's origin setting; the server listens on its port. */
  public static final String ORIGIN = System.getProperty("tortedex.origin", "http://127.0.0.1:8787");
  /** How long a new session lives, in seconds (default 30 days), so that expiry can be tried. */
  public static final String LIFETIME = "tortedex.stub.lifetimeSeconds";

  private static MockWebServer running;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
  private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();

  public static void main(String[] args) throws IOException, InterruptedException {
    start();
    System.out.println("Stand-in server on " + ORIGIN);
    Thread.currentThread().join();
  }

  /** Starts the server once per process; a port already taken by an earlier start is kept. */
  public static synchronized void start() throws IOException {
    if (running != null) return;
    MockWebServer server = new MockWebServer();
    server.setDispatcher(new AccountServer());
    try {
      server.start(InetAddress.getByName("127.0.0.1"), HttpUrl.get(ORIGIN).port());
    } catch (BindException taken) {
      return;
    }
    running = server;
  }

  /** The running server, whose recorded requests the tests read; null when another start holds the port. */
  public static MockWebServer server() { return running; }

  @Override public MockResponse dispatch(RecordedRequest request) {
    try {
      String route = request.getMethod() + " " + request.getRequestUrl().encodedPath();
      switch (route) {
        case "POST /v1/auth/signup": return signUp(body(request));
        case "POST /v1/auth/sign-in": return signIn(body(request));
        case "GET /v1/auth/session":
        case "DELETE /v1/auth/session":
        case "GET /v1/dictation/stream":
        case "POST /v1/dictation":
        case "POST /v1/meeting-transcripts":
          break;
        default: return error(404, "NOT_FOUND");
      }
      String token = bearer(request);
      Object[] session = token == null ? null : sessions.get(token);
      if (session != null && Instant.now().isAfter((Instant) session[1])) {
        sessions.remove(token);
        session = null;
      }
      if (session == null) return error(401, "UNAUTHORIZED");
      switch (route) {
        case "GET /v1/auth/session":
          String[] account = accounts.get((String) session[0]);
          return json(200, new JSONObject().put("account", account(account))
              .put("expiresAt", session[1].toString()));
        case "DELETE /v1/auth/session":
          sessions.remove(token);
          return new MockResponse().setResponseCode(204);
        case "GET /v1/dictation/stream":
          return new MockResponse().withWebSocketUpgrade(new Stream());
        case "POST /v1/dictation":
          String text = String.join(" ", recognise(request.getBody().readByteArray(), false));
          return text.isEmpty() ? error(422, "TRANSCRIPT_EMPTY") : json(200, new JSONObject().put("text", text));
        default:
          return meeting(request.getBody().readByteArray());
      }
    } catch (JSONException | IOException | InterruptedException failure) {
      return error(400, "BAD_REQUEST");
    }
  }

  private MockResponse signUp(JSONObject body) throws JSONException {
    String email = body.optString("email").trim(), password = body.optString("password");
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email.length() > 254
        || password.codePointCount(0, password.length()) < 12) {
      return error(400, "INVALID_ACCOUNT_DETAILS");
    }
    String id = "acct_" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    if (accounts.putIfAbsent(email, new String[] {id, email, password}) != null) {
      return error(409, "ACCOUNT_EXISTS");
    }
    return session(201, email);
  }

  private MockResponse signIn(JSONObject body) throws JSONException {
    String[] account = accounts.get(body.optString("email").trim());
    if (account == null || !account[2].equals(body.optString("password"))) {
      return error(401, "INVALID_CREDENTIALS");
    }
    return session(200, account[1]);
  }

  private MockResponse session(int code, String email) throws JSONException {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    Instant expiresAt = Instant.now().plus(Duration.ofSeconds(
        Long.getLong(LIFETIME, Duration.ofDays(30).toSeconds())));
    sessions.put(token, new Object[] {email, expiresAt});
    return json(code, new JSONObject().put("account", account(accounts.get(email)))
        .put("token", token).put("expiresAt", expiresAt.toString()));
  }

  private static JSONObject account(String[] account) throws JSONException {
    return new JSONObject().put("id", account[0]).put("email", account[1]);
  }

  /** One segment per recognised utterance, all from one speaker: voices are not told apart. */
  private MockResponse meeting(byte[] audio) throws IOException, InterruptedException, JSONException {
    JSONArray segments = new JSONArray();
    List<String> text = new ArrayList<>();
    for (String line : recognise(audio, true)) {
      String[] utterance = line.split("\t");
      segments.put(new JSONObject().put("speaker", "speaker_0")
          .put("startMs", Long.parseLong(utterance[0])).put("text", utterance[1]));
      text.add(utterance[1]);
    }
    if (text.isEmpty()) return error(422, "TRANSCRIPT_EMPTY");
    return json(200, new JSONObject().put("text", String.join(" ", text))
        .put("segments", segments).put("durationMs", audio.length / 32L));
  }

  /**
   * Runs pocketsphinx on 16 kHz mono 16-bit PCM and returns one line per utterance; with times,
   * each line is "startMs TAB text", the start of its first word.
   */
  static List<String> recognise(byte[] audio, boolean times) throws IOException, InterruptedException {
    Path file = Files.createTempFile("speech", ".raw");
    try {
      Files.write(file, audio);
      List<String> command = new ArrayList<>(List.of("pocketsphinx_continuous", "-infile",
          file.toString(), "-logfn", "/dev/null"));
      if (times) command.addAll(List.of("-time", "yes"));
      Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
      process.getOutputStream().close();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      process.waitFor();
      List<String> utterances = new ArrayList<>();
      String text = null;
      long start = -1;
      for (String line : output.split("\n")) {
        String[] word = line.trim().split(" ");
        if (times && word.length == 4 && word[1].matches("[0-9.]+")) {
          if (start < 0 && !word[0].startsWith("<") && !word[0].startsWith("[")) {
            start = Math.round(Double.parseDouble(word[1]) * 1000);
          }
          continue;
        }
        if (text != null && times) utterances.add(Math.max(start, 0) + "\t" + text);
        text = line.trim().isEmpty() ? null : line.trim();
        start = -1;
        if (text != null && !times) utterances.add(text);
      }
      if (text != null && times) utterances.add(Math.max(start, 0) + "\t" + text);
      return utterances;
    } finally {
      Files.deleteIfExists(file);
    }
  }

  /** Takes PCM frames until the client's "finish", then answers with the transcript. */
  private static final class Stream extends WebSocketListener {
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();

    @Override public void onOpen(WebSocket socket, Response response) {
      socket.send("{\"type\":\"ready\"}");
    }

    @Override public void onMessage(WebSocket socket, ByteString bytes) {
      audio.writeBytes(bytes.toByteArray());
    }

    @Override public void onMessage(WebSocket socket, String message) {
      try {
        if (!"finish".equals(new JSONObject(message).optString("type"))) return;
        String text = String.join(" ", recognise(audio.toByteArray(), false));
        socket.send(text.isEmpty()
            ? new JSONObject().put("type", "error").put("code", "TRANSCRIPT_EMPTY").toString()
            : new JSONObject().put("type", "final").put("text", text).toString());
      } catch (JSONException | IOException | InterruptedException failure) {
        socket.close(1011, null);
      }
    }
  }

  private static JSONObject body(RecordedRequest request) throws JSONException {
    return new JSONObject(request.getBody().readUtf8());
  }

  private static String bearer(RecordedRequest request) {
    String header = request.getHeader("Authorization");
    return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
  }

  private static MockResponse error(int code, String error) {
    try {
      return json(code, new JSONObject().put("error", new JSONObject().put("code", error)));
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static MockResponse json(int code, JSONObject body) {
    return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
        .setBody(body.toString());
  }
}
