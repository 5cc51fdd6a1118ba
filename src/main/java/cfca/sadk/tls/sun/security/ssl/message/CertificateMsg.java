/*
 * Encodes and decodes the Certificate handshake message. Building from certificates encodes each
 * one once and sums the length, so messageLength and send always agree. Parsing reads
 * length-prefixed DER blocks into X509Certificate objects while keeping the received bytes. chain
 * returns a copy, so callers cannot change the stored array.
 */
package cfca.sadk.tls.sun.security.ssl.message;

import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;
import cfca.sadk.tls.sun.security.ssl.sec.JSSEJCE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * Certificate: certificate_list&lt;0..2^24-1&gt; of DER certificates, each with a 3-byte length.
 * Under GMTLSv1.1 the signing chain comes first, then the encryption chain.
 */
public final class CertificateMsg extends HandshakeMessage {

    private final X509Certificate[] chain;

    private final List<byte[]> encodedChain;

    private final int messageLength;

    public CertificateMsg(X509Certificate[] certs) throws IOException {
        chain = certs.clone();
        encodedChain = new ArrayList<byte[]>(chain.length);
        // Starts at 3 for the list length; each certificate adds its own 3-byte length and its DER
        // bytes, so 500- and 600-byte certificates give 3 + 503 + 603 = 1109.
        int length = 3;
        try {
            for (X509Certificate cert : chain) {
                byte[] encoded = cert.getEncoded();
                encodedChain.add(encoded);
                length += 3 + encoded.length;
            }
        } catch (CertificateEncodingException e) {
            throw new IOException("Could not encode certificates", e);
        }
        messageLength = length;
    }

    public CertificateMsg(HandshakeInStream input) throws IOException {
        int chainLen = input.getInt24();
        // The declared list length is checked against the bytes left before any certificate is
        // read.
        if (chainLen > input.available()) {
            throw new SSLProtocolException("Not enough data to fill declared vector size");
        }
        List<X509Certificate> certs = new ArrayList<X509Certificate>(3);
        encodedChain = new ArrayList<byte[]>(3);
        messageLength = chainLen + 3;
        try {
            CertificateFactory cf = JSSEJCE.getCertificateFactory();
            while (chainLen > 0) {
                byte[] encoded = input.getBytes24();
                // Each entry uses 3 length bytes plus its data. If the last entry runs past the
                // declared length, chainLen turns negative, the loop ends and the check below
                // rejects the message.
                chainLen -= 3 + encoded.length;
                encodedChain.add(encoded);
                certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded)));
            }
        } catch (CertificateException e) {
            // Parsing failures become protocol errors with the original exception kept as the
            // cause.
            throw (SSLProtocolException) new SSLProtocolException(e.getMessage()).initCause(e);
        }
        if (chainLen != 0) {
            throw new SSLProtocolException("Invalid certificate chain length");
        }
        chain = certs.toArray(new X509Certificate[0]);
    }

    public X509Certificate[] chain() {
        return chain.clone();
    }

    @Override
    public int messageType() {
        return HandshakeType.ht_certificate;
    }

    @Override
    int messageLength() {
        return messageLength;
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        // The list length excludes its own 3 bytes, so 1109 is written as 1106.
        s.putInt24(messageLength - 3);
        for (byte[] encoded : encodedChain) {
            s.putBytes24(encoded);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('\n');
        builder.append("*** Certificate chain");
        for (int i = 0; i < chain.length; i++) {
            builder.append("\nchain [" + i + "] = " + chain[i].getSubjectX500Principal());
        }
        builder.append("\n***");
        return builder.toString();
    }
}
