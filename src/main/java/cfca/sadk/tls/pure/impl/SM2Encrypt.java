/*
 * Encrypts and decrypts with SM2 by turning any supported key into a GMTKey via SM2Helper and
 * handing the work to the shared crypto Session from CryptoFactory. Ciphertext from encryption is
 * re-encoded by format before it is returned, while decryption passes its input to the session
 * unchanged. Failures are logged with the key's Z value in hex and rethrown as CryptoException.
 */
package cfca.sadk.tls.pure.impl;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.tls.pure.CryptoException;
import cfca.sadk.tls.pure.IAsymEncrypt;
import cfca.sadk.tls.sun.security.ssl.Debugger;
import cfca.sadk.tls.sun.security.ssl.sec.CryptoFactory;
import cfca.sadk.tls.util.Loggings;

import java.security.PrivateKey;
import java.security.PublicKey;

public class SM2Encrypt implements IAsymEncrypt {

	private static final Mechanism SM2 = new Mechanism("SM2");

	/**
	 * Holds no per-call state, so one instance serves all callers.
	 */
	public static final IAsymEncrypt INSTANCE = new SM2Encrypt();

	public byte[] encrypt(PublicKey encryptionKey, byte[] data) throws CryptoException {
		GMTKey sm2Key = SM2Helper.form(encryptionKey);
		// Read before the try only for the error log; a failure here propagates without being
		// logged.
		byte[] defaultZ = sm2Key.getDefaultZ();
		try {
			Session session = CryptoFactory.singleton().session();
			// A GMTKey that is not an SM2PublicKey fails this cast inside the try, so it is logged
			// and wrapped like any other error.
			byte[] encoded = session.encrypt(SM2, (SM2PublicKey) sm2Key, data);
			return format(encoded);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder(512);
			builder.append("SM2Encrypt failed");
			builder.append("\n encryptionKey: ").append(Hex.toHexString(defaultZ));
			// the plaintext is secret, only its length is logged
			builder.append("\n data length: ").append(data == null ? 0 : data.length);
			Loggings.ERROR.error(builder.toString());
			throw new CryptoException("encrypt failed", e);
		}
	}

	public byte[] decrypt(PrivateKey decryptionKey, byte[] data) throws CryptoException {
		GMTKey sm2Key = SM2Helper.form(decryptionKey);
		byte[] defaultZ = sm2Key.getDefaultZ();
		try {
			Session session = CryptoFactory.singleton().session();
			return session.decrypt(SM2, (SM2PrivateKey) sm2Key, data);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder(512);
			builder.append("SM2Decrypt failed");
			builder.append("\n encryptionKey: ").append(Hex.toHexString(defaultZ));
			builder.append("\n data: ").append(Debugger.dump(data));
			Loggings.ERROR.error(builder.toString());
			throw new CryptoException("decrypt failed", e);
		}
	}

	// re-encodes the cipher as DER sequence of x, y, hash and ciphertext
	public byte[] format(byte[] encryptData) throws Exception {
		ASN1SM2Cipher cipher = ASN1SM2Cipher.getInstance(encryptData);
		ASN1EncodableVector v = new ASN1EncodableVector();
		// getPositiveValue reads each coordinate as a non-negative number, so a set top bit in its
		// first byte cannot make the INTEGER negative.
		v.add(new ASN1Integer(cipher.getXCoordinate().getPositiveValue()));
		v.add(new ASN1Integer(cipher.getYCoordinate().getPositiveValue()));
		v.add(cipher.getHashValue());
		v.add(cipher.getCipherText());
		return (new DERSequence(v)).getEncoded("DER");
	}
}
