/*
 * Binds TortedexInputMethod to a real EditText as the platform would and drives its input view:
 * two dictations with spacing between them, an overlay handoff, and refusal of a password field.
 * Each test builds its own service and destroys it afterwards.
 */
package app.tortedex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.tortedex.dictation.stubs.SpeechMicrophone;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class KeyboardTest extends Screen {
  private ServiceController<TortedexInputMethod> service;
  private TortedexInputMethod keyboard;
  private View input;

  /** Binds the keyboard to a field and shows its input view, as the platform does on focus. */
  private EditText bind(int type) {
    EditText field = new EditText(activity);
    field.setInputType(type);
    EditorInfo info = new EditorInfo();
    var connection = field.onCreateInputConnection(info);
    service = Robolectric.buildService(TortedexInputMethod.class).create();
    keyboard = service.get();
    ((android.view.inputmethod.InputMethod) keyboard.onCreateInputMethodInterface()).startInput(connection, info);
    input = keyboard.onCreateInputView();
    keyboard.onStartInputView(info, false);
    return field;
  }

  @After public void unbind() {
    // Destroying the service clears the static visible keyboard, so no test sees another test's
    // instance.
    if (service != null) service.destroy();
  }

  private void press(int label) {
    text(input, activity.getString(label)).performClick();
  }

  private void dictate() {
    press(R.string.start_mic);
    listen(3_300);
    press(R.string.stop_mic);
    waitFor("the insert", () -> text(input, activity.getString(R.string.inserted)) != null);
  }

  @Test public void theKeyboardsMicDictatesIntoTheFieldSpacingTwoDictations() {
    signedIn();
    EditText field = bind(InputType.TYPE_CLASS_TEXT);
    assertSame(keyboard, TortedexInputMethod.visibleKeyboard());
    dictate();
    assertEquals("go forward ten meters", field.getText().toString());
    // The platform reports the caret that the commit moved.
    keyboard.onUpdateSelection(0, 0, field.length(), field.length(), -1, -1);
    // The stub microphone switches to a second phrase for the next dictation.
    SpeechMicrophone.play(Path.of("/usr/share/pocketsphinx/test/data/something.raw"));
    dictate();
    // The single space between the two phrases comes from DictationSpacing following the caret.
    assertEquals("go forward ten meters go somewhere and do something", field.getText().toString());
  }

  @Test public void theOverlayHandOffInsertsIntoTheField() {
    signedIn();
    EditText field = bind(InputType.TYPE_CLASS_TEXT);
    var session = new DeviceSettings(activity).session();
    // 0 means the keyboard gave the field to the overlay.
    assertEquals(0, keyboard.beginFloating(session.token(), () -> {}));
    assertEquals(R.string.floating_sent, keyboard.finishFloating(session, "hello there"));
    assertEquals("hello there", field.getText().toString());
  }

  @Test public void aPasswordFieldIsRefused() {
    signedIn();
    bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    assertEquals(activity.getString(R.string.private_field),
        ((android.widget.TextView) all(input, android.widget.TextView.class).get(1)).getText().toString());
    // The blocked field disables the mic, and beginFloating gives the same reason.
    assertFalse(text(input, activity.getString(R.string.start_mic)).isEnabled());
    var session = new DeviceSettings(activity).session();
    assertEquals(R.string.private_field, keyboard.beginFloating(session.token(), () -> {}));
  }
}
