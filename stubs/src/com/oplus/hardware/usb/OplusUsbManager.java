// Stand-in for the vendor framework's com.oplus.hardware.usb.OplusUsbManager (not served by any
// registry): reports the USB state from the platform UsbManager and its sticky USB_STATE broadcast.
package com.oplus.hardware.usb;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class OplusUsbManager {
    private static final OplusUsbManager INSTANCE = new OplusUsbManager();

    public static OplusUsbManager getInstance() {
        return INSTANCE;
    }

    /**
     * mode 0 (device): {"status":connected} from the last USB_STATE broadcast. mode 1 (host):
     * {"status":true,"type":"Audio,HID"} naming the interface classes of the attached devices
     * (Audio, HID, or Other), or "" when no device is attached.
     */
    public String getUsbStatus(int mode) throws JSONException {
        Context context = ActivityThread.currentApplication();
        JSONObject json = new JSONObject();
        if (mode == 0) {
            Intent state = context.registerReceiver(null, new IntentFilter(UsbManager.ACTION_USB_STATE));
            json.put("status", state != null && state.getBooleanExtra(UsbManager.USB_CONNECTED, false));
            return json.toString();
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Set<String> types = new LinkedHashSet<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                int usbClass = device.getInterface(i).getInterfaceClass();
                types.add(usbClass == UsbConstants.USB_CLASS_AUDIO ? "Audio"
                        : usbClass == UsbConstants.USB_CLASS_HID ? "HID" : "Other");
            }
        }
        if (manager.getDeviceList().isEmpty()) {
            return "";
        }
        json.put("status", true);
        json.put("type", String.join(",", types));
        return json.toString();
    }
}
