package cfca.sadk.tls.sun.security.validator;

/**
 * Certificate is not yet valid
 */
public class GMCertificateNotYetValidException extends GMCertificateException {

	/**
	 * Constructs a GMCertificateNotYetValidException with no detail message. A
	 * detail message is a String that describes this particular exception.
	 */
	public GMCertificateNotYetValidException() {
		// No detail message; getMessage() returns null.
		super();
	}

	/**
	 * Constructs a GMCertificateNotYetValidException with the specified detail
	 * message. A detail message is a String that describes this particular
	 * exception.
	 * 
	 * @param message
	 *            the detail message.
	 */
	public GMCertificateNotYetValidException(String message) {
		super(message);
	}

	/**
	 * Creates a {@code GMCertificateNotYetValidException} with the specified
	 * detail message and cause.
	 *
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A null value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.)
	 */
	public GMCertificateNotYetValidException(String message, Throwable cause) {
		// Keeps the underlying failure as the cause.
		super(message, cause);
	}

	/**
	 * Creates a <code>GMCertificateNotYetValidException</code> with the
	 * specified cause and a detail message of <tt>(cause==null ? null :
	 * cause.toString())</tt>
	 * (which typically contains the class and detail message of <tt>cause</tt>)
	 *
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()} method). (A null value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.)
	 */
	public GMCertificateNotYetValidException(Throwable cause) {
		// The detail message is taken from the cause.
		super(cause);
	}

	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -1776381178399305574L;
}
