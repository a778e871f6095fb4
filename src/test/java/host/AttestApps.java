/*
 * Adds a DeviceKeyStore to the JCA providers only while none named AndroidKeyStore is registered,
 * so lookups by that name can find it.
 */
package host;

import android.security.keystore2.DeviceKeyStore;

import java.security.Security;

/** The device key store the attestation flow reads: the stand-in as the "AndroidKeyStore" provider. */
public final class AttestApps {
    public static void register() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new DeviceKeyStore());
        }
    }
}
