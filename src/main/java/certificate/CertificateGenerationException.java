/*
 * Checked exception that carries a message and the underlying cause; AttestationCertGenerator
 * fills both from the call that failed.
 */
package certificate;

/**
 * Thrown when an attestation certificate cannot be made for the given parameters.
 */
public class CertificateGenerationException extends Exception {

    public CertificateGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
