/*
 * Checks the first screen after a launch with no session. Both sign-in and create-account are
 * shown, with exactly two fields: the first with the email hint, the second a password field.
 */
package app.tortedex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import org.junit.Test;

public class StartTest extends Screen {
  @Test public void launcherOpensTheSignInForm() {
    launch();
    assertTrue(shows(R.string.sign_in));
    assertTrue(shows(R.string.create_account));
    var fields = fields();
    assertEquals(2, fields.size());
    assertEquals(activity.getString(R.string.workspace_auth_email_hint), fields.get(0).getHint().toString());
    assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
        fields.get(1).getInputType() & InputType.TYPE_MASK_VARIATION);
  }
}
