/*
 * Thin static wrappers over android.util.Log, one per level, that keep the caller's tag and add no
 * filtering.
 */
package util;

import android.util.Log;

/**
 * Log calls of the sample SDK, handed on to android.util.Log under the caller's tag.
 */
public class LogUtil {
    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorWithThrowable(String tag, Throwable throwable) {
        // String.valueOf turns a null message into the text "null". The throwable itself must not
        // be null, since getMessage is called on it.
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
