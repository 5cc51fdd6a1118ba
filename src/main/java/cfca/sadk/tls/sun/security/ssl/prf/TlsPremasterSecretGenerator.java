/*
 * Builds the premaster secret as a SecretKey tagged "TlsPremasterSecret". If the parameters supply
 * 48 encoded bytes, they are used unchanged. Otherwise 48 random bytes are drawn and their first
 * two bytes are overwritten with the major and minor version, which TlsMasterSecretGenerator reads
 * back.
 */
package cfca.sadk.tls.sun.security.ssl.prf;

import cfca.sadk.tls.i18n.JSSEMessage;
import cfca.sadk.tls.sun.security.ssl.sec.SecureRandoms;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class TlsPremasterSecretGenerator {
    static final TlsPremasterSecretGenerator INSTANCE = new TlsPremasterSecretGenerator();

    private TlsPremasterSecretGenerator() {
        // empty
    }

    SecretKey generatePremasterKey(TlsPremasterSecretParameters params) {
        // A null random makes the other overload create a fresh SecureRandoms.newSecure instance.
        return generatePremasterKey(params, null);
    }

    SecretKey generatePremasterKey(TlsPremasterSecretParameters params, SecureRandom random) {
        if (params == null) {
            throw new IllegalArgumentException(
                    JSSEMessage.getMessage("cfca.sadk.tls.parameters.notInitialized", "TlsPremasterSecretParameters"));
        }

        // Supplied bytes keep their own first two bytes; only generated secrets get the version
        // written in.
        byte[] keyBytes = params.getEncodedSecret();
        if (keyBytes == null) {
            if (random == null) {
                random = SecureRandoms.newSecure();
            }

            keyBytes = new byte[48];
            random.nextBytes(keyBytes);
            // The casts keep the low 8 bits, which loses nothing because TlsProtocolVersion limits
            // both parts to 0..255.
            keyBytes[0] = (byte) params.getMajorVersion();
            keyBytes[1] = (byte) params.getMinorVersion();
        }

        return new SecretKeySpec(keyBytes, "TlsPremasterSecret");
    }


}
