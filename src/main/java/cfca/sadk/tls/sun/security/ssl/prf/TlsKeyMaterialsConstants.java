package cfca.sadk.tls.sun.security.ssl.prf;

import java.nio.charset.StandardCharsets;

/**
 * PRF labels. The master secret and key expansion labels are kept as bytes for doTLS12PRF; the
 * Finished labels as strings for TlsPrfParameters.
 */
public interface TlsKeyMaterialsConstants {

    /**
     * ASCII bytes with no terminator. Any change alters every derived key and breaks agreement
     * with the peer.
     */
    byte[] LABEL_MASTER_SECRET = "master secret".getBytes(StandardCharsets.US_ASCII);

    byte[] LABEL_KEY_EXPANSION = "key expansion".getBytes(StandardCharsets.US_ASCII);

    String LABEL_CLIENT_FINISHED = "client finished";

    String LABEL_SERVER_FINISHED = "server finished";
}
