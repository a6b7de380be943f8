/*
 * Feeds FloatingDictationService a focus event for a real EditText and checks that the bubble
 * appears, dictates into the field and vanishes for a password field.
 */
package app.tortedex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FloatingServiceTest extends Screen {
  private FloatingDictationService service;

  /** Focus moves to the field, as its accessibility event tells the service. */
  private EditText focus(int type) {
    EditText field = new EditText(activity);
    field.setInputType(type);
    var node = field.createAccessibilityNodeInfo();
    // Actions on the node are forwarded to the EditText, so the service's ACTION_SET_TEXT really
    // changes the field.
    shadowOf(node).setOnPerformActionListener(field::performAccessibilityAction);
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    shadowOf(event).setSourceNode(node);
    service.onAccessibilityEvent(event);
    return field;
  }

  @Test public void theFloatingMicDictatesIntoTheFocusedFieldAndHidesForPasswords() {
    signedIn();
    new DeviceSettings(activity).setFloatingConsent(true);
    service = Robolectric.buildService(FloatingDictationService.class).create().get();
    // Called directly so settings and the mic window exist before the first event; without it the
    // service ignores events.
    service.onServiceConnected();
    EditText field = focus(InputType.TYPE_CLASS_TEXT);
    FloatingDictationView bubble = field(service, "bubble");
    assertNotNull(bubble);
    // The bubble's third child is used as its mic action; one click starts and the next finishes.
    var action = bubble.getChildAt(2);
    action.performClick();
    listen(3_300);
    action.performClick();
    waitFor("the insert", () -> field.length() > 0);
    assertEquals("go forward ten meters", field.getText().toString());

    // A password node fails the editable, non-password test, so field becomes null and refresh
    // removes the bubble.
    focus(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    assertNull(field(service, "bubble"));
  }
}
