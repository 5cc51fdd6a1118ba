/*
 * Normalises SM2 keys for the SM2 encrypt and sign code: form accepts a GMTKey as is, or builds an
 * SM2PrivateKey or SM2PublicKey from a JDK or bundled Bouncy Castle EC key by extracting the
 * private scalar or the public point. The formPrivateKey and formPublicKey builders wrap any
 * construction error into CryptoException, so callers see one exception type. isSM2Type tests
 * algorithm names for SM2 suites and keys.
 */
package cfca.sadk.tls.pure.impl;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.tls.pure.CryptoException;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;

public class SM2Helper {
	
	private SM2Helper() {

	}

	/**
	 * True only when the suite is exactly "SM2" and the key type is "SM2" or "EC"; matching is
	 * case-sensitive and a null argument gives false.
	 */
	public static boolean isSM2Type(String suiteType, String keyType) {
		return ("SM2".equals(suiteType) && ("SM2".equals(keyType) || "EC".equals(keyType)));
	}

	public static boolean isSM2Type(String algorithm) {
		return ("SM2".equals(algorithm) || "EC".equals(algorithm));
	}

	public static GMTKey form(PrivateKey sm2PrivateKey) throws CryptoException {
		if (sm2PrivateKey == null) {
			throw new CryptoException("sm2PrivateKey==null");
		}
		GMTKey sm2Key = null;
		// GMTKey inputs are returned as the same object; the other branches build a new key,
		// checked in the order JDK interface then Bouncy Castle interface.
		if (sm2PrivateKey instanceof GMTKey) {
			sm2Key = (GMTKey) sm2PrivateKey;
		} else if (sm2PrivateKey instanceof ECPrivateKey) {
			ECPrivateKey sm2PK = (ECPrivateKey) sm2PrivateKey;
			sm2Key = formPrivateKey(sm2PK.getS());
		} else if (sm2PrivateKey instanceof cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey) {
			cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey sm2PK = (cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey) sm2PrivateKey;
			sm2Key = formPrivateKey(sm2PK.getD());
		} else {
			throw new CryptoException("sm2PrivateKey invalid: " + sm2PrivateKey.getClass().getName());
		}
		return sm2Key;
	}

	public static GMTKey form(PublicKey sm2PublicKey) throws CryptoException {
		if (sm2PublicKey == null) {
			throw new CryptoException("sm2PublicKey==null");
		}
		GMTKey sm2Key = null;
		BigInteger iPubX;
		BigInteger iPubY;
		if (sm2PublicKey instanceof GMTKey) {
			sm2Key = (GMTKey) sm2PublicKey;
		} else if (sm2PublicKey instanceof ECPublicKey) {
			ECPublicKey sm2PK = (ECPublicKey) sm2PublicKey;
			// Only the affine x and y of the point are used; the curve parameters carried by the
			// key are not passed on.
			ECPoint wPoint = sm2PK.getW();
			iPubX = wPoint.getAffineX();
			iPubY = wPoint.getAffineY();
			sm2Key = formPublicKey(iPubX, iPubY);
		} else if (sm2PublicKey instanceof cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey) {
			cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey sm2PK = (cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey) sm2PublicKey;
			cfca.sadk.org.bouncycastle.math.ec.ECPoint wPoint = sm2PK.getQ();
			iPubX = wPoint.getAffineXCoord().toBigInteger();
			iPubY = wPoint.getAffineYCoord().toBigInteger();
			sm2Key = formPublicKey(iPubX, iPubY);
		} else {
			throw new CryptoException("sm2PublicKey invalid: " + sm2PublicKey.getClass().getName());
		}
		return sm2Key;
	}

	public static SM2PrivateKey formPrivateKey(byte[] encoding) {
		try {
			return new SM2PrivateKey(encoding);
		} catch (Exception e) {
			throw new CryptoException("PrivateKeyInvalid", e);
		}
	}

	public static SM2PrivateKey formPrivateKey(BigInteger sInt) {
		try {
			// The scalar is written as exactly 32 unsigned big-endian bytes, e.g. a value needing
			// 31 bytes gets one leading zero; a value too long for 32 bytes makes
			// asUnsignedByteArray throw, which becomes CryptoException.
			return new SM2PrivateKey(BigIntegers.asUnsignedByteArray(32, sInt));
		} catch (Exception e) {
			throw new CryptoException("PrivateKeyInvalid", e);
		}
	}

	public static SM2PublicKey formPublicKey(BigInteger pubx, BigInteger puby) {
		try {
			return new SM2PublicKey(pubx, puby);
		} catch (Exception e) {
			throw new CryptoException("PublicKeyInvalid", e);
		}
	}

	public static SM2PublicKey formPublicKey(byte[] pointBytes) {
		try {
			return new SM2PublicKey(pointBytes);
		} catch (Exception e) {
			throw new CryptoException("PublicKeyInvalid", e);
		}
	}
	
	static final Mechanism mechanism_sm2 = new Mechanism("SM2");
}
