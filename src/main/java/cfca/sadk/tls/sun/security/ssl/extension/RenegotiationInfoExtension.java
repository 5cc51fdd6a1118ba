/*
 * Carries the renegotiated_connection bytes of the renegotiation_info extension, built either from
 * the two verify data arrays or from a received extension. They are encoded as a one-byte-length
 * vector behind the 4-byte extension header.
 */
package cfca.sadk.tls.sun.security.ssl.extension;

import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;
import cfca.sadk.tls.util.Hex;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * renegotiation_info: the verify data of the previous handshake, client's then server's; empty on
 * an initial handshake.
 */
public final class RenegotiationInfoExtension extends HelloExtension {

    private final byte[] renegotiatedConnection;

    public RenegotiationInfoExtension(byte[] clientVerifyData, byte[] serverVerifyData) {
        super(ExtensionType.EXT_RENEGOTIATION_INFO);
        // Client data comes first, then server data: two 12-byte values give a 24-byte field.
        renegotiatedConnection = new byte[clientVerifyData.length + serverVerifyData.length];
        System.arraycopy(clientVerifyData, 0, renegotiatedConnection, 0, clientVerifyData.length);
        System.arraycopy(serverVerifyData, 0, renegotiatedConnection, clientVerifyData.length, serverVerifyData.length);
    }

    RenegotiationInfoExtension(HandshakeInStream s, int len) throws IOException {
        super(ExtensionType.EXT_RENEGOTIATION_INFO);
        // getBytes8 takes the length byte and the data, so the declared extension length must be
        // one more than the data.
        renegotiatedConnection = s.getBytes8();
        if (len != renegotiatedConnection.length + 1) {
            throw new SSLProtocolException("Invalid " + type + " extension");
        }
    }

    public boolean isEmpty() {
        return renegotiatedConnection.length == 0;
    }

    public byte[] getData() {
        return renegotiatedConnection.clone();
    }

    @Override
    int length() {
        // 2 bytes of type, 2 bytes of length and 1 length byte for the vector; an empty field
        // encodes as 5 bytes.
        return 5 + renegotiatedConnection.length;
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        s.putInt16(type.id);
        s.putInt16(renegotiatedConnection.length + 1);
        s.putBytes8(renegotiatedConnection);
    }

    @Override
    public String toString() {
        return "Extension " + type + ", renegotiated_connection: "
                + (isEmpty() ? "<empty>" : Hex.hexify(renegotiatedConnection));
    }
}
