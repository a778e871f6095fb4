/*
 * Parses text to a Long, or returns null when it isn't one.
 */
package app.text;

import kotlin.text.StringsKt;

final class NumberText {
    private NumberText() {
    }

    static Long parseLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
