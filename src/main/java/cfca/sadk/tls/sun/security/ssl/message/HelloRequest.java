/*
 * Models the body-less handshake message of type ht_hello_request: it reports length zero and
 * neither reads nor writes any bytes.
 */
package cfca.sadk.tls.sun.security.ssl.message;

import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;

import java.io.IOException;

public final class HelloRequest extends HandshakeMessage {

    public HelloRequest() { }

    /**
     * The parsing constructor consumes nothing from the stream, which matches the zero body
     * length.
     */
    public HelloRequest(HandshakeInStream in) throws IOException {
        // nothing to do
    }

    @Override
    public int messageType() { return HandshakeType.ht_hello_request; }

    /**
     * A zero length means only the handshake header surrounds this message.
     */
    @Override
    int messageLength() { return 0; }

    @Override
    void send(HandshakeOutStream out) throws IOException {
        // nothing to do
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('\n');
        builder.append("*** HelloRequest (empty)");
        builder.append("\n***");
        return builder.toString();
    }
}
