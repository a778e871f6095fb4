/*
 * Throws an IllegalArgumentException with no message when the given condition is false.
 */
package app.util;

public final class Preconditions {
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
