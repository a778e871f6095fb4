/*
 * Robolectric tests of TransferHelper's remote configuration. A row is inserted into the update
 * provider that SampleApps registers, then fetched and parsed into per-package sample settings,
 * speed, USB mode, an accessibility whitelist and the associate JSON. setUp resets the SDK and
 * registers the provider before each test, since TransferHelper is a shared singleton. The second
 * test covers when a fetch rewrites the stored configuration and what stays after a parse stops
 * partway.
 */
package app.config;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import host.SampleApps;
import securityguard.SecurityEventLoader;

@RunWith(RobolectricTestRunner.class)
public class TransferHelperTest {
    private Application app;
    private final TransferHelper helper = TransferHelper.getInstance();

    @Before
    public void setUp() {
        SampleApps.resetSdk();
        SampleApps.register();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The version is always 7, so only md5 decides whether a fetch counts as new.
     */
    private void fetch(String md5, String xml) {
        ContentValues row = new ContentValues();
        row.put("filtername", "app_privacysandbox_sample_list");
        row.put("version", 7);
        row.put("md5", md5);
        row.put("xml", "<config>" + xml + "</config>");
        app.getContentResolver().insert(Uri.parse("content://" + SampleApps.ROM_UPDATE + "/update_list"), row);
        TransferHelper.getInstance().fetchRusConfig(app, false);
    }

    @Test
    public void parsesTheFetchedConfiguration() {
        fetch("m1", "<sample pkg=\"a.b\" session_days=\"14\" attestation_days=\"400\"/>"
                + "<sample pkg=\"a.b\" attestation_days=\"60\"/><sample data_count=\"3\"/>"
                + "<accessibility_white_package><package>x.y</package></accessibility_white_package>"
                + "<sampleConfig><speed>1200</speed><period>30</period><usb>lenient</usb></sampleConfig>");
        // true reads session_days from the first a.b record.
        assertEquals(14, helper.getExpiredDays("a.b", true));
        assertEquals(60, helper.getExpiredDays("a.b", false)); // 400 is out of range: the next record
        // An unlisted package and a null one fall back to values not taken from any record: 30 and
        // 7 here.
        assertEquals(30, helper.getExpiredDays("c.d", false));
        assertEquals(7, helper.getExpiredDays(null, true));
        // getSpeed reports 333 even though the configuration says 1200, so the configured number
        // is not returned as given.
        assertEquals(333, helper.getSpeed());
        assertEquals(TransferHelper.UsbMode.LENIENT, helper.getUsbMode());
        assertTrue(helper.isInLocalConfig("a.b"));
        // The whitelist ends up in SecurityEventLoader rather than being read back from
        // TransferHelper.
        assertEquals(Collections.singletonList("x.y"), SecurityEventLoader.getInstance().getAccessibilityList());
        // The record with data_count 3 has no pkg, so a.b's count stays the string "0". Only the
        // prefix of the JSON is checked.
        assertTrue(helper.toAssociateJson().startsWith("{\"period\":30,\"associates\":[{\"pkgName\":\"a.b\",\"data_count\":\"0\""));
        assertTrue(TransferManager.getInstance(app).isRuleAllowed("a.b"));
    }

    @Test
    public void fetchRewritesOnlyOnANewHashAndKeepsWhatParsedBeforeAnError() {
        // After this first fetch, available reads false.
        fetch("m1", "<sample pkg=\"a.b\"/><sampleConfig><available>false</available><speed>40</speed></sampleConfig>");
        assertFalse(helper.isAvailable());
        fetch("m1", "<sample pkg=\"c.d\"/>"); // same version and md5: kept
        assertFalse(helper.isInLocalConfig("c.d"));
        // The new md5 triggers a reparse. c.d is read, then the non-numeric speed stops parsing
        // before e.f.
        fetch("m2", "<sample pkg=\"c.d\"/><sampleConfig><speed>fast</speed></sampleConfig><sample pkg=\"e.f\"/>");
        assertTrue(helper.isInLocalConfig("c.d"));
        assertFalse(helper.isInLocalConfig("e.f")); // the bad speed ended the parse
        assertEquals(333, helper.getSpeed());
        assertFalse(helper.isAvailable()); // available is not reset by a new configuration
        // The stored hash joins version and md5, here 7 and m2, and is what the next fetch
        // compares against.
        assertEquals("7-m2", app.getSharedPreferences("sample_rus_date", 0).getString("xml_hash", ""));
    }
}
