/*
 * The start: runs the app under Robolectric as the launcher starts it (SetupActivity through its
 * MAIN/LAUNCHER intent) on the phone that Phone.boot sets up, then writes what the screen shows to
 * target/start.png. Run with the README's start command; it is not one of the tests.
 */
package app.tortedex.dictation.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class AppStart {
  @Test public void start() throws Exception {
    Phone.boot(Phone.SPEECH);
    var app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    var activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
    ShadowLooper.idleMainLooper();
    View screen = activity.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    Path file = Path.of("target", "start.png").toAbsolutePath();
    try (OutputStream out = new FileOutputStream(file.toFile())) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("The screen is in " + file);
  }
}
