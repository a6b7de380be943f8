/*
 * Drives the meetings screen as a user would and checks the whole life of one recording. The user
 * signs in, fills the title and notes, ticks the checkbox that enables recording and records while
 * the microphone plays. The transcript is then checked on screen, after reopening it from the
 * list, on the clipboard, in an exported document, and finally the entry is deleted. A second test
 * calls SpeechMicrophone.play(null) first and expects the no-speech verdict with the form left
 * filled. Every step finds views by their shown text through Screen's helpers, so each step relies
 * on the one before having left that text on screen.
 */
package app.tortedex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import app.tortedex.dictation.stubs.SpeechMicrophone;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MeetingTest extends Screen {
  /**
   * The exact text the meeting screen is expected to show and copy: a header line with speaker and
   * start time, then the recognised words.
   */
  private static final String TRANSCRIPT = "Speaker 1 · 00:00\ngo forward ten meters";

  /**
   * Takes the first two fields as title and notes. The record button must stay disabled until the
   * first checkbox is ticked. The microphone then runs for millis of real time through listen
   * before the finish button is tapped.
   */
  private void record(String title, String notes, long millis) {
    fields().get(0).setText(title);
    fields().get(1).setText(notes);
    TextView record = text(root(), activity.getString(R.string.record_meeting));
    assertFalse(record.isEnabled());
    all(root(), CheckBox.class).get(0).performClick();
    assertTrue(record.isEnabled());
    tap(R.string.record_meeting);
    assertTrue(shows(R.string.meeting_recording));
    listen(millis);
    tap(R.string.finish_meeting);
  }

  /**
   * Matches a title followed by " · ", so a list entry whose title merely starts with the same
   * word does not count; null while nothing matches, which is what waitFor polls on.
   */
  private TextView listed(String title) {
    return all(root(), TextView.class).stream()
        .filter(view -> view.getText().toString().startsWith(title + " · ")).findFirst().orElse(null);
  }

  @Test public void aRecordedMeetingIsTranscribedSavedListedCopiedExportedAndDeleted() throws Exception {
    signedIn();
    tap(R.string.meetings);
    record("Weekly", "Bring the map", 3_300);
    waitFor("the transcript", () -> shows(R.string.back_to_meetings));
    assertNotNull(text(root(), TRANSCRIPT));
    assertNotNull(text(root(), "Bring the map"));

    tap(R.string.back_to_meetings);
    waitFor("the list", () -> listed("Weekly") != null);
    // Going home and opening meetings again rebuilds the screen, so the entry found afterwards
    // comes from what was saved, not from the screen just left.
    tap(R.string.studio_home);
    tap(R.string.meetings);
    waitFor("the list", () -> listed("Weekly") != null);
    listed("Weekly").performClick();
    waitFor("the meeting", () -> shows(R.string.back_to_meetings));
    tap(R.string.copy_transcript);
    assertEquals(TRANSCRIPT, clipboard());

    tap(R.string.export_transcript);
    // The export starts a create-document request. The test answers it itself: it registers an
    // output stream for a made-up URI and returns that URI as the result, then polls until bytes
    // arrive.
    var request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
    Uri document = Uri.parse("content://documents/weekly.txt");
    var written = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
    waitFor("the export", () -> written.size() > 0);
    String exported = written.toString(StandardCharsets.UTF_8);
    // The export is expected as the title on its own line, then the transcript, ending with the
    // notes.
    assertTrue(exported.startsWith("Weekly\n"));
    assertTrue(exported.contains(TRANSCRIPT));
    assertTrue(exported.endsWith("Bring the map"));

    tap(R.string.delete_transcript);
    confirm();
    waitFor("the empty list", () -> shows(R.string.meeting_empty));
  }

  @Test public void silenceEndsInNoSpeechWithTheFormKept() {
    SpeechMicrophone.play(null);
    signedIn();
    tap(R.string.meetings);
    record("Quiet", "", 1_000);
    waitFor("the verdict", () -> shows(R.string.no_speech));
    // After the no-speech verdict the title is still in the first field.
    assertEquals("Quiet", fields().get(0).getText().toString());
  }
}
