/*
 * Builds an X.509 certificate that binds a caller's public key to attestation data and signs it
 * with the device key from the Android key store. generate loads the store, decodes the Base64
 * X.509-encoded public key with the params' key factory, and issues a certificate whose issuer is
 * the device certificate's subject, valid from now for validityDays. The getters return null until
 * a generate call succeeds. Any failure is wrapped in CertificateGenerationException, and a failed
 * call leaves values from an earlier success unchanged, since both fields are set only at the end.
 */
package attestation;

import android.util.Base64;

import certificate.CertificateGenerationException;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the attestation certificate of a caller's public key, signed by the device's attestation
 * key. Its subject is the key alias; the nonce, key alias, customize-data digest and flags are in
 * the attestation extension (SEQUENCE of UTF8String nonce, keyAlias, customizeDataDigest and
 * INTEGER flags).
 */
public class AttestationCertGenerator {
    /** OID of the attestation extension, in the UUID arc 2.25 (X.667). */
    public static final String ATTESTATION_EXTENSION_OID = "2.25.158409587522351613092832686744915736714";

    private X509Certificate attestationCert;
    private X509Certificate signingCert;

    public void generate(AttestationParams params) throws CertificateGenerationException {
        try {
            KeyStore keyStore = AttestationSupport.loadKeyStore();
            // A missing entry yields null here; the build then fails and is reported through
            // CertificateGenerationException.
            PrivateKey deviceKey = (PrivateKey) keyStore.getKey(AttestationSupport.DEVICE_KEY_ALIAS, null);
            X509Certificate deviceCert =
                    (X509Certificate) keyStore.getCertificate(AttestationSupport.DEVICE_KEY_ALIAS);
            PublicKey applicationKey = params.getKeyFactory().generatePublic(new X509EncodedKeySpec(
                    Base64.decode(params.getApplicationPublicKeyStr(), Base64.DEFAULT)));

            long now = System.currentTimeMillis();
            // Days are converted to milliseconds: 365 days adds 31,536,000,000 ms to now.
            Date notAfter = new Date(now + TimeUnit.DAYS.toMillis(params.getValidityDays()));
            X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, params.getKeyAlias()).build();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    new JcaX509CertificateHolder(deviceCert).getSubject(),
                    new BigInteger(64, new SecureRandom()), new Date(now), notAfter, subject, applicationKey);
            // Marked non-critical (false), so verifiers that don't know the OID can still accept
            // the certificate; the element order is what readers of the extension decode by.
            builder.addExtension(new ASN1ObjectIdentifier(ATTESTATION_EXTENSION_OID), false,
                    new DERSequence(new ASN1Encodable[] {
                            new DERUTF8String(params.getNonce()),
                            new DERUTF8String(params.getKeyAlias()),
                            new DERUTF8String(params.getCustomizeDataDigest()),
                            new ASN1Integer(params.getFlags())}));
            // Any device key algorithm other than EC is signed as RSA.
            String signatureAlgorithm = "EC".equals(deviceKey.getAlgorithm())
                    ? "SHA256withECDSA" : "SHA256withRSA";
            // The signer built from the device key signs the certificate body, and the converter
            // turns the BouncyCastle holder into a JCA X509Certificate.
            attestationCert = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder(signatureAlgorithm).build(deviceKey)));
            signingCert = deviceCert;
        } catch (Exception e) {
            throw new CertificateGenerationException("attestation certificate not made: " + e, e);
        }
    }

    public X509Certificate getAttestationCert() {
        return attestationCert;
    }

    public X509Certificate getSigningCert() {
        return signingCert;
    }
}
