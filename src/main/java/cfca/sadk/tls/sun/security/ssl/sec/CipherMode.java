/*
 * Distinguishes stream ciphers from block ciphers for CipherBulk.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

public enum CipherMode {
	STREAM, BLOCKS
}
