package cfca.sadk.tls.sun.security.validator;

/**
 * An exception that indicates problems relating to a certificate.
 * <p>
 * An <code>GMCertificateException</code> can be either a <i>parsing error or
 * a construction error</i>. A parsing error is when a problem with the syntax
 * of a certificate occurs. A construction error is when a cert constructor
 * finds some inconsistency in the certificate information that makes it
 * unfit for use.
 *
 */

public class GMCertificateException extends SecurityException {

	/**
	 * Constructs a new instance of <code>GMCertificateException</code> with a
	 * detailed message.
	 * 
	 * @param msg
	 *            the detailed message
	 */
	public GMCertificateException(String msg) {
		// Unchecked, because it extends SecurityException, so callers need not declare it.
		super(msg);
	}

	/**
	 * Constructs a new instance of <code>GMCertificateException</code> with no
	 * detailed message.
	 */
	public GMCertificateException() {
		super();
	}

	/**
	 * Creates a <code>GMCertificateException</code> with the specified detail
	 * message and cause.
	 *
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A null value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.)
	 */
	public GMCertificateException(String message, Throwable cause) {
		// Keeps the cause for later retrieval through getCause().
		super(message, cause);
	}

	/**
	 * Creates a {@code GMCertificateException} with the specified cause and a
	 * detail message of (cause==null ? null : cause.toString()) (which
	 * typically contains the class and detail message of cause).
	 *
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A null value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.)
	 */
	public GMCertificateException(Throwable cause) {
		// The detail message becomes cause.toString(), or null when cause is null.
		super(cause);
	}

	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -1327104154525183039L;
}
