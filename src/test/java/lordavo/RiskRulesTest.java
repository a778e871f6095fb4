/*
 * Exercises the risk rules: SampleResultInfo.checkResults counts risky results per data id into
 * SharedPreferencesUtil, and RiskRulesTest then checks the results RiskSampleDispatcher collects
 * for ids 1006, 1007 and 1008 from settings, telephony and USB state. setUp resets the SDK before
 * each test. collect runs one collection on the sample thread and reads back the newest stored
 * record for the id, so each assertion sees the state set up just before it.
 */
package lordavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.oplus.datamap.storage.SampleDatabase;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.config.TransferHelper;
import app.prefs2.SharedPreferencesUtil;
import host.SampleApps;

@RunWith(RobolectricTestRunner.class)
public class RiskRulesTest {
    private Application app;

    @Before
    public void setUp() {
        SampleApps.resetSdk();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void sampleResultRisksAreCountedPerId() throws Exception {
        new SampleResultInfo(new JSONArray("[{dataId:1001,result:'0'},{dataId:1002,result:'3'},"
                + "{dataId:1005,result:'true'},{dataId:1007,result:'2'},{dataId:1010,result:'false'},"
                + "{dataId:1008,result:'0'},{dataId:4001,result:'3'},{dataId:4002,result:'1'},"
                + "{dataId:4003,result:'{a:0,b:2}'},{dataId:3001,result:'0'},{dataId:5002,result:'false'},"
                + "{dataId:4004,result:'1'},{dataId:9999,result:'1'},{dataId:1006},{dataId:1009,result:'1'}]"))
                .checkResults(); // the entry without a result ends the parse: 1009 is not read
        // The counts add up across both calls: 1002 is counted in each, giving 2. Each id has its
        // own rule, since 1010 counts 'false' while 5002 does not.
        new SampleResultInfo(new JSONArray("[{dataId:1002,result:'1'},{dataId:4003,result:'bad'},"
                + "{dataId:1007,result:'1'}]")).checkResults();
        // ids and counts are parallel arrays: counts[i] is the expected total for ids[i] after
        // both calls.
        int[] ids = {1001, 1002, 1005, 1007, 1010, 1008, 4001, 4002, 4003, 3001, 5002, 4004, 9999, 1006, 1009};
        int[] counts = {0, 2, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("count of " + ids[i], counts[i], SharedPreferencesUtil.getRiskInfo(app, String.valueOf(ids[i])));
        }
    }

    private String collect(int dataId) throws Exception {
        // Collection runs on the sample thread, and the newest record for the id gives this
        // collection's result.
        return SampleApps.onSampleThread(() -> {
            RiskSampleDispatcher.collectSampleRecords(dataId);
            return SampleDatabase.getInstance(app).getSampleDao().getLatestByDataId(dataId).getResult();
        });
    }

    private String adb(int usb, int wireless) throws Exception {
        // A negative usb leaves adb_enabled unwritten; adb_wifi_enabled is always written.
        if (usb >= 0) {
            Settings.Global.putInt(app.getContentResolver(), "adb_enabled", usb);
        }
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", wireless);
        return collect(1006);
    }

    @Test
    public void adbAndSimResults() throws Exception {
        // The pairs map as follows: unset with 1 gives 0, 1 with 1 gives 1, 1 with 0 gives 2, and
        // 0 with 1 gives 3.
        assertEquals("0", adb(-1, 1)); // adb_enabled unset: the wireless setting is not read
        assertEquals("1", adb(1, 1));
        assertEquals("2", adb(1, 0));
        assertEquals("3", adb(0, 1));

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Two modems, one with no SIM and one ready, give 1; airplane mode then gives 2; with zero
        // modems the result is 1 again, even with airplane mode still on.
        shadowOf(telephony).setActiveModemCount(2);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
        assertEquals("1", collect(1007));
        Settings.Global.putInt(app.getContentResolver(), "airplane_mode_on", 1);
        assertEquals("2", collect(1007));
        shadowOf(telephony).setActiveModemCount(0);
        assertEquals("1", collect(1007));
    }

    private static UsbDevice device(String name, int usbClass) {
        // Each device has one configuration with a single interface of the given class, and its
        // serial reader answers "s".
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "i", usbClass, 0, 0)});
        return new UsbDevice.Builder(name, 1, 1, 0, 0, 0, "m", "p", "1.0",
                new UsbConfiguration[]{configuration}, "s", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "s";
                    }
                });
    }

    @Test
    public void usbResults() throws Exception {
        assertEquals("0", collect(1008));
        // The broadcast is sent sticky, so the state is seen by a receiver registered only later,
        // during collection.
        app.sendStickyBroadcast(new Intent(UsbManager.ACTION_USB_STATE).putExtra(UsbManager.USB_CONNECTED, true));
        assertEquals("1", collect(1008)); // device mode only
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_AUDIO), true);
        assertEquals("2", collect(1008)); // host without HID
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID), true);
        assertEquals("3", collect(1008)); // Audio,HID in the strict mode
        // Switching the static mUsb field changes how the same two devices are judged, without
        // touching the devices themselves.
        ReflectionHelpers.setStaticField(TransferHelper.class, "mUsb", "Lenient");
        assertEquals("2", collect(1008)); // lenient: audio with HID
        ReflectionHelpers.setStaticField(TransferHelper.class, "mUsb", "Other");
        assertEquals("0", collect(1008));
    }
}
