/*
 * Tests the settings screen through its controls. The first test checks that the chosen language
 * is stored and sent as a query parameter with the next dictation. The second checks that the
 * pause button turns off both the overlay mic and floating consent and stops the overlay service.
 * The third checks that the keyboard buttons follow the input method manager and the default input
 * method setting. After each change to shadow state the test goes home and back to settings, so
 * the screen is built again and reads the new state.
 */
package app.tortedex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import app.tortedex.dictation.stubs.AccountServer;
import app.tortedex.dictation.stubs.SpeechMicrophone;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends Screen {
  @Test public void theLanguageChoiceIsKeptAndSentWithTheNextDictation() throws Exception {
    signedIn();
    tap(R.string.workspace_settings);
    tap(R.string.language_auto);
    // Picks the second entry of the language dialog; it is expected to show as Greek and be stored
    // as index 1.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
    assertTrue(shows(R.string.language_el));
    assertEquals(1, new DeviceSettings(activity).languageIndex());

    tap(R.string.studio_home);
    // Silence is played, so the dictation ends with no speech; the request is still sent and still
    // carries the language.
    SpeechMicrophone.play(null);
    // takeRequest with a zero timeout returns null at once when nothing is queued, so this loop
    // drops the requests made so far, such as sign-up, and the next one taken belongs to the
    // dictation.
    while (AccountServer.server().takeRequest(0, TimeUnit.SECONDS) != null) {
      // Earlier requests are not this dictation's.
    }
    tap(R.string.start_mic);
    listen(500);
    tap(R.string.stop_mic);
    waitFor("the verdict", () -> shows(R.string.no_speech));
    RecordedRequest dictation = AccountServer.server().takeRequest(0, TimeUnit.SECONDS);
    assertTrue(dictation.getPath(), dictation.getPath().startsWith("/v1/dictation"));
    // The stored index 1 is expected on the wire as the code "el".
    assertEquals("el", dictation.getRequestUrl().queryParameter("language"));
  }

  @Test public void pauseTurnsOffBothFloatingRoutesAndStopsTheOverlay() {
    signedIn();
    // The overlay setting is turned on directly, without starting the service through settings.
    new DeviceSettings(activity).setOverlayMic(true);
    tap(R.string.workspace_settings);
    tap(R.string.floating_pause);
    var settings = new DeviceSettings(activity);
    assertFalse(settings.overlayMic());
    assertFalse(settings.floatingConsent());
    // Pausing must also send a stop for the overlay service, which shows up as the next stopped
    // service.
    assertEquals(new ComponentName(activity, OverlayMicService.class),
        shadowOf(activity.getApplication()).getNextStoppedService().getComponent());
  }

  @Test public void theKeyboardControlsFollowWhetherOurKeyboardIsEnabledAndSelected() {
    signedIn();
    tap(R.string.workspace_settings);
    // With no input method enabled, only the enable button is active.
    assertTrue(text(root(), activity.getString(R.string.enable_keyboard)).isEnabled());
    assertFalse(text(root(), activity.getString(R.string.choose_keyboard)).isEnabled());

    // Our input method is registered as enabled; the enable button is then expected to read as
    // enabled and be inactive, and choosing becomes possible.
    shadowOf(activity.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(List.of(
        new InputMethodInfo(activity.getPackageName(), TortedexInputMethod.class.getName(), "Dictation", null)));
    tap(R.string.studio_home);
    tap(R.string.workspace_settings);
    assertFalse(text(root(), activity.getString(R.string.keyboard_enabled)).isEnabled());
    assertTrue(text(root(), activity.getString(R.string.choose_keyboard)).isEnabled());

    // The default input method is written as the package plus "/.TortedexInputMethod"; the choose
    // button must then read as selected and be inactive.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
        activity.getPackageName() + "/.TortedexInputMethod");
    tap(R.string.studio_home);
    tap(R.string.workspace_settings);
    assertFalse(text(root(), activity.getString(R.string.keyboard_selected)).isEnabled());
  }
}
