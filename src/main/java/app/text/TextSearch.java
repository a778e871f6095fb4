/*
 * Each method resolves defaults from mask and then forwards to one StringsKt function, so its
 * result matches the Kotlin call with the same effective arguments.
 */
package app.text;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * Kotlin's search, split and substring helpers. As in Kotlin's default-argument calls, bit i of
 * mask (counting the parameters after the text) puts that parameter back to its Kotlin default;
 * the marker is not used.
 */
final class TextSearch {
    private TextSearch() {
    }

    static int charPosition(CharSequence text, char ch, int start, boolean ignoreCase, int mask, Object marker) {
        // After ch, start has bit 2 and ignoreCase has bit 4: mask 6 searches from index 0,
        // case-sensitively.
        return StringsKt.indexOf(text, ch, (mask & 2) != 0 ? 0 : start, (mask & 4) == 0 && ignoreCase);
    }

    static int stringPosition(CharSequence text, String other, int start, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.indexOf(text, other, (mask & 2) != 0 ? 0 : start, (mask & 4) == 0 && ignoreCase);
    }

    static int charPositionFromEnd(CharSequence text, char ch, int start, boolean ignoreCase, int mask, Object marker) {
        // Start's default here is the last index, so a backward search with mask 2 on "abc" begins
        // at index 2.
        return StringsKt.lastIndexOf(text, ch, (mask & 2) != 0 ? StringsKt.getLastIndex(text) : start,
                (mask & 4) == 0 && ignoreCase);
    }

    static String removeLeading(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    static List splitByChars(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        // Bit 2 is ignoreCase and bit 4 is limit; limit's default of 0 places no cap on the number
        // of parts.
        return StringsKt.split(text, delimiters, (mask & 2) == 0 && ignoreCase, (mask & 4) != 0 ? 0 : limit);
    }

    static List splitByStrings(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringsKt.split(text, delimiters, (mask & 2) == 0 && ignoreCase, (mask & 4) != 0 ? 0 : limit);
    }

    // The fallback's default is the text itself.
    static String partAfterChar(String text, char delimiter, String fallback, int mask, Object marker) {
        // With bit 2 set, partAfterChar("ab", '=', …) returns "ab"; partAfterChar("a=b", '=', …)
        // returns "b" whatever the mask.
        return StringsKt.substringAfter(text, delimiter, (mask & 2) != 0 ? text : fallback);
    }

    static String partAfter(String text, String delimiter, String fallback, int mask, Object marker) {
        return StringsKt.substringAfter(text, delimiter, (mask & 2) != 0 ? text : fallback);
    }

    static String partAfterLastChar(String text, char delimiter, String fallback, int mask, Object marker) {
        // Splits at the last occurrence: "a.b.c" with '.' gives "c".
        return StringsKt.substringAfterLast(text, delimiter, (mask & 2) != 0 ? text : fallback);
    }

    static String partAfterLast(String text, String delimiter, String fallback, int mask, Object marker) {
        return StringsKt.substringAfterLast(text, delimiter, (mask & 2) != 0 ? text : fallback);
    }

    static String partBefore(String text, String delimiter, String fallback, int mask, Object marker) {
        // Splits at the first occurrence: "a.b.c" with "." gives "a"; the fallback is returned
        // when the delimiter is absent.
        return StringsKt.substringBefore(text, delimiter, (mask & 2) != 0 ? text : fallback);
    }

    static CharSequence trimmed(CharSequence text) {
        return StringsKt.trim(text);
    }

    static boolean containsText(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    static boolean containsTextWithDefaults(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        // Same check as containsText, but ignoreCase is forced false when bit 2 is set.
        return StringsKt.contains(text, other, (mask & 2) == 0 && ignoreCase);
    }
}
