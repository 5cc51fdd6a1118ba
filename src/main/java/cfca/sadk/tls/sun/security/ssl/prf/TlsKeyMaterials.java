package cfca.sadk.tls.sun.security.ssl.prf;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The keys cut from the key block, for the client and the server direction.
 */
public final class TlsKeyMaterials {

    /**
     * Public, mutable fields that stay null until the key block is cut.
     */
    public SecretKey clientMacKey;

    public SecretKey serverMacKey;

    public SecretKey clientCipherKey;

    public SecretKey serverCipherKey;

    public IvParameterSpec clientIv;

    public IvParameterSpec serverIv;
}
