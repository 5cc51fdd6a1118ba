/*
 * Two ClientKeyExchange bodies share one handshake type from the abstract base. CKEPKEA carries
 * the SM2-encrypted premaster secret for ECC_SM4_SM3. CKESM2DH carries the client's ephemeral SM2
 * point for ECDHE_SM4_SM3. Each subclass has a client-side constructor that builds the values to
 * send and a server-side one that reads them from the stream. messageLength and send then encode
 * the same stored byte arrays, and the premaster key or the parsed public key is what each exposes
 * to the caller.
 */
package cfca.sadk.tls.sun.security.ssl.message;

import cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import cfca.sadk.tls.pure.impl.SM2Encrypt;
import cfca.sadk.tls.pure.impl.SM2Helper;
import cfca.sadk.tls.sun.security.ssl.Debugger;
import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;
import cfca.sadk.tls.sun.security.ssl.ProtocolVersion;
import cfca.sadk.tls.sun.security.ssl.prf.TlsPremasterSecretParameters;
import cfca.sadk.tls.sun.security.ssl.sec.ECDHCrypt;
import cfca.sadk.tls.sun.security.ssl.sec.ECDHParams;
import cfca.sadk.tls.sun.security.ssl.sec.ECNamedCurve;
import cfca.sadk.tls.util.ECCurveType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;

/**
 * Base for the client key exchange variants; each subclass has its own body.
 */
public abstract class ClientKeyExchange extends HandshakeMessage {

    @Override
    public final int messageType() {
        return HandshakeType.ht_client_key_exchange; // 0x10, 16
    }

    /**
     * ECC_SM4_SM3: encrypted_pre_master&lt;0..2^16-1&gt;, the DER SM2 ciphertext of the 48-byte
     * premaster secret under the server's encryption key.
     */
    public static final class CKEPKEA extends ClientKeyExchange {

        public final SecretKey preMasterKey;

        private final byte[] encrypted;

        /**
         * Client side: a new premaster secret carrying the client's version, encrypted to the
         * server's encryption certificate key.
         */
        public CKEPKEA(ProtocolVersion clientVersion, SecureRandom generator, PublicKey encryptionKey) throws IOException {
            // Masking with 0xFF turns the signed version bytes into 0..255. The server-side check
            // compares the premaster's first two bytes against these same unsigned values.
            preMasterKey = new TlsPremasterSecretParameters(clientVersion.major & 0xFF, clientVersion.minor & 0xFF)
                    .generatePremasterkey(generator);
            try {
                encrypted = SM2Encrypt.INSTANCE.encrypt(encryptionKey, preMasterKey.getEncoded());
            } catch (RuntimeException e) {
                throw new SSLHandshakeException("Could not encrypt the premaster secret: " + e.getMessage());
            }
        }

        /**
         * Server side: a premaster secret that does not decrypt, is not 48 bytes or carries
         * another version than the client requested is replaced by a random one, so the
         * handshake fails at Finished without telling why.
         */
        public CKEPKEA(ProtocolVersion currentVersion, ProtocolVersion clientVersion, SecureRandom generator,
                HandshakeInStream input, int messageSize, PrivateKey privateKey) throws IOException {
            // The ciphertext is read with its 2-byte length prefix before any decryption is tried.
            encrypted = input.getBytes16();
            byte[] decrypted = null;
            try {
                decrypted = SM2Encrypt.INSTANCE.decrypt(privateKey, encrypted);
            } catch (RuntimeException e) {
                Debugger.handshaker.debug("Error decrypting the premaster secret: {}", e.getMessage());
            }
            int major = clientVersion.major & 0xFF;
            int minor = clientVersion.minor & 0xFF;
            // All three checks must pass. A 48-byte value whose second byte differs from
            // clientVersion.minor is treated the same as a failed decryption.
            if (decrypted != null && decrypted.length == 48
                    && (decrypted[0] & 0xFF) == major && (decrypted[1] & 0xFF) == minor) {
                preMasterKey = new TlsPremasterSecretParameters(major, minor, decrypted).generatePremasterkey();
            } else {
                // The random replacement still carries the client's version, so it has the same
                // shape as a genuine premaster.
                preMasterKey = new TlsPremasterSecretParameters(major, minor).generatePremasterkey(generator);
            }
        }

        @Override
        int messageLength() {
            // This is the 2-byte length prefix plus the SM2 ciphertext.
            return 2 + encrypted.length;
        }

        @Override
        void send(HandshakeOutStream s) throws IOException {
            s.putBytes16(encrypted);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append('\n');
            builder.append("*** ClientKeyExchange, SM2 PreMasterSecret");
            builder.append("\n***");
            return builder.toString();
        }
    }

    /**
     * ECDHE_SM4_SM3: ECParameters (named_curve, SM2) then the client's ephemeral point&lt;1..255&gt;.
     */
    public static final class CKESM2DH extends ClientKeyExchange {

        private final byte[] ecParametersBytes;

        private final byte[] pointBytes;

        private final ECPublicKey publicKey;

        public CKESM2DH(ECPublicKey publicKey) {
            this.publicKey = publicKey;
            // The ECParameters are encoded as a named curve, taken from the key's own domain
            // parameters.
            this.ecParametersBytes = ECDHParams.getECParametersBytes(publicKey.getParameters(), ECCurveType.named_curve);
            this.pointBytes = ECNamedCurve.encodePoint(publicKey.getQ(), publicKey.getParameters().getCurve());
        }

        /**
         * The point must lie on the SM2 curve, the curve of the server's ephemeral key ecdh.
         */
        public CKESM2DH(ECDHCrypt ecdh, HandshakeInStream input) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The first byte read is the curve type. readECParameters records the ECParameters
            // bytes in out, and those are what send writes back and messageLength counts.
            ECDHParams.readECParameters(out, input.getInt8(), input);
            ecParametersBytes = out.toByteArray();
            pointBytes = input.getBytes8();
            try {
                // Any runtime failure turning the point into an SM2 key, such as a point off the
                // curve, becomes a handshake exception.
                publicKey = SM2Helper.formPublicKey(pointBytes);
            } catch (RuntimeException e) {
                throw new SSLHandshakeException("Invalid ECDH client public key: " + e.getMessage());
            }
        }

        public ECPublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        int messageLength() {
            // The ECParameters bytes are stored whole with no prefix of their own. They are
            // followed by the point's 1-byte length prefix and the point itself.
            return ecParametersBytes.length + 1 + pointBytes.length;
        }

        @Override
        void send(HandshakeOutStream s) throws IOException {
            s.write(ecParametersBytes);
            s.putBytes8(pointBytes);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append('\n');
            builder.append("*** ECDHClientKeyExchange");
            builder.append("\nClient key: ").append(publicKey);
            builder.append("\n***");
            return builder.toString();
        }
    }
}
