/*
 * Shared helpers for reaching SecurityEventProvider the way another process would. Every provider
 * call and query is submitted to a fresh single-thread executor and waited on, so provider code
 * never runs on the main thread. provider() builds the provider and sets who is calling, rows()
 * reads any content Uri into ContentValues, and await() polls a condition while draining the main
 * looper so that work posted there can progress. Tests call provider() first, because it also
 * writes the preference the database setup reads.
 */
package com.oplus.securityguard.data;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import app.prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Calls SecurityEventProvider as another app does: off the main thread (a binder thread on a device). */
public final class EventTestSupport {
    /**
     * This authority must match the one passed to setupContentProvider so that queries on EVENTS
     * and RISK_APPS reach the same registered provider.
     */
    static final String AUTHORITY = "com.oplus.securityguard.SecurityEventProvider";
    public static final Uri EVENTS = Uri.parse("content://" + AUTHORITY + "/events");
    static final Uri RISK_APPS = Uri.parse("content://" + AUTHORITY + "/riskApps");

    public static SecurityEventProvider provider(String callingPackage) {
        // The events database counts as exported under its key on an earlier run, as on a device in use: a first
        // export here would swap the file under the events a test is writing (the stand-in opens any file).
        new PreferenceStore(RuntimeEnvironment.getApplication()).putInt("database_encrypt_times", 1);
        // Each call builds and attaches a new provider instance under AUTHORITY.
        SecurityEventProvider provider = Robolectric.setupContentProvider(SecurityEventProvider.class, AUTHORITY);
        // The package set here is what the provider sees as its caller, which decides whether the
        // phone-manager-only methods act.
        shadowOf(provider).setCallingPackage(callingPackage);
        return provider;
    }

    /**
     * A new executor is created per job and shut down afterwards. A job still running after 20
     * seconds makes get throw TimeoutException, which fails the test instead of hanging it. An
     * exception thrown inside the job comes back wrapped in ExecutionException.
     */
    public static <T> T onWorker(Callable<T> job) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(job).get(20, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    public static Bundle call(SecurityEventProvider provider, String method, Bundle extras) throws Exception {
        // The provider object is called directly rather than through the resolver, so it sees the
        // calling package set on its shadow; the arg parameter is always null.
        return onWorker(() -> provider.call(method, null, extras));
    }

    /** key, value pairs: String, Integer, Boolean or ArrayList of String. */
    @SuppressWarnings("unchecked")
    public static Bundle extras(Object... kv) {
        // Values are dispatched on their runtime class. Anything else, including null, goes
        // through putString, so extras("x", null) stores a null String. For example,
        // extras("type", 2, "identify", "10086") gives an int type and a String identify.
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            String key = (String) kv[i];
            if (kv[i + 1] instanceof Integer) b.putInt(key, (Integer) kv[i + 1]);
            else if (kv[i + 1] instanceof Boolean) b.putBoolean(key, (Boolean) kv[i + 1]);
            else if (kv[i + 1] instanceof ArrayList) b.putStringArrayList(key, (ArrayList<String>) kv[i + 1]);
            else b.putString(key, (String) kv[i + 1]);
        }
        return b;
    }

    public static List<ContentValues> rows(Uri uri, String selection, String... args) throws Exception {
        return onWorker(() -> {
            List<ContentValues> rows = new ArrayList<>();
            // A null cursor gives an empty list, and try-with-resources closes the cursor even if
            // reading fails.
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null)) {
                while (c != null && c.moveToNext()) {
                    ContentValues row = new ContentValues();
                    // Every non-blob column is copied as a String, so callers read numbers with
                    // getAsInteger, which parses them.
                    DatabaseUtils.cursorRowToContentValues(c, row);
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    public static void await(String what, Callable<Boolean> check) throws Exception {
        // The condition is checked before any sleep, so a condition that is already true returns
        // at once; otherwise it gets 20 seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!check.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round runs the main-looper tasks that worker threads posted, such as broadcast
            // delivery, then sleeps 30 ms to let those threads move.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }
}
