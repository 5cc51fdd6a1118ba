package cfca.sadk.tls.sun.security.validator;

/**
 * An exception that indicates a failure to verify a GMSM certificate's
 * signature.
 *
 */
public class GMCertificateSignatureException extends GMCertificateException {

    /**
     * Constructs a GMCertificateSignatureException with no detail message. A
     * detail message is a String that describes this particular exception.
     */
    public GMCertificateSignatureException() {
        // No detail message; getMessage() returns null.
        super();
    }

    /**
     * Constructs a GMCertificateSignatureException with the specified detail
     * message. A detail message is a String that describes this particular
     * exception.
     *
     * @param message
     *            the detail message.
     */
    public GMCertificateSignatureException(String message) {
        super(message);
    }

    /**
     * Creates a <code>GMCertificateSignatureException</code> with the specified
     * detail message and cause.
     *
     * @param message
     *            the detail message
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A null value is permitted, and
     *            indicates that the cause is nonexistent or unknown.)
     */
    public GMCertificateSignatureException(String message, Throwable cause) {
        // Keeps the underlying signature verification failure as the cause.
        super(message, cause);
    }

    /**
     * Creates a <code>GMCertificateSignatureException</code> with the specified
     * cause and a detail message of <tt>(cause==null ? null : cause.toString()
     * )</tt> (which typically contains the class and detail message of
     * <tt>cause</tt>).
     *
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A null value is permitted, and
     *            indicates that the cause is nonexistent or unknown.)
     */
    public GMCertificateSignatureException(Throwable cause) {
        // The detail message is taken from the cause.
        super(cause);
    }

    /**
     * Fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -4551340016475423963L;
}
