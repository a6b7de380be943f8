/*
 * Decides whether dictated text needs a leading space by tracking where the previous commit should
 * leave the cursor. beginCommit records the commit's start and expected end, and selection, fed
 * the editor's selection updates, keeps that chain only when the cursor lands exactly at the
 * expected end, dropping it on any other move, on a range selection or while composing.
 */
package app.tortedex.dictation;

/** Owns inter-commit spacing without touching user-authored text on the screen. */
final class DictationSpacing {
    private static final int UNKNOWN = -1;

    /**
     * UNKNOWN (-1) means not known; caret is the confirmed collapsed cursor, the other two
     * describe the last commit.
     */
    private int caret = UNKNOWN;
    private int committedFrom = UNKNOWN;
    private int expectedEnd = UNKNOWN;

    void reset(int start, int end) {
        caret = start >= 0 && start == end ? start : UNKNOWN;
        committedFrom = UNKNOWN;
        expectedEnd = UNKNOWN;
    }

    void clear() {
        reset(UNKNOWN, UNKNOWN);
    }

    void selection(int oldStart, int oldEnd,
                   int newStart, int newEnd,
                   boolean composing) {
        // Once beginCommit has cleared caret, the commit start stands in as the old position.
        int oldPosition = caret == UNKNOWN ? committedFrom : caret;
        boolean collapsed = newStart >= 0
                && newStart == newEnd;
        boolean sameCursor = collapsed
                && newStart == expectedEnd
                && !selectionMoved(oldStart, oldEnd, oldPosition, oldPosition);
        if (composing || !collapsed) {
            clear();
        } else if (sameCursor) {
            caret = newStart;
        } else {
            reset(newStart, newEnd);
        }
    }

    String beginCommit(String text) {
        // A space is added only when the cursor still sits at the end of a word-ending commit and
        // the text starts with a Latin or Greek letter: caret 10, expectedEnd 10 and "world" give
        // " world" and expectedEnd 16.
        boolean atExpectedCursor = caret >= 0 && caret == expectedEnd;
        String prefixed = atExpectedCursor
                && !text.isEmpty()
                && spacedLetter(text.codePointAt(0))
                ? " " + text
                : text;
        committedFrom = caret;
        expectedEnd = committedFrom >= 0 && endsWord(text, atExpectedCursor)
                ? committedFrom + prefixed.length()
                : UNKNOWN;
        // Stays unknown until selection confirms the cursor reached expectedEnd.
        caret = UNKNOWN;
        return prefixed;
    }

    /**
     * Skips trailing marks and closing punctuation, then needs a letter or ASCII digit; a space or
     * a non-Latin letter ends the chain, and punctuation alone, like "." after "hello", keeps it
     * only if it continued one.
     */
    private static boolean endsWord(String text, boolean followsContiguousWord) {
        int cursor = text.length();
        while (cursor > 0) {
            int value = text.codePointBefore(cursor);
            cursor -= Character.charCount(value);
            if (spacedLetter(value) || (value >= '0' && value <= '9')) return true;
            int type = Character.getType(value);
            if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                    || ".,!?;:\u2026\u00b7\u0387\u037e\u2019\u201d\"'\u00bb)]}".indexOf(value) >= 0) continue;
            return false;
        }
        return !text.isEmpty() && followsContiguousWord;
    }

    private static boolean spacedLetter(int value) {
        if (!Character.isLetter(value)) return false;
        Character.UnicodeScript script = Character.UnicodeScript.of(value);
        return script == Character.UnicodeScript.LATIN
                || script == Character.UnicodeScript.GREEK;
    }

    /**
     * A reversed selection with the same ends counts as unmoved, and a negative end counts as
     * never moved.
     */
    static boolean selectionMoved(int start, int end, int previousStart, int previousEnd) {
        if (start < 0 || end < 0) return false;
        return (start != previousStart || end != previousEnd)
                && (start != previousEnd || end != previousStart);
    }
}
