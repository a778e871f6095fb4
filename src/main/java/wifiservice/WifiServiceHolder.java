/*
 * Holds an IWifiManager through ThreadSafeBase, setting only the inherited tag to "wifi".
 */
package wifiservice;

import android.net.wifi.IWifiManager;

import app.base.ThreadSafeBase;

public class WifiServiceHolder extends ThreadSafeBase<IWifiManager> {
    public WifiServiceHolder()
    {
        tag="wifi";
    }
}
