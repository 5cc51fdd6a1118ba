/* Stand-in for the toolkit's software session: SM2 (GM/T 0003) and SM4-CBC done with BouncyCastle;
   signatures work on the given hash e = SM3(Z || M) (written for this project from its callers). */
package cfca.sadk.lib.crypto.bcsoft;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

public final class BCSoftLib implements Session {

    private static final BCSoftLib INSTANCE = new BCSoftLib();

    private static final String SM2 = "SM2";
    private static final String SM3_WITH_SM2 = "sm3WithSM2Encryption";

    private final ECDomainParameters domain;
    private final SecureRandom random = new SecureRandom();

    private BCSoftLib() {
        ECParameterSpec spec = SM2Params.sm2ParameterSpec;
        domain = new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
    }

    public static BCSoftLib INSTANCE() {
        return INSTANCE;
    }

    public KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        if (!SM2.equals(type(mechanism)) || keyLength != 256) {
            throw new PKIException("generateKeyPair: only SM2 256 is supported, got " + type(mechanism) + " " + keyLength);
        }
        BigInteger n = domain.getN();
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
        ECPoint q = new FixedPointCombMultiplier().multiply(domain.getG(), d).normalize();
        return new KeyPair(new SM2PublicKey(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()),
                new SM2PrivateKey(BigIntegers.asUnsignedByteArray(32, d)));
    }

    public byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
        if (data == null) {
            throw new PKIException("encrypt: no data");
        }
        String type = type(mechanism);
        if (SM2.equals(type)) {
            return sm2Encrypt(publicKey(key), data);
        }
        if (Mechanism.SM4_CBC.equals(type)) {
            return sm4Cbc(true, mechanism, key, data);
        }
        throw new PKIException("encrypt: mechanism not supported: " + type);
    }

    public byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
        if (data == null || data.length == 0) {
            throw new PKIException("decrypt: no data");
        }
        String type = type(mechanism);
        if (SM2.equals(type)) {
            return sm2Decrypt(privateKey(key), data);
        }
        if (Mechanism.SM4_CBC.equals(type)) {
            return sm4Cbc(false, mechanism, key, data);
        }
        throw new PKIException("decrypt: mechanism not supported: " + type);
    }

    /** SM2 signature (GM/T 0003.2) of e as given: r = (e + x1) mod n, s = (1 + d)^-1 (k - r d) mod n. */
    public byte[] signByHash(Mechanism mechanism, PrivateKey privateKey, byte[] hash) throws PKIException {
        checkSignMechanism(mechanism);
        if (hash == null || hash.length == 0) {
            throw new PKIException("signByHash: no hash");
        }
        BigInteger d = privateKey(privateKey).getD();
        BigInteger n = domain.getN();
        BigInteger e = new BigInteger(1, hash);
        FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
                ECPoint p = multiplier.multiply(domain.getG(), k).normalize();
                r = e.add(p.getAffineXCoord().toBigInteger()).mod(n);
            } while (r.signum() == 0 || r.add(k).equals(n));
            BigInteger inverse = d.add(BigInteger.ONE).modInverse(n);
            s = inverse.multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);
        byte[] rs = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, rs, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, rs, 32, 32);
        return rs;
    }

    /** Checks (e + x1) mod n == r where (x1, y1) = s G + (r + s) P. */
    public boolean verifyByHash(Mechanism mechanism, PublicKey publicKey, byte[] hash, byte[] signature)
            throws PKIException {
        checkSignMechanism(mechanism);
        if (hash == null || hash.length == 0) {
            throw new PKIException("verifyByHash: no hash");
        }
        if (signature == null || signature.length != 64) {
            throw new PKIException("verifyByHash: signature must be r||s, 64 bytes");
        }
        ECPoint q = publicKey(publicKey).getQ();
        BigInteger n = domain.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint p = ECAlgorithms.sumOfTwoMultiplies(domain.getG(), s, q, t).normalize();
        if (p.isInfinity()) {
            return false;
        }
        BigInteger e = new BigInteger(1, hash);
        return e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /** BouncyCastle's SM2Engine gives C1 || C3 || C2; the result is DER SEQUENCE { x, y, C3, C2 }. */
    private byte[] sm2Encrypt(SM2PublicKey key, byte[] data) throws PKIException {
        if (data.length == 0) {
            throw new PKIException("SM2 encrypt: no data");
        }
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(key.getQ(), domain), random));
            byte[] out = engine.processBlock(data, 0, data.length);
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(out, 1, 33))));
            v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(out, 33, 65))));
            v.add(new DEROctetString(Arrays.copyOfRange(out, 65, 97)));
            v.add(new DEROctetString(Arrays.copyOfRange(out, 97, out.length)));
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        } catch (InvalidCipherTextException | IOException | RuntimeException e) {
            throw new PKIException("SM2 encrypt failed", e);
        }
    }

    private byte[] sm2Decrypt(SM2PrivateKey key, byte[] data) throws PKIException {
        try {
            ASN1SM2Cipher cipher = ASN1SM2Cipher.getInstance(data);
            byte[] hash = cipher.getHashValue().getOctets();
            byte[] c2 = cipher.getCipherText().getOctets();
            if (hash.length != 32) {
                throw new PKIException("SM2 decrypt: hash must be 32 bytes");
            }
            byte[] in = new byte[65 + 32 + c2.length];
            in[0] = 0x04;
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, cipher.getXCoordinate().getPositiveValue()), 0, in, 1, 32);
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, cipher.getYCoordinate().getPositiveValue()), 0, in, 33, 32);
            System.arraycopy(hash, 0, in, 65, 32);
            System.arraycopy(c2, 0, in, 97, c2.length);
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(key.getD(), domain));
            return engine.processBlock(in, 0, in.length);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new PKIException("SM2 decrypt failed", e);
        }
    }

    /** SM4/CBC/PKCS7Padding; the key's encoding is the 16-byte SM4 key, the IV comes from CBCParam. */
    private static byte[] sm4Cbc(boolean encrypting, Mechanism mechanism, Key key, byte[] data) throws PKIException {
        if (!(mechanism.getParam() instanceof CBCParam)) {
            throw new PKIException("SM4_CBC needs a CBCParam");
        }
        byte[] iv = ((CBCParam) mechanism.getParam()).getIv();
        byte[] k = key == null ? null : key.getEncoded();
        if (k == null || k.length != 16 || iv == null || iv.length != 16) {
            throw new PKIException("SM4_CBC needs a 16-byte key and a 16-byte IV");
        }
        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                    CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
            cipher.init(encrypting, new ParametersWithIV(new KeyParameter(k), iv));
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int len = cipher.processBytes(data, 0, data.length, out, 0);
            len += cipher.doFinal(out, len);
            return len == out.length ? out : Arrays.copyOf(out, len);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new PKIException("SM4_CBC " + (encrypting ? "encrypt" : "decrypt") + " failed", e);
        }
    }

    private static void checkSignMechanism(Mechanism mechanism) throws PKIException {
        String type = type(mechanism);
        if (!SM3_WITH_SM2.equals(type) && !SM2.equals(type)) {
            throw new PKIException("signature mechanism not supported: " + type);
        }
    }

    private static String type(Mechanism mechanism) throws PKIException {
        if (mechanism == null) {
            throw new PKIException("mechanism is null");
        }
        return mechanism.getMechanismType();
    }

    private static SM2PublicKey publicKey(Key key) throws PKIException {
        if (key instanceof SM2PublicKey) {
            return (SM2PublicKey) key;
        }
        throw new PKIException("not an SM2PublicKey: " + (key == null ? null : key.getClass().getName()));
    }

    private static SM2PrivateKey privateKey(Key key) throws PKIException {
        if (key instanceof SM2PrivateKey) {
            return (SM2PrivateKey) key;
        }
        throw new PKIException("not an SM2PrivateKey: " + (key == null ? null : key.getClass().getName()));
    }
}
