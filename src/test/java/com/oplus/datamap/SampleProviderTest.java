/*
 * Tests SampleProvider.call for each sample method and for the gates in front of them. setUp turns
 * on the feature setting, installs the client package, maps its uid in the package manager and
 * sets the binder's calling uid, so every call passes the caller check unless a test changes one
 * of these. Results are read from the Bundle's sampleResult, from the sample database, and from
 * risk counters in SharedPreferencesUtil. The counters are keyed by sample name or by
 * "package#method".
 */
package com.oplus.datamap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import com.oplus.datamap.storage.SampleDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

import app.config.TransferHelper;
import app.config.TransferManager;
import app.prefs2.SharedPreferencesUtil;
import db.sampleinfo.SampleInfoDao;
import host.SampleApps;

@RunWith(RobolectricTestRunner.class)
public class SampleProviderTest {
    private static final String CLIENT = "com.example.sampleclient"; // in granted_list and sample_app_filter
    /**
     * Mapped in both setPackagesForUid and ShadowBinder, so the caller check ties this uid to
     * CLIENT.
     */
    private static final int CLIENT_UID = 10100;
    private static final String FEATURE = "com.oplus.securityguard.sample.feature_enable";
    private Application app;
    private SampleProvider provider;

    @Before
    public void setUp() {
        SampleApps.resetSdk();
        SampleApps.register();
        app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), FEATURE, 1);
        installClient();
        shadowOf(app.getPackageManager()).setPackagesForUid(CLIENT_UID, CLIENT);
        provider = Robolectric.setupContentProvider(SampleProvider.class, "com.oplus.datamap.SampleProvider");
        shadowOf(provider).setCallingPackage(CLIENT);
        ShadowBinder.setCallingUid(CLIENT_UID);
    }

    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    /**
     * Reinstalls CLIENT, which replaces the earlier package info, with the given permissions
     * requested. This lets sampleGpsMapsTheVerifyCode add location permission partway through the
     * test.
     */
    private void installClient(String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = CLIENT;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Bundle call(String method, Bundle extras) {
        return provider.call(method, CLIENT, extras);
    }

    /**
     * Reads the risk counter for a key, where 0 means nothing has been recorded.
     */
    private int risk(String key) {
        return SharedPreferencesUtil.getRiskInfo(app, key);
    }

    @Test
    public void startSampleForListedPackagesOnly() throws Exception {
        SampleInfoDao dao = SampleDatabase.getInstance(app).getSampleDao();
        ShadowBinder.setCallingUid(0); // root passes the caller check with any package
        // The unlisted package gets null and no sample rows, yet the call is still counted once
        // under its package#method key.
        assertNull(provider.call("method_start_sample", "com.example.unlisted", null));
        assertEquals(0, (int) SampleApps.onSampleThread(dao::getCount));
        assertEquals(1, risk("com.example.unlisted#method_start_sample"));
        ShadowBinder.setCallingUid(CLIENT_UID);
        // The listed client also gets null, but every collector runs: each id below has a stored
        // row afterwards.
        assertNull(call("method_start_sample", null));
        for (int id : new int[]{1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 2001, 2002,
                3001, 4001, 4002, 4003, 4004, 5001, 5002}) {
            assertNotNull("row of " + id, SampleApps.onSampleThread(() -> dao.getLatestByDataId(id)));
        }
        // vbmeta state, adb secure and debuggable are unset here, so the property check (1010) is a risk
        assertEquals(1, risk("1010"));
        // The client's own call is counted once under its package#method key.
        assertEquals(1, risk(CLIENT + "#method_start_sample"));
    }

    /**
     * Sends one location and returns the provider's mapped sampleResult. A latitude of 0 sends a
     * null location instead.
     */
    private int gps(double latitude, long time, boolean mock) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setTime(time);
        location.setMock(mock);
        Bundle extras = new Bundle();
        extras.putParcelable("location", latitude == 0 ? null : location);
        return call("method_sample_gps", extras).getInt("sampleResult");
    }

    @Test
    public void sampleGpsMapsTheVerifyCode() {
        assertEquals(3, gps(50, 1000, false)); // no location permission
        assertEquals(0, risk("gps"));
        installClient(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(2, gps(50, 1000, true)); // mock provider: -2
        assertEquals(0, gps(50, 1000, false)); // verified: 0, no risk
        assertEquals(1, gps(51, 2000, false)); // 111 km in a second: faster than 333 m/s
        assertEquals(3, gps(0, 0, false)); // no location: -200
        // Counted after the permission is granted: the mock, too-fast and missing fixes, three in
        // all. The refused call before the permission and the verified fix add nothing.
        assertEquals(3, risk("gps"));
    }

    @Test
    public void sampleHookKoAndRiskChain() {
        // ro.adb.secure is unset, so the device counts as tampered and the service is asked
        SampleApps.securityPermission().putRunningElfPaths(CLIENT, "/system/lib64/libc.so\n/data/local/tmp/XposedBridge.jar");
        // The path list is what the security permission service reports for CLIENT. The first list
        // gives false, and the second list's agent file gives true and adds one hook risk.
        assertFalse(call("method_sample_hook", null).getBoolean("sampleResult"));
        SampleApps.securityPermission().putRunningElfPaths(CLIENT, "/system/lib64/libc.so\n/data/local/tmp/frida-agent-64.so");
        assertTrue(call("method_sample_hook", null).getBoolean("sampleResult"));
        assertEquals(1, risk("hook"));
        // Here the ko check returns an empty list, the risk chain returns 0, and an unknown method
        // name returns null.
        assertTrue(call("method_sample_ko", null).getStringArrayList("sampleResult").isEmpty());
        assertEquals(0, call("method_risk_chain", null).getInt("sampleResult"));
        assertNull(call("unknown_method", null));
    }

    @Test
    public void gatesRefuseEachOnItsOwn() {
        // Each gate is tried on its own. Low memory comes first, then the feature setting off.
        // Finally the vendor risk property is set to 1, which lets the call through even with the
        // feature still off.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.lowMemory = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertNull(call("method_risk_chain", null));
        memory.lowMemory = false;
        Settings.Global.putInt(app.getContentResolver(), FEATURE, 0);
        assertNull(call("method_risk_chain", null));
        ShadowSystemProperties.override("ro.vendor.oplus.security.risk.enable", "1");
        assertNotNull(call("method_risk_chain", null));
        // only the call past the memory and feature gates is counted
        assertEquals(1, risk(CLIENT + "#method_risk_chain"));
        // A uid mapped to a package that isn't granted gets a SecurityException, and no risk is
        // counted for it.
        shadowOf(app.getPackageManager()).setPackagesForUid(10200, "com.example.other");
        ShadowBinder.setCallingUid(10200);
        assertThrows(SecurityException.class, () -> provider.call("method_risk_chain", "com.example.other", null));
        assertEquals(0, risk("com.example.other#method_risk_chain"));
    }

    @Test
    public void systemUidFetchesTheConfigurationAndUnavailableRefuses() {
        // A config row for the ROM_UPDATE provider's update_list. Version 3 and md5 "abc" become
        // the stored hash "3-abc", and the xml allows only the new client and marks the sample sdk
        // unavailable.
        ContentValues row = new ContentValues();
        row.put("filtername", "app_privacysandbox_sample_list");
        row.put("version", 3);
        row.put("md5", "abc");
        row.put("xml", "<config><sample pkg=\"com.example.newclient\"/>"
                + "<sampleConfig><available>false</available></sampleConfig></config>");
        app.getContentResolver().insert(Uri.parse("content://" + SampleApps.ROM_UPDATE + "/update_list"), row);
        // The system-uid call fetches and applies that config: it writes the local filter file,
        // saves the hash and replaces the allowed list, so CLIENT is no longer allowed.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertNull(call("method_risk_chain", null));
        assertTrue(app.getFileStreamPath("local_sample_app_filter.xml").exists());
        assertEquals("3-abc", SharedPreferencesUtil.getXmlHash(app));
        assertFalse(TransferHelper.getInstance().isAvailable());
        assertTrue(TransferManager.getInstance(app).isRuleAllowed("com.example.newclient"));
        assertFalse(TransferManager.getInstance(app).isRuleAllowed(CLIENT));
        ShadowBinder.setCallingUid(CLIENT_UID);
        assertNull(call("method_risk_chain", null)); // sample sdk unavailable
        // Two calls under CLIENT's name leave the counter at 1, so only one of them is counted.
        assertEquals(1, risk(CLIENT + "#method_risk_chain"));
    }
}
