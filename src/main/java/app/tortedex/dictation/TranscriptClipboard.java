/*
 * Sets the primary clip to a plain-text ClipData under the given label, replacing what was there,
 * then shows a short "copied" toast.
 */
package app.tortedex.dictation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

/** Puts a transcript on the clipboard as plain text and says so. */
final class TranscriptClipboard {
    private TranscriptClipboard() {
    }

    static void copy(Context context, CharSequence label, String text) {
        context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(label, text));
        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
    }
}
