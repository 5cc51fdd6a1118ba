/*
 * Lists four kinds of cryptographic operation, passed as sets to the GMAlgorithmConstraints
 * permits checks.
 */
package cfca.sadk.tls.sun.security.validator;

public enum GMCryptoPrimitive {

	PUBLIC_KEY_ENCRYPTION,

	SIGNATURE,

	KEY_ENCAPSULATION,

	KEY_AGREEMENT;
}
