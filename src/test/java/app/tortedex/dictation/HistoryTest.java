/*
 * Checks the dictation history on the home preview and the history screen: newest first, today's
 * counts, search, detail, copy, delete, and that pausing history in settings keeps nothing new.
 */
package app.tortedex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

public class HistoryTest extends Screen {
  private static final String OLDER = "go forward ten meters", NEWER = "go somewhere and do something";

  @Test public void homePreviewShowsTheNewestFirstWithTodaysCounts() {
    signedIn();
    keep(OLDER);
    keep(NEWER);
    waitFor("the preview", () -> text(root(), NEWER) != null && text(root(), OLDER) != null);
    var texts = all(root(), TextView.class);
    // A lower index in view order means the newer dictation is drawn first.
    assertTrue(texts.indexOf(text(root(), NEWER)) < texts.indexOf(text(root(), OLDER)));
    // Nine words in two dictations today.
    assertNotNull(text(root(), "9"));
    assertNotNull(text(root(), "2"));
    assertTrue(shows(R.string.studio_words_today));
  }

  @Test public void historySearchesOpensCopiesAndDeletesAndKeepsNothingWhenPaused() {
    signedIn();
    keep(OLDER);
    keep(NEWER);
    tap(R.string.workspace_history);
    waitFor("the list", () -> shows(R.string.workspace_history_today));
    EditText search = fields().get(0);
    // The list filters as the search text changes, with no submit step.
    search.setText("somewhere");
    assertNull(text(root(), OLDER));
    assertNotNull(text(root(), NEWER));
    search.setText("nothing like it");
    assertTrue(shows(R.string.workspace_history_no_match));
    search.setText("");

    ((View) text(root(), OLDER).getParent()).performClick();
    assertTrue(shows(R.string.workspace_history_detail));
    tap(R.string.copy_transcript);
    assertEquals(OLDER, clipboard());
    tap(R.string.workspace_history_delete_action);
    confirm();
    waitFor("the list again", () -> text(root(), NEWER) != null);
    assertNull(text(root(), OLDER));

    tap(R.string.workspace_settings);
    // The first switch in settings pauses history; after that keep must not store OLDER again.
    all(root(), Switch.class).get(0).performClick();
    var settings = new DeviceSettings(activity);
    DictationArchive.keep(activity, settings, settings.session(), OLDER);
    listen(500);
    // Only NEWER remains after the delete, so a count of one shows the paused keep stored nothing.
    assertEquals(1, new DictationArchive(activity, settings.session().accountId()).recent().size());
  }
}
