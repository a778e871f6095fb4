/*
 * Returns a new KeyFactory for the algorithm name; an unknown name throws NoSuchAlgorithmException
 * instead of returning null.
 */
package attestation;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;

/**
 * Gives the key factory that restores a caller's public key of the named algorithm (e.g. "EC",
 * "RSA") from its encoded form.
 */
public class KeyDecoder {

    public static KeyFactory decode(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }
}
