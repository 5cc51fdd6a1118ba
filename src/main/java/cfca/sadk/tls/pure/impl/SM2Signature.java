/*
 * Signs and verifies with SM3 and SM2: initSign or initVerify converts the key through SM2Helper
 * and seeds an SM3 digest with the key's Z value, update streams the message in, and sign or
 * verify finishes the hash and hands it to the shared crypto Session. Signatures leave as DER and
 * are accepted as DER or raw 64 bytes. The one digest means one message at a time, with a new init
 * before each.
 */
package cfca.sadk.tls.pure.impl;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.tls.pure.CryptoException;
import cfca.sadk.tls.pure.ISignature;
import cfca.sadk.tls.sun.security.ssl.sec.CryptoFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

public final class SM2Signature implements ISignature {

	private static final Mechanism signAlg = new Mechanism("sm3WithSM2Encryption");

	/**
	 * Shared by signing and verifying; reset and reseeded with Z by each init call.
	 */
	private final SM3Digest hash;

	public SM2Signature() {
		hash = new SM3Digest();
	}

	private GMTKey publicKey = null;

	private GMTKey privateKey = null;

	public void initSign(PrivateKey sm2PrivateKey) throws CryptoException {
		GMTKey sm2Key = SM2Helper.form(sm2PrivateKey);
		byte[] defaultZ = sm2Key.getDefaultZ();
		hash.reset();
		// SM2 hashes Z ahead of the message, so Z must enter the digest before any update.
		hash.update(defaultZ, 0, defaultZ.length);
		this.privateKey = sm2Key;
	}

	public void initVerify(PublicKey sm2PublicKey) throws CryptoException {
		GMTKey sm2Key = SM2Helper.form(sm2PublicKey);
		byte[] defaultZ = sm2Key.getDefaultZ();
		hash.reset();
		hash.update(defaultZ, 0, defaultZ.length);
		this.publicKey = sm2Key;
	}

	public int update(byte[] data) throws CryptoException {
		if (data != null) {
			hash.update(data, 0, data.length);
		}
		return data == null ? 0 : data.length;
	}

	/**
	 * length is clamped to what follows offset, e.g. a 10-byte array with offset 4 and length 100
	 * hashes 6 bytes and returns 6; an offset at or past the end hashes nothing and returns 0.
	 */
	public int update(byte[] data, int offset, int length) throws CryptoException {
		int len = 0;
		if (data != null && data.length > offset) {
			len = data.length - offset;
			len = (len > length) ? length : len;
			hash.update(data, offset, len);
		}
		return len;
	}

	public int update(byte data) throws CryptoException {
		hash.update(data);
		return 1;
	}

	public byte[] sign() throws CryptoException {
		if (privateKey == null) {
			throw new CryptoException("privateKey not inited");
		}
		byte[] signData = null;
		if (privateKey instanceof SM2PrivateKey) {
			try {
				Session session = CryptoFactory.singleton().session();
				byte[] hashValue = new byte[hash.getDigestSize()];
				// doFinal consumes the digest state, so signing again requires initSign to put Z
				// back first.
				hash.doFinal(hashValue, 0);
				signData = session.signByHash(signAlg, (SM2PrivateKey) privateKey, hashValue);
				// The session result is expected as raw r||s; format turns it into a DER sequence
				// of two INTEGERs and rejects anything not 64 bytes.
				signData = format(signData);
			} catch (Exception e) {
				throw new CryptoException("sign failed", e);
			}
		} else {
			throw new CryptoException("privateKey not SM2PrivateKey");
		}
		return signData;
	}

	public boolean verify(byte[] signValue) throws CryptoException {
		if (publicKey == null) {
			throw new CryptoException("publicKey not inited");
		}
		if (signValue == null) {
			throw new CryptoException("signValue==null");
		}
		boolean verifiedResult = false;
		if (publicKey instanceof SM2PublicKey) {
			try {
				Session session = CryptoFactory.singleton().session();
				// anything but raw 64-byte r||s is taken as DER encoded
				if (signValue.length != 64) {
					ASN1SM2Signature signval = new ASN1SM2Signature(signValue);
					signValue = signval.getRSRaw64Bytes();
				}
				byte[] hashValue = new byte[hash.getDigestSize()];
				hash.doFinal(hashValue, 0);
				verifiedResult = session.verifyByHash(signAlg, (SM2PublicKey) publicKey, hashValue, signValue);
			} catch (Exception e) {
				throw new CryptoException("verify failed", e);
			}
		} else {
			throw new CryptoException("publicKey not SM2PublicKey");
		}
		return verifiedResult;
	}

	public byte[] format(byte[] signBytes) throws IOException {
		if (signBytes == null || signBytes.length != 64) {
			throw new CryptoException("signBytes==null/length!=64");
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signBytes, 0, 32))));
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signBytes, 32, 64))));
		return (new DERSequence(v)).getEncoded("DER");
	}
}
