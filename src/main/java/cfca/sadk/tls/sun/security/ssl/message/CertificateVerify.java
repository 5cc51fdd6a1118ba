package cfca.sadk.tls.sun.security.ssl.message;

import cfca.sadk.tls.pure.ISignature;
import cfca.sadk.tls.pure.impl.SM2Signature;
import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;
import cfca.sadk.tls.sun.security.ssl.ProtocolVersion;
import cfca.sadk.tls.sun.security.ssl.sec.HandshakeHash;
import cfca.sadk.tls.sun.security.ssl.sec.SignatureAndHashAlgorithm;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;

import javax.crypto.SecretKey;

/**
 * CertificateVerify: signature&lt;0..2^16-1&gt;, the client's SM2 signature (SM3withSM2, default
 * ID) over SM3 of the handshake messages before this one.
 */
public final class CertificateVerify extends HandshakeMessage {

    // SM3 of the handshake messages this signature covers
    private final byte[] handshakeDigest;

    private final byte[] signature;

    public CertificateVerify(ProtocolVersion protocolVersion, HandshakeHash handshakeHash, PrivateKey privateKey,
            SecretKey masterSecret) throws IOException {
        // The digest is fixed at this point, so this message must be built before it is added to
        // the handshake hash.
        handshakeDigest = handshakeHash.getFinishedHash();
        ISignature signer = new SM2Signature();
        signer.initSign(privateKey);
        // The signature covers the SM3 digest bytes, not the raw handshake messages.
        signer.update(handshakeDigest);
        signature = signer.sign();
    }

    /**
     * The digest is taken before this message enters the hash, which is why the hash is passed
     * in here.
     */
    public CertificateVerify(ProtocolVersion protocolVersion, HandshakeHash handshakeHash, HandshakeInStream input,
            Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs) throws IOException {
        handshakeDigest = handshakeHash.getFinishedHash();
        signature = input.getBytes16();
    }

    /**
     * The master secret is not part of the GMTLSv1.1 signature.
     */
    public boolean verify(PublicKey publicKey, SecretKey masterSecret) {
        // A new verifier each call, so verify can be called more than once.
        ISignature verifier = new SM2Signature();
        verifier.initVerify(publicKey);
        // Checks against the digest captured when the message was parsed, not the hash at call
        // time.
        verifier.update(handshakeDigest);
        return verifier.verify(signature);
    }

    @Override
    public int messageType() {
        return HandshakeType.ht_certificate_verify;
    }

    @Override
    int messageLength() {
        // The 2 is the length prefix of the signature.
        return 2 + signature.length;
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        s.putBytes16(signature);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('\n');
        builder.append("*** CertificateVerify, signature length: " + signature.length);
        builder.append("\n***");
        return builder.toString();
    }
}
