package cfca.sadk.tls.sun.security.validator;

import cfca.sadk.tls.util.Loggings;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * 信任锚帮助类
 * 
 */
abstract class TrustAnchorHelper {

    /**
     * 查找信任锚
     * 
     * @param cert
     *        证书
     * @param trustAnchors
     *        信任锚列表
     * @return 信任锚
     * @throws Exception
     *         异常
     */
    protected static TrustAnchor findTrustAnchor(X509Certificate cert, Set<TrustAnchor> trustAnchors) throws Exception {
        // Returns the first anchor whose key verifies cert, or null if none matches. A signature
        // failure in match is kept like a verify failure; a validity exception ends the search.
        TrustAnchor trust = null;
        PublicKey trustPublicKey = null;
        Exception invalidKeyEx = null;

        // first setup an X500Principal and X509CertSelector to filter
        // the search for TrustedCerts
        X500Principal certIssuer = cert.getIssuerX500Principal();
        X509CertSelector certSelectX509 = new X509CertSelector();
        certSelectX509.setCertificate(cert);
        try {
            // setSubject parses DER and throws IOException on a bad encoding; it is rethrown as
            // CertificateException.
            certSelectX509.setSubject(certIssuer.getEncoded());
        } catch (IOException ex) {
            throw new CertificateException("Cannot set subject search criteria " + "for trust anchor.", ex);
        }

        // next, try to find a trust anchor
        Iterator<TrustAnchor> iter = trustAnchors.iterator();
        // trust is still non-null after a pass only when verify succeeded, which ends the loop.
        while (iter.hasNext() && (trust == null)) {
            trust = iter.next();
            // Anchors that hold a certificate go through match, which also checks validity and
            // signature and may throw.
            if (trust.getTrustedCert() != null) {
                // if there is no match for TrustedCert, skip to next one
                try {
                    if (match(certSelectX509.getCertificate(), trust.getTrustedCert()))
                        trustPublicKey = trust.getTrustedCert().getPublicKey();
                    else
                        trust = null;
                } catch (GMCertificateSignatureException ex) {
                    // an anchor of the same name whose key did not sign cert
                    invalidKeyEx = ex;
                    trust = null;
                }
            } else if ((trust.getCAName() != null) && (trust.getCAPublicKey() != null)) {
                // match the issuer name against the CA name
                try {
                    // getCAName is a string DN; a malformed one makes X500Principal throw
                    // IllegalArgumentException, treated as no match.
                    X500Principal caName = new X500Principal(trust.getCAName());
                    if (certIssuer.equals(caName))
                        trustPublicKey = trust.getCAPublicKey();
                    else
                        trust = null;
                } catch (IllegalArgumentException ex) {
                    trust = null;
                }
            } else // does not have TrustedCert or CA Name/PublicKey Pair
                trust = null;

            // try to use trustPublicKey to verify
            if (trustPublicKey != null) {
                try {
                    cert.verify(trustPublicKey);
                } catch (Exception ex) {
                    // Only the latest verify failure is kept. Clearing trustPublicKey keeps it
                    // from carrying over to the next anchor.
                    invalidKeyEx = ex;
                    trust = null;
                    trustPublicKey = null;
                }
            }
        } // try to find a trust anchor

        // If nothing matched and no verify failed, null is returned rather than an exception.
        if ((trust == null) && (invalidKeyEx != null)) {
            throw new CertificateException("TrustAnchor found but certificate validation failed.", invalidKeyEx);
        }

        return trust;
    }

