/*
 * Stores each account's dictation history as separately sealed files in a per-account folder under
 * the no-backup directory, named by creation time and a random UUID. keep checks the history
 * setting and current session, then writes on a single shared background thread, trims the folder
 * to the newest LIMIT files and tells listeners which account changed. recent reads the newest
 * files back, skipping failures, and delete removes one entry with its temporary copies.
 */
package app.tortedex.dictation;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

final class DictationArchive {

    static final int LIMIT = 100;

    /**
     * Thirteen-digit millisecond timestamp, a dash and a 36-character UUID; the fixed-width
     * timestamp makes reverse string order newest first.
     */
    private static final Pattern FILE_NAME = Pattern.compile("[0-9]{13}-[a-f0-9-]{36}\\.bin");
    /**
     * Runs every task submitted through onDisk in order, one at a time.
     */
    private static final ExecutorService disk = Executors.newSingleThreadExecutor();
    private static final CopyOnWriteArraySet<Consumer<String>> listeners = new CopyOnWriteArraySet<>();
    private static final int MAX_BYTES = 96 * 1024;
    private static final String ALIAS = "r-to-page-dictations-v1";

    private final File directory;
    private final String scope;

    record Entry(String id, long createdAt, String text) {}

    DictationArchive(Context context, String accountId) {
        directory = new File(new File(context.getNoBackupFilesDir(), "dictations"), accountId);
        // An entry id is appended to this before sealing, so the string differs per origin,
        // account and entry.
        scope = DeviceSettings.ORIGIN + "|dictations|" + accountId + "|";
    }

    static void onDisk(Runnable task) { disk.execute(task); }
    static void watch(Consumer<String> listener) { listeners.add(listener); }
    static void unwatch(Consumer<String> listener) { listeners.remove(listener); }

    static void keep(Context context, DeviceSettings settings, DeviceSettings.Session session, String text) {
        // Checked again on the disk thread, because the setting or session may change before the
        // task runs.
        if (!settings.keepsDictationHistory() || !settings.isCurrent(session.token())) return;

        Context app = context.getApplicationContext();
        onDisk(() -> {
            if (!settings.keepsDictationHistory() || !settings.isCurrent(session.token())) return;
            try {
                new DictationArchive(app, session.accountId()).save(text);
                // Listeners run on the disk thread and receive the account id.
                for (Consumer<String> listener : listeners) listener.accept(session.accountId());
            } catch (IOException | GeneralSecurityException ignored) {
                // History is best effort; a dictation that cannot be stored is not kept.
            }
        });
    }

    private void save(String text) throws IOException, GeneralSecurityException {
        byte[] plaintext = text.getBytes(StandardCharsets.UTF_8);
        String id = System.currentTimeMillis() + "-" + UUID.randomUUID();
        try {
            // An empty or oversized text returns here without writing or trimming.
            if (plaintext.length == 0 || plaintext.length > MAX_BYTES) return;
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Could not create dictation archive");
            }

            byte[] sealed = EncryptedStorage.seal(ALIAS, scope + id, plaintext);
            AtomicFile file = file(id);
            var stream = file.startWrite();
            try {
                stream.write(sealed);
                file.finishWrite(stream);
            } catch (IOException | RuntimeException error) {
                file.failWrite(stream);
                throw error;
            }
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }

        String[] files = fileNames();
        // Trimming follows each successful write: with 101 files, indexes 0 to 99 stay and index
        // 100, the oldest, is deleted.
        for (int index = LIMIT; index < files.length; index++) {
            file(id(files[index])).delete();
        }
    }

    List<Entry> recent() {
        List<Entry> entries = new ArrayList<>();
        for (String fileName : fileNames()) {
            if (entries.size() == LIMIT) break;
            String id = id(fileName);
            AtomicFile file = file(id);
            // Skips files more than 64 bytes past the plaintext cap without reading them.
            if (file.getBaseFile().length() > MAX_BYTES + 64) continue;
            byte[] plaintext = null;
            try {
                plaintext = EncryptedStorage.open(ALIAS, scope + id, file.readFully());
                if (plaintext.length == 0 || plaintext.length > MAX_BYTES) continue;
                // createdAt comes from the id's 13-digit prefix, not file metadata.
                entries.add(new Entry(id, Long.parseLong(id.substring(0, 13)),
                    new String(plaintext, StandardCharsets.UTF_8)));
            } catch (IOException | GeneralSecurityException ignored) {
                // One unreadable history item should not prevent the remaining items from opening.
            } finally {
                if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
            }
        }
        return entries;
    }

    boolean delete(Entry entry) {
        AtomicFile file = file(entry.id());
        file.delete();
        // True only if the file and its .new and .bak siblings are all gone.
        return !file.getBaseFile().exists()
            && !new File(directory, entry.id() + ".bin.new").exists()
            && !new File(directory, entry.id() + ".bin.bak").exists();
    }

    private String[] fileNames() {
        String[] files = directory.list((folder, name) -> FILE_NAME.matcher(name).matches());
        // list returns null when the folder does not exist; treated as empty.
        if (files == null) return new String[0];
        Arrays.sort(files, Comparator.reverseOrder());
        return files;
    }

    private static String id(String fileName) { return fileName.substring(0, fileName.length() - 4); }
    private AtomicFile file(String id) { return new AtomicFile(new File(directory, id + ".bin")); }
}
