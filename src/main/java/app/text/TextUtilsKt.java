/*
 * Static entry points that pass each call on to TextSearch, TextCompare, NumberText,
 * AppendableText or TextUtilsBase. Every argument is passed through unchanged and in the same
 * order, including the trailing int mask and Object marker. Each method returns the helper's
 * result as it is. No state is kept here, so calls need no order and no instance.
 */
package app.text;

import java.io.IOException;
import java.util.List;

import app.http.Function1;

/**
 * Static forwarders to the text helper classes.
 */
public final class TextUtilsKt extends TextUtilsBase {
    /**
     * Public no-argument constructor with an empty body. Every other member is static, so an
     * instance carries no data.
     */
    public TextUtilsKt() {
    }

    /**
     * The start index, mask and marker go to TextSearch untouched. How they are read is decided
     * there alone.
     */
    public static int charPosition(CharSequence text, char ch, int start, boolean ignoreCase, int mask, Object marker) {
        return TextSearch.charPosition(text, ch, start, ignoreCase, mask, marker);
    }

    public static int stringPosition(CharSequence text, String other, int start, boolean ignoreCase, int mask, Object marker) {
        return TextSearch.stringPosition(text, other, start, ignoreCase, mask, marker);
    }

    public static String removeLeading(String text, CharSequence prefix) {
        return TextSearch.removeLeading(text, prefix);
    }

    /**
     * Returns a raw List exactly as TextSearch produced it. The element type is not checked here.
     */
    public static List splitByChars(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return TextSearch.splitByChars(text, delimiters, ignoreCase, limit, mask, marker);
    }

    public static List splitByStrings(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return TextSearch.splitByStrings(text, delimiters, ignoreCase, limit, mask, marker);
    }

    public static String partAfterChar(String text, char delimiter, String fallback, int mask, Object marker) {
        return TextSearch.partAfterChar(text, delimiter, fallback, mask, marker);
    }

    public static String partAfter(String text, String delimiter, String fallback, int mask, Object marker) {
        return TextSearch.partAfter(text, delimiter, fallback, mask, marker);
    }

    /**
     * Any IOException thrown by the Appendable while AppendableText works propagates unchanged to
     * the caller.
     */
    public static void appendElement(Appendable appendable, Object element, Function1 transform) throws IOException {
        AppendableText.appendElement(appendable, element, transform);
    }

    public static String partAfterLastChar(String text, char delimiter, String fallback, int mask, Object marker) {
        return TextSearch.partAfterLastChar(text, delimiter, fallback, mask, marker);
    }

    /**
     * Passes back whatever Long NumberText returns, boxed and without any default put in its
     * place.
     */
    public static Long parseLongOrNull(String text) {
        return NumberText.parseLongOrNull(text);
    }

    public static String partAfterLast(String text, String delimiter, String fallback, int mask, Object marker) {
        return TextSearch.partAfterLast(text, delimiter, fallback, mask, marker);
    }

    public static String partBefore(String text, String delimiter, String fallback, int mask, Object marker) {
        return TextSearch.partBefore(text, delimiter, fallback, mask, marker);
    }

    public static boolean hasSuffix(String text, String other, boolean ignoreCase, int mask, Object marker) {
        return TextCompare.hasSuffix(text, other, ignoreCase, mask, marker);
    }

    public static CharSequence trimmed(CharSequence text) {
        return TextSearch.trimmed(text);
    }

    /**
     * textEquals takes three arguments, while textEqualsWithDefaults also takes mask and marker
     * and goes to a different TextCompare method.
     */
    public static boolean textEquals(String text, String other, boolean ignoreCase) {
        return TextCompare.textEquals(text, other, ignoreCase);
    }

    /**
     * The class name is written out on purpose. This static method hides the inherited one with
     * the same signature, so an unqualified lastChar(text) would call itself and recurse without
     * end.
     */
    public static char lastChar(CharSequence text) {
        return TextUtilsBase.lastChar(text);
    }

    public static boolean textEqualsWithDefaults(String text, String other, boolean ignoreCase, int mask, Object marker) {
        return TextCompare.textEqualsWithDefaults(text, other, ignoreCase, mask, marker);
    }

    public static boolean isBlank(CharSequence text) {
        return TextCompare.isBlank(text);
    }

    public static String replaceChar(String text, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        return TextCompare.replaceChar(text, oldChar, newChar, ignoreCase, mask, marker);
    }

    public static boolean hasPrefix(String text, String other, boolean ignoreCase, int mask, Object marker) {
        return TextCompare.hasPrefix(text, other, ignoreCase, mask, marker);
    }

    /**
     * containsText and containsTextWithDefaults forward to two different TextSearch methods, the
     * second with mask and marker added.
     */
    public static boolean containsText(CharSequence text, CharSequence other, boolean ignoreCase) {
        return TextSearch.containsText(text, other, ignoreCase);
    }

    public static boolean containsTextWithDefaults(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return TextSearch.containsTextWithDefaults(text, other, ignoreCase, mask, marker);
    }

    /**
     * Takes the same parameter list as charPosition, but goes to the separate charPositionFromEnd
     * method in TextSearch.
     */
    public static int charPositionFromEnd(CharSequence text, char ch, int start, boolean ignoreCase, int mask, Object marker) {
        return TextSearch.charPositionFromEnd(text, ch, start, ignoreCase, mask, marker);
    }
}
