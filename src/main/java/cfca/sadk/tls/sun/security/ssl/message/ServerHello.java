/*
 * Holds, parses and writes the server's hello handshake message, made up of protocol version,
 * 32-byte random, session ID, cipher suite, compression method and optional extensions. One
 * constructor builds it from chosen values and the other decodes it from a HandshakeInStream. send
 * writes the fields in the same order the parsing constructor reads them. messageLength both sizes
 * the encoded body and, during parsing, decides whether extensions follow.
 */
package cfca.sadk.tls.sun.security.ssl.message;

import cfca.sadk.tls.sun.security.ssl.CompressionMethod;
import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;
import cfca.sadk.tls.sun.security.ssl.ProtocolVersion;
import cfca.sadk.tls.sun.security.ssl.RandomCookie;
import cfca.sadk.tls.sun.security.ssl.SessionId;
import cfca.sadk.tls.sun.security.ssl.extension.HelloExtensions;
import cfca.sadk.tls.sun.security.ssl.sec.CipherSuite;

import java.io.IOException;

public final class ServerHello extends HandshakeMessage {

    // fields
    private final ProtocolVersion serverVersion;
    private final RandomCookie serverRandom;
    private final SessionId sessionId;
    private final CipherSuite cipherSuite;
    /**
     * Starts as a NULL compression method so the value-based constructor can set just its numeric
     * value.
     */
    private CompressionMethod compressionMethod = new CompressionMethod(CompressionMethod.NULL);

    /**
     * Public and non-final; it defaults to an empty set so messageLength and send work even when
     * no extensions were added or parsed.
     */
    public HelloExtensions extensions = new HelloExtensions();

    public ServerHello(ProtocolVersion version, RandomCookie random,
            SessionId sessionId, CipherSuite cipherSuite, int compression) {
        this.serverVersion = version;
        this.serverRandom = random;
        this.sessionId = sessionId;
        this.cipherSuite = cipherSuite;
        // Changes the value of the default CompressionMethod created by the field initializer
        // instead of building a new one.
        this.compressionMethod.value = compression;
    }

    /*
     * Parse a ServerHello from the handshake input stream; extensions
     * are read only when the message is longer than its fixed part.
     */
    public ServerHello(HandshakeInStream s, int messageLength) throws IOException {
        serverVersion = ProtocolVersion.decodedFrom(s);
        serverRandom = new RandomCookie(s);
        sessionId = new SessionId(s);
        cipherSuite = CipherSuite.decodedFrom(s);
        compressionMethod = new CompressionMethod(s);

        // This must run after sessionId is decoded, because messageLength() reads it, and while
        // extensions is still the empty default, so the computed size covers only the fixed part.
        // For example, a 32-byte session ID gives 2+32+1+32+2+1 = 70 plus the empty extensions'
        // length; if the given length matches, nothing else is read.
        if (messageLength() == messageLength) {
            // no extensions
        } else {
            // A fresh container is filled from the stream, replacing the empty default.
            extensions = new HelloExtensions();
            extensions.decodedFrom(s);
        }
    }

    public final ProtocolVersion getServerVersion() {
        return this.serverVersion;
    }

    public final RandomCookie getServerRandom() {
        return this.serverRandom;
    }

    public final SessionId getSessionId() {
        return this.sessionId;
    }

    public final CipherSuite getCipherSuite() {
        return this.cipherSuite;
    }

    public final CompressionMethod getCompressionMethod() {
        return this.compressionMethod;
    }

    @Override
    public int messageType() {
        return HandshakeType.ht_server_hello;
    }

    @Override
    int messageLength() {
        // The extra 1 before sessionId.length() is its length prefix byte.
        return 2 + 32                      // version + random
             + 1 + sessionId.length()      // session ID
             + 2                           // cipher suite
             + 1                           // compression method
             + extensions.length();        // extensions
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        // The write order must match the read order in the parsing constructor; changing one
        // requires changing the other.
        s.putOpaque(serverVersion);
        s.putOpaque(serverRandom);
        s.putOpaque(sessionId);
        s.putOpaque(cipherSuite);
        s.putOpaque(compressionMethod);
        s.putOpaque(extensions);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('\n');
        builder.append("*** ServerHello, " + serverVersion );
        builder.append("\nRandomCookie:  ");
        builder.append(serverRandom);
        builder.append("\nSession ID:  ");
        builder.append(sessionId);
        builder.append("\nCipher Suite: " + cipherSuite);
        builder.append("\nCompression Method: " + compressionMethod);
        builder.append(extensions);
        builder.append("\n***");
        return builder.toString();
    }
}
