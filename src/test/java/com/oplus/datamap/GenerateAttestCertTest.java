/*
 * Sends generate_attest_cert requests and reads the returned Bundle: a code under generate_result
 * and, on success, the attestation and signing certificates. setUp turns on the feature setting,
 * registers the host and attestation apps, and maps the calling uid to CALLER in both the package
 * manager and the binder. It also makes a fresh 256-bit EC key pair for the certificate to
 * certify. The codes seen are 0 for success, -1 for missing input, -2 when no device attestation
 * key exists and -3 for unusable values. When the area property reads "export", the Bundle is
 * empty.
 */
package com.oplus.datamap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import app.config.TransferHelper;
import attestation.AttestationCertGenerator;
import host.AttestApps;
import host.SampleApps;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

/** generate_attest_cert through SampleProvider.call, as an allowed caller. */
@RunWith(RobolectricTestRunner.class)
public class GenerateAttestCertTest {
    private static final String CALLER = "com.example.sampleclient"; // listed in granted_list
    /**
     * setPackagesForUid maps this uid to CALLER and ShadowBinder reports it as the caller, so the
     * provider's uid-to-package check agrees with the calling package.
     */
    private static final int CALLER_UID = 10100;

    private SampleProvider provider;
    /**
     * A new key pair is made for each test. Its encoded public key goes into the request and must
     * come back unchanged in the attestation certificate.
     */
    private KeyPair callerKey;

    @Before
    public void setUp() throws Exception {
        SampleApps.resetSdk();
        SampleApps.register();
        AttestApps.register();
        // In SampleProviderTest the provider refuses calls while this global setting is 0.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "com.oplus.securityguard.sample.feature_enable", 1);
        provider = Robolectric.setupContentProvider(SampleProvider.class, "com.oplus.datamap.SampleProvider");
        shadowOf(provider).setCallingPackage(CALLER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(CALLER_UID, CALLER);
        ShadowBinder.setCallingUid(CALLER_UID);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        callerKey = generator.generateKeyPair();
    }

    @After
    public void tearDown() {
        // Resets the calling uid so it doesn't carry into other tests.
        ShadowBinder.reset();
    }

    /**
     * Builds a complete request, and each test removes or replaces one entry to reach one refusal
     * path. The public key is its X.509 encoding in Base64, and the named algorithm must match it:
     * "RSA" with this EC key is refused.
     */
    private Bundle extras() {
        Bundle extras = new Bundle();
        extras.putString("nonce", "n-42");
        extras.putString("applicationKeyAlgorithm", "EC");
        extras.putString("applicationPublicKey",
                Base64.getEncoder().encodeToString(callerKey.getPublic().getEncoded()));
        extras.putString("applicationKeyAlias", "payKey");
        extras.putString("applicationCustomizeDataDgst", "c0ffee");
        return extras;
    }

    private Bundle call(Bundle extras) {
        return provider.call("generate_attest_cert", CALLER, extras);
    }

    @Test
    public void generateAttestCert_certifiesCallerKeyWithDeviceKey() throws Exception {
        Bundle extras = extras();
        // forSession true goes with getExpiredDays(CALLER, true) below, which gives the expected
        // lifetime.
        extras.putBoolean("forSession", true);
        Bundle result = call(extras);

        assertEquals(0, result.getInt("generate_result"));
        X509Certificate attestation = (X509Certificate) result.getSerializable("attestationCert");
        X509Certificate signing = (X509Certificate) result.getSerializable("signingCert");
        // Verifying with the signing certificate's public key shows that the device key signed the
        // caller's certificate.
        attestation.verify(signing.getPublicKey());
        // the chain is valid now, and the issuer's dates cover the issued certificate's start
        signing.checkValidity();
        attestation.checkValidity();
        signing.checkValidity(attestation.getNotBefore());
        assertEquals(signing.getSubjectX500Principal(), attestation.getIssuerX500Principal());
        assertArrayEquals(callerKey.getPublic().getEncoded(), attestation.getPublicKey().getEncoded());
        // The lifetime is exactly the configured number of days. For example, 30 days would be
        // 2,592,000,000 ms between notBefore and notAfter.
        long days = TransferHelper.getInstance().getExpiredDays(CALLER, true);
        assertEquals(TimeUnit.DAYS.toMillis(days),
                attestation.getNotAfter().getTime() - attestation.getNotBefore().getTime());
        // The attestation extension parses as an ASN.1 sequence. Its first three elements are the
        // nonce, the key alias and the customize-data digest, in that order.
        ASN1Sequence carried = ASN1Sequence.getInstance(new JcaX509CertificateHolder(attestation)
                .getExtension(new ASN1ObjectIdentifier(AttestationCertGenerator.ATTESTATION_EXTENSION_OID))
                .getParsedValue());
        assertEquals("n-42", ((ASN1String) carried.getObjectAt(0)).getString());
        assertEquals("payKey", ((ASN1String) carried.getObjectAt(1)).getString());
        assertEquals("c0ffee", ((ASN1String) carried.getObjectAt(2)).getString());
    }

    @Test
    public void generateAttestCert_refusesBadRequestsAndOtherRegions() {
        Bundle missing = extras();
        missing.remove("applicationCustomizeDataDgst");
        // A missing field and a null Bundle both give -1.
        assertEquals(-1, call(missing).getInt("generate_result"));
        assertEquals(-1, call(null).getInt("generate_result"));

        Bundle empty = extras();
        empty.putString("nonce", "");
        // Fields that are present but unusable give -3: an empty nonce, an unknown algorithm name,
        // or an algorithm that doesn't match the supplied key.
        assertEquals(-3, call(empty).getInt("generate_result"));
        Bundle unknownAlgorithm = extras();
        unknownAlgorithm.putString("applicationKeyAlgorithm", "NOPE");
        assertEquals(-3, call(unknownAlgorithm).getInt("generate_result"));
        Bundle keyOfOtherAlgorithm = extras();
        keyOfOtherAlgorithm.putString("applicationKeyAlgorithm", "RSA");
        assertEquals(-3, call(keyOfOtherAlgorithm).getInt("generate_result"));

        // With this property set, the provider returns a Bundle that holds no result code at all.
        ShadowSystemProperties.override("ro.oplus.image.system_ext.area", "export");
        assertTrue(call(extras()).isEmpty());
    }

    @Test
    public void generateAttestCert_deviceWithoutAttestationKeyGivesMinus2AndCountsOnce() {
        // Without the keystore provider the device has no attestation key. Two failing calls in a
        // row show that the failure is counted once, not once per call.
        Security.removeProvider("AndroidKeyStore");
        try {
            assertEquals(-2, call(extras()).getInt("generate_result"));
            assertEquals(-2, call(extras()).getInt("generate_result"));
        } finally {
            // Re-registering in finally restores the keystore provider even if an assertion fails,
            // so later steps and tests still have it.
            AttestApps.register();
        }
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("attestation_info", Context.MODE_PRIVATE);
        // The failure is kept in the attestation_info preferences: the support flag is false and
        // failed_count is 1 after both failing calls.
        assertFalse(prefs.getBoolean("isSupportAttestation", true));
        assertEquals(1, prefs.getInt("failed_count", 0));

        // With the key back, a successful call resets failed_count to 0.
        assertEquals(0, call(extras()).getInt("generate_result"));
        assertEquals(0, prefs.getInt("failed_count", -1));
    }
}
