/*
 * Message digest contract: feed bytes with update, read the hash with doFinal or digest, and reset
 * to start over; Memoable adds copying of digest state.
 */
package cfca.sadk.tls.pure;

import cfca.sadk.org.bouncycastle.util.Memoable;

public interface IDigest extends Memoable {
	String getAlgorithmName();

	int getDigestSize();

	void update(byte in);

	void update(byte[] in);

	void update(byte[] in, int inOff, int inLen);

	int doFinal(byte[] out, int outOff);

	byte[] digest();

	int digest(byte[] out, int outOff, int length) throws CryptoException;

	byte[] digest(byte[] out);

	void reset();
}
