/*
 * Shows a floating mic overlay while an editable, non-password node of any app has input focus,
 * records a dictation when it is tapped, and writes the transcript into that node through
 * accessibility actions. onAccessibilityEvent tracks the focused node in field and calls refresh,
 * which attaches or detaches the bubble through FloatingMicWindow according to focus, consent,
 * sign-in, mic permission and whether this app's keyboard is active. toggle starts a
 * DictationSession on the single recording thread, and a second tap finishes it. The session's
 * listener feeds levels and partial text to the bubble, then archives the result and inserts it or
 * copies it to the clipboard. A change to the consent or session preference cancels any dictation
 * and re-runs refresh.
 */
package app.tortedex.dictation;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the floating mic while an editable, non-password field of any app has input focus, and
 * puts what is dictated into that field.
 */
public final class FloatingDictationService extends AccessibilityService {
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread, so a session's recording never overlaps another's; onDestroy interrupts it with
   * shutdownNow.
   */
  private final ExecutorService recording = Executors.newSingleThreadExecutor();
  private final DictationSpacing spacing = new DictationSpacing();
  /**
   * Returns the bubble to idle after a notice, but only when no dictation is running, so a notice
   * never hides an active listening state.
   */
  private final Runnable idle = () -> {
    if (this.bubble != null && this.session == null) this.bubble.idle();
  };
  /**
   * Only consent and session keys matter: either change can invalidate a running dictation, so it
   * is cancelled before refresh decides whether the bubble may stay.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChanged = (p, key) -> {
    if (!DeviceSettings.FLOATING_CONSENT_KEY.equals(key) && !DeviceSettings.SESSION_KEY.equals(key)) return;
    cancel();
    refresh();
  };

  private DeviceSettings settings;
  private FloatingMicWindow micWindow;
  private FloatingDictationView bubble;
  private AccessibilityNodeInfo field;
  private DictationSession session;
  /** Where the last insert into field started, for DictationSpacing; -1 when unknown. */
  private int insertedAt = -1;

