package cfca.sadk.tls.sun.security.validator;

/**
 * Certificate has expired.
 */
public class GMCertificateExpiredException extends GMCertificateException {

	/**
	 * Constructs a GMCertificateExpiredException with no detail message. A
	 * detail message is a String that describes this particular exception.
	 */
	public GMCertificateExpiredException() {
		// No detail message; getMessage() returns null.
		super();
	}

	/**
	 * Constructs a GMCertificateExpiredException with the specified detail
	 * message. A detail message is a String that describes this particular
	 * exception.
	 * 
	 * @param message
	 *            the detail message.
	 */
	public GMCertificateExpiredException(String message) {
		super(message);
	}

	/**
	 * Creates a {@code GMCertificateExpiredException} with the specified detail
	 * message and cause.
	 *
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A null value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.)
	 */
	public GMCertificateExpiredException(String message, Throwable cause) {
		// Keeps the underlying failure as the cause.
		super(message, cause);
	}

	/**
	 * Creates a <code>GMCertificateExpiredException</code> with the specified
	 * cause and a detail message of <tt>(cause==null ? null : cause.toString()
	 * )</tt> (which typically contains the class and detail message of
	 * <tt>cause</tt>).
	 *
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A null value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.)
	 */
	public GMCertificateExpiredException(Throwable cause) {
		// The detail message is taken from the cause.
		super(cause);
	}

	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -5979532683483266469L;
}
