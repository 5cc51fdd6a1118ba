/* Stand-in for the toolkit's SM2 private key: the scalar d on the SM2 curve (sm2p256v1), encoded
   as PKCS#8 (written for this project; does the work with BouncyCastle). */
package cfca.sadk.algorithm.sm2;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

public class SM2PrivateKey implements ECPrivateKey, GMTKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger d;

    /** d: the scalar as unsigned big-endian bytes (32); it must lie in [1, n-1]. */
    public SM2PrivateKey(byte[] d) {
        if (d == null || d.length == 0 || d.length > 32) {
            throw new IllegalArgumentException("SM2 private key: expected 32 bytes");
        }
        BigInteger value = new BigInteger(1, d);
        if (value.signum() <= 0 || value.compareTo(SM2Params.sm2ParameterSpec.getN()) >= 0) {
            throw new IllegalArgumentException("SM2 private key out of range");
        }
        this.d = value;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    /** PKCS#8 with id-ecPublicKey and the named curve sm2p256v1; the public point is included. */
    public byte[] getEncoded() {
        AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1);
        org.bouncycastle.asn1.sec.ECPrivateKey key = new org.bouncycastle.asn1.sec.ECPrivateKey(256, d,
                new DERBitString(publicPoint().getEncoded(false)), null);
        try {
            return new PrivateKeyInfo(algId, key).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("SM2 private key encoding failed", e);
        }
    }

    public BigInteger getD() {
        return d;
    }

    public ECParameterSpec getParameters() {
        return SM2Params.sm2ParameterSpec;
    }

    /** The Z value of the matching public key d*G. */
    public byte[] getDefaultZ() {
        ECPoint q = publicPoint();
        return new SM2PublicKey(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()).getDefaultZ();
    }

    private ECPoint publicPoint() {
        return new FixedPointCombMultiplier().multiply(SM2Params.sm2ParameterSpec.getG(), d).normalize();
    }
}
