package cfca.sadk.tls.sun.security.ssl.prf;

import javax.crypto.SecretKey;

/**
 * The 48-byte master secret.
 */
public final class TlsMasterSecretKey implements SecretKey {

    private static final long serialVersionUID = -2315093267542063470L;

    private final byte[] key;

    // the premaster's version, as TlsMasterSecretGenerator hands it in, is not kept
    TlsMasterSecretKey(byte[] key, int majorVersion, int minorVersion) {
        // The array is kept without a copy, so the caller must not change it afterwards.
        this.key = key;
    }

    @Override
    public String getAlgorithm() {
        return "TlsMasterSecret";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        // Returns a copy, so callers cannot change the stored secret.
        return key.clone();
    }
}
