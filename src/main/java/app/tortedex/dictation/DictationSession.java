/*
 * Runs one dictation: a worker thread captures microphone audio into a fixed buffer, which is
 * streamed over a WebSocket for live partial text and a final transcript, or uploaded whole by
 * HTTP when the stream is slow, refused, broken or runs too long. Work from the capture thread and
 * network callbacks is posted to the main looper, so the buffer, counters and state change only
 * there, and stopRequested is the one field the capture thread reads. State moves from CAPTURING
 * to FINALIZING to CLOSED, and close, reached through success, fail or cancel, turns later results
 * and errors into no-ops.
 */
package app.tortedex.dictation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

final class DictationSession {

    private enum State {CAPTURING, FINALIZING, CLOSED}

    interface Listener {
        void onLevel(float level);

        void onPartial(String text);

        void onFinalizing(boolean longWait);

        void onResult(String text);

        void onError(int message);

        void onBatchCapture();
    }

    private static final MediaType AUDIO_TYPE = MediaType.get("application/octet-stream");
    /**
     * 32,000 * 120 = 3,840,000 bytes, which is 120 s of two-byte samples at 16,000 per second.
     * Capture stops at this size, so append's copy into audio never overflows.
     */
    private static final int AUDIO_LIMIT = MicrophoneInput.BYTES_PER_SECOND * 120;
    /**
     * After 27 s of capture, start's timer drops even a healthy stream for batch upload, while
     * capture keeps filling the 120 s buffer.
     */
    private static final long STREAM_LIMIT_MS = 27_000L;
    private static final long BATCH_COOLDOWN_MS = 400L;
    /**
     * Cap on a server JSON message or body, 64 * 1024 = 65,536; anything larger is treated as a
     * failure.
     */
    private static final long MAX_JSON_BYTES = 64L * 1024L;
    /**
     * One client for every session; with redirects and automatic retries off, requests go only to
     * the configured endpoint and a failed upload is reported rather than resent.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .pingInterval(12, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build();

    private final DeviceSettings.Connection connection;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Setting it ends the capture loop and marks a later microphone exception as expected rather
     * than an error.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean();
    /**
     * Keeps every captured byte, so a batch upload can resend audio the stream already took;
     * zeroed on upload and on close.
     */
    private final byte[] audio = new byte[AUDIO_LIMIT];

    private State state = State.CAPTURING;
    /**
     * Null once the session has switched to batch or closed; socket callbacks compare against it
     * to drop events from a dropped socket.
     */
    private WebSocket stream;
    private Call batch;
    private int audioSize;
    /**
     * audioSize counts buffered bytes and sentBytes the prefix already streamed, so audio buffered
     * before the ready message is sent afterwards, in order.
     */
    private int sentBytes;
    /**
     * Zero if no stream was ever cancelled, which makes enqueueBatch's wait zero.
     */
    private long streamClosedAt;
    private boolean streamReady;
    private boolean awaitingStreamFinal;
    /**
     * Set only after the last chunk is appended, since posts from one thread run in order; an
     * upload needs it so the whole recording is sent.
     */
    private boolean captureFinished;

    DictationSession(DeviceSettings.Connection connection, Listener listener) {
        this.connection = connection;
        this.listener = listener;
    }

    void start(Executor microphone) {
        stream = HTTP.newWebSocket(
                request("dictation", "stream").build(),
                new RealtimeListener());
        // Both timers fall back to batch, after 5.5 s without a ready message and after
        // STREAM_LIMIT_MS while still capturing; during capture useBatch only notifies the
        // listener and the upload waits for onCaptureFinished.
        main.postDelayed(() -> {
            if (!streamReady && stream != null) useBatch();
        }, 5_500L);
        main.postDelayed(() -> {
            if (state == State.CAPTURING && stream != null) {
                useBatch();
            }
        }, STREAM_LIMIT_MS);
        microphone.execute(this::capture);
    }

