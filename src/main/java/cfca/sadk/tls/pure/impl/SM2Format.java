/*
 * Static helpers that turn raw SM2 outputs into DER. formatEncryptResult parses a ciphertext with
 * ASN1SM2Cipher and rebuilds it as a sequence of x, y, hash and ciphertext, and formatSignResult
 * splits a 64-byte r||s signature into two INTEGERs.
 */
package cfca.sadk.tls.pure.impl;

import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.tls.pure.CryptoException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class SM2Format {

    private SM2Format() {

    }

    public static byte[] formatEncryptResult(byte[] encryptData) throws Exception {
        ASN1SM2Cipher cipher = ASN1SM2Cipher.getInstance(encryptData);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(cipher.getXCoordinate().getPositiveValue()));
        v.add(new ASN1Integer(cipher.getYCoordinate().getPositiveValue()));
        v.add(cipher.getHashValue());
        v.add(cipher.getCipherText());
        return (new DERSequence(v)).getEncoded("DER");
    }

    public static byte[] formatSignResult(byte[] signBytes) throws IOException {
        // Only raw 64-byte signatures are accepted; a DER signature or null is rejected before any
        // parsing.
        if (signBytes == null || signBytes.length != 64) {
            throw new CryptoException("signBytes==null/length!=64");
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Signum 1 reads each half as unsigned, e.g. a half starting 0x80 becomes a positive
        // INTEGER that DER prefixes with a zero byte.
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signBytes, 0, 32))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signBytes, 32, 64))));
        return (new DERSequence(v)).getEncoded("DER");
    }
}