    /**
     * 验证证书
     * 
     * @param cert
     *        证书
     * @param trustCert
     *        信任证书
     * @return true成功 false失败
     * @throws Exception
     *         异常
     */
    public static boolean match(X509Certificate cert, X509Certificate trustCert) throws Exception {
        X509Cert xcert = new X509Cert(cert.getEncoded());
        X509Cert x509TrustCert = new X509Cert(trustCert.getEncoded());

        // Subject DN -> Issuer DN
        // Subject KeyIdentifier -> Authority KeyIdentifier
        boolean issuerKeyidMatch = true;
        // When the trusted certificate has no subject key identifier, the key-id test stays true,
        // so the DN test alone cannot reject.
        if (x509TrustCert.getSubjectKeyIdentifier() != null)
            issuerKeyidMatch = x509TrustCert.getSubjectKeyIdentifier().equals(xcert.getAuthorityKeyIdentifier());

        // returns true if these DNs are the same -- CA is the trusted
        // entity and the nextCert is their subject
        boolean issuerDNMatch = x509TrustCert.getSubjectX500Name().equals(xcert.getIssuerX500Name());

        // A DN match or a key identifier match is enough; false comes only when both disagree.
        if (!issuerDNMatch && !issuerKeyidMatch) {
            Loggings.INFO.info("ValidatorHelper.match:  issuer DNs and KeyIdentifiers don't match");
            return false;
        }
        try {
            // Only the candidate certificate's validity window is checked here, not the trusted
            // certificate's.
            TLSValidator.validate(xcert);
        } catch (GMCertificateNotYetValidException e) {
            Loggings.handshaker.warn("peer validate failed: {}", e.getMessage());
            throw e;
        } catch (GMCertificateExpiredException e) {
            Loggings.handshaker.warn("peer validate failed: {}", e.getMessage());
            throw e;
        }

        // verify the signature with the trusted cert's public key
        boolean signResult = xcert.verify(x509TrustCert.getPublicKey());

        // A bad signature throws instead of returning false, so false always means a DN and key-id
        // mismatch.
        if (!signResult) {
            String message =
                    String.format("SN:%s@DN:%s not trust by IssuerDN:%s", xcert.getStringSerialNumber(), xcert.getSubject(),
                            xcert.getIssuer());
            Loggings.handshaker.warn(message);
            throw new GMCertificateSignatureException(message);
        }

        return true;
    }

    /**
     * 将证书路径和信任锚转换为证书数组
     * 
     * @param path
     *        证书路径
     * @param anchor
     *        信任锚
     * @return X509Certificate数组
     * @throws CertificateException
     *         证书异常
     */
    static final X509Certificate[] toArray(final CertPath path, final TrustAnchor anchor) throws CertificateException {
        // Appends the anchor's certificate after the path, e.g. a path of 2 certificates gives an
        // array of 3 with the anchor at index 2.
        X509Certificate[] chain = null;
        if (path != null && anchor != null) {
            List<? extends Certificate> certs = path.getCertificates();
            chain = new X509Certificate[certs.size() + 1];
            // The target has one spare slot, so toArray fills indexes 0..n-1 in place and the last
            // slot is set below.
            certs.toArray(chain);

            X509Certificate trustedCert = anchor.getTrustedCert();
            // An anchor given only as CA name and key has no certificate to append, so it is
            // rejected.
            if (trustedCert == null) {
                throw new TLSValidatorException("TrustAnchor must be specified as certificate");
            }
            chain[chain.length - 1] = trustedCert;
        } else {
            // A null path or anchor yields the shared empty CHAIN0, never null.
            chain = TLSValidator.CHAIN0;
        }
        return chain;
    }

    /**
     * 将证书数组和信任锚转换为证书数组
     * 
     * @param x509Certs
     *        X509Certificate数组
     * @param anchor
     *        信任锚
     * @return X509Certificate数组
     * @throws CertificateException
     *         证书异常
     */
    static final X509Certificate[] toArray(final X509Certificate[] x509Certs, final TrustAnchor anchor)
            throws CertificateException {
        X509Certificate[] chain = null;
        if (x509Certs != null && anchor != null) {
            // Arrays.asList only wraps the input; toArray copies into a new array, so the caller's
            // array is left unchanged.
            List<? extends Certificate> certs = Arrays.asList(x509Certs);
            chain = new X509Certificate[certs.size() + 1];
            certs.toArray(chain);

            X509Certificate trustedCert = anchor.getTrustedCert();
            if (trustedCert == null) {
                throw new TLSValidatorException("TrustAnchor must be specified as certificate");
            }
            chain[chain.length - 1] = trustedCert;
        } else {
            chain = TLSValidator.CHAIN0;
        }
        return chain;
    }
}
