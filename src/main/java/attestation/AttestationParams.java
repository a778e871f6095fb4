/*
 * Immutable value object made by Builder. build copies the builder's current fields into final
 * fields, so later setter calls don't alter params that were already built. Nothing is checked:
 * unset strings stay null, and unset validityDays and flags stay 0.
 */
package attestation;

import java.security.KeyFactory;

/**
 * What an attestation certificate is made from: the caller's public key (its encoded string and
 * the factory of its algorithm), the nonce, key alias, customize-data digest and flags it
 * carries, and how many days it is valid.
 */
public class AttestationParams {
    /**
     * AttestationCertGenerator adds this to the issue time to get notAfter, so 0 gives a
     * certificate that expires when it is issued.
     */
    private final int validityDays;
    /**
     * First UTF8String of the attestation extension.
     */
    private final String nonce;
    private final KeyFactory keyFactory;
    /**
     * Base64 text of the X.509-encoded key bytes; the generator decodes it with Base64.DEFAULT
     * before keyFactory reads it.
     */
    private final String applicationPublicKeyStr;
    /**
     * Used twice: as the subject's CN and inside the extension.
     */
    private final String keyAlias;
    private final String customizeDataDigest;
    /**
     * Written into the extension as an ASN.1 INTEGER.
     */
    private final int flags;

    private AttestationParams(Builder builder) {
        validityDays = builder.validityDays;
        nonce = builder.nonce;
        keyFactory = builder.keyFactory;
        applicationPublicKeyStr = builder.applicationPublicKeyStr;
        keyAlias = builder.keyAlias;
        customizeDataDigest = builder.customizeDataDigest;
        flags = builder.flags;
    }

    public int getValidityDays() {
        return validityDays;
    }

    public String getNonce() {
        return nonce;
    }

    public KeyFactory getKeyFactory() {
        return keyFactory;
    }

    public String getApplicationPublicKeyStr() {
        return applicationPublicKeyStr;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public String getCustomizeDataDigest() {
        return customizeDataDigest;
    }

    public int getFlags() {
        return flags;
    }

    public static class Builder {
        private int validityDays;
        private String nonce;
        private KeyFactory keyFactory;
        private String applicationPublicKeyStr;
        private String keyAlias;
        private String customizeDataDigest;
        private int flags;

        public Builder setValidityDays(int validityDays) {
            this.validityDays = validityDays;
            return this;
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        /** The factory, from KeyDecoder.decode, that restores the application public key string. */
        public Builder setKeyFactory(KeyFactory keyFactory) {
            this.keyFactory = keyFactory;
            return this;
        }

        public Builder setApplicationPublicKeyStr(String applicationPublicKeyStr) {
            this.applicationPublicKeyStr = applicationPublicKeyStr;
            return this;
        }

        public Builder setKeyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
            return this;
        }

        public Builder setCustomizeDataDigest(String customizeDataDigest) {
            this.customizeDataDigest = customizeDataDigest;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        /**
         * Each call makes a new params object from the builder's current values, so one builder
         * can yield several.
         */
        public AttestationParams build() {
            return new AttestationParams(this);
        }
    }
}
