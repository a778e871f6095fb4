/*
 * Checked wrapper that the compat readers throw when a reflective call fails, keeping that failure
 * as its cause.
 */
package app.compat;

/**
 * Thrown when a hidden platform member cannot be reached by reflection.
 */
public class HiddenApiException extends Exception {
    public HiddenApiException(Throwable cause) {
        super(cause);
    }
}
