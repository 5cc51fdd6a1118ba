/*
 * Holds the single SM3withSM2 signature-and-hash pair as a constant. The private constructor keeps
 * other code from making more instances, so reference comparison against SM3withSM2 works.
 * getSupportedAlgorithms returns a one-element list of it.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import java.util.Collection;
import java.util.Collections;

/**
 * Signature and hash pairs; SM3withSM2 is the only one GMTLSv1.1 uses.
 */
public final class SignatureAndHashAlgorithm {

    public static final SignatureAndHashAlgorithm SM3withSM2 = new SignatureAndHashAlgorithm("SM3withSM2");

    private final String algorithm;

    private SignatureAndHashAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithmName() {
        return algorithm;
    }

    public static Collection<SignatureAndHashAlgorithm> getSupportedAlgorithms() {
        // singletonList is immutable, so callers cannot add pairs to it.
        return Collections.singletonList(SM3withSM2);
    }

    @Override
    public String toString() {
        return algorithm;
    }
}
