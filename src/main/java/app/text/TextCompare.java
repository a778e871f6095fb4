/*
 * Static bridges from Java to Kotlin's prefix, suffix, equality, blank and replace checks.
 */
package app.text;

import kotlin.text.StringsKt;

/**
 * Kotlin's comparisons; mask works as in TextSearch (ignoreCase defaults to false).
 */
final class TextCompare {
    private TextCompare() {
    }

    static boolean hasPrefix(String text, String other, boolean ignoreCase, int mask, Object marker) {
        // ignoreCase is the second parameter after text, so its bit is 2: mask 2 matches
        // case-sensitively even when ignoreCase is true.
        return StringsKt.startsWith(text, other, (mask & 2) == 0 && ignoreCase);
    }

    static boolean hasSuffix(String text, String other, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.endsWith(text, other, (mask & 2) == 0 && ignoreCase);
    }

    static boolean textEquals(String text, String other, boolean ignoreCase) {
        return StringsKt.equals(text, other, ignoreCase);
    }

    static boolean textEqualsWithDefaults(String text, String other, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.equals(text, other, (mask & 2) == 0 && ignoreCase);
    }

    static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    static String replaceChar(String text, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        // Here ignoreCase comes after oldChar and newChar, so its bit is 4: mask 4 replaces
        // case-sensitively whatever ignoreCase says.
        return StringsKt.replace(text, oldChar, newChar, (mask & 4) == 0 && ignoreCase);
    }
}
