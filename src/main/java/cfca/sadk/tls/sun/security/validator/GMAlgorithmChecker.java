/*
 * Refuses any certificate whose signature algorithm name or public key the given
 * GMAlgorithmConstraints do not permit for the SIGNATURE primitive. Callers must call init(false)
 * before check, because init(true) throws. Each check call then handles one certificate, in order
 * from the anchor end. Apart from the constraints, nothing is kept between calls, so one instance
 * can check a whole path.
 */
package cfca.sadk.tls.sun.security.validator;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Checks each certificate's signature algorithm and public key against the constraints, from the
 * trust anchor end down to the leaf (reverse checking only).
 */
public final class GMAlgorithmChecker extends PKIXCertPathChecker {

    /**
     * One shared unmodifiable set, because every check asks only about the SIGNATURE primitive.
     */
    private static final Set<GMCryptoPrimitive> SIGNATURE_PRIMITIVE_SET = Collections
            .unmodifiableSet(EnumSet.of(GMCryptoPrimitive.SIGNATURE));

    /**
     * May be null; check then accepts every certificate.
     */
    private final GMAlgorithmConstraints constraints;

    public GMAlgorithmChecker(GMAlgorithmConstraints constraints) {
        this.constraints = constraints;
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        if (forward) {
            throw new CertPathValidatorException("forward checking not supported");
        }
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        // Null tells the path validator that this checker resolves no critical extensions, so
        // unresolvedCritExts is never touched here.
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        // Certificates that are not X.509, and any certificate when constraints is null, pass
        // without a check.
        if (!(cert instanceof X509Certificate) || constraints == null) {
            return;
        }
        X509Certificate x509 = (X509Certificate) cert;
        // The algorithm name is checked first, with null parameters, and the key second, so a
        // refused name is reported even when the key would pass.
        if (!constraints.permits(SIGNATURE_PRIMITIVE_SET, x509.getSigAlgName(), null)) {
            throw new CertPathValidatorException("Algorithm constraints check failed: " + x509.getSigAlgName());
        }
        if (!constraints.permits(SIGNATURE_PRIMITIVE_SET, x509.getPublicKey())) {
            throw new CertPathValidatorException("Algorithm constraints check failed: " + x509.getPublicKey().getAlgorithm());
        }
    }
}
