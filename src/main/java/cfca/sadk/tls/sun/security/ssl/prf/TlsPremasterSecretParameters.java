/*
 * Holds the protocol version and an optional caller-supplied premaster secret of exactly 48 bytes.
 * When no secret is supplied, the generator creates a random one stamped with this version. Both
 * generatePremasterkey methods pass this object to the generator singleton, and the second lets
 * the caller choose the randomness source.
 */
package cfca.sadk.tls.sun.security.ssl.prf;

import cfca.sadk.tls.i18n.JSSEMessage;
import cfca.sadk.tls.pure.CryptoException;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

public final class TlsPremasterSecretParameters {
    private final TlsProtocolVersion versions;
    /**
     * Not final so the three-argument constructor can set it after delegating; null means
     * "generate randomly".
     */
    private byte[] encodedSecret;

    public TlsPremasterSecretParameters(int majorVersion, int minorVersion) {
        versions = new TlsProtocolVersion(majorVersion, minorVersion);
        this.encodedSecret = null;
    }

    public TlsPremasterSecretParameters(int majorVersion, int minorVersion, byte[] encodedSecret) {
        this(majorVersion, minorVersion);

        // The length must be exactly 48; null, 47 or 49 bytes throw IllegalArgumentException.
        // Versions are range-checked first by the delegated constructor.
        if (encodedSecret != null && encodedSecret.length == 48) {
            this.encodedSecret = encodedSecret.clone();
        } else {
            throw new IllegalArgumentException(
                    JSSEMessage.getMessage("cfca.sadk.tls.parameters.premasterSecretEncodedNotExactly"));
        }
    }

    public int getMajorVersion() {
        return versions.majorVersion;
    }

    public int getMinorVersion() {
        return versions.minorVersion;
    }

    public byte[] getEncodedSecret() {
        // Returns a copy so caller edits cannot change the stored secret; null passes through.
        return encodedSecret == null ? null : encodedSecret.clone();
    }

    public final SecretKey generatePremasterkey() throws CryptoException {
        return TlsPremasterSecretGenerator.INSTANCE.generatePremasterKey(this);
    }

    /**
     * A null random is allowed and falls back to a newly created secure source.
     */
    public final SecretKey generatePremasterkey(SecureRandom random) throws CryptoException {
        return TlsPremasterSecretGenerator.INSTANCE.generatePremasterKey(this, random);
    }
}
