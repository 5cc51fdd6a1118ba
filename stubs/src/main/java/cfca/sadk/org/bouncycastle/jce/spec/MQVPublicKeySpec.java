/* Stand-in for the MQV public key spec that older BouncyCastle releases had and 1.78 no longer
   ships: the peer's static and ephemeral public keys, here for the SM2 key exchange (written for
   this project from its callers). */
package cfca.sadk.org.bouncycastle.jce.spec;

import java.security.PublicKey;
import java.security.spec.KeySpec;

import org.bouncycastle.jce.interfaces.MQVPublicKey;

public class MQVPublicKeySpec implements KeySpec, MQVPublicKey {

    private static final long serialVersionUID = 1L;

    private final PublicKey staticKey;
    private final PublicKey ephemeralKey;

    public MQVPublicKeySpec(PublicKey staticKey, PublicKey ephemeralKey) {
        this.staticKey = staticKey;
        this.ephemeralKey = ephemeralKey;
    }

    public PublicKey getStaticKey() {
        return staticKey;
    }

    public PublicKey getEphemeralKey() {
        return ephemeralKey;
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
