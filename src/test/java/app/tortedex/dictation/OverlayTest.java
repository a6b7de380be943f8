/*
 * Tests the floating clipboard mic, a service that shows a bubble over other apps. Robolectric
 * only records a started service and does not run it. So turnOn switches the mic on in settings,
 * checks which service was asked for, and then builds that service by hand. The overlay field
 * keeps the service's controller, so a test can send it further commands or destroy it. The
 * bubble's private field and its children are reached with reflection through Screen.field.
 */
package app.tortedex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

public class OverlayTest extends Screen {
  private ServiceController<OverlayMicService> overlay;

  /** Settings' clipboard mic, with display over other apps granted; the service the app starts. */
  private OverlayMicService turnOn() {
    // The overlay permission is granted before the tap; the tap must then ask for exactly
    // OverlayMicService.
    ShadowSettings.setCanDrawOverlays(true);
    tap(R.string.workspace_settings);
    tap(R.string.clipboard_mic);
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(new ComponentName(activity, OverlayMicService.class), started.getComponent());
    return startService(started);
  }

  private OverlayMicService startService(Intent intent) {
    // create then startCommand(0, 1) play the platform's onCreate and onStartCommand with start id
    // 1; the pause test later sends a second command through the same controller with id 2.
    overlay = Robolectric.buildService(OverlayMicService.class, intent).create().startCommand(0, 1);
    return overlay.get();
  }

  @Test public void theBubbleDictatesAndOffersTheTranscriptForCopying() {
    signedIn();
    OverlayMicService service = turnOn();
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    FloatingDictationView bubble = field(service, "bubble");
    // Child 2 of the bubble is the button used to start, stop and copy, so these tests depend on
    // that child order.
    View action = bubble.getChildAt(2);
    action.performClick();
    listen(3_300);
    action.performClick();
    // The copy offer is recognised by the button's content description turning into the copy
    // label; a third click then copies.
    waitFor("the copy offer", () -> activity.getString(R.string.copy_transcript)
        .contentEquals(action.getContentDescription()));
    action.performClick();
    assertEquals("go forward ten meters", clipboard());
    // The same words are expected as the newest entry in the signed-in account's archive.
    var session = new DeviceSettings(activity).session();
    assertEquals("go forward ten meters",
        new DictationArchive(activity, session.accountId()).recent().get(0).text());
  }

  @Test public void pauseStopsTheServiceAndSigningOutRemovesTheBubble() throws Exception {
    signedIn();
    OverlayMicService service = turnOn();
    // The first action of the foreground notification is taken as pause; its saved intent is
    // replayed into the running service.
    var pause = shadowOf(service).getLastForegroundNotification().actions[0];
    overlay.withIntent(shadowOf(pause.actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(shadowOf(service).isStoppedBySelf());
    // Pausing is expected to stop the service and also to store the overlay setting as off.
    assertFalse(new DeviceSettings(activity).overlayMic());

    tap(R.string.clipboard_mic);
    Intent start = shadowOf(activity.getApplication()).getNextStartedService();
    // Stopped before its first frame, the bubble still leaves the screen.
    overlay = Robolectric.buildService(OverlayMicService.class, start).create();
    overlay.get().onStartCommand(start, 0, 1);
    FloatingDictationView early = field(overlay.get(), "bubble");
    overlay.destroy();
    assertNull(early.getParent());
    // A fresh service built from the same start intent shows its bubble again, and signing out
    // must clear that field while the service lives.
    service = startService(start);
    assertNotNull(field(service, "bubble"));
    tap(R.string.sign_out);
    confirm();
    assertNull(field(service, "bubble"));
  }

  @Test public void aDragMovesTheBubbleAndItsPlaceIsKept() {
    signedIn();
    FloatingDictationView bubble = field(turnOn(), "bubble");
    int before = ((WindowManager.LayoutParams) bubble.getLayoutParams()).y;
    View action = bubble.getChildAt(2);
    long now = SystemClock.uptimeMillis();
    // Down at y 100, moves to 160 and 220, up at 220: a 120-pixel drag downward on the action
    // button, all at one event time, with x fixed at 100.
    for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 160},
        {MotionEvent.ACTION_MOVE, 220}, {MotionEvent.ACTION_UP, 220}}) {
      action.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
    }
    int moved = ((WindowManager.LayoutParams) bubble.getLayoutParams()).y;
    assertTrue(moved > before);
    // The first service is destroyed and a new one is started from a plain intent; its bubble must
    // come back at the dragged y, so the place outlives the service.
    overlay.destroy();
    bubble = field(startService(new Intent(activity, OverlayMicService.class)), "bubble");
    assertEquals(moved, ((WindowManager.LayoutParams) bubble.getLayoutParams()).y);
  }
}
