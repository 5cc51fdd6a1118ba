package cfca.sadk.tls.sun.security.ssl.prf;

import javax.crypto.SecretKey;

/**
 * The 48-byte master secret, with the version read from the premaster secret (-1 when unknown).
 */
public final class TlsMasterSecretKey implements SecretKey {

    private static final long serialVersionUID = -2315093267542063470L;

    private final byte[] key;
    private final int majorVersion;
    private final int minorVersion;

    TlsMasterSecretKey(byte[] key, int majorVersion, int minorVersion) {
        this.key = key;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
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
        return key.clone();
    }
}
