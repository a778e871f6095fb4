// Stand-in for the device's secure key store (keystore2 behind the "AndroidKeyStore" JCA provider), which
// this machine lacks. It holds the device's attestation key, made on first load, and its self-signed
// certificate under the alias the device provisions. Installed with Security.addProvider by the host.
package android.security.keystore2;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class DeviceKeyStore extends Provider {
    public static final String DEVICE_KEY_ALIAS = "device_attestation_key";

    public DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "stand-in for the device key store");
        // Only the KeyStore service is registered here, while the platform AndroidKeyStore
        // provider also offers key generators, signatures and ciphers.
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    public static class Spi extends KeyStoreSpi {
        private static PrivateKey deviceKey;
        private static X509Certificate deviceCert;

        /**
         * The stream and password are ignored here, while the platform AndroidKeyStore throws
         * IllegalArgumentException for a non-null stream or password and makes no key on load.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            synchronized (Spi.class) {
                if (deviceKey != null) {
                    return;
                }
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                    generator.initialize(256);
                    KeyPair pair = generator.generateKeyPair();
                    X500Name name = new X500Name("CN=Device Attestation Key");
                    // java.util's clock: Robolectric replaces System.currentTimeMillis in android.* classes
                    // with its own (1970), while a provisioned device's certificate is valid at the present.
                    long now = new Date().getTime();
                    deviceCert = new JcaX509CertificateConverter().getCertificate(
                            new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
                                    new Date(now), new Date(now + TimeUnit.DAYS.toMillis(3650)), name,
                                    pair.getPublic())
                                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
                    deviceKey = pair.getPrivate();
                } catch (Exception e) {
                    throw new IllegalStateException("device key not made", e);
                }
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return DEVICE_KEY_ALIAS.equals(alias) ? deviceKey : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return DEVICE_KEY_ALIAS.equals(alias) ? deviceCert : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return DEVICE_KEY_ALIAS.equals(alias) ? new Certificate[] {deviceCert} : null;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return DEVICE_KEY_ALIAS.equals(alias) && deviceKey != null;
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return engineIsKeyEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(deviceKey != null
                    ? Collections.singletonList(DEVICE_KEY_ALIAS) : Collections.<String>emptyList());
        }

        @Override
        public int engineSize() {
            return deviceKey != null ? 1 : 0;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return engineIsKeyEntry(alias) ? deviceCert.getNotBefore() : null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return deviceCert != null && deviceCert.equals(cert) ? DEVICE_KEY_ALIAS : null;
        }

        /**
         * Always throws here, while the platform AndroidKeyStore imports the given key under the
         * alias.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("device key store is read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("device key store is read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("device key store is read-only");
        }

        /**
         * The platform AndroidKeyStore deletes the entry, where this always throws.
         */
        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("device key store is read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("device key store is not exported");
        }
    }
}
