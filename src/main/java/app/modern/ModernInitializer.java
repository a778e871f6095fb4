/*
 * Builds a context holder and a provider holder from the application and keeps them in static
 * fields for the life of the process. Calling init again replaces both.
 */
package app.modern;

import android.app.Application;

import app.context.ContextHolder;
import app.context.ProviderHolder;

/**
 * API 34 and up: the platform calls go through com.oplus.wrapper; this keeps the application's
 * context and its provider session store.
 */
public class ModernInitializer {
    private static ContextHolder contextHolder;
    private static ProviderHolder providerHolder;

    public static void init(Application app) {
        contextHolder = new ContextHolder(app);
        providerHolder = new ProviderHolder(app);
    }
}
