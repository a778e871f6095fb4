// Stand-in for the vendor framework's com.oplus.wrapper.os.SystemProperties (not served by any registry):
// hands each read on to android.os.SystemProperties, which Robolectric serves.
package com.oplus.wrapper.os;

public class SystemProperties {
    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return android.os.SystemProperties.getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }
}
