/*
 * Checks what SecurityGuardApplication's start leaves behind: the cold-start count, the
 * initializer's static holders and, from a background start thread, the app-switch context and the
 * logger's debug flag. The tests read these statics by reflection and wait for the start thread by
 * polling. tearDown restores system properties and sets SDK_INT back to 35, because both tests
 * change them and the start path depends on them.
 */
package com.oplus.securityguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import app.broadcast.SgLogger;
import app.modern.ModernInitializer;
import app.prefs2.SharedPreferencesUtil;
import app.rennenia.AppSwitchManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecurityGuardApplicationTest {

    @After
    public void tearDown() {
        ShadowSystemProperties.reset();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void startRunsEveryStep() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SecurityGuardApplication);
        // SDK init counted this cold start; API 35 ran the modern initializer.
        assertEquals(1, SharedPreferencesUtil.getColdRecord(app));
        assertNotNull(ReflectionHelpers.getStaticField(ModernInitializer.class, "providerHolder"));
        assertSame(app, ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(ModernInitializer.class, "contextHolder"), "context"));
        // The start thread refreshes the debug flag (no property set: off), then starts app-switch observing.
        awaitStartThread();
        assertSame(app, ReflectionHelpers.getStaticField(AppSwitchManager.class, "appContext"));
        // No debug property is set, so the flag the start thread wrote must be false.
        assertFalse((Boolean) ReflectionHelpers.getStaticField(SgLogger.class, "debugEnabled"));
    }

    @Test
    public void debugFlagFollowsEitherPropertyOnBothPaths() throws Exception {
        // Waiting first keeps the start thread's own refresh from overwriting the flag this test
        // checks.
        awaitStartThread();
        // Both SDK levels are tried because the flag is read along two paths. Each of the two
        // properties must turn it on by itself.
        for (int sdk : new int[] {35, 33}) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            for (String key : new String[] {"persist.sys.assert.panic", "persist.sys.assert.enable"}) {
                // Resetting before each property keeps the other property's earlier override from
                // holding the flag on.
                ShadowSystemProperties.reset();
                SgLogger.refreshDebugFlag();
                assertFalse(debugWritten());
                ShadowSystemProperties.override(key, "true");
                SgLogger.refreshDebugFlag();
                assertTrue(sdk + " " + key, debugWritten());
            }
        }
    }

    /**
     * Polls every 20 ms for up to 10 s until AppSwitchManager holds the application. On timeout it
     * returns without error, so a late start thread shows up as a failed assertion afterwards.
     */
    private static void awaitStartThread() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (ReflectionHelpers.getStaticField(AppSwitchManager.class, "appContext")
                != RuntimeEnvironment.getApplication() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Logs one debug line and reports whether anything reached the tag "SG.T", which only happens
     * while debug is on. Clearing first keeps earlier log lines from counting.
     */
    private static boolean debugWritten() {
        ShadowLog.clear();
        SgLogger.debug("T", "m");
        return !ShadowLog.getLogsForTag("SG.T").isEmpty();
    }
}
