/* Stand-in for the toolkit's SM2 signature structure: SEQUENCE { r INTEGER, s INTEGER } turned
   into raw r||s (written for this project from its callers). */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.BigIntegers;

public class ASN1SM2Signature {

    private final BigInteger r;
    private final BigInteger s;

    public ASN1SM2Signature(byte[] der) {
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        if (seq.size() != 2) {
            throw new IllegalArgumentException("SM2 signature: expected 2 elements, got " + seq.size());
        }
        r = ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue();
        s = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue();
    }

    /** r and s, each as 32 unsigned bytes. */
    public byte[] getRSRaw64Bytes() {
        byte[] rs = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, rs, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, rs, 32, 32);
        return rs;
    }
}
