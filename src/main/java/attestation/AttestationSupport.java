/*
 * Answers whether attestation is available by loading the key store and checking the device key's
 * alias. loadKeyStore is shared with the generator; the AndroidKeyStore provider is opened with
 * load(null), as it takes no stream or password.
 */
package attestation;

import util.LogUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Tells whether this device can attest: its attestation key, with its certificate, is in the
 * device's Android key store.
 */
public class AttestationSupport {
    private static final String TAG = "AttestationSupport";
    static final String KEY_STORE_TYPE = "AndroidKeyStore";
    static final String DEVICE_KEY_ALIAS = "device_attestation_key";

    public static boolean isSupported() {
        try {
            KeyStore keyStore = loadKeyStore();
            // Both conditions must hold: a key entry without a certificate still counts as
            // unsupported.
            return keyStore.isKeyEntry(DEVICE_KEY_ALIAS)
                    && keyStore.getCertificate(DEVICE_KEY_ALIAS) != null;
        } catch (GeneralSecurityException | IOException e) {
            LogUtil.warn(TAG, "no attestation key: " + e.getMessage());
            return false;
        }
    }

    static KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        keyStore.load(null);
        return keyStore;
    }
}
