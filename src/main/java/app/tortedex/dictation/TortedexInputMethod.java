/*
 * Runs a dictation keyboard whose input view, built in code, shows a title, a status line, a mic
 * button, a keyboard switcher and a settings link. The mic runs a DictationSession on its own
 * thread, and the result is committed through the current InputConnection after DictationSpacing
 * adds spacing. DictationSpacing follows the editor through onStartInput, onUpdateSelection and
 * onFinishInput so it knows where the caret is relative to the last commit. The static visible
 * instance lets the overlay mic hand off its transcript: beginFloating claims the field, then
 * finishFloating inserts the text or endFloating drops the claim. cancel ends the keyboard's own
 * session and runs the overlay's cancel callback whenever the input view or input goes away.
 */
package app.tortedex.dictation;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The dictation keyboard: its own mic dictates into the focused field, and while its input view
 * shows it also takes the overlay mic's text for that field.
 */
public final class TortedexInputMethod extends InputMethodService {
    /**
     * Set only while this keyboard's input view shows; each instance clears it only if it still
     * holds itself, so a newer instance is not erased.
     */
    private static TortedexInputMethod visible;

    private final ExecutorService microphone = Executors.newSingleThreadExecutor();
    private final DictationSpacing spacing = new DictationSpacing();
    private DeviceSettings settings;
    private DictationSession session;
    /**
     * The overlay's cancel callback while it holds the field; null when no handoff is pending.
     */
    private Runnable floatingCancel;
    /**
     * These stay null until onCreateInputView runs, which refresh checks through status.
     */
    private TextView status, mic, openSettings;

    /** The keyboard whose input view is showing, else null. */
    static TortedexInputMethod visibleKeyboard() { return visible; }

    @Override public void onCreate() {
        super.onCreate();
        settings = new DeviceSettings(this);
    }

