/*
 * Called at start-up so that SDK code gets a long-lived context; the passed context is kept only
 * when it has no application context.
 */
package app.init;

import android.content.Context;

import util.AppContextHolder;

/**
 * Sets up the sample SDK at application start.
 */
public class Initializer {
    /**
     * Keeps the application context for the SDK classes that read AppContextHolder.
     */
    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        AppContextHolder.setContext(appContext != null ? appContext : context);
    }
}
