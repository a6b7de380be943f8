/*
 * Drives the practice editor on the home screen through the stub speech microphone: a finished
 * dictation lands at the caret and is archived, a cancelled one writes nothing, and silence ends
 * in a no-speech verdict.
 */
package app.tortedex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import app.tortedex.dictation.stubs.SpeechMicrophone;

import org.junit.Test;

public class DictationTest extends Screen {
  @Test public void practiceDictationPutsTheTranscriptAtTheCaretAndKeepsIt() {
    signedIn();
    EditText practice = activity.findViewById(R.id.floating_practice_editor);
    practice.setText("Note: ");
    // The caret sits after "Note: ", and the expected text shows the transcript follows with no
    // extra space.
    practice.setSelection(6);
    tap(R.string.start_mic);
    // 3,300 ms of listening lets the stub microphone play the phrase before stop is tapped.
    listen(3_300);
    tap(R.string.stop_mic);
    waitFor("the transcript", () -> shows(R.string.preview_ready));
    assertEquals("Note: go forward ten meters", practice.getText().toString());
    assertEquals(practice.length(), practice.getSelectionStart());
    var session = new DeviceSettings(activity).session();
    waitFor("the archive", () -> !new DictationArchive(activity, session.accountId()).recent().isEmpty());
    assertEquals("go forward ten meters",
        new DictationArchive(activity, session.accountId()).recent().get(0).text());
  }

  @Test public void cancelDropsARunningDictationAndSilenceEndsInNoSpeech() {
    signedIn();
    EditText practice = activity.findViewById(R.id.floating_practice_editor);
    tap(R.string.start_mic);
    listen(1_000);
    tap(R.string.cancel);
    assertTrue(shows(R.string.start_mic));
    listen(3_000);
    assertEquals("", practice.getText().toString());

    // play(null) gives the microphone no audio, so stopping yields no speech and nothing is
    // inserted.
    SpeechMicrophone.play(null);
    tap(R.string.start_mic);
    listen(1_000);
    tap(R.string.stop_mic);
    waitFor("the verdict", () -> shows(R.string.no_speech));
    assertEquals("", practice.getText().toString());
    assertFalse(shows(R.string.stop_mic));
  }
}
