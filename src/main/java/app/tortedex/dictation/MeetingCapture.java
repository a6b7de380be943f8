/*
 * Records microphone audio on an executor thread into 64 KiB byte blocks until finish or cancel is
 * called or ten minutes pass, then streams the blocks as a single PCM body to the meeting
 * transcript endpoint. Two flags coordinate the threads: stopping ends recording, and discarded
 * also silences every callback and aborts the upload. Listener callbacks are posted to the main
 * looper and their conditions are checked again there, so a cancel that arrives after a post still
 * suppresses it. The audio buffers are zeroed once recording and upload are done.
 */
package app.tortedex.dictation;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

final class MeetingCapture {
    static final int LIMIT_MINUTES = 10;
    /**
     * The budget fills 292 full blocks and 63,488 bytes of a 293rd.
     */
    private static final int BLOCK_BYTES = 64 * 1024;
    /**
     * At 16,000 samples per second and 2 bytes each: 10 × 60 × 32,000 = 19,200,000 bytes.
     */
    private static final int MAX_BYTES = LIMIT_MINUTES * 60 * MicrophoneInput.BYTES_PER_SECOND;
    private static final OkHttpClient UPLOAD = Gateway.HTTP.newBuilder()
        .callTimeout(285, TimeUnit.SECONDS)
        .readTimeout(258, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Passed to MicrophoneInput.start, so finish and cancel are visible to the audio source as
     * well as the loop.
     */
    private final AtomicBoolean stopping = new AtomicBoolean();
    private final AtomicBoolean discarded = new AtomicBoolean();
    private final DeviceSettings settings;
    private final DeviceSettings.Session account;
    private final String language;
    private final Listener listener;
    private volatile Call upload;

    MeetingCapture(
            DeviceSettings settings,
            DeviceSettings.Session account,
            String language,
            Listener listener) {
        this.settings = settings;
        this.account = account;
        this.language = language;
        this.listener = listener;
    }

    void start(Executor executor) { executor.execute(this::capture); }
    void finish() { stopping.set(true); }
    void cancel() {
        discarded.set(true);
        stopping.set(true);
        // Reads upload after setting discarded. submit stores upload before it checks discarded,
        // so at least one side sees the other and the call gets cancelled.
        final Call active = upload;
        if (active != null) active.cancel();
    }

    private void capture() {
        final List<byte[]> blocks = new ArrayList<>();
        int length = 0;
        final short[] chunk = new short[MicrophoneInput.FRAME_SAMPLES];
        try {
            try (var input = MicrophoneInput.start(stopping)) {
                while (!stopping.get() && length < MAX_BYTES) {
                    // The read is capped at the remaining budget in samples, so length never
                    // passes MAX_BYTES.
                    final int shorts = input.read(chunk, Math.min(chunk.length, (MAX_BYTES - length) / Short.BYTES));
                    // Length is always even and BLOCK_BYTES is even, so a sample's two bytes never
                    // straddle blocks. An offset of 0, as at 65,536 bytes, means a fresh block is
                    // needed.
                    int offset = length % BLOCK_BYTES;
                    byte[] block = offset == 0 ? add(blocks) : blocks.get(blocks.size() - 1);
                    for (int i = 0; i < shorts; ++i) {
                        if (offset == BLOCK_BYTES) { block = add(blocks); offset = 0; }
                        final short sample = chunk[i];
                        // Writes samples low byte first (little-endian 16-bit PCM).
                        block[offset++] = (byte) sample;
                        block[offset++] = (byte) (sample >> 8);
                    }
                    length += shorts * Short.BYTES;
                }
            } catch (RuntimeException issue) {
                // An exception after a stop request is treated as too little audio, not as a
                // device fault.
                fail(stopping.get() ? R.string.no_speech : R.string.microphone_error);
                return;
            }
            // A cancel, or a session that is no longer current, ends quietly with no callback.
            if (discarded.get() || !settings.isCurrent(account.token())) return;
            // Anything shorter than one frame is reported as no speech.
            if (length < MicrophoneInput.FRAME_BYTES) { fail(R.string.no_speech); return; }
            submit(blocks, length);
        } finally {
            Arrays.fill(chunk, (short) 0);
            for (final byte[] block : blocks) Arrays.fill(block, (byte) 0);
        }
    }

    private static byte[] add(List<byte[]> blocks) {
        final var block = new byte[BLOCK_BYTES];
        blocks.add(block);
        return block;
    }

    private void submit(List<byte[]> blocks, int length) {
        final RequestBody body = new RequestBody() {
            @Override public MediaType contentType() { return Gateway.PCM; }
            @Override public long contentLength() { return length; }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                int remaining = length;
                for (final byte[] block : blocks) {
                    // Checked before each block, so a cancel stops the stream part-way.
                    if (discarded.get()) throw new IOException("Recording cancelled");
                    // Only the last block is partly filled, and remaining trims it to the recorded
                    // length.
                    final int bytes = Math.min(remaining, block.length);
                    sink.write(block, 0, bytes);
                    remaining -= bytes;
                }
            }
        };
        final var request = Gateway.request("/v1/meeting-transcripts", account.token(), language)
            .post(body).build();
        final var call = UPLOAD.newCall(request);
        upload = call;
        if (discarded.get() || !settings.isCurrent(account.token())) {
            call.cancel();
            return;
        }
        main.post(() -> { if (!discarded.get()) listener.onUpload(); });
        try (var response = call.execute()) {
            // A 401 is handled before the body is parsed.
            if (response.code() == 401) { fail(R.string.invalid_auth); return; }
            final var result = Gateway.json(response, MeetingArchive.MAX_RESPONSE);
            if (!response.isSuccessful()) { fail(Gateway.errorLabel(response, result, R.string.request_failed)); return; }
            // A reply counts as a result only with non-blank text, at least one segment and a
            // positive duration.
            if (result.getString("text").trim().isEmpty() || result.getJSONArray("segments").length() == 0
                    || result.getLong("durationMs") <= 0) {
                fail(R.string.no_speech); return;
            }
            main.post(() -> {
                if (!discarded.get() && settings.isCurrent(account.token())) listener.onResult(result);
            });
        } catch (IOException | JSONException issue) {
            fail(R.string.request_failed);
        } finally {
            // Cleared so a later cancel does not touch a finished call.
            upload = null;
        }
    }

    private void fail(int resource) {
        // The check runs on the main thread, after any cancel queued before it.
        main.post(() -> { if (!discarded.get()) listener.onError(resource); });
    }

    interface Listener {
        void onUpload();
        void onResult(JSONObject transcript);
        void onError(int message);
    }
}
