/*
 * Static checks against the package manager, the activity manager and the binder caller.
 * isPackageInstalled and isComponentExisted take their Context from AppContextHolder, so it must
 * be set first or they throw NullPointerException. The other two checks take the Context as an
 * argument. checkCallerGranted maps the calling uid to its packages and compares them with a list
 * that is read again from a raw resource on every call.
 */
package util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.oplus.datamap.R$raw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Package, component, memory and caller checks of the sample SDK.
 */
public class CheckUtil {
    private static final String TAG = "CheckUtil";

    public static boolean isPackageInstalled(String pkg) {
        // getPackageInfo throws NameNotFoundException for an unknown package, and that exception
        // is mapped to false.
        try {
            AppContextHolder.getContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * component is a flattened component name, "package/class" (e.g. "p.a/.Service"); true when
     * that service is installed.
     */
    public static boolean isComponentExisted(String component) {
        // unflattenFromString returns null for text with no slash, so a malformed name ends as
        // false, the same as a missing one. A class part that starts with a dot gets the package
        // name put in front of it.
        ComponentName name = component == null ? null : ComponentName.unflattenFromString(component);
        if (name == null) {
            return false;
        }
        try {
            // Only services are looked up, so an activity or receiver with this name still gives
            // false.
            AppContextHolder.getContext().getPackageManager().getServiceInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the system reports low memory.
     */
    public static boolean isLowMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills info in place. lowMemory is the system's own threshold flag and is
        // not computed here.
        manager.getMemoryInfo(info);
        return info.lowMemory;
    }

    /**
     * Refuses, with a SecurityException, a calling uid none of whose packages res/raw/granted_list
     * lists (one package name a line).
     */
    public static void checkCallerGranted(Context context) {
        // During a binder call this is the caller's uid. In a plain local call it is this
        // process's own uid.
        int uid = Binder.getCallingUid();
        // A shared uid can map to several packages, and an unknown uid gives null.
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        Set<String> granted = readGrantedList(context);
        if (packages != null) {
            // One listed package is enough. For example, a uid with packages {a, b} where only b
            // is listed returns at b.
            for (String pkg : packages) {
                if (granted.contains(pkg)) {
                    return;
                }
            }
        }
        // Reached when the package array is null, when nothing matches, or when the list came back
        // empty after a read error.
        LogUtil.error(TAG, "caller not granted, uid:" + uid);
        throw new SecurityException("caller uid " + uid + " not granted");
    }

    private static Set<String> readGrantedList(Context context) {
        Set<String> granted = new HashSet<>();
        // try-with-resources closes both the reader and the stream, even when reading fails.
        try (InputStream inputStream = context.getResources().openRawResource(R$raw.granted_list);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming and skipping blank lines tolerates spacing in the file. Names are
                // otherwise matched exactly, case included.
                line = line.trim();
                if (!line.isEmpty()) {
                    granted.add(line);
                }
            }
        } catch (IOException e) {
            // On an IOException the names read so far are kept, and any package not in them is
            // refused by the caller.
            LogUtil.error(TAG, "read granted list error " + e.getMessage());
        }
        return granted;
    }
}
