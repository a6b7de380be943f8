/*
 * Drives the meetings screen, which shows one of three views: a new-meeting form with history, a
 * live capture card, or a saved transcript. The choice depends on phase and selected, and each
 * change rebuilds the screen through activity.render. A recording moves from IDLE to RECORDING,
 * then STOPPING, then UPLOAD via MeetingCapture callbacks, then SAVING while a single storage
 * thread persists the result, and back to IDLE. Background saves, loads and opens capture the
 * generation counter and the session token; their main-thread follow-ups are dropped once clear()
 * bumps generation or the token stops being current. readDraft copies the title and notes out of
 * the text fields before each rebuild, so edits survive the views being recreated.
 */
package app.tortedex.dictation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MeetingWorkspace {
    /**
     * Request code for the document picker started by the export button; finishExport consumes the
     * matching result.
     */
    static final int EXPORT = 24;

    /**
     * Any phase other than IDLE replaces the form and history with the capture card.
     */
    private enum Phase { IDLE, RECORDING, STOPPING, UPLOAD, SAVING }

    private final SetupActivity activity;
    private final DeviceSettings settings;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Capture and storage each get one thread, so storage tasks run strictly in submission order.
     */
    private final ExecutorService captureWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService storageWorker = Executors.newSingleThreadExecutor();
    private MeetingCapture capture;
    private Phase phase = Phase.IDLE;
    /**
     * Changed only by clear(); queued tasks compare a captured copy to discard results from before
     * a reset.
     */
    private int generation;
    private long started;
    /**
     * String resource id of the error shown on the new-meeting card; 0 means no error.
     */
    private int failure;
    private List<MeetingArchive.Summary> recent = Collections.emptyList();
    /**
     * Account whose history is held in recent; null forces the next render to reload the list.
     */
    private String loadedAccount;
    /**
     * Keeps repeated renders from queueing a second reload while one is still pending.
     */
    private boolean listLoading;
    private MeetingArchive.Entry selected;
    private Export export;
    private TextView timer;
    private EditText titleField;
    private EditText notesField;
    private String draftTitle = "";
    private String draftNotes = "";
    /**
     * A single Runnable instance, so removeCallbacks(tick) can cancel the pending timer update.
     */
    private final Runnable tick = this::updateTimer;

    MeetingWorkspace(SetupActivity activity, DeviceSettings settings) {
        this.activity = activity;
        this.settings = settings;
    }

    boolean idle() { return phase == Phase.IDLE; }

    /**
     * Cancels any capture and resets all state; bumping generation makes pending posted results
     * ignore themselves, and the field references are dropped so readDraft cannot read views that
     * are no longer shown.
     */
    void clear() {
        abortCapture();
        selected = null;
        export = null;
        loadedAccount = null;
        listLoading = false;
        recent = Collections.emptyList();
        generation++;
        failure = 0;
        draftTitle = "";
        draftNotes = "";
        titleField = null;
        notesField = null;
    }

    /**
     * After clear(), removes every pending main-thread callback and interrupts both workers, which
     * then reject new tasks.
     */
    void destroy() {
        clear();
        main.removeCallbacksAndMessages(null);
        captureWorker.shutdownNow();
        storageWorker.shutdownNow();
    }

    void stopRecordingForPrivacy() {
        // Acts only while audio is being captured or finished; the draft is kept, the capture is
        // cancelled and the form shows recording_discarded. UPLOAD and SAVING are left alone.
        if (phase != Phase.RECORDING && phase != Phase.STOPPING) return;
        readDraft();
        abortCapture();
        failure = R.string.recording_discarded;
    }

    void render(LinearLayout content, DeviceSettings.Session session) {
        activity.add(content, activity.headline(R.string.meetings, 35, activity.ink), 20);
        // A selected transcript is shown only when idle, so a recording that is running always
        // keeps the capture card visible.
        if (selected != null && idle()) {
            showTranscript(content, session, selected);
            return;
        }
        activity.add(content, activity.text(activity.getString(R.string.meetings_intro), 15, activity.muted, false), 5);
        if (!idle()) {
            showCapture(content);
            return;
        }
        showNewMeeting(content, session);
        showHistory(content, session);
    }

    private void showNewMeeting(LinearLayout content, DeviceSettings.Session session) {
        LinearLayout card = activity.card();
        activity.add(card, activity.sectionTitle(R.string.new_meeting, R.drawable.workspace_meetings), 0);
        titleField = activity.field(card, R.string.meeting_title, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 140, false, 12);
        titleField.setText(draftTitle);
        notesField = activity.field(card, R.string.meeting_notes, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 3000, true, 8);
        notesField.setText(draftNotes);
        TextView language = activity.button(activity.languageLabel(), false, v -> {
            // The draft is read first because chooseLanguage re-renders the screen, which
            // recreates the fields.
            readDraft();
            activity.chooseLanguage(activity::render);
        });
        activity.add(card, language, 8);
        CheckBox consent = new CheckBox(activity);
        consent.setText(R.string.meeting_consent);
        consent.setTextColor(activity.ink);
        consent.setMinHeight(activity.dp(48));
        activity.add(card, consent, 9);
        TextView start = activity.button(R.string.record_meeting, true, v -> start(session));
        start.setEnabled(false);
        // Recording can only begin once consent has been confirmed.
        consent.setOnCheckedChangeListener((button, checked) -> start.setEnabled(checked));
        activity.add(card, start, 8);
        // LIMIT_MINUTES both picks the plural form and fills the number into the text.
        String quota = activity.getResources().getQuantityString(R.plurals.meeting_limit,
                MeetingCapture.LIMIT_MINUTES, MeetingCapture.LIMIT_MINUTES);
        activity.add(card, activity.text(quota, 13, activity.muted, false), 8);
        // The error stays on the form until start() resets failure to 0.
        if (failure != 0) activity.add(card, activity.text(activity.getString(failure), 14, activity.errorColor, false), 8);
        activity.add(content, card, 15);
    }

    private void showHistory(LinearLayout content, DeviceSettings.Session session) {
        LinearLayout card = activity.card();
        fillHistory(card, session);
        activity.add(content, card, 12);
    }

    private void fillHistory(LinearLayout card, DeviceSettings.Session session) {
        activity.add(card, activity.headline(R.string.meeting_history, 23, activity.ink), 0);
        // When the loaded history belongs to another account or to none, this shows a loading line
        // and starts one reload; reload later refills this same card.
        if (!session.accountId().equals(loadedAccount)) {
            if (!listLoading) reload(session, card);
            activity.add(card, activity.text(activity.getString(R.string.loading_meetings), 14, activity.muted, false), 9);
            return;
        }
        if (recent.isEmpty()) {
            activity.add(card, activity.text(activity.getString(R.string.meeting_empty), 14, activity.muted, false), 9);
            return;
        }
        for (MeetingArchive.Summary summary : recent) {
            // Each button captures its own summary, so tapping it opens that meeting.
            TextView item = activity.button(R.string.open_meeting, false, v -> open(session, summary));
            item.setText(activity.getString(R.string.meeting_history_item,
                    summary.title(), date(summary.createdAt())));
            item.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            activity.add(card, item, 7);
        }
    }

    private void showCapture(LinearLayout content) {
        LinearLayout card = activity.card();
        // Only RECORDING gets the recording headline; STOPPING, UPLOAD and SAVING all show
        // processing.
        int title = phase == Phase.RECORDING ? R.string.meeting_recording : R.string.processing;
        activity.add(card, activity.headline(title, 28, activity.ink), 0);
        activity.add(card, activity.text(draftTitle, 17, activity.muted, true), 7);
        // A new timer view is created on every render but attached only while recording;
        // updateTimer stops rescheduling once the phase leaves RECORDING.
        timer = activity.text("", 29, activity.accent, true);
        if (phase == Phase.RECORDING) {
            activity.add(card, timer, 10);
            updateTimer();
            notesField = activity.field(card, R.string.meeting_notes, InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 3000, true, 12);
            notesField.setText(draftNotes);
            activity.add(card, activity.button(R.string.finish_meeting, true, v -> {
                readDraft();
                // The phase is switched before finish() so the render that follows shows the
                // processing card with no timer or notes field.
                phase = Phase.STOPPING;
                activity.hideKeyboard();
                capture.finish();
                activity.render();
            }), 12);
        }
        activity.add(card, activity.button(R.string.cancel, false, v -> {
            // Cancel does nothing once saving has begun, because capture is already null and the
            // save is in flight.
            if (phase == Phase.SAVING) return;
            readDraft();
            abortCapture();
            activity.render();
        }), 8);
        activity.add(content, card, 16);
    }

    private void start(DeviceSettings.Session session) {
        // Ignores taps unless idle and the session is still current, so a double tap cannot start
        // two captures.
        if (!idle() || !settings.isCurrent(session.token())) return;
        readDraft();
        // Without microphone permission this only requests it; the draft has been read, and the
        // user must tap Start again after granting.
        if (!activity.microphoneAllowed()) {
            activity.requestMicrophone();
            return;
        }
        if (draftTitle.isEmpty()) draftTitle = activity.getString(R.string.untitled_meeting);
        // Dropping the form field keeps the title chosen here, because later readDraft calls then
        // cannot read the old field.
        titleField = null;
        failure = 0;
        selected = null;
        // The language is fixed when recording starts; later changes to the setting do not affect
        // this capture.
        String language = DeviceSettings.LANGUAGES[settings.languageIndex()];
        phase = Phase.RECORDING;
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so wall-clock
        // changes do not move the timer.
        started = SystemClock.elapsedRealtime();
        activity.hideKeyboard();
        // The screen stays on only while recording; onUpload and abortCapture clear the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        capture = new MeetingCapture(settings, session, language, new MeetingCapture.Listener() {
            @Override public void onUpload() {
                // The notes are saved before the re-render removes the notes field from the
                // processing card.
                readDraft();
                phase = Phase.UPLOAD;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activity.render();
            }

            @Override public void onResult(JSONObject result) {
                // The generation, title and notes are copied on the main thread before the work
                // moves to the storage thread, so the save uses the values as they were at this
                // moment.
                capture = null;
                phase = Phase.SAVING;
                activity.render();
                int runGeneration = generation;
                String title = draftTitle;
                String notes = draftNotes;
                storageWorker.execute(() -> {
                    MeetingArchive.Entry entry = null;
                    try {
                        // If the session changed, nothing is saved and entry stays null.
                        if (settings.isCurrent(session.token())) {
                            entry = archive(session).save(title, notes, result);
                        }
                    } catch (IOException | JSONException | GeneralSecurityException ignored) {
                    }
                    // Any of the caught exceptions leaves entry null, which the main-thread step
                    // turns into meeting_save_error.
                    MeetingArchive.Entry saved = entry;
                    main.post(() -> {
                        // Ignore results that arrive after a reset or an account change.
                        if (runGeneration != generation || !settings.isCurrent(session.token())) return;
                        phase = Phase.IDLE;
                        if (saved == null) {
                            failure = R.string.meeting_save_error;
                        } else {
                            // On success the new meeting opens at once, the draft is cleared, and
                            // nulling loadedAccount makes the history reload with the new entry.
                            selected = saved;
                            draftTitle = "";
                            draftNotes = "";
                            loadedAccount = null;
                        }
                        activity.render();
                    });
                });
            }

            @Override public void onError(int message) {
                abortCapture();
                // A rejected login clears the stored session instead of showing a message, and no
                // render is triggered here; other errors are shown on the form.
                if (message == R.string.invalid_auth) {
                    settings.clear(session.token());
                } else {
                    failure = message;
                    activity.render();
                }
            }
        });
        // The capture runs on captureWorker, and the render shows the recording card straight
        // away.
        capture.start(captureWorker);
        activity.render();
    }

    /**
     * The title is read only when idle, because only the form has a title field; notes are read
     * whenever a notes field exists, since both the form and the recording card have one. Only the
     * title is trimmed.
     */
    private void readDraft() {
        if (phase == Phase.IDLE && titleField != null) {
            draftTitle = titleField.getText().toString().trim();
        }
        if (notesField != null) draftNotes = notesField.getText().toString();
    }

    /**
     * Can be called when nothing is running, and it leaves generation unchanged.
     */
    private void abortCapture() {
        if (capture != null) capture.cancel();
        capture = null;
        phase = Phase.IDLE;
        main.removeCallbacks(tick);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void updateTimer() {
        // Removing first keeps at most one tick queued. For example, 125 s elapsed gives 125/60 =
        // 2 and 125%60 = 5, shown as "02:05"; a 500 ms period keeps the display within half a
        // second.
        main.removeCallbacks(tick);
        if (phase == Phase.RECORDING && timer != null) {
            long seconds = (SystemClock.elapsedRealtime() - started) / 1000;
            timer.setText(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
            main.postDelayed(tick, 500);
        }
    }

    /**
     * Reads the history on the storage thread and applies it on the main thread only if generation
     * and token still match. It refills the card in place if that card is still on screen, and
     * otherwise asks the activity to refresh, but only while the list view is showing.
     */
    private void reload(DeviceSettings.Session session, LinearLayout card) {
        listLoading = true;
        int runGeneration = generation;
        storageWorker.execute(() -> {
            List<MeetingArchive.Summary> result = archive(session).recent();
            main.post(() -> {
                if (runGeneration != generation || !settings.isCurrent(session.token())) return;
                recent = result;
                loadedAccount = session.accountId();
                listLoading = false;
                if (idle() && selected == null && card.isAttachedToWindow()) {
                    card.removeAllViews();
                    fillHistory(card, session);
                } else if (idle() && selected == null) {
                    activity.refreshMeetings();
                }
            });
        });
    }

    /**
     * Loads the full entry in the background; the result is dropped if a recording started
     * meanwhile. A failed load leaves selected null and shows the save error on the form.
     */
    private void open(DeviceSettings.Session session, MeetingArchive.Summary summary) {
        readDraft();
        int runGeneration = generation;
        storageWorker.execute(() -> {
            MeetingArchive.Entry entry = null;
            try {
                entry = archive(session).load(summary.id());
            } catch (IOException | JSONException | GeneralSecurityException ignored) {
            }
            MeetingArchive.Entry result = entry;
            main.post(() -> {
                if (runGeneration != generation || !settings.isCurrent(session.token()) || !idle()) return;
                selected = result;
                if (result == null) failure = R.string.meeting_save_error;
                activity.refreshMeetings();
            });
        });
    }

    private void showTranscript(LinearLayout content, DeviceSettings.Session session, MeetingArchive.Entry entry) {
        activity.add(content, activity.button(R.string.back_to_meetings, false, v -> {
            selected = null;
            activity.render();
        }), 10);
        LinearLayout card = activity.card();
        activity.add(card, activity.text(entry.title(), 23, activity.ink, true), 0);
        activity.add(card, activity.text(date(entry.createdAt()), 14, activity.muted, false), 4);
        // The transcript is built once and shared by the display, copy and export actions.
        String text = transcript(entry);
        TextView body = activity.text(text, 16, activity.ink, false);
        body.setTextIsSelectable(true);
        activity.add(card, body, 15);
        if (!entry.notes().trim().isEmpty()) {
            activity.add(card, activity.text(activity.getString(R.string.meeting_notes), 17, activity.ink, true), 16);
            TextView notes = activity.text(entry.notes(), 16, activity.ink, false);
            notes.setTextIsSelectable(true);
            activity.add(card, notes, 6);
        }
        activity.add(card, activity.button(R.string.copy_transcript, true, v -> {
            if (settings.isCurrent(session.token())) {
                TranscriptClipboard.copy(activity, entry.title(), text);
            }
        }), 17);
        activity.add(card, activity.button(R.string.export_transcript, false, v -> {
            if (!settings.isCurrent(session.token())) return;
            // The notes section and its heading are added only when the notes are not blank.
            String notes = entry.notes().trim().isEmpty() ? "" :
                    "\n\n" + activity.getString(R.string.meeting_notes) + "\n" + entry.notes();
            // The session token is stored with the text, so finishExport can refuse to write if
            // the account changed while the picker was open.
            export = new Export(session.token(),
                    entry.title() + "\n" + date(entry.createdAt()) + "\n\n" + text + notes);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/plain").putExtra(Intent.EXTRA_TITLE, "Penlark transcript.txt");
            activity.startActivityForResult(intent, EXPORT);
        }), 8);
        activity.add(card, activity.button(R.string.delete_transcript, false, v ->
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.delete_transcript)
                        .setMessage(R.string.delete_meeting_confirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.delete_transcript, (dialog, button) -> {
                            if (!settings.isCurrent(session.token())) return;
                            // The view returns to the list at once; because the storage thread
                            // runs tasks in order, the reload caused by nulling loadedAccount runs
                            // after the removal.
                            storageWorker.execute(() -> archive(session).remove(entry));
                            selected = null;
                            loadedAccount = null;
                            activity.render();
                        }).show()), 8);
        activity.add(content, card, 10);
    }

    void finishExport(int result, Intent data) {
        // Clearing the pending export first means each picker result is used at most once,
        // including when the result is cancelled or invalid.
        Export pending = export;
        export = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null
                || pending == null || !settings.isCurrent(pending.token())) return;
        storageWorker.execute(() -> {
            // The token is checked again on the worker because the session can change between
            // posting and running. Mode "wt" truncates an existing file, and failures show a toast
            // on the main thread.
            if (!settings.isCurrent(pending.token())) return;
            try (OutputStream output = activity.getContentResolver()
                    .openOutputStream(data.getData(), "wt")) {
                if (output == null) throw new IOException("No export destination");
                output.write(pending.text().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | SecurityException exception) {
                main.post(() -> Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Formats each segment as "Speaker · mm:ss" followed by its text, with a blank line between
     * segments. For example, speaker_0 becomes speaker number 1, and startMs 754000 gives 754 s,
     * shown as "12:34". Names that do not match get the unknown-speaker label. If no segment
     * produced text, the top-level text field is used instead.
     */
    private String transcript(MeetingArchive.Entry entry) {
        StringBuilder text = new StringBuilder();
        JSONArray segments = entry.transcript().optJSONArray("segments");
        if (segments != null) {
            for (int i = 0; i < segments.length(); i++) {
                JSONObject segment = segments.optJSONObject(i);
                if (segment == null) continue;
                String speakerName = segment.optString("speaker");
                String speaker = activity.getString(R.string.unknown_speaker);
                // Limiting the number to three digits keeps parseInt in range; substring(8) skips
                // the "speaker_" prefix.
                if (speakerName.matches("speaker_[0-9]{1,3}")) {
                    int id = Integer.parseInt(speakerName.substring(8)) + 1;
                    speaker = activity.getString(R.string.meeting_speaker, id);
                }
                // Negative start times are clamped to 0.
                long seconds = Math.max(0, segment.optLong("startMs") / 1000);
                if (text.length() > 0) text.append("\n\n");
                text.append(speaker).append(" · ")
                        .append(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60))
                        .append("\n").append(clean(segment.optString("text")));
            }
        }
        if (text.length() > 0) return text.toString();
        return clean(entry.transcript().optString("text"));
    }

    // Normalizes line endings and strips control characters other than newlines.
    private static String clean(String value) {
        return value.replace("\r\n", "\n").replaceAll("[\\p{Cc}&&[^\\n]]", "").trim();
    }

    private static String date(long time) {
        // Uses the device locale's medium date with a short time.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    /**
     * Opens a fresh archive for each call, scoped to the session's account.
     */
    private MeetingArchive archive(DeviceSettings.Session session) {
        return new MeetingArchive(activity, session.accountId());
    }

    /**
     * Pairs the export text with the token of the session that produced it.
     */
    private record Export(String token, String text) {
    }
}