    /**
     * Only stops capture; the session ends when onCaptureFinished, posted after the loop exits,
     * sends the audio. If nothing has closed the session 4 s later, onFinalizing(true) follows.
     */
    void finish() {
        if (state != State.CAPTURING) return;
        state = State.FINALIZING;
        stopRequested.set(true);
        listener.onFinalizing(false);
        main.postDelayed(() -> {
            if (state == State.FINALIZING) listener.onFinalizing(true);
        }, 4_000L);
    }

    void cancel() {
        close();
    }

    private void capture() {
        short[] samples = new short[MicrophoneInput.FRAME_SAMPLES];
        try {
            try (MicrophoneInput input = MicrophoneInput.start(stopRequested)) {
                int produced = 0;
                while (!stopRequested.get() && produced < AUDIO_LIMIT) {
                    // Asks only for the room left, for example 50 samples when 100 bytes remain,
                    // so produced never passes AUDIO_LIMIT and append's copy stays in bounds.
                    int maxSamples = Math.min(MicrophoneInput.FRAME_SAMPLES, (AUDIO_LIMIT - produced) / 2);
                    int read = input.read(samples, maxSamples);
                    byte[] chunk = new byte[read * 2];
                    double energy = 0;
                    for (int i = 0; i < read; i++) {
                        short value = samples[i];
                        // Little-endian 16-bit PCM, low byte first.
                        chunk[i * 2] = (byte) value;
                        chunk[i * 2 + 1] = (byte) (value >> 8);
                        energy += value * (double) value;
                    }
                    produced += chunk.length;
                    // RMS of the frame scaled so 5000 is full level: an RMS of 2500 gives 0.5, and
                    // 5000 or more gives 1.
                    float level = (float) Math.min(1d, Math.sqrt(energy / read) / 5000d);
                    main.post(() -> append(chunk, level));
                }
            }
        } catch (RuntimeException e) {
            if (!stopRequested.get()) main.post(() -> fail(R.string.microphone_error));
        } finally {
            Arrays.fill(samples, (short) 0);
            main.post(this::onCaptureFinished);
        }
    }

    /**
     * A chunk arriving after CLOSED is dropped, since close already zeroed the buffer; during
     * FINALIZING chunks are still buffered and streamed, only the level is no longer shown.
     */
    private void append(byte[] chunk, float level) {
        try {
            if (state == State.CLOSED) return;
            System.arraycopy(chunk, 0, audio, audioSize, chunk.length);
            audioSize += chunk.length;
            if (state == State.CAPTURING) listener.onLevel(level);
            sendBufferedFrames();
        } finally {
            Arrays.fill(chunk, (byte) 0);
        }
    }

    /**
     * Streams the unsent tail in slices of at most FRAME_BYTES, the last one shorter; a refused
     * send switches to batch, which uploads the whole buffer, so nothing is lost.
     */
    private void sendBufferedFrames() {
        while (stream != null && streamReady && sentBytes < audioSize) {
            int frame = Math.min(MicrophoneInput.FRAME_BYTES, audioSize - sentBytes);
            if (!stream.send(ByteString.of(audio, sentBytes, frame))) {
                useBatch();
                return;
            }
            sentBytes += frame;
        }
    }

    /**
     * Also runs when capture stops on its own at the size limit or on a microphone error, hence
     * the finish call. Under one frame of audio counts as no speech; with the stream dropped the
     * buffer is uploaded, with a ready stream the finish message is sent, and otherwise the ready
     * message or the 5.5 s timer decides later.
     */
    private void onCaptureFinished() {
        if (state == State.CLOSED) return;
        finish();
        captureFinished = true;
        if (audioSize < MicrophoneInput.FRAME_BYTES) {
            fail(R.string.no_speech);
        } else if (stream == null) {
            enqueueBatch();
        } else if (streamReady) {
            finishStream();
        }
    }

