package cfca.sadk.tls.sun.security.validator;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Validates a chain by checking each certificate against the next one and the last against a
 * trust anchor, then the algorithm constraints from the anchor end down to the leaf.
 */
final class TLSPKIXValidator extends TLSValidator {

    private final Set<X509Certificate> trustedCerts;

    private final Set<TrustAnchor> trustAnchors;

    TLSPKIXValidator(TLSValidatorVariant variant, Collection<X509Certificate> trustedCerts) {
        super(variant);
        // Copied into a HashSet, so later changes to the caller's collection do not reach this
        // validator.
        this.trustedCerts = new HashSet<X509Certificate>(trustedCerts);
        this.trustAnchors = new HashSet<TrustAnchor>();
        for (X509Certificate cert : trustedCerts) {
            // Each trusted certificate becomes an anchor with no name constraints.
            trustAnchors.add(new TrustAnchor(cert, null));
        }
    }

    TLSPKIXValidator(TLSValidatorVariant variant, PKIXBuilderParameters params) {
        super(variant);
        // Anchors given only as a name and key have no trusted certificate, so they add nothing to
        // trustedCerts.
        this.trustAnchors = new HashSet<TrustAnchor>(params.getTrustAnchors());
        this.trustedCerts = new HashSet<X509Certificate>();
        for (TrustAnchor anchor : trustAnchors) {
            if (anchor.getTrustedCert() != null) {
                trustedCerts.add(anchor.getTrustedCert());
            }
        }
    }

    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return Collections.unmodifiableSet(trustedCerts);
    }

    /**
     * Returns the chain with its trust anchor last. A failure of any kind, including the unchecked
     * date and signature exceptions of TrustAnchorHelper, is reported as a CertificateException.
     */
    @Override
    X509Certificate[] engineValidate(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
            GMAlgorithmConstraints constraints) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("null or zero-length certificate chain");
        }
        int n = chain.length;
        // a trusted certificate at the end of the chain is the anchor itself, appended again below
        if (n > 1 && trustedCerts.contains(chain[n - 1])) {
            // For example, [leaf, intermediate, trusted root] gives n = 2 and path [leaf,
            // intermediate]. A chain of one trusted certificate keeps it, so path is never empty.
            n--;
        }
        X509Certificate[] path = Arrays.copyOf(chain, n);
        try {
            // Each certificate must match the next one. The first broken link is reported with the
            // lower certificate.
            for (int i = 0; i < n - 1; i++) {
                if (!TrustAnchorHelper.match(path[i], path[i + 1])) {
                    throw new TLSValidatorException("Certificate chain is not linked", TLSValidatorException.T_SIGNATURE_ERROR, path[i]);
                }
            }
            // Only the top of the path is looked up among the anchors.
            TrustAnchor anchor = TrustAnchorHelper.findTrustAnchor(path[n - 1], trustAnchors);
            if (anchor == null) {
                throw new TLSValidatorException("No trusted certificate found", TLSValidatorException.T_NO_TRUST_ANCHOR, path[n - 1]);
            }
            if (constraints != null) {
                GMAlgorithmChecker checker = new GMAlgorithmChecker(constraints);
                checker.init(false);
                // Runs from the top of the path down to the leaf, the only direction the checker
                // accepts. The anchor itself is not in path and is not checked.
                for (int i = n - 1; i >= 0; i--) {
                    checker.check(path[i], Collections.<String>emptySet());
                }
            }
            return TrustAnchorHelper.toArray(path, anchor);
        } catch (CertificateException e) {
            // TLSValidatorException is a CertificateException, so one thrown above leaves
            // unchanged instead of being wrapped again.
            throw e;
        } catch (CertPathValidatorException e) {
            // The constraint failure's message is kept, but the exception is not kept as cause.
            throw new TLSValidatorException(e.getMessage(), TLSValidatorException.T_ALGORITHM_DISABLED, null);
        } catch (Exception e) {
            throw new TLSValidatorException(e.getMessage(), e);
        }
    }
}
