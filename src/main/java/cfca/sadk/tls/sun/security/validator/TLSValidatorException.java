package cfca.sadk.tls.sun.security.validator;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate chain that failed validation.
 */
public class TLSValidatorException extends CertificateException {

    /**
     * Fixed so that serialized forms stay compatible while this class is unchanged.
     */
    private static final long serialVersionUID = -2836879718282525155L;

    public static final Object T_NO_TRUST_ANCHOR = "No trusted certificate found";

    public static final Object T_EE_EXTENSIONS = "End entity certificate extension check failed";

    public static final Object T_ALGORITHM_DISABLED = "Certificate signature algorithm disabled";

    public static final Object T_SIGNATURE_ERROR = "Certificate signature validation failed";

    public TLSValidatorException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, as the validator does for unexpected failures.
     */
    public TLSValidatorException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The kind (one of the T_ values) and the certificate are named by the callers for the reader;
     * nothing here reads them back.
     */
    public TLSValidatorException(String message, Object type, X509Certificate cert) {
        // No cause is set, so getCause() is null and the message alone describes the failure.
        super(message);
    }
}