    /**
     * The server then has 9 s to send a final transcript before the buffer is uploaded instead.
     */
    private void finishStream() {
        if (!stream.send("{\"type\":\"finish\"}")) {
            useBatch();
            return;
        }
        awaitingStreamFinal = true;
        main.postDelayed(() -> {
            if (awaitingStreamFinal && stream != null) useBatch();
        }, 9_000L);
    }

    /**
     * Clears partial text from the stream, which the batch result replaces. The upload starts here
     * only if capture has ended; otherwise onCaptureFinished starts it on finding stream null.
     */
    private void useBatch() {
        stopStream();
        listener.onPartial("");
        if (state == State.CAPTURING) listener.onBatchCapture();
        if (state == State.FINALIZING && captureFinished) enqueueBatch();
    }

    /**
     * Clears the flags with the reference so no later path treats the dropped socket as live.
     */
    private void stopStream() {
        WebSocket value = stream;
        stream = null;
        streamReady = false;
        awaitingStreamFinal = false;
        if (value != null) {
            value.cancel();
            streamClosedAt = SystemClock.elapsedRealtime();
        }
    }

    private void enqueueBatch() {
        // Waits out the rest of BATCH_COOLDOWN_MS since the stream closed: closed 150 ms ago gives
        // 250 ms, and long ago gives 0.
        long wait = Math.max(0L, BATCH_COOLDOWN_MS - (SystemClock.elapsedRealtime() - streamClosedAt));
        main.postDelayed(() -> {
            // The recheck turns repeated calls into one upload; the buffer is zeroed right after
            // the body is taken.
            if (state == State.CLOSED || batch != null) return;
            ByteString body = ByteString.of(audio, 0, audioSize);
            Arrays.fill(audio, 0, audioSize, (byte) 0);
            batch = HTTP.newCall(request("dictation")
                    .post(RequestBody.create(body, AUDIO_TYPE))
                    .build());
            batch.enqueue(new BatchListener());
        }, wait);
    }

    private Request.Builder request(String... segments) {
        HttpUrl.Builder url = connection.endpoint()
                .newBuilder()
                .addPathSegment("v1");
        for (String segment : segments) url.addPathSegment(segment);
        if (!connection.language().isEmpty()) url.addQueryParameter("language", connection.language());
        return new Request.Builder()
                .url(url.build())
                .header("Authorization", "Bearer " + connection.token());
    }

    private void close() {
        if (state == State.CLOSED) return;
        state = State.CLOSED;
        stopRequested.set(true);
        stopStream();
        if (batch != null) {
            batch.cancel();
            batch = null;
        }
        // Cancels all timers and queued chunks; tasks posted later by the capture thread or
        // network callbacks find CLOSED or a null stream and return.
        main.removeCallbacksAndMessages(null);
        Arrays.fill(audio, 0, audioSize, (byte) 0);
    }

    private void success(String raw) {
        if (state == State.CLOSED) return;
        // Turns CRLF into LF and deletes every other control character but newline before
        // trimming: "hi", CR, LF, "there", tab becomes "hi", LF, "there".
        String text = raw.replace("\r\n", "\n").replaceAll("[\\p{Cc}&&[^\\n]]", "").trim();
        if (text.isEmpty()) {
            fail(R.string.no_speech);
            return;
        }
        close();
        listener.onResult(text);
    }

    private void fail(int message) {
        if (state == State.CLOSED) return;
        close();
        listener.onError(message);
    }

