package cfca.sadk.tls.sun.security.validator;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate chain that failed validation, with the kind of failure and the certificate at
 * fault when known.
 */
public class TLSValidatorException extends CertificateException {

    private static final long serialVersionUID = -2836879718282525155L;

    public static final Object T_NO_TRUST_ANCHOR = "No trusted certificate found";

    public static final Object T_EE_EXTENSIONS = "End entity certificate extension check failed";

    public static final Object T_CA_EXTENSIONS = "CA certificate extension check failed";

    public static final Object T_ALGORITHM_DISABLED = "Certificate signature algorithm disabled";

    public static final Object T_SIGNATURE_ERROR = "Certificate signature validation failed";

    private final Object type;

    private final X509Certificate cert;

    public TLSValidatorException(String message) {
        this(message, null, null);
    }

    public TLSValidatorException(String message, Throwable cause) {
        super(message, cause);
        this.type = null;
        this.cert = null;
    }

    public TLSValidatorException(String message, Object type, X509Certificate cert) {
        super(message);
        this.type = type;
        this.cert = cert;
    }

    public Object getErrorType() {
        return type;
    }

    public X509Certificate getErrorCertificate() {
        return cert;
    }
}
