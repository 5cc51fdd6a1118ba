/*
 * An unchecked exception that the crypto adapters throw when an operation cannot proceed, for
 * example when a key has no encoding.
 */
package cfca.sadk.tls.pure;

/**
 * Unchecked failure of a cryptographic operation.
 */
public class CryptoException extends RuntimeException {

	private static final long serialVersionUID = 4012849170256214137L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
