/*
 * Holds the ClientHello fields, either set from the client's chosen values or parsed in wire
 * order: version, random, session ID, cipher suites, compression methods, then optional
 * extensions. messageLength sums the encoded sizes of exactly the fields that send writes, in the
 * same order. The parsing constructor also uses that sum to decide whether an extensions block
 * follows the fixed fields. The extensions field is public and starts empty, so a caller can add
 * extensions before write and messageLength will count them.
 */
package cfca.sadk.tls.sun.security.ssl.message;

import cfca.sadk.tls.sun.security.ssl.CipherSuiteList;
import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;
import cfca.sadk.tls.sun.security.ssl.ProtocolVersion;
import cfca.sadk.tls.sun.security.ssl.RandomCookie;
import cfca.sadk.tls.sun.security.ssl.SessionId;
import cfca.sadk.tls.sun.security.ssl.extension.HelloExtensions;
import cfca.sadk.tls.util.Hex;

import java.io.IOException;

public final class ClientHello extends HandshakeMessage {

    // only the null compression method is offered
    private static final byte[] NULL_COMPRESSION = new byte[] { 0 };

    private final ProtocolVersion clientVersion;
    private final RandomCookie clientRandom;
    private final SessionId sessionId;
    private final CipherSuiteList cipherSuites;
    private final byte[] compressionMethods;

    /**
     * It starts empty. The parsing constructor relies on that, since it computes messageLength
     * before any extensions are read.
     */
    public HelloExtensions extensions = new HelloExtensions();

    public ClientHello(RandomCookie random, ProtocolVersion version, SessionId sessionId, CipherSuiteList cipherSuites) {
        this.clientVersion = version;
        this.clientRandom = random;
        this.sessionId = sessionId;
        this.cipherSuites = cipherSuites;
        this.compressionMethods = NULL_COMPRESSION;
    }

    /*
     * Parse a ClientHello; extensions are read only when the message is longer than its fixed
     * part.
     */
    public ClientHello(HandshakeInStream s, int messageLength) throws IOException {
        clientVersion = ProtocolVersion.decodedFrom(s);
        clientRandom = new RandomCookie(s);
        sessionId = new SessionId(s);
        cipherSuites = new CipherSuiteList(s);
        compressionMethods = s.getBytes8();
        // extensions holds nothing yet, so messageLength() here covers the parsed fields plus the
        // empty extensions' length. A header length that differs is taken to mean that extensions
        // follow.
        if (messageLength() != messageLength) {
            extensions.decodedFrom(s);
        }
    }

    public ProtocolVersion getClientVersion() {
        return clientVersion;
    }

    public RandomCookie getClientRandom() {
        return clientRandom;
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    public CipherSuiteList getCipherSuites() {
        return cipherSuites;
    }

    @Override
    public int messageType() {
        return HandshakeType.ht_client_hello;
    }

    @Override
    int messageLength() {
        // There are two bytes per suite, plus one length byte for the session ID and two for the
        // suite list. A 32-byte session ID and 3 suites give 34 + 33 + 8 + 2 = 77 before
        // extensions.
        return 2 + 32                                  // version + random
             + 1 + sessionId.length()                  // session ID
             + 2 + (cipherSuites.size() << 1)          // cipher suites
             + 1 + compressionMethods.length           // compression methods
             + extensions.length();                    // extensions
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        // This order must match both the parse order in the constructor and the sum in
        // messageLength.
        s.putOpaque(clientVersion);
        s.putOpaque(clientRandom);
        s.putOpaque(sessionId);
        cipherSuites.send(s);
        s.putBytes8(compressionMethods);
        s.putOpaque(extensions);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('\n');
        builder.append("*** ClientHello, " + clientVersion);
        builder.append("\nRandomCookie:  ");
        builder.append(clientRandom);
        builder.append("\nSession ID:  ");
        builder.append(sessionId);
        builder.append("\nCipher Suites: " + cipherSuites);
        builder.append("\nCompression Methods:  { " + Hex.hexify(compressionMethods) + " }");
        builder.append(extensions);
        builder.append("\n***");
        return builder.toString();
    }
}
