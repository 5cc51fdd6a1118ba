/*
 * Adapts BouncyCastle's HMac over a caller-supplied digest to the IMac interface. It rejects keys
 * that have no raw encoding, and it accepts ByteBuffer input whether or not the buffer is backed
 * by an array. The calling order follows the wrapped MAC: init, then any updates, then doFinal.
 */
package cfca.sadk.tls.pure.impl;

import cfca.sadk.org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.tls.pure.CryptoException;
import cfca.sadk.tls.pure.IMac;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

/**
 * HMAC behind the IMac contract, over BouncyCastle's HMac with the given digest.
 */
public final class HMac implements IMac {

	private final cfca.sadk.org.bouncycastle.crypto.macs.HMac mac;

	public HMac(Digest digest) {
		mac = new cfca.sadk.org.bouncycastle.crypto.macs.HMac(digest);
	}

	public void init(SecretKey key) throws CryptoException {
		// A null key and a key whose getEncoded returns null are both refused before the
		// underlying MAC is touched.
		byte[] encoded = key == null ? null : key.getEncoded();
		if (encoded == null) {
			throw new CryptoException("HMac key has no encoding");
		}
		mac.init(new KeyParameter(encoded));
	}

	public String getAlgorithmName() {
		return mac.getAlgorithmName();
	}

	public int getMacSize() {
		return mac.getMacSize();
	}

	/**
	 * Consumes the remaining bytes: the position ends at the limit.
	 */
	public void update(ByteBuffer buffer) throws CryptoException {
		int length = buffer.remaining();
		// An array-backed buffer is read in place, starting at arrayOffset plus position. A direct
		// buffer is first copied out with get, which moves the position itself.
		if (buffer.hasArray()) {
			mac.update(buffer.array(), buffer.arrayOffset() + buffer.position(), length);
			// Moving the position by hand makes the array path match the copy path: in both cases
			// the buffer ends up fully consumed.
			buffer.position(buffer.limit());
		} else {
			byte[] bytes = new byte[length];
			buffer.get(bytes);
			mac.update(bytes, 0, length);
		}
	}

	public void update(byte in) throws CryptoException {
		mac.update(in);
	}

	public void update(byte[] in, int inOff, int len) throws CryptoException {
		mac.update(in, inOff, len);
	}

	public int doFinal(byte[] out, int outOff) throws CryptoException {
		// BouncyCastle's HMac writes getMacSize() bytes at outOff and then resets, so the same key
		// can authenticate the next message without calling init again.
		return mac.doFinal(out, outOff);
	}

	public void reset() {
		mac.reset();
	}
}
