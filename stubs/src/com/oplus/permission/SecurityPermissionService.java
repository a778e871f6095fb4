// Stand-in for the system service "security_permission" (ISecurityPermissionInterface): it holds
// the running ELF paths (maps text) of each package's process it is given, and answers from them.
package com.oplus.permission;

import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityPermissionService implements ISecurityPermissionInterface {
    private final Map<String, String> runningElfs = new ConcurrentHashMap<>();

    /** Records the running ELF paths, one a line as in a maps file, of a package's process. */
    public void putRunningElfPaths(String packageName, String maps) {
        runningElfs.put(packageName, maps);
    }

    /**
     * {"pkg":"frida"} naming, for each package, the first marker group one of whose strings its
     * running ELF paths contain, or "null".
     */
    @Override
    public String checkPackagesMaps(List<String> packageNames, Map<String, List<String>> markers) {
        JSONObject result = new JSONObject();
        try {
            for (String pkg : packageNames) {
                String maps = runningElfs.getOrDefault(pkg, "");
                String found = "null";
                for (Map.Entry<String, List<String>> marker : markers.entrySet()) {
                    if (marker.getValue().stream().anyMatch(maps::contains)) {
                        found = marker.getKey();
                        break;
                    }
                }
                result.put(pkg, found);
            }
        } catch (JSONException e) {
            return "";
        }
        return result.toString();
    }

    @Override
    public List<String> getPartRunningElfPaths() {
        return new ArrayList<>(runningElfs.values());
    }

    /**
     * Gives null here, while an AIDL-generated service returns its own binder.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }
}
