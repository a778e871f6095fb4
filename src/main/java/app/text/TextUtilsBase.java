/*
 * Holds lastChar, which throws NoSuchElementException for empty text.
 */
package app.text;

import kotlin.text.StringsKt;

/**
 * Superclass of TextUtilsKt; lastChar is Kotlin's CharSequence.last().
 */
class TextUtilsBase {
    static char lastChar(CharSequence text) {
        return StringsKt.last(text);
    }
}
