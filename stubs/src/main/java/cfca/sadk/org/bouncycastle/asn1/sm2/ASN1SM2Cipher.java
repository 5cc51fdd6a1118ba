/* Stand-in for the toolkit's SM2 ciphertext structure: SEQUENCE { x INTEGER, y INTEGER,
   hash OCTET STRING, ciphertext OCTET STRING } (C1 point, C3 = SM3 hash, C2), parsed with
   BouncyCastle (written for this project from its callers). */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

public class ASN1SM2Cipher {

    private final ASN1Integer xCoordinate;
    private final ASN1Integer yCoordinate;
    private final ASN1OctetString hashValue;
    private final ASN1OctetString cipherText;

    private ASN1SM2Cipher(ASN1Sequence seq) {
        if (seq.size() != 4) {
            throw new IllegalArgumentException("SM2 cipher: expected 4 elements, got " + seq.size());
        }
        xCoordinate = ASN1Integer.getInstance(seq.getObjectAt(0));
        yCoordinate = ASN1Integer.getInstance(seq.getObjectAt(1));
        hashValue = ASN1OctetString.getInstance(seq.getObjectAt(2));
        cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3));
    }

    /** obj: DER bytes, an ASN1Sequence, or an ASN1SM2Cipher. */
    public static ASN1SM2Cipher getInstance(Object obj) {
        if (obj instanceof ASN1SM2Cipher) {
            return (ASN1SM2Cipher) obj;
        }
        if (obj == null) {
            throw new IllegalArgumentException("SM2 cipher: null");
        }
        return new ASN1SM2Cipher(ASN1Sequence.getInstance(obj));
    }

    public ASN1Integer getXCoordinate() {
        return xCoordinate;
    }

    public ASN1Integer getYCoordinate() {
        return yCoordinate;
    }

    public ASN1OctetString getHashValue() {
        return hashValue;
    }

    public ASN1OctetString getCipherText() {
        return cipherText;
    }
}
