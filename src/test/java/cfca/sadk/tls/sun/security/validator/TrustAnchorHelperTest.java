/*
 * Checks that TrustAnchorHelper.findTrustAnchor keeps searching past an anchor that does not fit
 * the certificate and returns the one that does. When only the unsuitable anchor is offered, it
 * throws CertificateException. Certificates are converted through JSSEJCE's factory before they
 * are wrapped as anchors.
 */
package cfca.sadk.tls.sun.security.validator;

import static org.junit.jupiter.api.Assertions.*;

import cfca.sadk.tls.sun.security.ssl.sec.JSSEJCE;
import cfca.sadk.util.CertUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The trust anchor search over CA certificates of the same name. */
class TrustAnchorHelperTest {

    /**
     * Re-encodes a toolkit certificate and parses it with JSSEJCE's certificate factory.
     */
    static X509Certificate x509(X509Cert cert) throws Exception {
        return (X509Certificate) JSSEJCE.getCertificateFactory()
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }

    @Test
    void searchGoesOnPastACaOfTheSameNameWithAnotherKey() throws Exception {
        X509Certificate server = x509(CertUtil.getCertFromSM2("config/sample/server-sign.sm2"));
        TrustAnchor sampleCa = new TrustAnchor(x509(new X509Cert("config/sample/ca.cer")), null);
        TrustAnchor sameName = new TrustAnchor(x509(new X509Cert("src/test/resources/same-name-ca.cer")), null);

        // The LinkedHashSet keeps insertion order, so the other CA is examined first. assertSame
        // checks that the exact sample anchor object is returned.
        assertSame(sampleCa, TrustAnchorHelper.findTrustAnchor(server, new LinkedHashSet<>(List.of(sameName, sampleCa))));
        // With only the other CA available, no anchor fits and the search throws.
        assertThrows(CertificateException.class,
                () -> TrustAnchorHelper.findTrustAnchor(server, Collections.singleton(sameName)));
    }
}