  @Override protected void onServiceConnected() {
    super.onServiceConnected();
    settings = new DeviceSettings(this);
    settings.watch(preferenceChanged);
    micWindow = new FloatingMicWindow(this, getSystemService(WindowManager.class),
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
    refresh();
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent event) {
    // Events can arrive before onServiceConnected has built settings; refresh needs settings, so
    // they are dropped until then.
    if (settings == null) return;
    AccessibilityNodeInfo node = event.getSource();
    // Some events carry no source, so the current input focus stands in for it.
    if (node == null) node = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
    AccessibilityNodeInfo focused = node != null && node.isEditable() && !node.isPassword() ? node : null;
    // Focus moved to another node or to none, so spacing and insertedAt are reset; the next
    // dictation is then not spaced against text in a different field.
    if (focused == null || !focused.equals(field)) {
      spacing.clear();
      insertedAt = -1;
    }
    field = focused;
    refresh();
  }

  @Override public void onInterrupt() { cancel(); }

  private boolean micAllowed() {
    return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  /** With our keyboard selected the overlay mic serves instead, as SetupActivity's ready rule says. */
  private boolean keyboardSelected() {
    // DEFAULT_INPUT_METHOD holds a component id of the form package/class, so the prefix check
    // matches any input method in this package.
    String selected = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    return selected != null && selected.startsWith(getPackageName() + "/");
  }

  private void refresh() {
    if (field == null || !settings.floatingConsent() || settings.session() == null || !micAllowed()
        || keyboardSelected()) {
      stopBubble();
      return;
    }
    // An attached bubble is kept as is, so repeated focus events do not rebuild the window or lose
    // its state.
    if (bubble != null) return;
    // The view gets three callbacks: a tap toggles dictation, discard cancels and says so, and a
    // drag moves the window.
    var view = new FloatingDictationView(new ContextThemeWrapper(this, R.style.TortedexTheme),
        this::toggle, () -> {
          cancel();
          notice(R.string.floating_discarded);
        }, micWindow::move);
    try {
      micWindow.attach(view);
      // bubble is set only after attach succeeds, so a failed attach leaves it null and the next
      // refresh tries again.
      bubble = view;
    } catch (WindowManager.BadTokenException | SecurityException ignored) {
      // Without its window the service shows nothing until the next event.
    }
  }

  private void toggle() {
    if (session != null) {
      session.finish();
      return;
    }
    var current = settings.session();
    // Permission is checked first, so a missing mic permission gets its own notice rather than the
    // general not-ready one.
    if (!micAllowed()) {
      notice(R.string.floating_mic_needed);
      return;
    }
    if (current == null || field == null || !settings.floatingConsent()) {
      notice(R.string.floating_not_ready);
      return;
    }
    // A pending idle from an earlier notice would reset the listening bubble mid-dictation, so it
    // is removed first.
    main.removeCallbacks(idle);
    session = new DictationSession(settings.connection(current), new DictationSession.Listener() {
      @Override public void onLevel(float normalized) { if (bubble != null) bubble.level(normalized); }
      @Override public void onPartial(String text) { if (bubble != null) bubble.partial(text); }
      @Override public void onBatchCapture() { if (bubble != null) bubble.batchCapture(); }
      @Override public void onFinalizing(boolean slow) { if (bubble != null) bubble.processing(slow); }
      @Override public void onResult(String text) {
        // session is cleared before anything else, so the next tap starts a new dictation even if
        // the insert below fails.
        session = null;
        // A result is dropped unarchived when the bubble is gone or the account that started the
        // dictation is no longer the current one.
        if (bubble == null || !settings.isCurrent(current.token())) return;
        // The transcript is archived before the insert, so it is kept whether or not the field
        // accepts it.
        DictationArchive.keep(FloatingDictationService.this, settings, current, text);
        if (insert(text)) {
          notice(R.string.floating_sent);
        } else {
          TranscriptClipboard.copy(FloatingDictationService.this, getString(R.string.app_name), text);
          notice(R.string.insert_failed_copy);
        }
      }

      @Override public void onError(int message) {
        session = null;
        // An auth failure clears that stored token and shows no notice; every other error is
        // shown.
        if (message == R.string.invalid_auth) settings.clear(current.token());
        else notice(message);
      }
    });
    // bubble is not null here, because toggle is reached only through the bubble's own tap
    // callback.
    bubble.listening();
    session.start(recording);
  }

  /** Puts the text at the field's selection with ACTION_SET_TEXT and the caret after it. */
  private boolean insert(String text) {
    AccessibilityNodeInfo target = field;
    // refresh re-reads the node; a node that no longer exists cannot be written, so the caller
    // falls back to the clipboard.
    if (target == null || !target.refresh()) return false;
    // A field showing its hint reports the hint as text, so that case counts as empty to keep the
    // hint out of the new value.
    CharSequence value = target.getText() == null || target.isShowingHintText() ? "" : target.getText();
    int start = target.getTextSelectionStart(), end = target.getTextSelectionEnd();
    // Unknown selection means appending at the end: with value "abc" and start -1, both become 3.
    if (start < 0 || end < 0) start = end = value.length();
    // A backwards selection is put in order: start 5 and end 2 give min 2 and max 5, so characters
    // 2 to 4 are replaced.
    int min = Math.min(start, end), max = Math.max(start, end);
    // The start of the last insert serves as the old selection, so DictationSpacing gets the same
    // old-to-new report the keyboard gets from onUpdateSelection.
    spacing.selection(insertedAt, insertedAt, min, max, false);
    String piece = spacing.beginCommit(text);
    Bundle arguments = new Bundle();
    arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
        value.subSequence(0, min) + piece + value.subSequence(max, value.length()));
    if (!target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)) {
      // The text was not written, so the spacing state for this commit is dropped.
      spacing.clear();
      return false;
    }
    Bundle caret = new Bundle();
    // The caret goes right after the inserted piece: min 6 and a 2-character piece put it at 8.
    caret.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, min + piece.length());
    caret.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, min + piece.length());
    target.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, caret);
    insertedAt = min;
    return true;
  }

  private void notice(int message) {
    if (bubble == null) return;
    bubble.notice(message);
    main.removeCallbacks(idle);
    // Each notice restarts the 5,500 ms timer, so only the latest notice decides when the bubble
    // returns to idle.
    main.postDelayed(idle, 5_500);
  }

  private void cancel() {
    if (session != null) {
      session.cancel();
      session = null;
    }
    main.removeCallbacks(idle);
    if (bubble != null) bubble.idle();
  }

  /**
   * Cancels first, so no session outlives its bubble, then detaches the window if one is attached.
   */
  private void stopBubble() {
    cancel();
    if (bubble == null) return;
    micWindow.detach();
    bubble = null;
  }

  @Override public boolean onUnbind(Intent intent) {
    stopBubble();
    return super.onUnbind(intent);
  }

  @Override public void onDestroy() {
    if (settings != null) settings.unwatch(preferenceChanged);
    main.removeCallbacksAndMessages(null);
    // micWindow exists only after onServiceConnected; before that there is no bubble to stop.
    if (micWindow != null) stopBubble();
    recording.shutdownNow();
    super.onDestroy();
  }
}
