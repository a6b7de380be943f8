/*
 * Opens mono 16-bit PCM capture at 16 kHz from the voice-recognition source and serves blocking
 * reads from it. A static flag allows one open instance: start() claims it, and if setup fails it
 * releases the recorder and clears the flag before rethrowing. close() stops and releases the
 * recorder and clears the flag, so every successful start must be closed before another start can
 * succeed.
 */
package app.tortedex.dictation;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

final class MicrophoneInput implements AutoCloseable {
    static final int SAMPLE_RATE = 16000;
    /**
     * 1600 samples is 100 ms at 16000 Hz, which gives 3200 bytes per frame and 32000 bytes per
     * second.
     */
    static final int FRAME_SAMPLES = 1600;
    static final int FRAME_BYTES = FRAME_SAMPLES * Short.BYTES;
    static final int BYTES_PER_SECOND = SAMPLE_RATE * Short.BYTES;

    // Only one microphone input may be open at a time.
    private static final AtomicBoolean OPEN = new AtomicBoolean();

    private final AudioRecord recorder;

    private MicrophoneInput(AudioRecord recorder) {
        this.recorder = recorder;
    }

    static MicrophoneInput start(AtomicBoolean cancelled) {
        // Fails if cancellation was requested or another instance holds the flag; cancellation is
        // checked again after building so setup can still stop before recording begins.
        if (cancelled.get() || !OPEN.compareAndSet(false, true)) {
            throw new IllegalStateException("Microphone unavailable");
        }
        AudioRecord recorder = null;
        try {
            int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord.Builder builder = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minimum, FRAME_BYTES * 4));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setPrivacySensitive(true);
            }
            recorder = builder.build();
            if (cancelled.get()) throw new IllegalStateException("Microphone cancelled");
            recorder.startRecording();
            // The recording state is checked because startRecording is not relied on to throw when
            // recording fails to begin.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Microphone did not enter its recording state");
            }
            return new MicrophoneInput(recorder);
        } catch (RuntimeException failure) {
            // The nested finally clears the flag even if release throws; when no recorder was
            // built, the flag is cleared below.
            if (recorder != null) {
                try {
                    recorder.release();
                } finally {
                    OPEN.set(false);
                }
            }
            OPEN.set(false);
            throw failure;
        }
    }

    int read(short[] samples, int size) {
        // Zero or a negative error code ends the capture with an exception; on API 29 and later, a
        // client silenced by the OS also fails instead of passing on silence.
        int read = recorder.read(samples, 0, size, AudioRecord.READ_BLOCKING);
        if (read <= 0) throw new IllegalStateException("Microphone did not produce audio");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AudioRecordingConfiguration configuration = recorder.getActiveRecordingConfiguration();
            if (configuration != null && configuration.isClientSilenced()) {
                throw new IllegalStateException("Microphone is silenced by the OS");
            }
        }
        return read;
    }

    @Override
    public void close() {
        try {
            // Stops only while recording and ignores a state error from stop, so release and the
            // flag reset always run.
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recorder.stop();
        } catch (IllegalStateException ignored) {
        } finally {
            try {
                recorder.release();
            } finally {
                OPEN.set(false);
            }
        }
    }
}
