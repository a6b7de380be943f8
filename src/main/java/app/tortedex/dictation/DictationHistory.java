/*
 * Builds the dictation history screens from entries read through DictationArchive: a home preview
 * with today's tallies, a searchable list grouped by day, and a detail view with copy and delete.
 * Archive reads and deletes run inside DictationArchive.onDisk, and their results come back
 * through runOnUiThread. Before any view is touched, a callback checks that the session is still
 * current and, where relevant, that the page it captured is still the one on screen. The fields
 * `page`, `open` and `query` carry state between these screens, and clear() resets all three.
 */
package app.tortedex.dictation;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Owns the local dictation archive UI: the day-grouped list, its search, and the detail view. */
final class DictationHistory {
    /**
     * Counts runs of letters or digits that may be joined by a curly or straight apostrophe or a
     * hyphen. For example, "It's well-known, 42 times" gives 4 matches: "It's", "well-known", "42"
     * and "times".
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+(?:[’'-][\\p{L}\\p{N}]+)*");

    private final SetupActivity activity;
    private final DeviceSettings settings;
    /**
     * Survives list rebuilds so the search field can be refilled, and is reset only by clear().
     */
    private String query = "";
    /**
     * Container made by render(). Async callbacks capture it and compare it in current(), so a
     * newer render makes their results stale.
     */
    private LinearLayout page;
    /**
     * Non-null means the detail view is showing, or should show on the next render(). The
     * preview's row click sets it before openHistory().
     */
    private DictationArchive.Entry open;

    DictationHistory(SetupActivity activity, DeviceSettings settings) {
        this.activity = activity;
        this.settings = settings;
    }

    /** Undo any open detail view; false means there was none and back should go elsewhere. */
    boolean back(DeviceSettings.Session session) {
        if (open == null) return false;
        showList(session);
        return true;
    }