    @Override public View onCreateInputView() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(getColor(R.color.studio_paper));
        int padding = TortedexViews.dp(this, 12);
        view.setPadding(padding, padding, padding, padding);
        TextView title = TortedexViews.label(this, 18, getColor(R.color.studio_ink), true);
        title.setText(R.string.keyboard_title);
        view.addView(title, TortedexViews.line(this, 0));
        status = TortedexViews.label(this, 14, getColor(R.color.studio_quiet), false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        view.addView(status, TortedexViews.line(this, 4));
        mic = button(R.string.start_mic, true, ignored -> toggle());
        view.addView(mic, TortedexViews.line(this, 10));
        view.addView(button(R.string.switch_keyboard, false, ignored -> {
            // With no previous input method to return to, the system picker lets the user choose
            // one.
            if (!switchToPreviousInputMethod()) {
                getSystemService(InputMethodManager.class).showInputMethodPicker();
            }
        }), TortedexViews.line(this, 8));
        openSettings = button(R.string.open_settings, false, ignored -> startActivity(
            new Intent(this, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        view.addView(openSettings, TortedexViews.line(this, 8));
        return view;
    }

    private TextView button(int label, boolean primary, View.OnClickListener listener) {
        TextView button = TortedexViews.button(this, label, primary);
        TortedexViews.tintButton(button, getColor(primary ? R.color.studio_green : R.color.studio_tint),
            getColor(primary ? R.color.studio_on_primary : R.color.studio_ink), false);
        button.setOnClickListener(listener);
        return button;
    }

    @Override public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // The editor's starting selection seeds DictationSpacing, so the first commit is spaced
        // against where the caret really is.
        spacing.reset(attribute.initialSelStart, attribute.initialSelEnd);
    }

    @Override public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        visible = this;
        refresh();
    }

    @Override public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart,
            int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart,
            candidatesEnd);
        // A non-negative candidatesStart means the editor has a composing region, which spacing is
        // told about.
        spacing.selection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart >= 0);
    }

    @Override public void onFinishInputView(boolean finishingInput) {
        if (visible == this) visible = null;
        // A hidden input view has no mic or status to show, so any dictation or handoff on this
        // field is cancelled.
        cancel();
        super.onFinishInputView(finishingInput);
    }

    @Override public void onFinishInput() {
        cancel();
        // The input connection is ending, so spacing must not carry over to the next field.
        spacing.clear();
        super.onFinishInput();
    }

    @Override public void onDestroy() {
        if (visible == this) visible = null;
        cancel();
        microphone.shutdownNow();
        super.onDestroy();
    }

    /** Stops the keyboard's own dictation and tells the overlay that its field went away. */
    private void cancel() {
        if (session != null) {
            session.cancel();
            session = null;
            // refresh runs only when a session was dropped, resetting the mic label and status to
            // match.
            refresh();
        }
        // The callback is taken and cleared before it runs, so it runs at most once even if it
        // calls back into this keyboard.
        Runnable overlay = floatingCancel;
        floatingCancel = null;
        if (overlay != null) overlay.run();
    }

    /** 0 when dictation can go into the current field, else the reason to show. */
    private int blocked(DeviceSettings.Session current) {
        // The order decides the reason shown: sign-in first, then mic permission, then a password
        // field.
        if (current == null) return R.string.need_sign_in;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return R.string.need_mic;
        }
        return privateField() ? R.string.private_field : 0;
    }

    private boolean privateField() {
        EditorInfo info = getCurrentInputEditorInfo();
        if (info == null) return false;
        // Only the class and variation bits are compared, so flags such as multi-line do not hide
        // a password type; TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD matches the first
        // case.
        int variation = info.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
            || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
            || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    private void refresh() {
        if (status == null) return;
        int state = blocked(settings.session());
        status.setText(state == 0 ? R.string.ready : state);
        mic.setText(R.string.start_mic);
        mic.setEnabled(state == 0);
        // The settings link shows only for reasons it can fix; a password field hides it.
        openSettings.setVisibility(state == R.string.need_sign_in || state == R.string.need_mic
            ? View.VISIBLE : View.GONE);
    }

    private void toggle() {
        if (session != null) {
            session.finish();
            return;
        }
        DeviceSettings.Session current = settings.session();
        // refresh puts the blocking reason on the status line instead of starting.
        if (blocked(current) != 0) {
            refresh();
            return;
        }
        session = new DictationSession(settings.connection(current), new DictationSession.Listener() {
            @Override public void onLevel(float level) {}

            @Override public void onPartial(String text) {
                if (!text.isEmpty()) status.setText(text);
            }

            @Override public void onBatchCapture() { status.setText(R.string.recording_until_stop); }

            @Override public void onFinalizing(boolean slow) {
                // The mic is disabled while the result is being processed, so it cannot be
                // finished a second time; refresh in onResult or onError turns it back on.
                mic.setEnabled(false);
                status.setText(slow ? R.string.processing_longer : R.string.processing);
            }

            @Override public void onResult(String text) {
                session = null;
                // refresh resets the mic label and state first, then the status line is replaced
                // with the insert's outcome.
                refresh();
                int notice = insert(current, text);
                status.setText(notice == R.string.floating_sent ? R.string.inserted : notice);
            }

            @Override public void onError(int message) {
                session = null;
                // An auth failure clears this token, as the app does; the message still shows.
                if (message == R.string.invalid_auth) settings.clear(current.token());
                refresh();
                status.setText(message);
            }
        });
        mic.setText(R.string.stop_mic);
        status.setText(R.string.listening);
        session.start(microphone);
    }

    /**
     * Commits the text at the caret, spaced after an earlier commit, and keeps it. A field that
     * takes nothing gets the text on the clipboard instead; a stale account gets nothing.
     */
    private int insert(DeviceSettings.Session current, String text) {
        // The account changed since the dictation began, so nothing is committed, archived or
        // copied.
        if (!settings.isCurrent(current.token())) return R.string.insert_failed;
        InputConnection connection = getCurrentInputConnection();
        // With no connection, beginCommit is never called; newCursorPosition 1 leaves the caret
        // after the committed text.
        boolean inserted = connection != null && connection.commitText(spacing.beginCommit(text), 1);
        DictationArchive.keep(this, settings, current, text);
        if (inserted) return R.string.floating_sent;
        TranscriptClipboard.copy(this, getString(R.string.app_name), text);
        return R.string.insert_failed_copy;
    }

    /**
     * Claims the current field for the overlay mic's dictation: 0 when taken, else the notice to
     * show. cancel runs if the field goes away before finishFloating.
     */
    int beginFloating(String token, Runnable cancel) {
        // The keyboard's own dictation has the field, so the overlay is refused rather than
        // interleaving two inserts.
        if (session != null) return R.string.overlay_keyboard_busy;
        if (privateField()) return R.string.private_field;
        if (!settings.isCurrent(token)) return R.string.need_sign_in;
        floatingCancel = cancel;
        return 0;
    }

    int finishFloating(DeviceSettings.Session current, String text) {
        // The claim is released before the insert, so a later cancel does not run the overlay's
        // callback for a finished handoff.
        floatingCancel = null;
        return insert(current, text);
    }

    void endFloating() { floatingCancel = null; }
}
