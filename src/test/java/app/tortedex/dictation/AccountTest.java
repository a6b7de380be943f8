/*
 * Runs account flows on the Screen test base against the stub account server: sign-up and sign-in,
 * the form's own checks, a taken email, a wrong password, and tokens that the server revokes or
 * that expire. Sessions are checked by reading them back through a fresh DeviceSettings.
 */
package app.tortedex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.tortedex.dictation.stubs.AccountServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class AccountTest extends Screen {
  @Test public void createAccountOpensHomeAndTheSessionSurvivesANewActivity() throws Exception {
    String email = signedIn();
    // The session is read back from the encrypted store, not from the process cache.
    forgetSession();
    launch();
    assertTrue(shows(R.string.studio_home));
    // A new DeviceSettings reads the stored session, proving the email came back from storage.
    assertEquals(email, new DeviceSettings(activity).session().email());
  }

  @Test public void formChecksStopBadDetailsAndTheServerRefusesATakenEmail() {
    launch();
    tap(R.string.create_account);
    fields().get(0).setText("not-an-email");
    fields().get(1).setText(PASSWORD);
    tap(R.string.create_account);
    assertEquals(activity.getString(R.string.workspace_auth_bad_email), fields().get(0).getError().toString());
    fields().get(0).setText(newEmail());
    fields().get(1).setText("short");
    tap(R.string.create_account);
    assertEquals(activity.getString(R.string.workspace_auth_signup_hint), fields().get(1).getError().toString());
    // Both errors come from the form's own checks, so no request was started and the working state
    // never shows.
    assertFalse(shows(R.string.auth_working));

    String taken = signedIn();
    tap(R.string.workspace_settings);
    signOut();
    // Signing out of a new account and signing up again with its email makes the server refuse it.
    submitAccount(true, taken, PASSWORD);
    assertTrue(shows(R.string.account_exists));
  }

  @Test public void signInWithTheRightPasswordOpensHomeAndAWrongOneShowsTheServerError() {
    String email = signedIn();
    tap(R.string.workspace_settings);
    signOut();
    submitAccount(false, email, "wrong password!");
    assertTrue(shows(R.string.invalid_credentials));
    assertFalse(shows(R.string.studio_home));
    submitAccount(false, email, PASSWORD);
    waitFor("the workspace", () -> shows(R.string.studio_home));
  }

  @Test public void aTokenRevokedOnTheServerIsClearedOnResume() throws Exception {
    signedIn();
    String token = new DeviceSettings(activity).session().token();
    // The token is revoked on the server behind the app's back; the stub answers 204.
    try (var response = Gateway.account(token, true).execute()) {
      assertEquals(204, response.code());
    }
    // Pausing and resuming makes the activity check the session again, which is when the
    // revocation is found.
    controller.pause().resume();
    waitFor("the sign-in form", () -> shows(R.string.invalid_auth));
    assertTrue(shows(R.string.sign_in));
    assertNull(new DeviceSettings(activity).session());
  }

  @Test public void anExpiredSessionDropsTheWorkspace() throws Exception {
    // The short lifetime is set only around this one sign-in and cleared in finally, so other
    // tests get normal sessions.
    System.setProperty(AccountServer.LIFETIME, "2");
    try {
      signedIn();
    } finally {
      System.clearProperty(AccountServer.LIFETIME);
    }
    Thread.sleep(2_100);
    // After waiting just past two seconds, main-looper work due within three seconds is run so the
    // expiry can take effect.
    ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    assertTrue(shows(R.string.sign_in));
    assertFalse(shows(R.string.studio_home));
  }

  @Test public void signOutReturnsToTheFormAndTheServerNoLongerTakesTheToken() throws Exception {
    signedIn();
    String token = new DeviceSettings(activity).session().token();
    tap(R.string.workspace_settings);
    signOut();
    assertTrue(shows(R.string.sign_in));
    // The revocation may finish after the screen changes, so the server is polled until it answers
    // 401.
    waitFor("the revocation", () -> {
      try (var response = Gateway.account(token, false).execute()) {
        return response.code() == 401;
      } catch (java.io.IOException unreachable) {
        return false;
      }
    });
  }

  private void signOut() {
    tap(R.string.sign_out);
    confirm();
  }
}