    /** Home's preview: two tallies for today above the three most recent dictations. */
    void preview(LinearLayout box, LinearLayout strip, DeviceSettings.Session session) {
        DictationArchive.onDisk(() -> {
            // Skips the disk read if the session was replaced before this work started.
            if (!settings.isCurrent(session.token())) return;
            List<DictationArchive.Entry> entries = archive(session).recent();
            ZoneId zone = ZoneId.systemDefault();
            LocalDate today = LocalDate.now(zone);
            int todayCount = 0;
            int todayWords = 0;
            for (DictationArchive.Entry item : entries) {
                // Compares calendar days in the system zone, not a 24-hour window. An entry from
                // 23:30 yesterday is left out even when it is only minutes old.
                if (!java.time.Instant.ofEpochMilli(item.createdAt())
                        .atZone(zone).toLocalDate().equals(today)) continue;
                todayCount++;
                Matcher matcher = WORD.matcher(item.text());
                while (matcher.find()) todayWords++;
            }
            // Copies the counters into final locals so the UI lambda can capture them.
            final int words = todayWords;
            final int count = todayCount;
            activity.runOnUiThread(() -> {
                // The home screen may have moved on during the read, so nothing is drawn unless
                // this box is still showing and the session still holds.
                if (!activity.showingRecent(box) || !settings.isCurrent(session.token())) return;
                strip.removeAllViews();
                // Hides the tally strip entirely on days with no dictations, rather than showing
                // zeros.
                strip.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                if (count > 0) {
                    metric(strip, words, R.string.studio_words_today);
                    metric(strip, count, R.string.studio_dictations_today);
                }
                box.removeAllViews();
                LinearLayout list = group(box, 0);
                // The empty text differs depending on whether history is being kept at all.
                if (entries.isEmpty()) {
                    TextView empty = activity.text(activity.getString(settings.keepsDictationHistory()
                                    ? R.string.studio_home_empty : R.string.studio_home_history_paused),
                            15, activity.muted, false);
                    empty.setPadding(activity.dp(16), activity.dp(17), activity.dp(16), activity.dp(17));
                    activity.add(list, empty, 0);
                    return;
                }
                DateFormat time = android.text.format.DateFormat.getTimeFormat(activity);
                DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT);
                // Takes at most the first three entries returned by recent().
                for (int index = 0; index < Math.min(3, entries.size()); index++) {
                    DictationArchive.Entry entry = entries.get(index);
                    java.util.Date when = new java.util.Date(entry.createdAt());
                    boolean dictatedToday = java.time.Instant.ofEpochMilli(entry.createdAt())
                            .atZone(zone).toLocalDate().equals(today);
                    // Today's entries show only the time. Older ones combine a short date with the
                    // time through a string resource.
                    String label = dictatedToday ? time.format(when)
                            : activity.getString(R.string.studio_home_date, date.format(when), time.format(when));
                    // The click only records the entry and asks the activity to open history.
                    // render() then sees `open` set and goes straight to the detail view.
                    addEntry(list, entry, label, () -> {
                        if (!settings.isCurrent(session.token())) return;
                        open = entry;
                        activity.openHistory();
                    });
                }
            });
        });
    }

    /** A single tally tile: the number above its label, sharing the row's width equally. */
    private void metric(LinearLayout row, int number, int label) {
        LinearLayout metric = activity.vertical();
        metric.setPadding(activity.dp(14), activity.dp(10), activity.dp(12), activity.dp(10));
        metric.setBackground(TortedexViews.panel(activity,
                activity.secondarySurface, 13, false));
        TextView value = activity.text(NumberFormat.getIntegerInstance().format(number),
                25, activity.ink, false);
        value.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        activity.add(metric, value, 0);
        activity.add(metric, activity.text(activity.getString(label), 13, activity.muted, false), 0);
        // A width of zero with weight 1 makes every tile in the row take an equal share.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        // Only tiles after the first get a start margin, so the outer edges stay flush.
        if (row.getChildCount() > 0) params.setMarginStart(activity.dp(8));
        row.addView(metric, params);
    }

    /**
     * Makes one rounded card for a run of rows. Clipping to the outline keeps row ripples inside
     * the card's shape, and the 1dp padding leaves room for its edge.
     */
    private LinearLayout group(LinearLayout box, int top) {
        LinearLayout list = activity.card();
        list.setPadding(activity.dp(1), activity.dp(1), activity.dp(1), activity.dp(1));
        list.setClipToOutline(true);
        activity.add(box, list, top);
        return list;
    }

    void render(LinearLayout box, DeviceSettings.Session session) {
        // A fresh container on each render, which makes callbacks holding the previous page fail
        // current().
        page = activity.vertical();
        activity.add(box, page, 18);
        if (open != null) showEntry(session, open);
        else showList(session);
    }

    void clear() {
        page = null;
        open = null;
        query = "";
    }

    /**
     * Clears `open` first, so a detail result that arrives later sees the list as active. It then
     * shows a loading line and reads the archive off the UI thread.
     */
    private void showList(DeviceSettings.Session session) {
        open = null;
        page.removeAllViews();
        activity.add(page, activity.headline(R.string.workspace_history, 36, activity.ink), 0);
        String policy = settings.keepsDictationHistory()
                ? activity.getString(R.string.workspace_history_policy,
                        DictationArchive.LIMIT)
                : activity.getString(R.string.workspace_history_paused);
        activity.add(page, activity.text(policy, 15, activity.muted, false), 6);
        LinearLayout body = activity.vertical();
        TextView loading = activity.text(activity.getString(R.string.loading_meetings),
                14, activity.muted, false);
        loading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        activity.add(body, loading, 0);
        activity.add(page, body, 18);
        LinearLayout currentPage = page;
        DictationArchive.onDisk(() -> {
            if (!settings.isCurrent(session.token())) return;
            List<DictationArchive.Entry> entries = archive(session).recent();
            activity.runOnUiThread(() -> {
                // Returns without drawing if the user opened an entry while the read was running,
                // so the detail view is not replaced.
                if (!current(currentPage, session) || open != null) return;
                // When there are entries, showResults empties the body, and that removes the
                // loading line.
                if (entries.isEmpty()) { body.removeAllViews(); renderEmpty(body); }
                else addSearch(currentPage, body, entries, session);
            });
        });
    }

    private void addSearch(LinearLayout currentPage, LinearLayout body,
            List<DictationArchive.Entry> entries, DeviceSettings.Session session) {
        LinearLayout search = activity.vertical();
        EditText field = activity.field(search, R.string.workspace_history_search,
                InputType.TYPE_CLASS_TEXT, 120, false, 0);
        // The flag asks the keyboard not to learn from the search terms typed here.
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        // The saved query is set before the watcher is attached. Otherwise restoring it would
        // trigger a second, redundant showResults.
        field.setText(query);
        field.setOnEditorActionListener((view, action, event) -> {
            // Returning false for other actions leaves them to the default handling.
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            activity.hideKeyboard();
            return true;
        });
        // Puts the search field just above the body, between the policy text and the results.
        currentPage.addView(search, currentPage.indexOfChild(body), TortedexViews.line(activity, 14));
        showResults(body, entries, session);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each keystroke filters the list already in memory again, without another disk
                // read.
                query = text.toString();
                showResults(body, entries, session);
            }
            @Override public void afterTextChanged(Editable text) {}
        });
    }

    private void renderEmpty(LinearLayout box) {
        LinearLayout card = activity.card();
        card.setPadding(activity.dp(20), activity.dp(24), activity.dp(20), activity.dp(24));
        activity.add(card, activity.headline(R.string.workspace_history_empty_title, 25, activity.ink), 0);
        int body = settings.keepsDictationHistory()
                ? R.string.workspace_history_empty : R.string.workspace_history_paused;
        activity.add(card, activity.text(activity.getString(body), 15, activity.muted, false), 7);
        // The button to start dictating appears only while history is being kept.
        if (settings.keepsDictationHistory()) {
            activity.add(card, activity.button(R.string.try_dictation, true,
                    view -> activity.openDictation()), 16);
        }
        activity.add(box, card, 0);
    }

    /**
     * Matches are case-insensitive substrings of the trimmed query, compared with Locale.ROOT. A
     * new heading and card begin whenever a match's day differs from the previous match's day. For
     * example, today 10:00, today 09:00 and yesterday 22:00 give a "Today" card with two rows,
     * then a "Yesterday" card with one row.
     */
    private void showResults(LinearLayout body, List<DictationArchive.Entry> entries,
                             DeviceSettings.Session session) {
        body.removeAllViews();
        String needle = query.trim().toLowerCase(java.util.Locale.ROOT);
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        LocalDate group = null;
        LinearLayout list = null;
        boolean any = false;
        for (DictationArchive.Entry entry : entries) {
            // An empty or blank query matches every entry.
            if (!needle.isEmpty() && !entry.text().toLowerCase(java.util.Locale.ROOT).contains(needle)) continue;
            LocalDate day = java.time.Instant.ofEpochMilli(entry.createdAt()).atZone(zone).toLocalDate();
            java.util.Date when = new java.util.Date(entry.createdAt());
            if (!day.equals(group)) {
                String label = day.equals(today) ? activity.getString(R.string.workspace_history_today)
                        : day.equals(today.minusDays(1)) ? activity.getString(R.string.workspace_history_yesterday)
                        : dateFormat.format(when);
                TextView heading = activity.text(label, 15, activity.muted, true);
                // The heading role is set only on API 28 and above, where the call exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
                // Every heading except the first is spaced 16dp from the card above it.
                activity.add(body, heading, any ? 16 : 0);
                list = group(body, 6);
                group = day;
            }
            // Rows under a day heading show only the time, because the heading already gives the
            // date.
            addEntry(list, entry, timeFormat.format(when), () -> {
                if (!settings.isCurrent(session.token())) return;
                activity.hideKeyboard();
                showEntry(session, entry);
            });
            any = true;
        }
        // addSearch is only reached with a non-empty list, so this message appears only when the
        // query filters out everything.
        if (!any) {
            TextView empty = activity.text(activity.getString(R.string.workspace_history_no_match),
                    15, activity.muted, false);
            empty.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            activity.add(body, empty, 3);
        }
    }

    private void addEntry(LinearLayout list, DictationArchive.Entry entry, String time, Runnable open) {
        // A divider goes before every row except the first. Its 15dp start inset lines it up with
        // the row's text padding.
        if (list.getChildCount() > 0) {
            View divider = new View(activity);
            divider.setBackgroundColor(activity.dividerColor);
            LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.dp(1));
            line.setMarginStart(activity.dp(15));
            list.addView(divider, line);
        }
        LinearLayout row = activity.vertical();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(activity.dp(65));
        row.setPadding(activity.dp(15), activity.dp(10), activity.dp(15), activity.dp(11));
        row.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x24719B91),
                new ColorDrawable(activity.surface), null));
        row.setFocusable(true);
        row.setOnClickListener(view -> open.run());
        // The cut is made at 240 code points, not chars, so a surrogate pair such as an emoji is
        // never split. A 300-code-point text becomes its first 240 code points, trimmed, plus "…".
        // A 100-code-point text is kept whole.
        int limit = Math.min(240, entry.text().codePointCount(0, entry.text().length()));
        int end = entry.text().offsetByCodePoints(0, limit);
        String preview = end == entry.text().length() ? entry.text()
                : entry.text().substring(0, end).trim() + "…";
        TextView timeText = activity.text(time, 12, activity.muted, true);
        // The child texts are hidden from accessibility. The row's content description, time plus
        // preview, is read as a single item instead.
        timeText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        TextView previewText = activity.text(preview, 16, activity.ink, false);
        // The preview is also capped at three visible lines, however many of the 240 code points
        // fit.
        previewText.setMaxLines(3);
        previewText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        previewText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.setContentDescription(activity.getString(R.string.workspace_history_open, time) + " — " + preview);
        activity.add(row, timeText, 0);
        activity.add(row, previewText, 2);
        activity.add(list, row, 0);
    }

    private void showEntry(DeviceSettings.Session session, DictationArchive.Entry entry) {
        // Setting `open` here is what lets back() and a later render() return to this entry.
        open = entry;
        page.removeAllViews();
        activity.add(page, activity.button(R.string.workspace_history_back, false,
                view -> showList(session)), 0);
        activity.add(page, activity.headline(R.string.workspace_history_detail, 29, activity.ink), 18);
        activity.add(page, activity.text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.SHORT).format(new java.util.Date(entry.createdAt())), 14,
                activity.muted, false), 5);
        LinearLayout card = activity.card();
        TextView body = activity.text(entry.text(), 17, activity.ink, false);
        body.setTextIsSelectable(true);
        activity.add(card, body, 0);
        activity.add(page, card, 13);
        activity.add(page, activity.button(R.string.copy_transcript, true, view -> {
            // Copying is ignored once the session is no longer current.
            if (!settings.isCurrent(session.token())) return;
            TranscriptClipboard.copy(activity,
                    activity.getString(R.string.workspace_history_detail), entry.text());
        }), 14);
        TextView delete = activity.button(R.string.workspace_history_delete_action, false, null);
        TortedexViews.tintButton(delete, activity.destructiveSurface,
                activity.errorColor, false);
        // The listener is attached after creation because the confirm flow needs this same button
        // to disable and re-enable it.
        delete.setOnClickListener(view -> confirmDelete(session, entry, delete));
        activity.add(page, delete, 8);
        activity.scrollToTop();
    }

    private void confirmDelete(DeviceSettings.Session session, DictationArchive.Entry entry, TextView delete) {
        // Captured so a late result can tell whether the page has been rebuilt since the dialog
        // opened.
        LinearLayout currentPage = page;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.workspace_history_delete_title)
                .setMessage(R.string.workspace_history_delete_body)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.workspace_history_delete_action, (dialog, button) -> {
                    // Disabled while the delete runs, so repeated taps can't start a second
                    // delete.
                    delete.setEnabled(false);
                    DictationArchive.onDisk(() -> {
                        if (!settings.isCurrent(session.token())) return;
                        boolean deleted = archive(session).delete(entry);
                        activity.runOnUiThread(() -> {
                            // The result is dropped if the page was replaced, the session changed,
                            // or the user has left this entry.
                            if (!current(currentPage, session) || open != entry) return;
                            if (deleted) {
                                // On success the list is rebuilt from disk, so the deleted entry
                                // disappears from it.
                                showList(session);
                                page.announceForAccessibility(
                                        activity.getText(R.string.workspace_history_deleted));
                            } else {
                                // On failure the button works again and a polite live-region error
                                // is added below it.
                                delete.setEnabled(true);
                                TextView error = activity.text(activity.getString(
                                        R.string.workspace_history_delete_failed),
                                        14, activity.errorColor, false);
                                error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                                activity.add(page, error, 8);
                            }
                        });
                    });
                })
                .show();
    }

    private boolean current(LinearLayout pageRef, DeviceSettings.Session session) {
        // All four checks must pass: the same page instance, still attached, an activity that is
        // not destroyed, and a session that is still current.
        return page == pageRef && page.isAttachedToWindow() && !activity.isDestroyed()
                && settings.isCurrent(session.token());
    }

    private DictationArchive archive(DeviceSettings.Session session) {
        // A new archive handle on each call, scoped to the session's account id.
        return new DictationArchive(activity, session.accountId());
    }

}
