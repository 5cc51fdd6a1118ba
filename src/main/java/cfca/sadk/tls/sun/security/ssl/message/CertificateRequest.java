/*
 * Builds and parses the CertificateRequest body. The sending constructor fixes the certificate
 * types to the single SM2 signing type and stores the DER subject name of each given CA
 * certificate. The parsing constructor reads the type vector, then walks the authority list until
 * its declared byte length is used up. messageLength and send work from the same stored arrays:
 * send derives the authorities' length prefix from messageLength, so the two must stay in step.
 * getAuthorities turns the raw names into X500Principal objects only when it is called.
 */
package cfca.sadk.tls.sun.security.ssl.message;

import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;
import cfca.sadk.tls.sun.security.ssl.ProtocolVersion;
import cfca.sadk.tls.sun.security.ssl.sec.KeyExchangeAlgorithm;
import cfca.sadk.tls.sun.security.ssl.sec.SignatureAndHashAlgorithm;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * CertificateRequest: certificate_types&lt;1..255&gt; then certificate_authorities&lt;0..2^16-1&gt;,
 * each a DER name with a 2-byte length. GMTLSv1.1 sends no signature algorithms.
 */
public final class CertificateRequest extends HandshakeMessage {

    // certificate type of an SM2 signing key
    static final int cct_ecdsa_sign = 64;

    /**
     * One shared array, and every sending instance's types refers to it, so it must not be changed
     * in place.
     */
    private static final byte[] TYPES_SM2 = { (byte) cct_ecdsa_sign };

    private final byte[] types;

    /**
     * Raw DER names, one per CA, kept in the order given or read.
     */
    private final List<byte[]> authorities;

    public CertificateRequest(X509Certificate[] ca, KeyExchangeAlgorithm keyExchange,
            Collection<SignatureAndHashAlgorithm> signAlgs, ProtocolVersion protocolVersion) {
        types = TYPES_SM2;
        // A null ca array gives an empty list, which the <0..2^16-1> range allows.
        authorities = new ArrayList<byte[]>(ca == null ? 0 : ca.length);
        if (ca != null) {
            for (X509Certificate cert : ca) {
                authorities.add(cert.getSubjectX500Principal().getEncoded());
            }
        }
    }

    public CertificateRequest(HandshakeInStream input, ProtocolVersion protocolVersion) throws IOException {
        types = input.getBytes8();
        // len is the byte count of the whole authorities vector. Each entry costs its name plus a
        // 2-byte prefix, so names of 30 and 40 bytes use up 32 + 42 = 74.
        int len = input.getInt16();
        authorities = new ArrayList<byte[]>();
        while (len > 0) {
            byte[] name = input.getBytes16();
            authorities.add(name);
            len -= name.length + 2;
        }
        // If the last name runs past the declared total, len ends negative and the message is
        // rejected. A declared length of 0 gives an empty list.
        if (len != 0) {
            throw new SSLProtocolException("Bad CertificateRequest DN length");
        }
    }

    /**
     * The CA names the server accepts; a name that does not parse is a protocol error.
     */
    public X500Principal[] getAuthorities() throws SSLProtocolException {
        X500Principal[] principals = new X500Principal[authorities.size()];
        try {
            for (int i = 0; i < principals.length; i++) {
                principals[i] = new X500Principal(authorities.get(i));
            }
        } catch (IllegalArgumentException e) {
            // The cast is needed because initCause returns a plain Throwable.
            throw (SSLProtocolException) new SSLProtocolException("Bad CertificateRequest DN").initCause(e);
        }
        return principals;
    }

    @Override
    public int messageType() {
        return HandshakeType.ht_certificate_request;
    }

    @Override
    int messageLength() {
        // This is the 1-byte type prefix, the types, and the 2-byte authorities prefix. One type
        // and no names gives 4.
        int len = 1 + types.length + 2;
        for (byte[] name : authorities) {
            len += 2 + name.length;
        }
        return len;
    }

    @Override
    void send(HandshakeOutStream output) throws IOException {
        output.putBytes8(types);
        // The authorities length is the total minus the 1-byte and 2-byte prefixes (3) and the
        // types. One type and one 30-byte name: 4 + 32 = 36, then 36 - 3 - 1 = 32.
        output.putInt16(messageLength() - 3 - types.length);
        for (byte[] name : authorities) {
            output.putBytes16(name);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('\n');
        builder.append("*** CertificateRequest");
        // Only the number of type bytes is printed, under the ECDSA_SIGN label, not their values.
        builder.append("\nCert Types: ECDSA_SIGN x " + types.length);
        builder.append("\nCert Authorities: " + authorities.size());
        builder.append("\n***");
        return builder.toString();
    }
}
