/*
 * The host's part of a phone under Robolectric, done before the app runs: the stand-in key store
 * installed, RECORD_AUDIO and POST_NOTIFICATIONS granted, the stand-in microphone playing speech,
 * and the stand-in server started. The tests' shared set-up and the start both call boot.
 */
package app.tortedex.dictation.stubs;

import android.Manifest;
import android.app.Application;

import java.io.IOException;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class Phone {
  /** The speech the microphone plays unless told otherwise: the tortedex.speech setting. */
  public static final Path SPEECH = Path.of(System.getProperty("tortedex.speech",
      "/usr/share/pocketsphinx/test/data/goforward.raw"));

  private Phone() {}

  public static void boot(Path speech) throws IOException {
    AndroidKeyStoreStandIn.install();
    Application app = RuntimeEnvironment.getApplication();
    Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS);
    SpeechMicrophone.play(speech);
    AccountServer.start();
  }
}
