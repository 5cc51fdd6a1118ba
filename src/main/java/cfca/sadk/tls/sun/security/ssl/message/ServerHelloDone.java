/*
 * Models the empty handshake message of type ht_server_hello_done, which has no body to read or
 * write.
 */
package cfca.sadk.tls.sun.security.ssl.message;

import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;

import java.io.IOException;

public final class ServerHelloDone extends HandshakeMessage {

    public ServerHelloDone() {}

    /**
     * Nothing is read from the stream, since the body length is zero.
     */
    public ServerHelloDone(HandshakeInStream s) { }

    @Override
    public int messageType() { return HandshakeType.ht_server_hello_done; }

    /**
     * Zero length, so the message is only its handshake header.
     */
    @Override
    int messageLength() { return 0; }

    @Override
    void send(HandshakeOutStream s) throws IOException { }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('\n');
        builder.append("*** ServerHelloDone");
        builder.append("\n***");
        return builder.toString();
    }
}
