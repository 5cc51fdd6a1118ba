/*
 * Computes and checks the Finished verify data. The sending constructor derives 12 bytes from the
 * master secret, the sender's label and the handshake hash, using the suite's PRF hash. The
 * receiving constructor reads exactly 12 bytes, and verify recomputes them from this side's hash
 * and compares. One private getFinished serves both paths, and the sender argument picks the
 * label, so checking the peer's message needs the peer's sender constant.
 */
package cfca.sadk.tls.sun.security.ssl.message;

import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;
import cfca.sadk.tls.sun.security.ssl.ProtocolVersion;
import cfca.sadk.tls.sun.security.ssl.prf.TlsKeyMaterialsConstants;
import cfca.sadk.tls.sun.security.ssl.prf.TlsPrfParameters;
import cfca.sadk.tls.sun.security.ssl.sec.CipherSuite;
import cfca.sadk.tls.sun.security.ssl.sec.HandshakeHash;
import cfca.sadk.tls.util.Hex;

import java.io.IOException;
import java.security.MessageDigest;

import javax.crypto.SecretKey;

/**
 * Finished: verify_data = PRF(master_secret, finished_label, SM3(handshake_messages))[12].
 */
public final class Finished extends HandshakeMessage {

    public static final int CLIENT = 1;

    public static final int SERVER = 2;

    private static final int VERIFY_DATA_LENGTH = 12;

    private final CipherSuite cipherSuite;

    private final byte[] verifyData;

    public Finished(ProtocolVersion protocolVersion, HandshakeHash handshakeHash, int sender, SecretKey master,
            CipherSuite cipherSuite) {
        this.cipherSuite = cipherSuite;
        this.verifyData = getFinished(handshakeHash, sender, master);
    }

    public Finished(ProtocolVersion protocolVersion, HandshakeInStream input, CipherSuite cipherSuite) throws IOException {
        this.cipherSuite = cipherSuite;
        // The body is a bare 12 bytes with no length prefix, read in full from the stream.
        this.verifyData = new byte[VERIFY_DATA_LENGTH];
        input.readFully(verifyData);
    }

    /**
     * Checks the received verify data against the one computed from this side's hash.
     */
    public boolean verify(HandshakeHash handshakeHash, int sender, SecretKey master) {
        // MessageDigest.isEqual compares the whole arrays without stopping at the first differing
        // byte. It returns false when the lengths differ.
        return MessageDigest.isEqual(getFinished(handshakeHash, sender, master), verifyData);
    }

    private byte[] getFinished(HandshakeHash handshakeHash, int sender, SecretKey master) {
        // Any value other than CLIENT, including SERVER or an unknown number, selects the server
        // label.
        String label = sender == CLIENT ? TlsKeyMaterialsConstants.LABEL_CLIENT_FINISHED
                : TlsKeyMaterialsConstants.LABEL_SERVER_FINISHED;
        TlsPrfParameters params = new TlsPrfParameters(master, label, handshakeHash.getFinishedHash(),
                VERIFY_DATA_LENGTH, cipherSuite.prfAlg);
        return params.generateKey().getEncoded();
    }

    public byte[] getVerifyData() {
        // A copy is returned, so callers cannot alter the stored verify data.
        return verifyData.clone();
    }

    @Override
    public int messageType() {
        return HandshakeType.ht_finished;
    }

    @Override
    int messageLength() {
        // Always 12 here, written raw with no prefix.
        return verifyData.length;
    }

    @Override
    void send(HandshakeOutStream out) throws IOException {
        out.write(verifyData);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('\n');
        builder.append("*** Finished");
        builder.append("\nverify_data:  { " + Hex.hexify(verifyData) + " }");
        builder.append("\n***");
        return builder.toString();
    }
}
