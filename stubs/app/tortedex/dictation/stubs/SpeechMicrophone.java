/*
 * Stand-in for the device microphone under Robolectric: an AudioRecordSource that plays a 16 kHz
 * mono 16-bit PCM file (raw, or WAV with its 44-byte header) at the pace of real time, then gives
 * silence, as a microphone does. Installed by Phone.boot.
 */
package app.tortedex.dictation.stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

public final class SpeechMicrophone implements ShadowAudioRecord.AudioRecordSource {
  private static final int SAMPLE_RATE = 16_000;
  private final short[] speech;
  private final long startedAt = System.nanoTime();
  private long position;

  /** A null file is a quiet room. */
  public SpeechMicrophone(Path file) throws IOException {
    byte[] bytes = file == null ? new byte[0] : Files.readAllBytes(file);
    int header = bytes.length > 44 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F' ? 44 : 0;
    speech = new short[(bytes.length - header) / 2];
    ByteBuffer.wrap(bytes, header, speech.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(speech);
  }

  /** Every AudioRecord read from now on hears the file from its start. */
  public static void play(Path file) {
    // Robolectric asks the provider on every read, so each recorder keeps its own source.
    Map<AudioRecord, SpeechMicrophone> sources = Collections.synchronizedMap(new WeakHashMap<>());
    ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, ignored -> {
      try {
        return new SpeechMicrophone(file);
      } catch (IOException unreadable) {
        throw new IllegalStateException(unreadable);
      }
    }));
  }

  /**
   * The blocking flag is ignored: reads always sleep until the samples are due, whereas a real
   * AudioRecord in non-blocking mode returns at once.
   */
  @Override public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
    // Pacing always assumes 16 kHz, whatever rate the AudioRecord was built with.
    long due = (position + size) * 1_000_000_000L / SAMPLE_RATE;
    long wait = due - (System.nanoTime() - startedAt);
    if (wait > 0) {
      try {
        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        return 0;
      }
    }
    for (int i = 0; i < size; i++) {
      long index = position + i;
      audio[offset + i] = index < speech.length ? speech[(int) index] : 0;
    }
    position += size;
    return size;
  }
}
