/*
 * Runs the app's main screen. With no stored session it shows a sign-in or create-account form;
 * with one it shows a four-page workspace (dictation home, history, meetings, settings) behind a
 * bottom tab bar. render rebuilds the whole view tree from the stored session and the current
 * page, and runs again on page changes, session-key preference changes and session expiry. Sign-in
 * and session checks run on a single worker thread and post back to the main handler, where a
 * call-identity check drops stale results. Setup flags carry the microphone, overlay and
 * accessibility steps across permission prompts, system settings visits and recreation.
 */
package app.tortedex.dictation;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class SetupActivity extends Activity {
    /**
     * WORKSPACE_WIDTH caps the content column, in dp, through contentWidth. REQUEST_MIC is the
     * request code that onRequestPermissionsResult matches for the microphone prompt.
     */
    private static final int WORKSPACE_WIDTH = 600, REQUEST_MIC = 23;
    private enum Page { DICTATE, HISTORY, MEETINGS, SETTINGS }
    /**
     * main carries worker results, the expiry re-render and scroll posts back to the UI thread.
     * onDestroy removes every pending message and callback from it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * worker runs the blocking sign-in and session-check calls one at a time, and microphoneWorker
     * is handed to each DictationSession. Both are shut down in onDestroy, so nothing may be
     * submitted to them after that.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(), microphoneWorker =
        Executors.newSingleThreadExecutor();
    /**
     * render posts this for the moment the session expires, so the screen is rebuilt once the
     * expiry instant has passed.
     */
    private final Runnable expiration = this::render;
    /**
     * Reacts to only two keys. A session change rebuilds the whole screen, and an overlay-mic
     * change just refreshes the setup texts. The isDestroyed checks ignore callbacks that arrive
     * after teardown.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed = (prefs, key) -> {
        if (DeviceSettings.SESSION_KEY.equals(key) && !isDestroyed()) render();
        if (DeviceSettings.OVERLAY_MIC_KEY.equals(key) && !isDestroyed()) refreshDictationStatus();
    };
    private DeviceSettings settings;
    private DeviceSettings.Session account;
    /**
     * Each field holds the in-flight call of its kind. The completion handlers compare the call
     * they started with this field to tell a current result from one that was superseded or
     * abandoned.
     */
    private Call authentication, validation;
    /**
     * Non-null only while a practice dictation runs. togglePreview treats it as the start/stop
     * switch, and cancelPreview clears it.
     */
    private DictationSession preview;
    /**
     * The setup...AfterMic flags remember which setup asked for microphone permission, so
     * onRequestPermissionsResult can continue it. The resume...Setup flags mark that the user was
     * sent to system settings, so onResume can finish the step. onSaveInstanceState saves all
     * four.
     */
    private boolean authBusy, signup, setupOverlayAfterMic, setupCursorAfterMic, resumeOverlaySetup,
        resumeCursorSetup;
    private ScrollView scroll;
    private LinearLayout column, recentRows, floatingPanel;
    /**
     * Views of the current tree. Refresh methods test several of these for null to learn whether
     * the matching section exists on the page being shown.
     */
    private TextView message, enable, select, floatingIntro, floatingStatus, floatingSettings,
        clipboardMic, pauseFloating, microphone, homeMic, authSubmit;
    private EditText authEmail, practice;
    private MeetingWorkspace meetings;
    private DictationHistory history;
    private Page page = Page.DICTATE;
    private LinearLayout homeMetrics;
    /**
     * Keeps the typed email across the re-render that switchAuthMode triggers. It is emptied after
     * a successful sign-in.
     */
    private String emailDraft = "";
    /**
     * Palette colours, loaded once in onCreate. Unlike switchThumb and onAccent, these have
     * package visibility.
     */
    int paper, ink, accent, muted, surface, dividerColor,
        errorColor, secondarySurface, destructiveSurface;
    private int switchThumb, onAccent;
    private OnBackInvokedCallback gestureBack;
    private Runnable stopWatchingAccessibility;
    /**
     * DictationArchive may report a save from any thread, so the refresh is moved to the UI
     * thread. It redraws the home preview only when the saved entry belongs to the signed-in
     * account and the recent list exists on screen.
     */
    private final Consumer<String> historySaved = accountId -> runOnUiThread(() -> {
        var current = account;
        if (current != null && current.accountId().equals(accountId) && recentRows != null) {
            history.preview(recentRows, homeMetrics, current);
        }
    });

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The setup flags are restored first, so a pending microphone or settings step survives
        // recreation.
        if (saved != null) {
            setupOverlayAfterMic = saved.getBoolean("overlay_after_mic");
            setupCursorAfterMic = saved.getBoolean("cursor_after_mic");
            resumeOverlaySetup = saved.getBoolean("overlay_after_settings");
            resumeCursorSetup = saved.getBoolean("cursor_after_settings");
        }
        // FLAG_SECURE keeps every page, the sign-in form included, out of screenshots and off
        // non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        paper = getColor(R.color.studio_paper);
        ink = getColor(R.color.studio_ink); accent = getColor(R.color.studio_green);
        switchThumb = getColor(R.color.studio_mint);
        muted = getColor(R.color.studio_quiet); surface = getColor(R.color.studio_tile);
        dividerColor = getColor(R.color.studio_line); errorColor = getColor(R.color.studio_error);
        secondarySurface = getColor(R.color.studio_tint);
        destructiveSurface = getColor(R.color.studio_danger_tile);
        onAccent = getColor(R.color.studio_on_primary);
        // Light status-bar and navigation-bar icons are requested only in day mode. In night mode
        // the system UI flags are all cleared to 0.
        boolean nightMode = (getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        getWindow().getDecorView().setSystemUiVisibility(nightMode
            ? 0
            : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setStatusBarColor(paper);
        getWindow().setNavigationBarColor(surface);
        // settings must exist before render runs. The listener registered here is removed in
        // onDestroy.
        settings = new DeviceSettings(this);
        settings.watch(changed);
        var savedSession = settings.session();
        // The saved page is restored only when the saved owner equals the current session's
        // account id, so a page left open by one account is not reopened for another. An unknown
        // page name leaves DICTATE in place.
        if (saved != null && savedSession != null
                && savedSession.accountId().equals(saved.getString("workspace_owner"))) {
            var savedPage = saved.getString("workspace_page");
            for (var option : Page.values()) if (option.name().equals(savedPage)) page = option;
        }
        // Both helpers are created before render, because renderHome delegates to them and render
        // may clear them.
        meetings = new MeetingWorkspace(this, settings);
        history = new DictationHistory(this, settings);
        render();
    }

    /**
     * Subscriptions made here are undone in onStop. The accessibility watcher exists only on API
     * 33 and above, where that state-change listener API is available.
     */
    @Override protected void onStart() {
        super.onStart();
        DictationArchive.watch(historySaved);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopWatchingAccessibility = AccessibilityChanges.watch(this);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // There is nothing to finish while signed out or while a sign-in is in flight. In that
        // case the resume flags stay set for a later resume.
        if (settings.session() == null || authBusy) {
            return;
        }
        // Consumed once. Consent is recorded only if the user actually enabled the accessibility
        // service while in system settings.
        if (resumeCursorSetup) {
            resumeCursorSetup = false;
            if (floatingServiceEnabled()) {
                settings.setFloatingConsent(true);
            }
        }
        // The overlay mic is switched on only when both the overlay permission and the microphone
        // permission are granted on return.
        if (resumeOverlaySetup) {
            resumeOverlaySetup = false;
            if (Settings.canDrawOverlays(this) && microphoneAllowed()) settings.setOverlayMic(true);
        }
        // syncOverlay may start the service from the settings just updated. render then rebuilds
        // with that state, and verifySession checks the token with the server.
        syncOverlay();
        render();
        verifySession();
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        // Owner and page are saved only for a signed-in account. onCreate uses the owner to decide
        // whether the page may be restored.
        saved.putBoolean("overlay_after_mic", setupOverlayAfterMic);
        saved.putBoolean("cursor_after_mic", setupCursorAfterMic);
        saved.putBoolean("overlay_after_settings", resumeOverlaySetup);
        saved.putBoolean("cursor_after_settings", resumeCursorSetup);
        var current = account;
        if (current != null) {
            saved.putString("workspace_owner", current.accountId());
            saved.putString("workspace_page", page.name());
        }
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Regaining focus, for example after a system picker or dialog closes, refreshes the setup
        // texts. This is skipped while meetings are busy or a practice dictation runs, and only
        // the pages that show those controls are touched.
        if (focused && account != null && meetings.idle() && preview == null) {
            if (page == Page.DICTATE || page == Page.SETTINGS) refreshDictationStatus();
            if (page == Page.SETTINGS) refreshKeyboardStatus();
        }
    }

    @Override protected void onStop() {
        DictationArchive.unwatch(historySaved);
        if (stopWatchingAccessibility != null) {
            stopWatchingAccessibility.run();
            stopWatchingAccessibility = null;
        }
        // Leaving the foreground ends any practice dictation and asks the meetings workspace to
        // stop recording, so no capture keeps running while the screen is hidden.
        cancelPreview();
        meetings.stopRecordingForPrivacy();
        super.onStop();
    }

    /**
     * Teardown order: stop listening to settings, end dictation and meetings, drop history,
     * unregister the back callback, cancel both calls, stop both threads, then purge queued
     * main-thread work.
     */
    @Override protected void onDestroy() {
        settings.unwatch(changed);
        cancelPreview();
        meetings.destroy();
        history.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && gestureBack != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(gestureBack);
        }
        if (authentication != null) authentication.cancel();
        if (validation != null) validation.cancel();
        worker.shutdownNow();
        microphoneWorker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Rebuilds the entire screen. View references are nulled first because each page build sets
     * only its own, and the status refreshes test them. When the stored session disappears or its
     * token changes, the running preview, meetings and history are reset and the page returns to
     * DICTATE, so data tied to the old token does not carry into the rebuilt screen.
     */
    void render() {
        recentRows = null;
        homeMic = null;
        floatingPanel = null;
        microphone = null;
        var refreshed = settings.session();
        if (account != null && (refreshed == null || !account.token().equals(refreshed.token()))) {
            cancelPreview();
            meetings.clear();
            history.clear();
            page = Page.DICTATE;
        }
        account = refreshed;
        main.removeCallbacks(expiration);
        if (account != null) {
            // Example: a session expiring in 2,000 ms schedules the re-render at 2,001 ms, just
            // past expiry. An already expired one with delay -5,000 gives max(1, -4,999) = 1 ms,
            // so it runs right away.
            var delay = Duration.between(Instant.now(), account.expiresAt()).toMillis();
            main.postDelayed(expiration, Math.max(1, delay + 1));
        }
        var root = vertical();
        root.setBackgroundColor(paper);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // This local page shadows the page field. It is only the frame that centres the column
        // inside the scroll view.
        var page = new FrameLayout(this);
        scroll.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        column = vertical();
        column.setPadding(dp(20), dp(17), dp(20), dp(24));
        // The width here comes from the full screen. The insets listener resizes it once the side
        // insets are known.
        page.addView(column, new FrameLayout.LayoutParams(contentWidth(0), ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        // Focusable in touch mode so that requestFocus below can park focus on the column, and no
        // text field takes focus and opens the keyboard after a rebuild.
        column.setFocusableInTouchMode(true);
        var signedIn = account != null;
        // Tabs exist only when signed in. The returned holder is captured by the insets listener
        // below.
        var tabs = signedIn ? addWorkspaceNavigation(root) : null;
        // On API 30 and above, the root is padded by the system bars, display cutout and keyboard.
        // The column and tab row are re-centred on the width left after the side insets, and the
        // tab bar hides while the keyboard is visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((view, insets) -> {
            var safe = insets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            int width = contentWidth(safe.left + safe.right);
            resizeCentered(column, width);
            if (tabs != null) {
                resizeCentered(tabs.getChildAt(0), width);
                tabs.setVisibility(insets.isVisible(WindowInsets.Type.ime())
                    ? View.GONE : View.VISIBLE);
            }
            return insets;
        });
        setContentView(root);
        // This runs after page and account are settled for this render, so the back callback
        // matches the page being shown.
        updateBackNavigation();
        column.requestFocus();
        header();
        if (account == null) renderAccount();
        else renderHome();
    }

    /**
     * Returns the screen width minus reservedSides, capped at WORKSPACE_WIDTH dp. Example: if
     * dp(600) comes to 1,575 px, a 1,080 px screen gives a 1,080 px column, while a 2,000 px
     * screen stops at 1,575.
     */
    private int contentWidth(int reservedSides) {
        int available = getResources().getDisplayMetrics().widthPixels - reservedSides;
        return Math.min(available, dp(WORKSPACE_WIDTH));
    }

    private void resizeCentered(View child, int width) {
        var params = child.getLayoutParams();
        // Skipped when the width is unchanged, so repeated inset callbacks do not request a new
        // layout every time.
        if (params.width == width) return;
        params.width = width;
        child.setLayoutParams(params);
    }

    private FrameLayout addWorkspaceNavigation(LinearLayout root) {
        var separator = new View(this);
        separator.setBackgroundColor(dividerColor);
        root.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(1)));
        var holder = new FrameLayout(this);
        holder.setBackgroundColor(surface);
        var navigation = new LinearLayout(this);
        navigation.setPadding(dp(8), dp(6), dp(8), dp(6));
        workspaceTab(navigation, R.string.studio_home, R.drawable.workspace_home, Page.DICTATE);
        workspaceTab(navigation, R.string.workspace_history, R.drawable.workspace_history, Page.HISTORY);
        workspaceTab(navigation, R.string.meetings, R.drawable.workspace_meetings, Page.MEETINGS);
        workspaceTab(navigation, R.string.workspace_settings, R.drawable.workspace_settings, Page.SETTINGS);
        holder.addView(navigation, new FrameLayout.LayoutParams(contentWidth(0),
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        root.addView(holder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        return holder;
    }

    /**
     * Builds one tab. The base width is zero and the weight is the measured label width plus
     * dp(12), at least dp(48), so the row is split in proportion to label length. Example: if
     * dp(48) is 126 px and dp(12) is 32 px, labels measuring 60 and 130 px get weights 126 and
     * 162.
     */
    private void workspaceTab(LinearLayout row, int title, int icon, Page request) {
        boolean selected = request == page;
        var tab = button(title, false, ignored -> navigate(request));
        tab.setTextSize(12);
        tab.setSingleLine(true);
        tab.setHorizontallyScrolling(false);
        tab.setEllipsize(TextUtils.TruncateAt.END);
        // The text may shrink from 12 sp to 10 sp in 1 sp steps before the end is ellipsized.
        tab.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        tab.setContentDescription(getText(title));
        tab.setTooltipText(getText(title));
        tab.setMinimumHeight(dp(55));
        tab.setPadding(dp(4), dp(8), dp(4), dp(8));
        tab.setSelected(selected);
        int color = selected ? accent : muted;
        TortedexViews.tintButton(tab, selected ? secondarySurface : surface, color, false);
        // mutate keeps the tint from changing the drawable state shared by other views loaded from
        // the same resource.
        var drawable = getDrawable(icon).mutate();
        drawable.setTint(color);
        tab.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
        tab.setCompoundDrawablePadding(dp(3));
        float measured = tab.getPaint().measureText(getString(title));
        float weight = Math.max(dp(48), measured + dp(12));
        var params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
        if (row.getChildCount() > 0) params.setMarginStart(dp(4));
        row.addView(tab, params);
    }

    /**
     * Posted so the scroll runs after the new content has been laid out.
     */
    void scrollToTop() {
        var view = scroll;
        view.post(() -> view.scrollTo(0, 0));
    }

    private void header() {
        var row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        var mark = new ImageView(this);
        mark.setImageResource(R.drawable.penlark_tile);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(mark, new LinearLayout.LayoutParams(dp(30), dp(30)));
        var app = text(getString(R.string.app_name), 20, ink, true);
        app.setTypeface(Typeface.SERIF, Typeface.BOLD);
        var brand = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        brand.setMarginStart(dp(10));
        row.addView(app, brand);
        // The date appears only on the signed-in home page. It is formatted with the locale's best
        // pattern for month and day.
        if (account != null && page == Page.DICTATE) {
            var locale = getResources().getConfiguration().getLocales().get(0);
            String pattern = DateFormat.getBestDateTimePattern(locale, "MMMd");
            var date = new java.text.SimpleDateFormat(pattern, locale).format(new Date());
            row.addView(text(date, 14, muted, false));
        }
        add(column, row, 0);
    }

    /**
     * Builds the sign-in or create-account form. signup picks the title, the button label, the
     * password autofill hint and the extra hint line. Pressing Done on the password field submits
     * the same way the button does.
     */
    private void renderAccount() {
        var hero = photoBanner(21);
        add(hero, headline(R.string.mobile_intro, 32, 0xFFFFFDF7), 0);
        add(hero, text(getString(R.string.mobile_intro_body), 15, 0xFFFFFDF7, false), 8);
        var tabs = new LinearLayout(this);
        segment(tabs, R.string.sign_in, !signup, ignored -> switchAuthMode(false));
        segment(tabs, R.string.create_account, signup, ignored -> switchAuthMode(true));
        add(column, tabs, 16);
        var form = card();
        form.setPadding(dp(17), dp(17), dp(17), dp(17));
        add(form, headline(signup ? R.string.create_account : R.string.workspace_auth_welcome, 25, ink), 0);
        var emailLabel = text(getString(R.string.email), 14, ink, true);
        add(form, emailLabel, 13);
        var email = field(form, R.string.workspace_auth_email_hint,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254, false, 5);
        authEmail = email;
        // Puts back the email typed before a mode switch, because the field's own state saving is
        // off.
        email.setText(emailDraft);
        email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS, View.AUTOFILL_HINT_USERNAME);
        email.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_NEXT);
        emailLabel.setLabelFor(email.getId());
        var passwordLabel = text(getString(R.string.password), 14, ink, true);
        add(form, passwordLabel, 11);
        var passwordRow = new LinearLayout(this);
        passwordRow.setGravity(Gravity.CENTER_VERTICAL);
        var password = newField(0, InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD, 512, false);
        passwordLabel.setLabelFor(password.getId());
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Sign-up asks autofill for a new password, and sign-in for a stored one.
        password.setAutofillHints(signup ? "newPassword"
            : View.AUTOFILL_HINT_PASSWORD);
        email.setNextFocusForwardId(password.getId());
        passwordRow.addView(password, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var reveal = button(R.string.workspace_auth_show_password, false, null);
        reveal.setContentDescription(getText(R.string.workspace_auth_show_password_accessible));
        reveal.setOnClickListener(ignored -> togglePasswordVisibility(password, reveal));
        var revealParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        revealParams.setMarginStart(dp(8));
        passwordRow.addView(reveal, revealParams);
        add(form, passwordRow, 5);
        if (signup) add(form, text(getString(R.string.workspace_auth_signup_hint), 13, muted, false), 6);
        add(form, message = status(), 10);
        var submit = authSubmit = button(signup ? R.string.create_account : R.string.sign_in, true,
            ignored -> authenticate(email, password));
        updateAuthButton();
        password.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
        password.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            authenticate(email, password);
            return true;
        });
        add(form, submit, 14);
        add(column, form, 12);
    }

    /**
     * A non-null transformation method means the password is hidden. The selection is read before
     * the swap and put back after, so the cursor stays where it was. The visible label and the
     * spoken label then flip to the opposite action.
     */
    private void togglePasswordVisibility(EditText field, TextView control) {
        boolean hidden = field.getTransformationMethod() != null;
        int start = field.getSelectionStart(), end = field.getSelectionEnd();
        field.setTransformationMethod(hidden
            ? null : PasswordTransformationMethod.getInstance());
        if (start >= 0 && end >= 0) field.setSelection(start, end);
        control.setText(hidden ? R.string.workspace_auth_hide_password : R.string.workspace_auth_show_password);
        control.setContentDescription(getText(hidden
            ? R.string.workspace_auth_hide_password_accessible
            : R.string.workspace_auth_show_password_accessible));
    }

    /**
     * While busy, the button is disabled and shows the working label, which blocks double submits.
     */
    private void updateAuthButton() {
        authSubmit.setEnabled(!authBusy);
        authSubmit.setText(authBusy ? R.string.auth_working
            : signup ? R.string.create_account : R.string.sign_in);
    }

    /**
     * Ignored while a request runs or when the mode is unchanged. The email draft is captured
     * before render discards the field.
     */
    private void switchAuthMode(boolean create) {
        if (authBusy || signup == create) return;
        emailDraft = authEmail.getText().toString();
        signup = create;
        hideKeyboard();
        render();
    }

    /**
     * Validates the input, then sends the sign-in or sign-up call on worker. Returns early while a
     * request runs or once a session exists. The password field is cleared as soon as the call is
     * built, and the outcome goes to authenticationFinished on the main thread.
     */
    private void authenticate(EditText email, EditText password) {
        if (authBusy || settings.session() != null) return;
        var address = email.getText().toString().trim();
        var secret = password.getText().toString();
        message.setVisibility(View.GONE);
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.requestFocus();
            email.setError(getText(R.string.workspace_auth_bad_email));
            return;
        }
        // The length limit is counted in UTF-8 bytes, not characters. Example: 200 three-byte
        // characters are 600 bytes and are rejected, although the field's filter allows 512
        // characters.
        boolean tooLong = secret.getBytes(StandardCharsets.UTF_8).length > 512;
        // New accounts need a password of at least 12 code points.
        if (secret.isEmpty() || (signup && secret.codePointCount(0, secret.length()) < 12) || tooLong) {
            // Error priority: empty first, then too long, otherwise too short for sign-up.
            // Example: six characters outside the Basic Multilingual Plane are twelve chars but
            // only six code points, so sign-up rejects them.
            int error = secret.isEmpty() ? R.string.workspace_auth_need_password
                : tooLong ? R.string.workspace_auth_long_password : R.string.workspace_auth_signup_hint;
            password.requestFocus();
            password.setError(getText(error));
            return;
        }
        Call call;
        try {
            call = Gateway.authenticate(signup, address, secret);
        } catch (org.json.JSONException impossible) {
            showMessage(R.string.account_unavailable, true);
            return;
        }
        password.getText().clear();
        hideKeyboard();
        authBusy = true;
        updateAuthButton();
        authentication = call;
        // Blocking work. Gateway.json reads the body with 8,192 as its limit. A success builds a
        // session from the body and its token field, an error response takes its label from
        // Gateway.errorLabel, and network or JSON failures keep account_unavailable.
        worker.execute(() -> {
            DeviceSettings.Session session = null;
            int error = R.string.account_unavailable;
            try (var response = call.execute()) {
                var body = Gateway.json(response, 8_192);
                if (response.isSuccessful()) {
                    session = DeviceSettings.Session.parse(body, body.getString("token"));
                } else {
                    error = Gateway.errorLabel(response, body, error);
                }
            } catch (IOException | org.json.JSONException unavailable) {
                // Falls through with the generic error label.
            }
            var finalSession = session;
            int finalError = error;
            main.post(() -> authenticationFinished(call, finalSession, finalError));
        });
    }

    /**
     * Runs on the main thread. A result for a call that is no longer current, or one that arrives
     * after destroy, is dropped, and any session it produced is passed to revoke instead of being
     * saved.
     */
    private void authenticationFinished(Call call, DeviceSettings.Session session, int error) {
        if (authentication != call || isDestroyed()) {
            if (session != null) revoke(session.token());
            return;
        }
        authentication = null;
        authBusy = false;
        if (session != null) {
            try {
                emailDraft = "";
                signup = false;
                // On success the form state is reset, and render runs here only if no account is
                // displayed yet. A failed save revokes the token, re-enables the button and shows
                // settings_error.
                settings.save(session);
                if (account == null) render();
                return;
            } catch (IOException | java.security.GeneralSecurityException
                    | org.json.JSONException unavailable) {
                revoke(session.token());
                error = R.string.settings_error;
            }
        }
        updateAuthButton();
        showMessage(error, true);
    }

    /**
     * Checks the stored token with the server, one check at a time. A 401, an inactive account or
     * a different account id marks the token rejected, while network or parse failures keep the
     * local session. Back on the main thread, the session is cleared only if that same token is
     * still current, so a sign-out or new sign-in made in the meantime is not undone.
     */
    private void verifySession() {
        var current = settings.session();
        if (current == null || validation != null) return;
        var request = Gateway.account(current.token(), false);
        validation = request;
        worker.execute(() -> {
            boolean unauthorized = false;
            try (var response = request.execute()) {
                unauthorized = response.code() == 401;
                if (response.isSuccessful()) {
                    var latest = DeviceSettings.Session.parse(Gateway.json(response, 8_192),
                        current.token());
                    unauthorized = !latest.active() || !latest.accountId().equals(current.accountId());
                }
            } catch (IOException | org.json.JSONException ignored) {
                // Failed checks keep the local session.
            }
            boolean rejected = unauthorized;
            main.post(() -> {
                if (validation == request) validation = null;
                if (rejected && !isDestroyed() && settings.isCurrent(current.token())) {
                    settings.clear(current.token());
                    showMessage(R.string.invalid_auth, true);
                }
            });
        });
    }

    /**
     * Fire-and-forget. The request is queued asynchronously, failures are ignored, and a response
     * is only closed to release it.
     */
    private static void revoke(String token) {
        Gateway.account(token, true).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException ignored) {}
            @Override public void onResponse(Call call, Response response) { response.close(); }
        });
    }

    /**
     * After confirmation, the local session is cleared first and the token is then passed to
     * revoke.
     */
    private void signOut(DeviceSettings.Session current) {
        new AlertDialog.Builder(this).setTitle(R.string.sign_out)
            .setMessage(R.string.workspace_sign_out_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.sign_out, (dialog, choice) -> {
                settings.clear(current.token());
                revoke(current.token());
            }).show();
    }

    /**
     * Only the dictation and settings pages are built here. History and meetings draw themselves
     * into the column for the given account.
     */
    private void renderHome() {
        switch (page) {
            case DICTATE -> renderDictation();
            case HISTORY -> history.render(column, account);
            case MEETINGS -> meetings.render(column, account);
            case SETTINGS -> renderSettings();
        }
    }

    /**
     * Lets the meetings workspace ask for a rebuild. The request is ignored unless the meetings
     * page is showing.
     */
    void refreshMeetings() {
        if (page == Page.MEETINGS && !isDestroyed()) render();
    }

    /**
     * MeetingWorkspace.EXPORT is the export request code, separate from REQUEST_MIC.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == MeetingWorkspace.EXPORT) meetings.finishExport(result, data);
    }

    /**
     * Refused while signed out, when already on that page, or while meetings are not idle, so a
     * tab switch does not leave a busy meeting. The short slide-and-fade runs only when system
     * animations are enabled.
     */
    private void navigate(Page next) {
        if (account == null || next == page || !meetings.idle()) return;
        cancelPreview();
        hideKeyboard();
        page = next;
        render();
        if (ValueAnimator.areAnimatorsEnabled()) {
            column.setTranslationY(dp(5));
            column.setAlpha(0.78f);
            column.animate().translationY(0).alpha(1).setDuration(180)
                .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    void openDictation() { navigate(Page.DICTATE); }

    void openHistory() { navigate(Page.HISTORY); }

    private void renderSettings() {
        add(column, headline(R.string.workspace_settings, 36, ink), 20);
        var current = account;
        var identity = card();
        identity.setOrientation(LinearLayout.HORIZONTAL);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        var email = current.email();
        // The avatar letter is the email's first code point, upper-cased for the current locale,
        // so a surrogate pair is not split. An empty email shows R.
        String initial = email.isEmpty() ? "R"
            : email.substring(0, email.offsetByCodePoints(0, 1))
                .toUpperCase(getResources().getConfiguration().getLocales().get(0));
        var avatar = text(initial, 23, accent, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        avatar.setBackground(TortedexViews.panel(this, secondarySurface, 22, false));
        identity.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));
        var details = vertical();
        add(details, text(getString(R.string.workspace_signed_in), 13, muted, false), 0);
        add(details, text(email, 16, ink, true), 2);
        var identityParams = new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        identityParams.setMarginStart(dp(12));
        identity.addView(details, identityParams);
        add(column, identity, 17);
        addFloatingSettings();
        var language = card();
        add(language, headline(R.string.language_label, 24, ink), 0);
        add(language, text(getString(R.string.workspace_language_hint), 14, muted, false), 5);
        var languageValue = button(languageLabel(), false, null);
        // The dialog callback updates this button's text in place instead of rebuilding the page.
        languageValue.setOnClickListener(ignored -> chooseLanguage(() ->
            languageValue.setText(languageLabel())));
        add(language, languageValue, 12);
        add(column, language, 12);
        var historyPrivacy = card();
        add(historyPrivacy, headline(R.string.workspace_history, 24, ink), 0);
        var historySwitch = new Switch(this);
        historySwitch.setText(R.string.workspace_history_switch);
        historySwitch.setTextColor(ink);
        historySwitch.setTextSize(15);
        historySwitch.setMinHeight(dp(48));
        historySwitch.setSwitchPadding(dp(14));
        historySwitch.setChecked(settings.keepsDictationHistory());
        historySwitch.setThumbTintList(new ColorStateList(
            new int[][] { { android.R.attr.state_checked }, {} },
            new int[] { switchThumb, surface }));
        historySwitch.setTrackTintList(new ColorStateList(
            new int[][] { { android.R.attr.state_checked }, {} },
            new int[] { accent, muted }));
        add(historyPrivacy, historySwitch, 5);
        var historyDetail = text(historyPreferenceDescription(historySwitch.isChecked()), 14, muted, false);
        add(historyPrivacy, historyDetail, 2);
        // Each toggle stores the preference and swaps the explanation below to match.
        historySwitch.setOnCheckedChangeListener((ignored, enabled) -> {
            settings.setKeepDictationHistory(enabled);
            historyDetail.setText(historyPreferenceDescription(enabled));
        });
        add(column, historyPrivacy, 12);
        var keyboard = card();
        add(keyboard, headline(R.string.floating_alternate_keyboard, 24, ink), 0);
        add(keyboard, text(getString(R.string.overlay_keyboard_hint), 14, muted, false), 5);
        addKeyboardControls(keyboard);
        refreshKeyboardStatus();
        add(column, keyboard, 12);
        var signOutButton = button(R.string.sign_out, false, ignored -> signOut(current));
        TortedexViews.tintButton(signOutButton, destructiveSurface, errorColor, false);
        add(column, signOutButton, 18);
    }

    private String historyPreferenceDescription(boolean enabled) {
        return enabled
            ? getString(R.string.workspace_history_policy, DictationArchive.LIMIT)
            : getString(R.string.workspace_history_paused);
    }

    /**
     * On API 33 and above, a back callback is registered only while signed in and away from the
     * home page. On home it is removed, so back falls to the system default. gestureBack pairs
     * registration with removal, so render can call this repeatedly.
     */
    private void updateBackNavigation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        boolean active = account != null && page != Page.DICTATE;
        if (active && gestureBack == null) {
            gestureBack = () -> {
                if (!backWithinWorkspace()) finish();
            };
            getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, gestureBack);
        } else if (!active && gestureBack != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(gestureBack);
            gestureBack = null;
        }
    }

    /**
     * Returns true when back was handled inside the workspace: first by the history page's own
     * back step, otherwise by a jump to home. Returns false when signed out, already home or while
     * meetings are busy, and the caller then exits.
     */
    private boolean backWithinWorkspace() {
        if (account != null && page == Page.HISTORY && history.back(account)) return true;
        if (account == null || page == Page.DICTATE || !meetings.idle()) return false;
        openDictation();
        return true;
    }

    @Override public void onBackPressed() {
        if (!backWithinWorkspace()) super.onBackPressed();
    }

    /**
     * Adds a rounded dark banner with a cropped photo and a left-to-right shade behind a vertical
     * text layout, and returns that layout for callers to fill.
     */
    private LinearLayout photoBanner(int margin) {
        var layout = vertical();
        // The banner takes the height of its text content; the photo fills behind it.
        var banner = new FrameLayout(this) {
            // The text layout is measured with unbounded height, then the frame is forced to
            // exactly that height. The MATCH_PARENT photo therefore fills the area without setting
            // its size.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                measureChild(layout, widthSpec, MeasureSpec.makeMeasureSpec(
                    0, MeasureSpec.UNSPECIFIED));
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                    layout.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        };
        banner.setBackground(TortedexViews.panel(this, 0xFF342C26, 19, false));
        banner.setClipToOutline(true);
        var photo = new ImageView(this) {
            // Scales the photo to cover the view. Example: a 900×400 view and a 1200×600 image
            // give scale max(0.75, 0.667) = 0.75 and a 900×450 image. The x offset is 0, and the y
            // offset (400−450)×0.5 = −25 centres it vertically. Horizontally, 87% of any overflow
            // is cut from the left.
            @Override protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
                super.onSizeChanged(width, height, previousWidth, previousHeight);
                int imageWidth = getDrawable().getIntrinsicWidth();
                int imageHeight = getDrawable().getIntrinsicHeight();
                float scale = Math.max(width / (float) imageWidth, height / (float) imageHeight);
                var matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate((width - imageWidth * scale) * 0.87f,
                    (height - imageHeight * scale) * 0.5f);
                setImageMatrix(matrix);
            }
        };
        photo.setScaleType(ImageView.ScaleType.MATRIX);
        photo.setImageResource(R.drawable.studio_banner);
        photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        banner.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        var shade = new View(this);
        shade.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
                0xDE161B18, 0xAC181B18, 0x35191A17 }));
        shade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        banner.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setMinimumHeight(dp(155));
        layout.setPadding(dp(20), dp(18), dp(18), dp(18));
        banner.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        add(column, banner, margin);
        return layout;
    }

    /**
     * Builds home: a hero with the setup button, a metrics row that starts hidden, the recent
     * dictations filled by history.preview, and a practice card with its own message line.
     */
    private void renderDictation() {
        add(column, headline(R.string.studio_home_welcome, 36, ink), 21);
        var hero = photoBanner(12);
        add(hero, headline(R.string.studio_hero_title, 27, 0xFFFFFDF7), 0);
        var heroText = text(getString(R.string.studio_hero_hint), 14, 0xFFFFFDF7, false);
        hero.addView(heroText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        heroText.setMaxWidth(dp(222));
        // Leads to the floating settings when the cursor mic already works, and otherwise into the
        // setup chain.
        homeMic = button(R.string.cursor_enable, false, ignored -> {
            if (cursorMicActive()) {
                navigate(Page.SETTINGS);
                // floatingPanel is set by the settings page that navigate has just built. The
                // scroll is posted so that it runs after layout has given the panel a position.
                if (floatingPanel != null) scroll.post(() -> scroll.scrollTo(0, floatingPanel.getTop()));
            } else {
                openCursorSetup();
            }
        });
        TortedexViews.tintButton(homeMic, 0xFFF6F2E8, 0xFF252720, false);
        var heroButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        heroButton.topMargin = dp(12);
        hero.addView(homeMic, heroButton);
        homeMetrics = new LinearLayout(this);
        homeMetrics.setVisibility(View.GONE);
        add(column, homeMetrics, 14);
        var recentHeader = new LinearLayout(this);
        recentHeader.setGravity(Gravity.CENTER_VERTICAL);
        recentHeader.addView(headline(R.string.studio_recent_dictations, 23, ink),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var allRecent = button(R.string.studio_see_all, false, ignored -> {
            // History state is cleared before its page opens.
            history.clear();
            openHistory();
        });
        allRecent.setTextSize(14);
        TortedexViews.tintButton(allRecent, paper, accent, false);
        recentHeader.addView(allRecent, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        add(column, recentHeader, 18);
        recentRows = vertical();
        add(column, recentRows, 2);
        history.preview(recentRows, homeMetrics, account);
        var preview = card();
        add(preview, sectionTitle(R.string.try_dictation, R.drawable.workspace_mic), 0);
        add(preview, text(getString(R.string.workspace_practice_hint), 14, muted, false), 5);
        practice = field(preview, R.string.practice_hint,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 24_000, true, 10);
        practice.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        practice.setId(R.id.floating_practice_editor);
        var start = button(R.string.start_mic, true, null);
        add(preview, start, 12);
        // Cancel stops the running preview without a result and restores the idle controls.
        var discard = button(R.string.cancel, false, view -> {
            cancelPreview();
            start.setEnabled(true);
            start.setText(R.string.start_mic);
            view.setVisibility(View.GONE);
            message.setVisibility(View.GONE);
        });
        discard.setVisibility(View.GONE);
        start.setOnClickListener(ignored -> togglePreview(start, discard));
        add(preview, discard, 8);
        add(preview, message = status(), 8);
        add(column, preview, 14);
        refreshDictationStatus();
    }

    /**
     * Builds the floating-mic card with all of its buttons. refreshDictationStatus then decides
     * which are visible and what the texts say.
     */
    private void addFloatingSettings() {
        floatingPanel = card();
        var header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(headline(R.string.studio_floating_title, 24, ink),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(FloatingDictationView.sample(this),
            new LinearLayout.LayoutParams(dp(48), dp(48)));
        add(floatingPanel, header, 0);
        floatingIntro = text("", 15, muted, false);
        add(floatingPanel, floatingIntro, 3);
        microphone = button(R.string.allow_mic, false, ignored -> requestMicrophone());
        floatingStatus = text("", 14, accent, true);
        floatingStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(floatingPanel, floatingStatus, 9);
        floatingSettings = button(R.string.cursor_enable, true, ignored -> openCursorSetup());
        add(floatingPanel, floatingSettings, 10);
        clipboardMic = button(R.string.clipboard_mic, false, ignored -> openOverlaySetup());
        add(floatingPanel, clipboardMic, 8);
        // Pause withdraws both floating modes and stops the overlay service.
        pauseFloating = button(R.string.floating_pause, false, ignored -> {
            settings.setFloatingConsent(false);
            settings.setOverlayMic(false);
            stopService(new Intent(this, OverlayMicService.class));
            refreshDictationStatus();
        });
        add(floatingPanel, pauseFloating, 8);
        add(floatingPanel, microphone, 8);
        add(column, floatingPanel, 12);
        refreshDictationStatus();
    }

    /**
     * Lets other code check that a given recent-list container is still the one on screen before
     * writing into it.
     */
    boolean showingRecent(LinearLayout target) {
        return recentRows == target && page == Page.DICTATE && !isDestroyed();
    }

    private void addKeyboardControls(LinearLayout target) {
        enable = button(R.string.enable_keyboard, false,
            ignored -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        select = button(R.string.choose_keyboard, false,
            ignored -> getSystemService(InputMethodManager.class).showInputMethodPicker());
        add(target, enable, 10);
        add(target, select, 8);
    }

    /**
     * True when the enabled accessibility services include this app's FloatingDictationService.
     * Each service id is parsed into a component name and compared.
     */
    private boolean floatingServiceEnabled() {
        var manager = getSystemService(AccessibilityManager.class);
        var component = new ComponentName(this, FloatingDictationService.class);
        return manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .stream()
            .anyMatch(service -> component.equals(ComponentName.unflattenFromString(service.getId())));
    }

    /**
     * Advances the floating-mic setup one step per call. Microphone permission comes first and is
     * resumed from the permission callback. If this app's keyboard is the default input method,
     * the overlay route follows. Below API 33 the user gets the settings page and the keyboard
     * picker or settings; otherwise the accessibility service, asking consent in a dialog unless
     * it was already given.
     */
    private void openCursorSetup() {
        if (settings.session() == null) return;
        if (!microphoneAllowed()) {
            setupCursorAfterMic = true;
            requestMicrophone();
            return;
        }
        if (penlarkKeyboardSelected()) {
            openOverlaySetup();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            var input = getSystemService(InputMethodManager.class);
            if (page != Page.SETTINGS) navigate(Page.SETTINGS);
            // The picker lists only enabled keyboards, so when this app's keyboard is not enabled
            // the keyboard settings screen opens instead.
            if (penlarkKeyboardEnabled(input)) input.showInputMethodPicker();
            else startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            return;
        }
        if (settings.floatingConsent()) {
            requestCursorService();
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.floating_permission_title)
            .setMessage(R.string.floating_permission_body)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(floatingServiceEnabled()
                    ? R.string.cursor_enable : R.string.floating_continue,
                (dialog, choice) -> requestCursorService())
            .show();
    }

    /**
     * If the service is already on, consent is recorded at once. Otherwise the resume flag is set
     * before leaving, so onResume can record consent on return.
     */
    private void requestCursorService() {
        if (floatingServiceEnabled()) {
            settings.setFloatingConsent(true);
            refreshDictationStatus();
        } else {
            resumeCursorSetup = true;
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }

    /**
     * Same permission-first pattern for the overlay mic: the microphone first, then the
     * draw-over-apps permission for this package. The general settings screen is the fallback if
     * that permission screen is missing. With both granted, the overlay mic is turned on and its
     * service started.
     */
    private void openOverlaySetup() {
        if (settings.session() == null) return;
        if (!microphoneAllowed()) {
            setupOverlayAfterMic = true;
            requestMicrophone();
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            resumeOverlaySetup = true;
            var permission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
            try {
                startActivity(permission);
            } catch (ActivityNotFoundException unavailable) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        } else {
            settings.setOverlayMic(true);
            syncOverlay();
        }
        refreshDictationStatus();
    }

    /**
     * Starts the overlay foreground service only when the setting is on and both permissions are
     * still granted. This method does not stop the service.
     */
    private void syncOverlay() {
        if (settings.overlayMic() && microphoneAllowed() && Settings.canDrawOverlays(this)) {
            startForegroundService(new Intent(this, OverlayMicService.class));
        }
    }

    /**
     * DEFAULT_INPUT_METHOD holds a flattened component name in package/class form. A prefix of
     * this package name plus a slash therefore means one of this app's keyboards is the default.
     */
    private boolean penlarkKeyboardSelected() {
        String selected = Settings.Secure.getString(getContentResolver(),
            Settings.Secure.DEFAULT_INPUT_METHOD);
        return selected != null && selected.startsWith(getPackageName() + "/");
    }

    private boolean penlarkKeyboardEnabled(InputMethodManager manager) {
        return manager.getEnabledInputMethodList().stream()
            .anyMatch(info -> getPackageName().equals(info.getPackageName()));
    }

    /**
     * Which route counts depends on the default keyboard. With this app's keyboard, the overlay
     * mic must be on and the overlay permission granted. Otherwise the API 33+ accessibility route
     * needs consent and an enabled service.
     */
    private boolean cursorMicActive() {
        if (!microphoneAllowed()) return false;
        if (penlarkKeyboardSelected()) {
            return settings.overlayMic() && Settings.canDrawOverlays(this);
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && settings.floatingConsent() && floatingServiceEnabled();
    }

    /**
     * Updates whatever setup controls exist on the current page. Example: on API 33 with the mic
     * granted, another keyboard, consent given and the service enabled, cursorReady and ready are
     * true, so floating_ready shows and the setup button hides. With this app's keyboard selected,
     * overlay mic on and overlay permission granted, directReady makes it ready instead.
     */
    private void refreshDictationStatus() {
        if (account == null) return;
        if (page == Page.DICTATE && homeMic != null) {
            homeMic.setText(cursorMicActive() ? R.string.studio_floating_settings : R.string.cursor_enable);
        }
        // The rest applies only on the settings page, where addFloatingSettings created microphone
        // and the other controls.
        if (microphone == null || page != Page.SETTINGS) return;
        boolean allowed = microphoneAllowed();
        microphone.setText(allowed ? R.string.mic_allowed : R.string.allow_mic);
        microphone.setEnabled(!allowed);
        microphone.setVisibility(allowed ? View.GONE : View.VISIBLE);
        if (floatingStatus == null) return;
        boolean directReady = allowed && settings.overlayMic() && Settings.canDrawOverlays(this);
        boolean cursorReady = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && settings.floatingConsent() && floatingServiceEnabled();
        boolean keyboardSelected = penlarkKeyboardSelected();
        boolean ready = allowed && ((cursorReady && !keyboardSelected)
            || (directReady && keyboardSelected));
        floatingIntro.setText(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            && !keyboardSelected ? R.string.cursor_keyboard_setup
            : directReady && !keyboardSelected ? R.string.overlay_direct_hint
            : R.string.floating_intro);
        // Replaces the visibility set above: the microphone button shows only while permission is
        // missing and the accessibility route is otherwise ready.
        microphone.setVisibility(!allowed && cursorReady ? View.VISIBLE : View.GONE);
        // Status priority: fully ready, then overlay ready, then overlay wanted but not permitted,
        // otherwise overlay_off, which hides the line entirely.
        int status = ready ? R.string.floating_ready : directReady ? R.string.overlay_ready
            : settings.overlayMic() && !Settings.canDrawOverlays(this)
                ? R.string.overlay_permission : R.string.overlay_off;
        floatingStatus.setText(status);
        floatingStatus.setVisibility(status == R.string.overlay_off ? View.GONE : View.VISIBLE);
        floatingSettings.setVisibility(ready ? View.GONE : View.VISIBLE);
        clipboardMic.setVisibility(directReady || keyboardSelected ? View.GONE : View.VISIBLE);
        pauseFloating.setVisibility(settings.overlayMic() || settings.floatingConsent()
            ? View.VISIBLE : View.GONE);
    }

    /**
     * Enable turns inactive once the keyboard is enabled. Choose is active only when the keyboard
     * is enabled but not yet the default.
     */
    private void refreshKeyboardStatus() {
        if (enable == null || select == null) return;
        boolean enabled = penlarkKeyboardEnabled(getSystemService(InputMethodManager.class));
        boolean selected = penlarkKeyboardSelected();
        enable.setText(enabled ? R.string.keyboard_enabled : R.string.enable_keyboard);
        enable.setEnabled(!enabled);
        select.setText(selected ? R.string.keyboard_selected : R.string.choose_keyboard);
        select.setEnabled(enabled && !selected);
    }

    boolean microphoneAllowed() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only when signed in and not yet granted. The answer arrives in
     * onRequestPermissionsResult.
     */
    void requestMicrophone() {
        if (settings.session() != null && !microphoneAllowed()) {
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_MIC);
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // A pending setup continues only on the pages that start one. Both flags are cleared
        // whatever the answer, and the cursor route takes precedence over the overlay route.
        if (request != REQUEST_MIC || page != Page.DICTATE && page != Page.SETTINGS) return;
        boolean overlay = setupOverlayAfterMic && microphoneAllowed();
        boolean cursor = setupCursorAfterMic && microphoneAllowed();
        setupOverlayAfterMic = setupCursorAfterMic = false;
        if (cursor) openCursorSetup();
        else if (overlay) openOverlaySetup();
        refreshDictationStatus();
    }

    /**
     * Start and stop for practice dictation. A running preview is told to finish, which ends in
     * onResult or onError. Otherwise it needs a session and microphone permission; it then records
     * the practice field's selection and starts a DictationSession on microphoneWorker.
     */
    private void togglePreview(TextView start, TextView discard) {
        if (preview != null) {
            preview.finish();
            return;
        }
        var current = settings.session();
        if (current == null) {
            render();
            return;
        }
        if (!microphoneAllowed()) {
            requestMicrophone();
            return;
        }
        var target = practice;
        int initialStart = target.getSelectionStart();
        int initialEnd = target.getSelectionEnd();
        preview = new DictationSession(settings.connection(current), new DictationSession.Listener() {
            @Override public void onLevel(float level) {}

            @Override public void onPartial(String partial) {}

            @Override public void onBatchCapture() {
                showMessage(R.string.recording_until_stop, false);
            }

            @Override public void onFinalizing(boolean slow) {
                start.setEnabled(false);
                showMessage(slow ? R.string.processing_longer : R.string.processing, false);
            }

            // Inserts the text only if the token is still current and the same practice field
            // keeps the selection recorded at start. committed replaces the selection and the
            // caret lands after it, keeping its distance from the text end. Example: caret at 5 in
            // "Hello world" with " big" gives tail 6 and length 15, so the caret lands at 15−6 =
            // 9.
            @Override public void onResult(String committed) {
                reset();
                if (!settings.isCurrent(current.token())) return;
                if (target != practice || DictationSpacing.selectionMoved(initialStart,
                        initialEnd, target.getSelectionStart(), target.getSelectionEnd())) {
                    showMessage(R.string.selection_changed, true);
                    return;
                }
                var text = target.getText();
                int selectionStart = target.getSelectionStart(), selectionEnd = target.getSelectionEnd();
                // With no selection, the text is appended at the end.
                if (selectionStart < 0 || selectionEnd < 0) selectionStart = selectionEnd = text.length();
                int min = Math.min(selectionStart, selectionEnd);
                int max = Math.max(selectionStart, selectionEnd);
                int tail = text.length() - max;
                // Composing spans are removed first, so no keyboard composing region remains over
                // the text being replaced.
                BaseInputConnection.removeComposingSpans(text);
                text.replace(min, max, committed);
                target.setSelection(text.length() - tail);
                // The entry is archived only after the insertion went through.
                DictationArchive.keep(SetupActivity.this, settings, current, committed);
                showMessage(R.string.preview_ready, false);
            }

            @Override public void onError(int label) {
                reset();
                // An invalid_auth failure from the dictation service clears this token's stored
                // session.
                if (label == R.string.invalid_auth) settings.clear(current.token());
                showMessage(label, true);
            }

            // Shared by the result and error paths to return the card to its idle state.
            private void reset() {
                preview = null;
                start.setEnabled(true);
                start.setText(R.string.start_mic);
                discard.setVisibility(View.GONE);
            }
        });
        start.setText(R.string.stop_mic);
        discard.setVisibility(View.VISIBLE);
        showMessage(R.string.listening, false);
        preview.start(microphoneWorker);
    }

    /**
     * Cancels without delivering a result. Does nothing when no preview is running.
     */
    private void cancelPreview() {
        if (preview != null) {
            preview.cancel();
            preview = null;
        }
    }

    /**
     * Offers three choices whose positions match languageIndex as languageLabel reads it: 0 auto,
     * 1 language_el, 2 language_en. Picking one saves it, closes the dialog and runs updated.
     */
    void chooseLanguage(Runnable updated) {
        int selected = settings.languageIndex();
        new AlertDialog.Builder(this).setTitle(R.string.language_label)
            .setSingleChoiceItems(new CharSequence[] { getText(R.string.language_auto),
                    getText(R.string.language_el), getText(R.string.language_en) },
                selected, (dialog, choice) -> {
                    settings.setLanguage(choice);
                    dialog.dismiss();
                    updated.run();
                })
            .setNegativeButton(R.string.cancel, null).show();
    }

    int languageLabel() {
        return switch (settings.languageIndex()) {
            case 1 -> R.string.language_el;
            case 2 -> R.string.language_en;
            default -> R.string.language_auto;
        };
    }

    /**
     * Hides the keyboard for the focused view, then clears its focus. Does nothing when no view
     * has focus.
     */
    void hideKeyboard() {
        var focused = getCurrentFocus();
        if (focused == null) return;
        getSystemService(InputMethodManager.class)
            .hideSoftInputFromWindow(focused.getWindowToken(), 0);
        focused.clearFocus();
    }

    /**
     * No-op when the current page has no message view. Errors use errorColor, and other notes use
     * the muted colour.
     */
    private void showMessage(int label, boolean error) {
        if (message == null) return;
        message.setText(label);
        message.setTextColor(error ? errorColor : muted);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * A hidden status line that accessibility services announce politely when its text changes.
     */
    TextView status() {
        var view = text("", 14, muted, false);
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * A serif headline, marked as an accessibility heading on API 28 and above.
     */
    TextView headline(int label, int sp, int color) {
        var view = text(getString(label), sp, color, false);
        view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
        return view;
    }

    LinearLayout sectionTitle(int label, int icon) {
        var row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        var mark = new ImageView(this);
        mark.setImageResource(icon);
        mark.setImageTintList(ColorStateList.valueOf(accent));
        mark.setBackground(TortedexViews.panel(this, secondarySurface, 11, false));
        mark.setPadding(dp(8), dp(8), dp(8), dp(8));
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(mark, new LinearLayout.LayoutParams(dp(36), dp(36)));
        var title = headline(label, 23, ink);
        var params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(dp(10));
        row.addView(title, params);
        return row;
    }

    TextView text(String value, int sp, int color, boolean bold) {
        var view = TortedexViews.label(this, sp, color, bold);
        view.setText(value);
        view.setLineSpacing(dp(2), 1);
        return view;
    }

    EditText field(LinearLayout target, int hint, int type, int limit,
            boolean multiline, int margin) {
        var field = newField(hint, type, limit, multiline);
        add(target, field, margin);
        return field;
    }

    /**
     * Shared field setup. A generated id lets labels and focus order refer to the field, the
     * length filter counts characters, and personalized learning is off. State saving is off, so
     * text such as a password is not restored by the framework after recreation.
     */
    private EditText newField(int hint, int type, int limit, boolean multiline) {
        var field = new EditText(this);
        field.setId(View.generateViewId());
        field.setSingleLine(!multiline);
        field.setInputType(type);
        field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        if (hint != 0) field.setHint(hint);
        field.setTextColor(ink);
        field.setHintTextColor(muted);
        field.setTextSize(16);
        field.setMinHeight(dp(multiline ? 102 : 54));
        if (multiline) field.setGravity(Gravity.TOP | Gravity.START);
        field.setPadding(dp(13), dp(13), dp(13), dp(13));
        var background = TortedexViews.panel(this, paper, 12, false);
        background.setStroke(dp(1), dividerColor);
        field.setBackground(background);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
        field.setSaveEnabled(false);
        return field;
    }

    /**
     * Primary buttons use the accent fill with onAccent text, and the others use the secondary
     * surface with ink.
     */
    TextView button(int label, boolean primary, View.OnClickListener listener) {
        var button = TortedexViews.button(this, label, primary);
        TortedexViews.tintButton(button, primary ? accent : secondarySurface,
            primary ? onAccent : ink, false);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Segments share the row equally, and the active one gets the primary style and the selected
     * state.
     */
    private void segment(LinearLayout row, int label, boolean active, View.OnClickListener listener) {
        var button = button(label, active, listener);
        button.setSelected(active);
        var params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (row.getChildCount() > 0) params.setMarginStart(dp(8));
        row.addView(button, params);
    }

    LinearLayout card() {
        var layout = vertical();
        var background = TortedexViews.panel(this, surface, 20, false);
        background.setStroke(dp(1), dividerColor);
        layout.setBackground(background);
        layout.setPadding(dp(15), dp(15), dp(15), dp(15));
        return layout;
    }

    LinearLayout vertical() {
        var layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Every child goes through TortedexViews.line with its top spacing given in dp.
     */
    void add(LinearLayout parent, View child, int topDp) {
        parent.addView(child, TortedexViews.line(this, topDp));
    }

    int dp(int value) { return TortedexViews.dp(this, value); }

    /**
     * Used only from onStart on API 33 and above. watch subscribes on the main executor, so
     * refreshDictationStatus runs on the UI thread, and it returns the Runnable that unsubscribes,
     * which onStop runs.
     */
    private static final class AccessibilityChanges {
        static Runnable watch(SetupActivity activity) {
            var manager = activity.getSystemService(AccessibilityManager.class);
            AccessibilityManager.AccessibilityServicesStateChangeListener listener = enabled ->
                activity.refreshDictationStatus();
            manager.addAccessibilityServicesStateChangeListener(activity.getMainExecutor(),
                listener);
            return () -> manager.removeAccessibilityServicesStateChangeListener(listener);
        }
    }
}
