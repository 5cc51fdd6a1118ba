/*
 * An ordered list of cipher suites without duplicates, which the handshake uses to offer and
 * compare suites. It can be built from suite objects, from configured names, or from the two-byte
 * IDs in a ClientHello. Only the constructor that takes names rejects duplicates and disallowed
 * suites; the wire constructor keeps every ID it reads. send writes the list back out as the
 * length-prefixed ID vector.
 */
package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.sun.security.ssl.sec.CipherSuite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * An ordered list of cipher suites, most preferred first.
 */
public final class CipherSuiteList {

    private final List<CipherSuite> cipherSuites;

    CipherSuiteList(Collection<CipherSuite> cipherSuites) {
        // The list is copied, so later changes to the source collection do not reach this list.
        this.cipherSuites = new ArrayList<CipherSuite>(cipherSuites);
    }

    /**
     * Every name must be a suite this provider supports.
     */
    CipherSuiteList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("CipherSuites may not be null");
        }
        cipherSuites = new ArrayList<CipherSuite>(names.length);
        for (String name : names) {
            CipherSuite suite = CipherSuite.valueOf(name);
            // A name whose suite has allowed set to false stops construction with an exception;
            // the list is never left half-filled.
            if (!suite.allowed) {
                throw new IllegalArgumentException("Unsupported CipherSuite: " + name);
            }
            // Duplicates are dropped and the first position is kept, so the names [A, B, A] give
            // the list [A, B].
            if (!cipherSuites.contains(suite)) {
                cipherSuites.add(suite);
            }
        }
    }

    /**
     * Reads cipher_suites&lt;2..2^16-2&gt;; unknown ids are kept as unknown suites.
     */
    public CipherSuiteList(HandshakeInStream in) throws IOException {
        byte[] bytes = in.getBytes16();
        // Each suite ID takes two bytes, so an odd length cannot be split. Six bytes, for example,
        // give three suites.
        if ((bytes.length & 1) != 0) {
            throw new SSLProtocolException("Invalid ClientHello message");
        }
        cipherSuites = new ArrayList<CipherSuite>(bytes.length >> 1);
        for (int i = 0; i < bytes.length; i += 2) {
            // Big-endian: bytes 0xE0 0x13 form the ID 0xE013. The masking stops a sign-extended
            // byte from corrupting the high bits.
            cipherSuites.add(CipherSuite.valueOf(((bytes[i] & 0xFF) << 8) | (bytes[i + 1] & 0xFF)));
        }
    }

    public boolean contains(CipherSuite suite) {
        return cipherSuites.contains(suite);
    }

    public int size() {
        return cipherSuites.size();
    }

    public Collection<CipherSuite> collection() {
        // A read-only view over the live list; callers can read it but cannot reorder it.
        return Collections.unmodifiableList(cipherSuites);
    }

    String[] toStringArray() {
        String[] names = new String[cipherSuites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cipherSuites.get(i).name;
        }
        return names;
    }

    public void send(HandshakeOutStream s) throws IOException {
        // The vector's length prefix counts bytes, which is twice the number of suites: three
        // suites write 6.
        s.putInt16(cipherSuites.size() << 1);
        for (CipherSuite suite : cipherSuites) {
            s.putOpaque(suite);
        }
    }

    @Override
    public String toString() {
        return cipherSuites.toString();
    }
}
