// Stand-in for the vendor framework's com.oplus.os.OplusUsbEnvironment (not served by any registry):
// the internal (non-removable, mounted) shared storage path, or "" when there is none.
package com.oplus.os;

import android.content.Context;
import android.os.Environment;

public class OplusUsbEnvironment {
    public static String getInternalPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && !Environment.isExternalStorageRemovable()) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        return "";
    }
}
