/* Stand-in for the MQV private key spec that older BouncyCastle releases had and 1.78 no longer
   ships: holds a static private key and an ephemeral key pair, here for the SM2 key exchange
   (written for this project from its callers). */
package cfca.sadk.org.bouncycastle.jce.spec;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;

import org.bouncycastle.jce.interfaces.MQVPrivateKey;

public class MQVPrivateKeySpec implements KeySpec, MQVPrivateKey {

    private static final long serialVersionUID = 1L;

    private final PrivateKey staticPrivateKey;
    private final PrivateKey ephemeralPrivateKey;
    private final PublicKey ephemeralPublicKey;

    public MQVPrivateKeySpec(PrivateKey staticPrivateKey, PrivateKey ephemeralPrivateKey,
            PublicKey ephemeralPublicKey) {
        this.staticPrivateKey = staticPrivateKey;
        this.ephemeralPrivateKey = ephemeralPrivateKey;
        this.ephemeralPublicKey = ephemeralPublicKey;
    }

    public PrivateKey getStaticPrivateKey() {
        return staticPrivateKey;
    }

    public PrivateKey getEphemeralPrivateKey() {
        return ephemeralPrivateKey;
    }

    public PublicKey getEphemeralPublicKey() {
        return ephemeralPublicKey;
    }

    public String getAlgorithm() {
        return "ECMQV";
    }

    /** A spec only: it has no encoding. */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