    private final class RealtimeListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            main.post(() -> {
                // Callbacks arrive on OkHttp's thread; the identity check drops events from a
                // socket replaced by batch or closed.
                if (stream != webSocket) return;
                try {
                    // Length is counted in chars against the byte limit; oversized or unparsable
                    // messages, or ones without a type, end as request_failed, and unknown types
                    // are ignored.
                    if (text.length() > MAX_JSON_BYTES) throw new JSONException("Oversized server response");
                    JSONObject json = new JSONObject(text);
                    switch (json.getString("type")) {
                        case "ready":
                            if (!streamReady) {
                                streamReady = true;
                                sendBufferedFrames();
                                // Flushing may itself switch to batch and null stream, hence the
                                // check.
                                if (stream != null && captureFinished) finishStream();
                            }
                            break;
                        case "partial":
                            listener.onPartial(json.getString("text"));
                            break;
                        case "final":
                            if (!awaitingStreamFinal) break;
                            success(json.getString("text"));
                            break;
                        case "error":
                            String code = json.optString("code");
                            // Listed codes retry the buffered audio as a batch upload; any other
                            // ends the session with errorLabel's message.
                            if (retryStreamError(code)) useBatch();
                            else fail(errorLabel(code, 0));
                            break;
                    }
                } catch (JSONException e) {
                    fail(R.string.request_failed);
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            main.post(() -> {
                if (stream != webSocket) return;
                // 1008 is the WebSocket policy-violation code and ends the session; any other
                // close, even a normal one before a final, falls back to batch.
                if (code == 1008) fail(R.string.request_failed);
                else useBatch();
            });
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            int code = response == null ? 0 : response.code();
            // 404, 405 and 426 are treated as the server lacking streaming and fall back to batch;
            // TLS errors and other 3xx or 4xx fail by status, such as 401 as invalid_auth, while
            // network errors, 5xx and no response fall back to batch.
            boolean deterministic = code == 404 || code == 405 || code == 426;
            main.post(() -> {
                if (stream != webSocket) return;
                if (throwable instanceof SSLException
                        || (code >= 300 && code < 500 && !deterministic)) {
                    fail(errorLabel("", code));
                } else useBatch();
            });
        }
    }

    private final class BatchListener implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            main.post(() -> fail(R.string.request_failed));
        }

        @Override
        public void onResponse(Call call, Response response) {
            int status = response.code();
            // Peeking one byte past the limit detects an oversized body instead of truncating it:
            // 65,537 bytes read means too large.
            try (Response value = response; ResponseBody body = value.peekBody(MAX_JSON_BYTES + 1)) {
                byte[] bytes = body.bytes();
                if (bytes.length > MAX_JSON_BYTES) throw new IOException("Oversized server response");
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // A success body without text lands in the catch and maps by status alone, so a
                // 200 gives request_failed.
                if (value.isSuccessful()) {
                    String text = json.getString("text");
                    main.post(() -> success(text));
                } else {
                    JSONObject error = json.optJSONObject("error");
                    String code = error == null ? "" : error.optString("code");
                    main.post(() -> fail(errorLabel(code, status)));
                }
            } catch (IOException | JSONException e) {
                main.post(() -> fail(errorLabel("", status)));
            }
        }
    }

    private static boolean retryStreamError(String code) {
        switch (code) {
            case "PROVIDER_TIMEOUT":
            case "PROVIDER_UNAVAILABLE":
            case "STREAM_LIMIT":
            case "TRANSCRIPT_EMPTY":
                return true;
            default:
                return false;
        }
    }

    private static int errorLabel(String code, int status) {
        // The server code wins; only an unknown or empty code falls back to the HTTP status, where
        // 0 means none.
        switch (code) {
            case "QUOTA_EXCEEDED":
                return R.string.trial_quota_reached;
            case "PRO_QUOTA_EXCEEDED":
                return R.string.pro_quota_reached;
            case "UNAUTHORIZED":
                return R.string.invalid_auth;
            case "PRIVACY_UNAVAILABLE":
                return R.string.privacy_unavailable;
            case "RATE_LIMITED":
                return R.string.limit_reached;
            case "TRANSCRIPT_EMPTY":
                return R.string.no_speech;
            default:
                if (status == 401 || status == 403) return R.string.invalid_auth;
                if (status == 429) return R.string.limit_reached;
                return R.string.request_failed;
        }
    }
}
