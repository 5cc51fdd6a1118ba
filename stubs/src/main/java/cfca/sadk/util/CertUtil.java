/* Stand-in for the toolkit's certificate helpers: the certificates of a PKCS#7 (.p7b) file and the
   certificate of a .sm2 key file, parsed with BouncyCastle (written for this project). */
package cfca.sadk.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;

public class CertUtil {

    private CertUtil() {
    }

    /** path: a PKCS#7 SignedData file as DER, Base64 or PEM; returns its certificates. */
    public static X509Cert[] parseP7B(String path) throws PKIException {
        ASN1Set certificates;
        try {
            byte[] data = Files.readAllBytes(Paths.get(path));
            if (data.length == 0 || data[0] != 0x30) {
                String text = new String(data, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "");
                data = Base64.decode(text);
            }
            ContentInfo info = ContentInfo.getInstance(data);
            if (!PKCSObjectIdentifiers.signedData.equals(info.getContentType())) {
                throw new PKIException("not a PKCS#7 SignedData: " + info.getContentType());
            }
            certificates = SignedData.getInstance(info.getContent()).getCertificates();
        } catch (IOException | RuntimeException e) {
            throw new PKIException("cannot read PKCS#7 file " + path, e);
        }
        if (certificates == null) {
            return new X509Cert[0];
        }
        X509Cert[] certs = new X509Cert[certificates.size()];
        for (int i = 0; i < certs.length; i++) {
            ASN1Encodable cert = certificates.getObjectAt(i);
            try {
                certs[i] = new X509Cert(cert.toASN1Primitive().getEncoded(ASN1Encoding.DER));
            } catch (IOException e) {
                throw new PKIException("bad certificate in " + path, e);
            }
        }
        return certs;
    }

    /**
     * path: a .sm2 file, Base64 of SEQUENCE { INTEGER 1, SEQUENCE { OID, OID, OCTET STRING key },
     * SEQUENCE { OID, OCTET STRING certificate } }; returns the certificate.
     */
    public static X509Cert getCertFromSM2(String path) throws PKIException {
        byte[] der;
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
            ASN1Sequence sm2 = ASN1Sequence.getInstance(Base64.decode(text));
            ASN1Sequence certPart = ASN1Sequence.getInstance(sm2.getObjectAt(2));
            der = ASN1OctetString.getInstance(certPart.getObjectAt(1)).getOctets();
        } catch (IOException | RuntimeException e) {
            throw new PKIException("cannot read SM2 file " + path, e);
        }
        return new X509Cert(der);
    }
}
