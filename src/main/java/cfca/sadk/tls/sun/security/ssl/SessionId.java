/*
 * Holds a session id as a byte array that no caller can change: each constructor fills or copies
 * its own array and getId hands out a copy. equals and hashCode both work on the byte contents, so
 * two ids with the same bytes are equal and hash alike.
 */
package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.util.Hex;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/**
 * A session identifier of 0 to 32 bytes; an empty one marks a session that cannot be resumed.
 */
public final class SessionId {

    static final int MAX_LENGTH = 32;

    private final byte[] sessionId;

    /**
     * A fresh id always takes the full 32 random bytes.
     */
    SessionId(SecureRandom generator) {
        sessionId = new byte[MAX_LENGTH];
        generator.nextBytes(sessionId);
    }

    SessionId(byte[] sessionId) {
        this.sessionId = sessionId.clone();
    }

    /**
     * The id is read with getBytes8 from the handshake stream; one longer than 32 bytes is a
     * protocol error.
     */
    public SessionId(HandshakeInStream in) throws IOException {
        sessionId = in.getBytes8();
        if (sessionId.length > MAX_LENGTH) {
            throw new SSLProtocolException("Invalid session id length: " + sessionId.length);
        }
    }

    public int length() {
        return sessionId.length;
    }

    public byte[] getId() {
        return sessionId.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SessionId && MessageDigest.isEqual(sessionId, ((SessionId) obj).sessionId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(sessionId);
    }

    @Override
    public String toString() {
        return "{" + Hex.hexify(sessionId) + "}";
    }
}
