/*
 * One element step of a join: each call appends exactly one element and no separator.
 */
package app.text;

import java.io.IOException;

import app.http.Function1;

/**
 * Appends one element as Kotlin's joinTo does: through transform when given, else a
 * CharSequence or Character as it is, anything else by toString (null as "null").
 */
final class AppendableText {
    private AppendableText() {
    }

    @SuppressWarnings("unchecked")
    static void appendElement(Appendable appendable, Object element, Function1 transform) throws IOException {
        if (transform != null) {
            // The transform's result is cast to CharSequence, so a transform that returns another
            // type throws ClassCastException here.
            appendable.append((CharSequence) transform.invoke(element));
        } else if (element == null || element instanceof CharSequence) {
            appendable.append((CharSequence) element);
        } else if (element instanceof Character) {
            // Unboxed and appended through append(char) rather than through toString.
            appendable.append((Character) element);
        } else {
            appendable.append(element.toString());
        }
    }
}
