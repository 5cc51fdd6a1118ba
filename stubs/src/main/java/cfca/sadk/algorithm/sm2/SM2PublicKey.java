/* Stand-in for the toolkit's SM2 public key: a point on the SM2 curve (sm2p256v1), encoded as an
   X.509 SubjectPublicKeyInfo (written for this project; does the work with BouncyCastle). */
package cfca.sadk.algorithm.sm2;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

public class SM2PublicKey implements ECPublicKey, GMTKey {

    private static final long serialVersionUID = 1L;

    private static final byte[] DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    private final ECPoint q;

    /** Affine coordinates; a point not on the SM2 curve throws IllegalArgumentException. */
    public SM2PublicKey(BigInteger x, BigInteger y) {
        this.q = SM2Params.sm2ParameterSpec.getCurve().validatePoint(x, y);
    }

    /** Uncompressed point 04 || x || y (65 bytes); anything else throws IllegalArgumentException. */
    public SM2PublicKey(byte[] point) {
        if (point == null || point.length != 65 || point[0] != 0x04) {
            throw new IllegalArgumentException("SM2 public key: expected 65 bytes 04||x||y");
        }
        this.q = SM2Params.sm2ParameterSpec.getCurve().decodePoint(point).normalize();
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1);
        try {
            return new SubjectPublicKeyInfo(algId, q.getEncoded(false)).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("SM2 public key encoding failed", e);
        }
    }

    public ECPoint getQ() {
        return q;
    }

    public ECParameterSpec getParameters() {
        return SM2Params.sm2ParameterSpec;
    }

    public byte[] getDefaultZ() {
        ECParameterSpec spec = SM2Params.sm2ParameterSpec;
        ECCurve curve = spec.getCurve();
        ECPoint g = spec.getG().normalize();
        SM3Digest sm3 = new SM3Digest();
        int entl = DEFAULT_ID.length * 8;
        sm3.update((byte) (entl >> 8));
        sm3.update((byte) entl);
        sm3.update(DEFAULT_ID, 0, DEFAULT_ID.length);
        update(sm3, curve.getA().getEncoded());
        update(sm3, curve.getB().getEncoded());
        update(sm3, g.getAffineXCoord().getEncoded());
        update(sm3, g.getAffineYCoord().getEncoded());
        update(sm3, q.getAffineXCoord().getEncoded());
        update(sm3, q.getAffineYCoord().getEncoded());
        byte[] z = new byte[sm3.getDigestSize()];
        sm3.doFinal(z, 0);
        return z;
    }

    private static void update(SM3Digest sm3, byte[] data) {
        sm3.update(data, 0, data.length);
    }
}
