/*
 * Immutable bundle of the inputs for master-secret derivation. The constructor checks the hash
 * settings and randoms through TlsKeyMaterialsTools, rejects a null premaster, and range-checks
 * the versions through TlsProtocolVersion. Both random arrays are copied on the way in and on
 * every read, so callers cannot alter stored state. generateMasterKey passes this object to the
 * generator singleton, which also enforces the RAW format and the supported version.
 */
package cfca.sadk.tls.sun.security.ssl.prf;

import cfca.sadk.tls.i18n.JSSEMessage;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

public final class TlsMasterSecretParameters {

    /**
     * The key object is stored as given; only the random arrays are copied.
     */
    private final SecretKey     premasterSecret;
    private final TlsProtocolVersion versions;
    private final byte[] clientRandom;
    private final byte[] serverRandom;
    private final HashPRF prfHashParameters;

    public TlsMasterSecretParameters( final SecretKey premasterSecret, final int majorVersion,
            final int minorVersion, final byte[] clientRandom, final byte[] serverRandom, final HashPRF hashPRF) {

        TlsKeyMaterialsTools.checkParameters(hashPRF, clientRandom, serverRandom);
        checkParameters(premasterSecret);

        this.premasterSecret = premasterSecret;
        // Throws IllegalArgumentException if either part lies outside 0..255.
        this.versions = new TlsProtocolVersion(majorVersion, minorVersion);
        // Copies the arrays so later changes to the caller's arrays do not alter the derived
        // secret.
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
        this.prfHashParameters = hashPRF;
    }

    private static void checkParameters(SecretKey premasterSecret) {
        if (premasterSecret == null) {
            throw new IllegalArgumentException(
                    JSSEMessage.getMessage("cfca.sadk.tls.parameters.notInitialized", "premasterSecret"));
        }
    }

    public SecretKey getPremasterSecret() {
        return premasterSecret;
    }

    public int getMajorVersion() {
        return versions.majorVersion;
    }

    public int getMinorVersion() {
        return versions.minorVersion;
    }

    /**
     * Each call returns a new copy.
     */
    public byte[] getClientRandom() {
        return clientRandom.clone();
    }
    public byte[] getServerRandom() {
        return serverRandom.clone();
    }

    public String getPRFHashAlg() {
        return prfHashParameters.prfHashAlg;
    }

    public int getPRFHashLength() {
        return prfHashParameters.prfHashLength;
    }

    public int getPRFBlockSize() {
        return prfHashParameters.prfBlockSize;
    }

    public HashPRF getPrfHashParameters() {
        return prfHashParameters;
    }

    /**
     * The generator rejects a non-RAW premaster and any version other than TLS11SM, even though
     * construction accepts any version in 0..255.
     */
    public final SecretKey generateMasterKey() throws GeneralSecurityException {
        return TlsMasterSecretGenerator.INSTANCE.generateMasterKey(this);
    }
}
