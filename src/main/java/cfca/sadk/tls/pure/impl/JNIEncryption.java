/*
 * Runs SM4 in CBC mode through the native JNISymAlg binding behind the SymEncryption contract.
 * init picks encryption or decryption and stores that mode, and each array update is sent to the
 * matching native process call.
 */
package cfca.sadk.tls.pure.impl;

import cfca.sadk.tls.pure.SymEncryption;
import cfca.sadk.tls.sun.security.ssl.JSSEProvider;

import cryptokit.jni.JNISymAlg;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class JNIEncryption implements SymEncryption {

	/**
	 * Cipher.ENCRYPT_MODE or DECRYPT_MODE once init has run; before that it is 0, so update
	 * rejects the call with SecurityException.
	 */
	private int mode;

	private JNISymAlg jni = null;

	JNIEncryption() {
		jni = new JNISymAlg();
	}

	public void init(int opmode, SecretKey key, IvParameterSpec iv, SecureRandom random) throws SecurityException {
		this.mode = opmode;
		byte[] k = null;
		try {
			k = key.getEncoded();
		} catch (Exception e) {
			throw new SecurityException("invalid key", e);
		}
		// iv is read outside the try block, so a null iv raises NullPointerException rather than
		// SecurityException.
		byte[] v = iv.getIV();
		try {
			// The algorithm is fixed at SM4-CBC whatever the key's algorithm; any other opmode,
			// such as Cipher.WRAP_MODE, is wrapped into SecurityException.
			switch (mode) {
			case Cipher.ENCRYPT_MODE:
				jni.encryptInit(JNISymAlg.NID_ChinaSM4_CBC, k, v);
				break;
			case Cipher.DECRYPT_MODE:
				jni.decryptInit(JNISymAlg.NID_ChinaSM4_CBC, k, v);
				break;
			default:
				throw new UnsupportedOperationException("invalid opmode");
			}
		} catch (Exception e) {
			throw new SecurityException("engineInit failure", e);
		}
	}

	public int getBlockSize() {
		// SM4 works on 128-bit blocks, so 16 bytes.
		return 16;
	}

	public int update(byte[] src, int srcOffSet, int srcLength, byte[] output, int outOffSet)
			throws SecurityException {
		int len = 0;
		try {
			switch (mode) {
			case Cipher.ENCRYPT_MODE:
				len = jni.encryptProcess(src, srcOffSet, srcLength, output, outOffSet);
				break;
			case Cipher.DECRYPT_MODE:
				len = jni.decryptProcess(src, srcOffSet, srcLength, output, outOffSet);
				break;
			default:
				throw new UnsupportedOperationException("invalid opmode");
			}
		} catch (Exception e) {
			throw new SecurityException("engineInit failure", e);
		}
		return len;
	}

	public Provider getProvider() {
		return JSSEProvider.getInstance();
	}

	public int update(ByteBuffer src, ByteBuffer dst) throws SecurityException {
		return 0;
	}

    public void doFinal() throws SecurityException {

    }
}
