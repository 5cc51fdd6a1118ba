package cfca.sadk.tls.sun.security.ssl;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The record keys of one direction: MAC secret, cipher key and IV.
 */
public final class ConnectionKeys {

    /**
     * Not final, unlike the other two keys, because cleanMacKey clears it. A MAC made after that
     * call has no secret to use.
     */
    public SecretKey macSecret;

    public final SecretKey cipherKey;

    public final IvParameterSpec iv;

    ConnectionKeys(SecretKey macSecret, SecretKey cipherKey, IvParameterSpec iv) {
        this.macSecret = macSecret;
        this.cipherKey = cipherKey;
        this.iv = iv;
    }

    /**
     * Drops the MAC secret once a MAC has been made from it.
     */
    public void cleanMacKey() {
        macSecret = null;
    }
}
