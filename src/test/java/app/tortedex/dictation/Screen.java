/*
 * Base for the screen tests. Before each test the phone is booted, and launch opens SetupActivity
 * from the launcher intent. After each test the activity is torn down, queued archive work is
 * waited for, and the static session cache of DeviceSettings is reset by reflection, so no session
 * carries over to the next test. Views are found and tapped by their shown text. waitFor is the
 * one helper that moves the main looper in step with real time, and listen, keep and the account
 * helpers build on it.
 */
package app.tortedex.dictation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.tortedex.dictation.stubs.Phone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Shared set-up: the phone booted, the app started from its launcher intent, and screen helpers. */
@RunWith(RobolectricTestRunner.class)
abstract class Screen {
  /**
   * Used for every account that signedIn creates; each account gets its own new email.
   */
  static final String PASSWORD = "correct horse battery";
  /**
   * Set by launch and torn down in forgetSession; null when a test never launched.
   */
  ActivityController<SetupActivity> controller;
  SetupActivity activity;

  @Before public void bootPhone() throws Exception {
    Phone.boot(Phone.SPEECH);
  }

  /**
   * The session cache is per process; the preferences behind it are new for every test. Archive
   * work still queued reads the session through this test's preferences, so it ends first.
   */
  @After public void forgetSession() throws Exception {
    // Pause, stop, destroy in lifecycle order; skipped for tests that never launched.
    if (controller != null) controller.pause().stop().destroy();
    controller = null;
    // The latch is counted down by the callback handed to DictationArchive.onDisk. The wait is
    // capped at 10 s and its result is not read, so the reset below goes ahead in any case.
    var drained = new CountDownLatch(1);
    DictationArchive.onDisk(drained::countDown);
    drained.await(10, TimeUnit.SECONDS);
    // Both fields are static, so null is passed as the owner: loaded goes back to false and
    // cachedSession to null.
    for (String name : new String[] {"loaded", "cachedSession"}) {
      Field field = DeviceSettings.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, name.equals("loaded") ? false : null);
    }
  }

  SetupActivity launch() {
    var app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup runs create, start, post-create and resume and makes the window visible; idling the
    // looper afterwards runs what those posted.
    controller = Robolectric.buildActivity(SetupActivity.class, intent).setup();
    activity = controller.get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  /**
   * Runs the main looper, its clock kept in step with real time, until the condition holds, for
   * up to 40 s.
   */
  static void waitFor(String what, BooleanSupplier condition) {
    // Each pass moves the looper clock by exactly the real time since the last pass, so posted
    // delays fire about when they would on a device. For example, after a 25 ms sleep and some
    // work, the next idle moves the clock by about 30 ms. The condition is checked after each
    // idle.
    long last = System.currentTimeMillis(), end = last + 40_000;
    while (last < end) {
      long now = System.currentTimeMillis();
      ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
      last = now;
      if (condition.getAsBoolean()) return;
      try {
        Thread.sleep(25);
      } catch (InterruptedException interrupted) {
        throw new AssertionError(interrupted);
      }
    }
    // Reached only after 40 s without the condition; the message names what was awaited.
    fail("Timed out waiting for " + what);
  }

  /** Lets real time pass with the main looper running, as the microphone plays. */
  static void listen(long millis) {
    long end = System.currentTimeMillis() + millis;
    // Because this goes through waitFor, the looper keeps running meanwhile, and a span of more
    // than 40 s ends in a timeout failure.
    waitFor("time to pass", () -> System.currentTimeMillis() >= end);
  }

  /** Keeps a dictation as the app does, and waits until the archive holds it. */
  void keep(String text) {
    var settings = new DeviceSettings(activity);
    var session = settings.session();
    var archive = new DictationArchive(activity, session.accountId());
    // Counting the entries first lets the wait spot the new one even when the archive already held
    // some.
    int before = archive.recent().size();
    DictationArchive.keep(activity, settings, session, text);
    waitFor("the archive", () -> archive.recent().size() > before);
  }

  String clipboard() {
    var clip = activity.getSystemService(android.content.ClipboardManager.class).getPrimaryClip();
    // Null when nothing was copied; otherwise only the first item's text is read.
    return clip == null ? null : clip.getItemAt(0).getText().toString();
  }

  void confirm() {
    // The latest dialog of any kind is cast to AlertDialog, so only a confirmation dialog fits
    // here; after the positive click the looper idles so the confirmed action runs.
    var dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** A private field of a service or window, read as the platform would see its state. */
  static <T> T field(Object owner, String name) {
    return org.robolectric.util.ReflectionHelpers.getField(owner, name);
  }

  View root() { return activity.getWindow().getDecorView(); }

  /** Visible views of the type under root, in tree order. */
  static <T extends View> List<T> all(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    // A view that is not visible hides its whole subtree: none of its children are returned, even
    // visible ones.
    if (root.getVisibility() != View.VISIBLE) return found;
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof ViewGroup group) {
      // Children are visited depth first in child order, so the list follows tree order.
      for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
    }
    return found;
  }

  /** The last shown view whose text is the string, so a form's submit wins over its tab. */
  static TextView text(View root, String value) {
    TextView match = null;
    for (TextView view : all(root, TextView.class)) {
      // Later matches overwrite earlier ones, which gives the last in tree order; null when
      // nothing matches.
      if (view.getText().toString().equals(value)) match = view;
    }
    return match;
  }

  boolean shows(int label) { return text(root(), activity.getString(label)) != null; }

  void tap(int label) {
    TextView view = text(root(), activity.getString(label));
    // Fails with the label's text when it is not shown. After the click the looper idles once,
    // which runs posted work but not delayed work; that needs waitFor.
    assertNotNull("No " + activity.getString(label) + " on screen", view);
    view.performClick();
    ShadowLooper.idleMainLooper();
  }

  List<EditText> fields() { return all(root(), EditText.class); }

  /** Fills the account form and submits it; waits until the form is busy no more. */
  void submitAccount(boolean create, String email, String password) {
    // The create-account label first switches the form; the same label is then tapped again to
    // submit, and text picks its last occurrence, the submit button.
    if (create) tap(R.string.create_account);
    fields().get(0).setText(email);
    fields().get(1).setText(password);
    tap(create ? R.string.create_account : R.string.sign_in);
    waitFor("the account request", () -> !shows(R.string.auth_working));
  }

  static String newEmail() { return "p" + UUID.randomUUID().toString().substring(0, 8) + "@example.com"; }

  /** Launches the app and creates a new account, ending on the workspace home. */
  String signedIn() {
    launch();
    String email = newEmail();
    submitAccount(true, email, PASSWORD);
    waitFor("the workspace", () -> shows(R.string.studio_home));
    return email;
  }
}
