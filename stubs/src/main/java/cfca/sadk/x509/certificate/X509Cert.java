/* Stand-in for the toolkit's X.509 certificate: parsed with BouncyCastle's ASN.1 classes; SM2 keys
   and SM3withSM2 signatures (default user ID) only (written for this project from its callers). */
package cfca.sadk.x509.certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.util.Base64;

public class X509Cert {

    private final Certificate certificate;
    private final byte[] encoding;

    /** path: a file holding the certificate as DER, Base64 or PEM. */
    public X509Cert(String path) throws PKIException {
        this(read(path));
    }

    /** encoding: the DER certificate. */
    public X509Cert(byte[] encoding) throws PKIException {
        try {
            this.certificate = Certificate.getInstance(encoding);
            this.encoding = certificate.getEncoded(ASN1Encoding.DER);
        } catch (IOException | RuntimeException e) {
            throw new PKIException("bad certificate encoding", e);
        }
    }

    private static byte[] read(String path) throws PKIException {
        try {
            byte[] data = Files.readAllBytes(Paths.get(path));
            if (data.length > 0 && data[0] == 0x30) {
                return data;
            }
            String text = new String(data, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "");
            return Base64.decode(text);
        } catch (IOException | RuntimeException e) {
            throw new PKIException("cannot read certificate " + path, e);
        }
    }

    public byte[] getEncoded() {
        return encoding.clone();
    }

    public byte[] getEncoding() {
        return encoding.clone();
    }

    /** The serial number in upper-case hex. */
    public String getStringSerialNumber() {
        BigInteger serial = certificate.getSerialNumber().getValue();
        return serial.toString(16).toUpperCase();
    }

    public Date getNotBefore() {
        return certificate.getStartDate().getDate();
    }

    public Date getNotAfter() {
        return certificate.getEndDate().getDate();
    }

    public String getSubject() {
        return certificate.getSubject().toString();
    }

    public String getIssuer() {
        return certificate.getIssuer().toString();
    }

    public X500Name getSubjectX500Name() {
        return certificate.getSubject();
    }

    public X500Name getIssuerX500Name() {
        return certificate.getIssuer();
    }

    /** The SM2 public key of the certificate; another kind of key throws PKIException. */
    public PublicKey getPublicKey() throws PKIException {
        SubjectPublicKeyInfo info = certificate.getSubjectPublicKeyInfo();
        AlgorithmIdentifier algId = info.getAlgorithm();
        if (!X9ObjectIdentifiers.id_ecPublicKey.equals(algId.getAlgorithm())
                || !GMObjectIdentifiers.sm2p256v1.equals(algId.getParameters())) {
            throw new PKIException("not an SM2 public key: " + algId.getAlgorithm() + " " + algId.getParameters());
        }
        try {
            return new SM2PublicKey(info.getPublicKeyData().getOctets());
        } catch (RuntimeException e) {
            throw new PKIException("bad SM2 public key", e);
        }
    }

    /**
     * True when the SM3withSM2 signature (default user ID) over the TBS certificate verifies with
     * publicKey, an SM2/EC public key (BouncyCastle or java.security.interfaces).
     */
    public boolean verify(PublicKey publicKey) throws PKIException {
        if (!GMObjectIdentifiers.sm2sign_with_sm3.equals(certificate.getSignatureAlgorithm().getAlgorithm())) {
            throw new PKIException("signature algorithm not supported: "
                    + certificate.getSignatureAlgorithm().getAlgorithm());
        }
        ECParameterSpec spec = SM2Params.sm2ParameterSpec;
        ECDomainParameters domain = new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
        ECPoint q;
        try {
            if (publicKey instanceof ECPublicKey) {
                q = spec.getCurve().importPoint(((ECPublicKey) publicKey).getQ());
            } else if (publicKey instanceof java.security.interfaces.ECPublicKey) {
                java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) publicKey).getW();
                q = spec.getCurve().createPoint(w.getAffineX(), w.getAffineY());
            } else {
                throw new PKIException("not an SM2 public key: " + (publicKey == null ? null : publicKey.getClass().getName()));
            }
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ECPublicKeyParameters(q, domain));
            byte[] tbs = certificate.getTBSCertificate().getEncoded(ASN1Encoding.DER);
            signer.update(tbs, 0, tbs.length);
            return signer.verifySignature(certificate.getSignature().getOctets());
        } catch (IOException | RuntimeException e) {
            throw new PKIException("certificate verify failed", e);
        }
    }

    /** The subject key identifier as an OCTET STRING (equal to a matching getAuthorityKeyIdentifier()), or null. */
    public ASN1OctetString getSubjectKeyIdentifier() {
        Extensions extensions = certificate.getTBSCertificate().getExtensions();
        SubjectKeyIdentifier ski = extensions == null ? null : SubjectKeyIdentifier.fromExtensions(extensions);
        return ski == null ? null : new DEROctetString(ski.getKeyIdentifier());
    }

    /** The key identifier of the authority key identifier as an OCTET STRING, or null. */
    public ASN1OctetString getAuthorityKeyIdentifier() {
        Extensions extensions = certificate.getTBSCertificate().getExtensions();
        AuthorityKeyIdentifier aki = extensions == null ? null : AuthorityKeyIdentifier.fromExtensions(extensions);
        byte[] keyId = aki == null ? null : aki.getKeyIdentifier();
        return keyId == null ? null : new DEROctetString(keyId);
    }
}
