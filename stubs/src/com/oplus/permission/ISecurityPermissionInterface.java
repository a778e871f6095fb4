// Stand-in for the interface of the system service "security_permission" that SecurityChecks
// reaches by reflection (its binder's descriptor + "$Stub", asInterface, then the two calls).
package com.oplus.permission;

import android.os.IBinder;
import android.os.IInterface;

import java.util.List;
import java.util.Map;

public interface ISecurityPermissionInterface extends IInterface {
    String checkPackagesMaps(List<String> packageNames, Map<String, List<String>> markers);

    List<String> getPartRunningElfPaths();

    abstract class Stub {
        /**
         * A binder from another process gives null here, while AIDL-generated stubs wrap it in a
         * proxy.
         */
        public static ISecurityPermissionInterface asInterface(IBinder binder) {
            return (ISecurityPermissionInterface) binder.queryLocalInterface(
                    ISecurityPermissionInterface.class.getCanonicalName());
        }
    }
}
