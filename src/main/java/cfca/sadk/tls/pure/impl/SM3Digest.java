package cfca.sadk.tls.pure.impl;

import cfca.sadk.org.bouncycastle.util.Memoable;
import cfca.sadk.tls.pure.CryptoException;
import cfca.sadk.tls.pure.IDigest;

/**
 * SM3 behind the IDigest contract, over BouncyCastle's SM3 engine.
 */
public final class SM3Digest implements IDigest {

	private final cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest digest;

	public SM3Digest() {
		digest = new cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest();
	}

	private SM3Digest(SM3Digest other) {
		// This copies the running state, so the copy and the original continue independently.
		digest = new cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest(other.digest);
	}

	public String getAlgorithmName() {
		return digest.getAlgorithmName();
	}

	public int getDigestSize() {
		return digest.getDigestSize();
	}

	public void update(byte in) {
		digest.update(in);
	}

	public void update(byte[] in) {
		digest.update(in, 0, in.length);
	}

	public void update(byte[] in, int inOff, int inLen) {
		digest.update(in, inOff, inLen);
	}

	public int doFinal(byte[] out, int outOff) {
		return digest.doFinal(out, outOff);
	}

	public byte[] digest() {
		// The output is always the digest size, 32 bytes for SM3. doFinal also resets the digest
		// for the next message.
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	/**
	 * The length is the room the caller has at outOff; less than the digest size is refused.
	 */
	public int digest(byte[] out, int outOff, int length) throws CryptoException {
		// The check uses the room the caller states, not out.length, so a wrong length can still
		// overrun the array.
		if (length < digest.getDigestSize()) {
			throw new CryptoException("output buffer too short for SM3 digest");
		}
		return digest.doFinal(out, outOff);
	}

	/**
	 * Hashes the given bytes last, then finishes.
	 */
	public byte[] digest(byte[] in) {
		// Bytes already passed to update are hashed before in.
		update(in);
		return digest();
	}

	public void reset() {
		digest.reset();
	}

	public Memoable copy() {
		return new SM3Digest(this);
	}

	public void reset(Memoable other) {
		// other must be an instance of this class; any other Memoable throws ClassCastException.
		digest.reset(((SM3Digest) other).digest);
	}
}
