/*
 * MAC contract: init with a secret key first, then feed bytes from arrays or a ByteBuffer, write
 * the tag with doFinal, and reset to reuse.
 */
package cfca.sadk.tls.pure;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

public interface IMac {
	void init(SecretKey key) throws CryptoException;

	String getAlgorithmName();

	int getMacSize();

	void update(ByteBuffer buffer) throws CryptoException;

	void update(byte in) throws CryptoException;

	void update(byte[] in, int inOff, int len) throws CryptoException;

	int doFinal(byte[] out, int outOff) throws CryptoException;

	void reset();
}
