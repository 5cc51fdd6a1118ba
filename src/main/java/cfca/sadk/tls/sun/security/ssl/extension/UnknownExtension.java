package cfca.sadk.tls.sun.security.ssl.extension;

import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;

import java.io.IOException;

/**
 * An extension this provider does not use: kept as read, so the message length still adds up.
 */
final class UnknownExtension extends HelloExtension {

    private final byte[] data;

    UnknownExtension(HandshakeInStream s, int len, ExtensionType type) throws IOException {
        super(type);
        // len comes from a 2-byte field, so it is at most 65535.
        data = new byte[len];
        s.readFully(data);
    }

    @Override
    int length() {
        return 4 + data.length;
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        s.putInt16(type.id);
        // putBytes16 writes a 2-byte length before the data, so together with the type this comes
        // to 4 + data.length, matching length().
        s.putBytes16(data);
    }

    @Override
    public String toString() {
        return "Unsupported extension " + type + ", data length: " + data.length;
    }
}
