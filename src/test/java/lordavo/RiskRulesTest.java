package lordavo;

import static org.junit.Assert.assertEquals;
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
import org.json.JSONObject;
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

    private static JSONObject entry(int dataId, String result) throws Exception {
        return new JSONObject().put("dataId", dataId).put("result", result);
    }

    @Test
    public void sampleResultRisksAreCountedPerId() throws Exception {
        JSONArray results = new JSONArray()
                .put(entry(1001, "0")).put(entry(1002, "3")).put(entry(1005, "true")).put(entry(1007, "2"))
                .put(entry(1010, "false")).put(entry(1008, "0")).put(entry(4001, "3")).put(entry(4002, "1"))
                .put(entry(4003, "{\"a\":0,\"b\":2}")).put(entry(3001, "0")).put(entry(5002, "false"))
                .put(entry(4004, "1")).put(entry(9999, "1"))
                .put(new JSONObject().put("dataId", 1006)) // malformed: parsing stops here
                .put(entry(1009, "1"));
        new SampleResultInfo(results).checkResults();
        new SampleResultInfo(new JSONArray().put(entry(1002, "1")).put(entry(4003, "bad")).put(entry(1007, "1"))).checkResults();
        int[] ids = {1001, 1002, 1005, 1007, 1010, 1008, 4001, 4002, 4003, 3001, 5002, 4004, 9999, 1006, 1009};
        int[] counts = {0, 2, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("count of " + ids[i], counts[i], SharedPreferencesUtil.getRiskInfo(app, String.valueOf(ids[i])));
        }
    }

    private String collect(int dataId) throws Exception {
        return SampleApps.onSampleThread(() -> {
            RiskSampleDispatcher.collectSampleRecords(dataId);
            return SampleDatabase.getInstance(app).getSampleDao().getLatestByDataId(dataId).getResult();
        });
    }

    @Test
    public void adbAndSimResults() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 1);
        assertEquals("0", collect(1006)); // adb_enabled unset: the wireless setting is not read
        Settings.Global.putInt(app.getContentResolver(), "adb_enabled", 1);
        assertEquals("1", collect(1006));
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 0);
        assertEquals("2", collect(1006));
        Settings.Global.putInt(app.getContentResolver(), "adb_enabled", 0);
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 1);
        assertEquals("3", collect(1006));

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setActiveModemCount(2);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
        assertEquals("1", collect(1007));
        Settings.Global.putInt(app.getContentResolver(), "airplane_mode_on", 1);
        assertEquals("2", collect(1007));
        shadowOf(telephony).setActiveModemCount(0);
        assertEquals("1", collect(1007));
    }

    private static UsbDevice device(String name, int... classes) {
        UsbInterface[] interfaces = new UsbInterface[classes.length];
        for (int i = 0; i < classes.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, "if" + i, classes[i], 0, 0);
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(interfaces);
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
        app.sendStickyBroadcast(new Intent(UsbManager.ACTION_USB_STATE).putExtra(UsbManager.USB_CONNECTED, true));
        assertEquals("1", collect(1008)); // device mode only
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_AUDIO), true);
        assertEquals("2", collect(1008)); // host without HID
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID), true);
        assertEquals("3", collect(1008)); // Audio,HID in the strict mode
        ReflectionHelpers.setStaticField(TransferHelper.class, "mUsb", "Lenient");
        assertEquals("2", collect(1008)); // lenient: audio with HID
        ReflectionHelpers.setStaticField(TransferHelper.class, "mUsb", "Other");
        assertEquals("0", collect(1008));
    }
}
