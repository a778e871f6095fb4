/*
 * Creates the route registry and an activity tracker, keeps both in static fields for the process
 * and registers the tracker with the application. Each call to init builds new instances over the
 * old fields.
 */
package app.legacy;

import android.app.Application;

import app.prinodor.ActivityTracker;
import app.prinodor.RouteRegistry;

/**
 * API 33 and below: the platform calls go through the IPC routing layer of app.prinodor.
 */
public class LegacyInitializer {
    private static ActivityTracker activityTracker;
    private static RouteRegistry routeRegistry;

    public static void init(Application app) {
        routeRegistry = new RouteRegistry();
        activityTracker = new ActivityTracker();
        activityTracker.register(app);
    }
}
