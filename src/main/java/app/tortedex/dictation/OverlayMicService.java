/*
 * Runs a foreground microphone service that shows a floating dictation bubble over other apps
 * while the overlay setting, overlay and audio permissions, and a stored session all hold, and the
 * device is awake and unlocked. refresh() reconciles the service with that state. Preference
 * changes, screen broadcasts, configuration changes, session expiry and start commands all lead
 * into it, and it removes the bubble, stops the service, or attaches a new bubble. A tap on the
 * bubble calls toggle(), which either finishes the running DictationSession or starts one on the
 * background executor. A finished transcript goes to the visible keyboard if that keyboard
 * accepted the floating session; otherwise it is archived and offered for copying.
 */
package app.tortedex.dictation;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.LocaleManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OverlayMicService extends Service {
  private static final int NOTIFICATION = 24;
  private static final String CHANNEL = "floating-mic";
  private static final String HIDE = "app.tortedex.dictation.HIDE_OVERLAY";

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so dictation sessions run one after another; onDestroy shuts it down with
   * shutdownNow.
   */
  private final ExecutorService recording = Executors.newSingleThreadExecutor();
  /**
   * refresh() reposts this for the moment the session expires, so the service re-checks its state
   * without any outside event.
   */
  private final Runnable expire = this::refresh;
  /**
   * Puts the bubble back to idle after a notice, unless a dictation started in the meantime.
   */
  private final Runnable idle = () -> {
    if (this.bubble != null && this.session == null) this.bubble.idle();
  };
  /**
   * Only the overlay switch and the stored session matter. Any change to them cancels a running
   * dictation before refresh re-checks, so audio is not kept under an outdated setting or token.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChanged = (p, key) -> {
    if (!DeviceSettings.OVERLAY_MIC_KEY.equals(key) && !DeviceSettings.SESSION_KEY.equals(key)) return;
    cancel();
    refresh();
  };
  private final BroadcastReceiver screen = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // Screen off always removes the bubble. Screen on and user present both call refresh, which
      // attaches the bubble again only once the keyguard is gone.
      if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) stopBubble();
      else refresh();
    }
  };

  private DeviceSettings settings;
  private Context windowContext;
  private FloatingMicWindow micWindow;
  private FloatingDictationView bubble;
  private TortedexInputMethod keyboard;
  /**
   * Not null only while a dictation is running; onResult, onError and cancel set it back to null.
   */
  private DictationSession session;
  /**
   * The locale tags the current bubble was built with, so refresh can tell when the bubble must be
   * rebuilt in a new language.
   */
  private String languageTags;

  @Override public void onCreate() {
    super.onCreate();
    settings = new DeviceSettings(this);
    settings.watch(preferenceChanged);
    // Place the overlay on the default display through a dedicated window context where available.
    windowContext = this;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      windowContext = createDisplayContext(getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY))
          .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
    }
    micWindow = new FloatingMicWindow(windowContext, windowContext.getSystemService(WindowManager.class),
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
    var filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    // The only actions registered are screen broadcasts sent by the system, and those still arrive
    // at a non-exported receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screen, filter, RECEIVER_NOT_EXPORTED);
    else registerReceiver(screen, filter);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The notification's pause action turns the overlay setting off before stopping, so the next
    // check through authorized() also fails.
    if (intent != null && HIDE.equals(intent.getAction())) {
      settings.setOverlayMic(false);
      stopSelf();
      return START_NOT_STICKY;
    }
    // The system may refuse the foreground start; stop quietly in that case.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On R and later, the microphone foreground type is declared so recording is allowed in
        // the background.
        startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else {
        startForeground(NOTIFICATION, notification());
      }
    } catch (IllegalStateException | SecurityException e) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Runs only after the foreground start succeeded. START_NOT_STICKY means the system will not
    // recreate the service after killing it.
    refresh();
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  private Notification notification() {
    // Runs on every build of the notification; creating a channel that already exists with the
    // same ID is harmless.
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        CHANNEL, getText(R.string.floating_service_name), NotificationManager.IMPORTANCE_LOW));
    var open = PendingIntent.getActivity(this, 0, new Intent(this, SetupActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Request code 1 keeps this PendingIntent separate from the activity intent, which uses
    // request code 0.
    var hide = PendingIntent.getService(this, 1,
        new Intent(this, OverlayMicService.class).setAction(HIDE), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.penlark_glyph)
        .setContentTitle(getText(R.string.floating_service_name))
        .setContentText(getText(R.string.overlay_notification))
        .setContentIntent(open)
        .setOngoing(true).setOnlyAlertOnce(true)
        .addAction(new Notification.Action.Builder(null, getText(R.string.floating_pause), hide).build())
        .build();
  }

  private boolean unlocked() {
    return getSystemService(PowerManager.class).isInteractive()
        && !getSystemService(KeyguardManager.class).isKeyguardLocked();
  }

  private boolean authorized() {
    return settings.overlayMic() && Settings.canDrawOverlays(this)
        && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  private void refresh() {
    // Removed before reposting, so at most one expiry callback is pending.
    main.removeCallbacks(expire);
    var current = settings.session();
    if (!authorized() || current == null) {
      stopBubble();
      stopSelf();
      return;
    }
    // The delay runs one millisecond past expiry. Example: expiry 30,000 ms away gives 30,001 ms;
    // an expiry already passed gives a negative value, clamped to 1 ms.
    main.postDelayed(expire, Math.max(1, Duration.between(Instant.now(),
        current.expiresAt()).toMillis() + 1));
    // When locked, only the bubble is removed; the service and its expiry timer stay.
    if (!unlocked()) { stopBubble(); return; }
    var locales = getResources().getConfiguration().getLocales();
    // Per-app locales, when set, take precedence over the system configuration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      var appLocales = getSystemService(LocaleManager.class).getApplicationLocales();
      if (!appLocales.isEmpty()) locales = appLocales;
    }
    // A locale change rebuilds the bubble only when no dictation is running, so a live recording
    // is never cut off.
    if (bubble != null && !locales.toLanguageTags().equals(languageTags) && session == null) stopBubble();
    if (bubble != null) return;
    languageTags = locales.toLanguageTags();
    var themed = new ContextThemeWrapper(windowContext, R.style.TortedexTheme);
    var config = new Configuration();
    config.setLocales(locales);
    themed.applyOverrideConfiguration(config);
    // The tap toggles dictation, the discard callback cancels and shows a notice, and drags move
    // the overlay window.
    var view = new FloatingDictationView(themed, this::toggle, () -> {
      cancel();
      notice(R.string.floating_discarded);
    }, micWindow::move);
    view.finishLabel(R.string.overlay_finish);
    // If the window cannot be attached, bubble stays null and the service stops.
    try {
      micWindow.attach(view);
      bubble = view;
    } catch (WindowManager.BadTokenException | WindowManager.InvalidDisplayException | SecurityException ignored) {
      stopSelf();
    }
  }

  private void toggle() {
    var current = settings.session();
    // A stale tap, for example after locking or permission loss, only re-runs refresh, which tears
    // down whatever no longer holds.
    if (bubble == null || !unlocked() || !authorized() || current == null) {
      refresh();
      return;
    }
    // A second tap while recording ends the session; the outcome arrives through onResult.
    if (session != null) {
      session.finish();
      return;
    }
    main.removeCallbacks(idle);
    keyboard = TortedexInputMethod.visibleKeyboard();
    if (keyboard != null) {
      // Zero means the keyboard accepted; any other value is a message resource shown as a notice.
      // The keyboard can cancel the dictation through this::cancel.
      int unavailable = keyboard.beginFloating(current.token(), this::cancel);
      if (unavailable != 0) {
        keyboard = null;
        notice(unavailable);
        return;
      }
    }
    // The finish label shows where the text will go: into the keyboard's field, or to the copy
    // offer.
    bubble.finishLabel(keyboard == null ? R.string.overlay_finish : R.string.floating_finish);
    session = new DictationSession(settings.connection(current), new DictationSession.Listener() {
      @Override public void onLevel(float normalized) { if (bubble != null) bubble.level(normalized); }
      @Override public void onPartial(String text) { if (bubble != null) bubble.partial(text); }
      @Override public void onBatchCapture() { if (bubble != null) bubble.batchCapture(); }
      @Override public void onFinalizing(boolean slow) { if (bubble != null) bubble.processing(slow); }
      @Override public void onResult(String text) {
        session = null;
        // Results that arrive after locking, permission loss or a session change are dropped, and
        // the keyboard is released.
        if (bubble == null || !unlocked() || !authorized() || !settings.isCurrent(current.token())) {
          releaseKeyboard();
          return;
        }
        if (keyboard != null) {
          // keyboard is cleared before finishFloating, so a later releaseKeyboard cannot end this
          // floating session a second time. The returned message is shown as a notice.
          var target = keyboard;
          keyboard = null;
          notice(target.finishFloating(current, text));
          return;
        }
        DictationArchive.keep(OverlayMicService.this, settings, current, text);
        bubble.offerCopy(R.string.overlay_copy_available, () -> {
          // The copy offer can be tapped much later, so the same conditions are checked again at
          // that moment.
          if (!unlocked() || !authorized() || !settings.isCurrent(current.token())) {
            refresh();
            return;
          }
          TranscriptClipboard.copy(OverlayMicService.this, getString(R.string.app_name), text);
          notice(R.string.overlay_copied);
        });
      }

      @Override public void onError(int message) {
        session = null;
        releaseKeyboard();
        // A rejected token clears the stored session for that token instead of showing a notice.
        if (message == R.string.invalid_auth) settings.clear(current.token());
        else notice(message);
      }
    });
    bubble.listening();
    session.start(recording);
  }

  private void notice(int message) {
    if (bubble == null) return;
    bubble.notice(message);
    main.removeCallbacks(idle);
    // Accessibility settings may lengthen how long the notice stays visible.
    int hold = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ? getSystemService(AccessibilityManager.class).getRecommendedTimeoutMillis(5_500,
            AccessibilityManager.FLAG_CONTENT_CONTROLS | AccessibilityManager.FLAG_CONTENT_TEXT)
        : 5_500;
    // The default is 5,500 ms; on Q and later, accessibility settings may return a longer hold
    // time.
    main.postDelayed(idle, hold);
  }

  private void releaseKeyboard() {
    if (keyboard == null) return;
    keyboard.endFloating();
    keyboard = null;
  }

  /**
   * The keyboard is released before the session is cancelled, and any pending idle reset is
   * dropped, since idle() is called directly.
   */
  private void cancel() {
    releaseKeyboard();
    if (session != null) {
      session.cancel();
      session = null;
    }
    main.removeCallbacks(idle);
    if (bubble != null) bubble.idle();
  }

  /**
   * cancel() always runs, even with no bubble, so a keyboard or session is never left active.
   */
  private void stopBubble() {
    cancel();
    if (bubble == null) return;
    micWindow.detach();
    bubble = null;
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The window updates its layout first, then refresh rebuilds the bubble if the locale changed.
    micWindow.refresh();
    refresh();
  }

  @Override public void onDestroy() {
    settings.unwatch(preferenceChanged);
    unregisterReceiver(screen);
    // Pending expire and idle callbacks are dropped before teardown, so none of them runs on a
    // destroyed service.
    main.removeCallbacksAndMessages(null);
    stopBubble();
    // shutdownNow interrupts a recording that is still running.
    recording.shutdownNow();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
