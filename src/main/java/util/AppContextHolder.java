/*
 * Process-wide static slot for a Context. The field is volatile, so a value set on one thread is
 * seen by readers on others, and getContext returns null until setContext runs.
 */
package util;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The application context the sample SDK classes read; set once by Initializer.initialize.
 */
public class AppContextHolder {
    @SuppressLint("StaticFieldLeak")
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }
}
