/*
 * Frames every handshake message: write emits a 1-byte type and a 3-byte length taken from the
 * subclass's messageLength, then lets send write the body. messageLength must therefore equal
 * exactly the bytes that send writes.
 */
package cfca.sadk.tls.sun.security.ssl.message;

import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * A handshake message: type(1) length(3) then the body that each subclass writes.
 */
public abstract class HandshakeMessage {

    HandshakeMessage() {
    }

    public abstract int messageType();

    abstract int messageLength();

    abstract void send(HandshakeOutStream s) throws IOException;

    public final void write(HandshakeOutStream s) throws IOException {
        int len = messageLength();
        // The 3-byte length field holds at most 2^24 - 1 = 16777215.
        if (len >= 1 << 24) {
            throw new SSLException("Handshake message too big, type = " + messageType() + ", len = " + len);
        }
        s.write(messageType());
        s.putInt24(len);
        send(s);
    }
}
