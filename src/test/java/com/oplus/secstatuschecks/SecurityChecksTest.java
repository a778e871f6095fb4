/*
 * Tests SecurityChecks against the host's registered config and system properties. init fills the
 * whitelists and blacklists from XML. checkProperties judges the boot and debug properties and
 * records each failure in propertyResults. detectHookerReport returns a JSON object with one
 * boolean per hook framework. setUp resets and re-registers the host apps, so each test starts
 * from fresh SDK state.
 */
package com.oplus.secstatuschecks;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.Collections;

import host.SampleApps;

@RunWith(RobolectricTestRunner.class)
public class SecurityChecksTest {
    @Before
    public void setUp() {
        SampleApps.resetSdk();
        SampleApps.register();
    }

    @Test
    public void initLoadsTheXmlListsAndPropertiesAreChecked() {
        // Clearing first shows that init alone fills the maps. The size check confirms that
        // exactly one whitelist and one blacklist were loaded.
        SecurityChecks.whitelists.clear();
        SecurityChecks.blacklists.clear();
        SecurityChecks.init(RuntimeEnvironment.getApplication());
        assertEquals(Collections.singletonList("com.android.vending"), SecurityChecks.whitelists.get("TrustedInstallers"));
        assertEquals(Arrays.asList("de.robv.android.xposed.installer", "org.lsposed.manager"),
                SecurityChecks.blacklists.get("HookFrameworkPackages"));
        assertEquals(2, SecurityChecks.whitelists.size() + SecurityChecks.blacklists.size());
        ShadowSystemProperties.override("ro.boot.vbmeta.device_state", "locked");
        ShadowSystemProperties.override("ro.adb.secure", "1");
        assertTrue(SecurityChecks.checkProperties()); // an empty ro.debuggable passes
        // Each failing property is recorded as a number, a colon and the value read. Here those
        // are the unlocked vbmeta state and debuggable set to 1, while adb secure "1" still
        // passes. The list is sorted because its order isn't part of the contract.
        ShadowSystemProperties.override("ro.debuggable", "1");
        ShadowSystemProperties.override("ro.boot.vbmeta.device_state", "unlocked");
        assertFalse(SecurityChecks.checkProperties());
        Collections.sort(SecurityChecks.propertyResults);
        assertEquals(Arrays.asList("1:unlocked", "3:1"), SecurityChecks.propertyResults);
    }

    @Test
    public void hookReportOfATamperedDeviceScansTheRunningElfs() throws Exception {
        // An unlocked vbmeta state marks the device as tampered, so the report scans the running
        // ELF paths that the security permission service lists for the app.
        ShadowSystemProperties.override("ro.boot.vbmeta.device_state", "unlocked");
        SampleApps.securityPermission().putRunningElfPaths("com.example.app", "/apex/lib64/libart.so\n/data/local/tmp/frida-agent-64.so");
        JSONObject report = new JSONObject(SecurityChecks.detectHookerReport());
        // Only the agent path in that list is detected, so the other framework's flag stays false.
        assertTrue(report.getBoolean("frida"));
        assertFalse(report.getBoolean("Xposed"));
    }
}
