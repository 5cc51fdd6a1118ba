/*
 * Holds the state of one handshake for either side; subclasses supply message handling, the first
 * message and alert reactions. processRecord appends each handshake record to the input stream and
 * hands each whole message to processMessage, then checks that exactly its declared length was
 * consumed and adds it to the shared handshake hash. Keys follow a fixed order: the randoms,
 * cipher suite, version and session must be set, then calculateKeys derives the master secret and
 * both directions' keys. Only after that are ChangeCipherSpec accepted and the per-direction MACs
 * and ciphers built. Outgoing messages, ChangeCipherSpec and alerts all go through the one record
 * layer.
 */
package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.pure.SymEncryption;
import cfca.sadk.tls.sun.security.ssl.message.Finished;
import cfca.sadk.tls.sun.security.ssl.message.HandshakeMessage;
import cfca.sadk.tls.sun.security.ssl.message.HandshakeType;
import cfca.sadk.tls.sun.security.ssl.prf.TlsKeyMaterialParameters;
import cfca.sadk.tls.sun.security.ssl.prf.TlsKeyMaterials;
import cfca.sadk.tls.sun.security.ssl.prf.TlsMasterSecretParameters;
import cfca.sadk.tls.sun.security.ssl.sec.CipherSuite;
import cfca.sadk.tls.sun.security.ssl.sec.CryptoFactory;
import cfca.sadk.tls.sun.security.ssl.sec.HandshakeHash;
import cfca.sadk.tls.sun.security.ssl.sec.MAC;
import cfca.sadk.tls.sun.security.ssl.sec.SSLCredentials;
import cfca.sadk.tls.sun.security.ssl.sec.SignatureAndHashAlgorithm;
import cfca.sadk.tls.sun.security.util.GMSSLConstants;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * The state of one handshake, shared by the client and the server side. Handshake records are
 * collected in the input stream and handed to processMessage one whole message at a time; the
 * output stream sends messages through the connection's record layer.
 */
abstract class Handshaker {

    /**
     * Static, so it is read once when the class loads; the two flags below are read per handshake
     * when it is created.
     */
    static final boolean allowUnsafeRenegotiation = GMSSLConstants.allowUnsafeRenegotiation;

    final boolean allowLegacyHelloMessages = GMSSLConstants.allowLegacyHelloMessages;

    final boolean rejectClientInitiatedRenego = GMSSLConstants.rejectClientInitiatedRenego;

    /**
     * Exactly one of conn and engine is non-null, depending on which public constructor was used.
     */
    final SSLSocketImpl conn;

    final SSLEngineImpl engine;

    private final RecordLayer layer;

    final SSLContextImpl context;

    final boolean isClient;

    // the version of the connection before this handshake, NONE on an initial handshake
    final ProtocolVersion activeProtocolVersion;

    /**
     * Used for the master secret, key block and MACs, so it must be set through setBeingVersion
     * before calculateKeys.
     */
    ProtocolVersion beingProtocolVersion;

    final ProtocolList enabledProtocols;

    private final CipherSuiteList enabledCipherSuites;

    /**
     * Built on first use by getActiveCipherSuites and then kept for the rest of this handshake.
     */
    private CipherSuiteList activeCipherSuites;

    final boolean isInitialHandshake;

    boolean secureRenegotiation;

    byte[] clientVerifyData;

    byte[] serverVerifyData;

    final boolean enableNewSession;

    final boolean preferLocalCipherSuites;

    Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs;

    /**
     * One hash shared by the input and output streams, so it holds received and sent messages in
     * the order they were handled.
     */
    final HandshakeHash handshakeHash;

    final HandshakeInStream in;

    final HandshakeOutStream out;

    RandomCookie clientRandom;

    RandomCookie serverRandom;

    SSLCredentials signerCredentials;

    SSLCredentials cipherCredentials;

    SSLSessionImpl session;

    CipherSuite cipherSuite;

    boolean resumingSession;

    // the type of the last message handled, -1 before the first
    int state = -1;

    // set when this handshake ends without changing the connection, e.g. a refused renegotiation
    boolean invalidated;

    // set by the record layer after ChangeCipherSpec: the next message must be Finished
    boolean expectingFinished;

    /**
     * Makes expectingChangeCipherSpec accept only the first ChangeCipherSpec of this handshake.
     */
    private boolean changeCipherSpecReceived;

    /**
     * Both stay null until calculateConnectionKeys runs; expectingChangeCipherSpec treats a null
     * clientKeys as keys not yet derived.
     */
    private ConnectionKeys clientKeys;

    private ConnectionKeys serverKeys;

    Handshaker(SSLSocketImpl c, SSLContextImpl context, ProtocolList enabledProtocols, boolean needCertVerify,
            boolean isClient, ProtocolVersion activeProtocolVersion, boolean isInitialHandshake,
            boolean secureRenegotiation, byte[] clientVerifyData, byte[] serverVerifyData) {
        this(c, null, c.layer, context, enabledProtocols, needCertVerify, isClient, activeProtocolVersion,
                isInitialHandshake, secureRenegotiation, clientVerifyData, serverVerifyData);
    }

    Handshaker(SSLEngineImpl engine, SSLContextImpl context, ProtocolList enabledProtocols, boolean needCertVerify,
            boolean isClient, ProtocolVersion activeProtocolVersion, boolean isInitialHandshake,
            boolean secureRenegotiation, byte[] clientVerifyData, byte[] serverVerifyData) {
        this(null, engine, engine.layer, context, enabledProtocols, needCertVerify, isClient, activeProtocolVersion,
                isInitialHandshake, secureRenegotiation, clientVerifyData, serverVerifyData);
    }

    private Handshaker(SSLSocketImpl c, SSLEngineImpl engine, RecordLayer layer, SSLContextImpl context,
            ProtocolList enabledProtocols, boolean needCertVerify, boolean isClient,
            ProtocolVersion activeProtocolVersion, boolean isInitialHandshake, boolean secureRenegotiation,
            byte[] clientVerifyData, byte[] serverVerifyData) {
        this.conn = c;
        this.engine = engine;
        this.layer = layer;
        this.context = context;
        this.isClient = isClient;
        this.enabledProtocols = enabledProtocols;
        // These values are read from the layer's fields once, when the handshake is created;
        // assigning a new value to those fields later does not reach this handshake.
        this.enabledCipherSuites = layer.enabledCipherSuites;
        this.enableNewSession = layer.enableSessionCreation;
        this.preferLocalCipherSuites = layer.preferLocalCipherSuites;
        this.activeProtocolVersion = activeProtocolVersion;
        this.isInitialHandshake = isInitialHandshake;
        this.secureRenegotiation = secureRenegotiation;
        this.clientVerifyData = clientVerifyData;
        this.serverVerifyData = serverVerifyData;
        this.handshakeHash = new HandshakeHash(needCertVerify);
        // Both streams get the same hash object, which is what makes the transcript a single
        // sequence.
        this.in = new HandshakeInStream(handshakeHash);
        this.out = new HandshakeOutStream(handshakeHash, layer);
    }

    /**
     * Called with the stream just after the 4-byte header; the handler must consume exactly
     * messageLen bytes, or processRecord raises decode_error.
     */
    abstract void processMessage(byte type, int messageLen) throws IOException;

    abstract HandshakeMessage getKickstartMessage() throws IOException;

    abstract void handshakeAlert(AlertDescription description) throws SSLProtocolException;

    boolean started() {
        // state is -1 until a message has been sent or handled.
        return state >= 0;
    }

    boolean isDone() {
        // Once Finished is the last message handled, processRecord stops reading further messages.
        return state == HandshakeType.ht_finished;
    }

    /**
     * Sends the first message of this side, once.
     */
    void kickstart() throws IOException {
        // A non-negative state means a message was already sent or handled, so a repeated call
        // sends nothing.
        if (state >= 0) {
            return;
        }
        HandshakeMessage m = getKickstartMessage();
        Debugger.debug(m);
        m.write(out);
        // Flushing before setting state puts the message in the hash and on the wire before the
        // handshake counts as started.
        out.flush();
        state = m.messageType();
    }

    /**
     * Takes the content of a handshake record and handles every whole message in the input so
     * far. HelloRequest stays out of the handshake hash; every other message is hashed after it
     * was handled, unless the handler hashed it earlier.
     */
    void processRecord(byte[] fragment) throws IOException {
        in.incomingRecord(fragment, 0, fragment.length);
        // Each message needs at least its 4-byte header (1-byte type, 3-byte length); the loop
        // also stops once the handshake is invalidated or done, leaving later bytes buffered.
        while (!invalidated && !isDone() && in.available() >= 4) {
            // Marking before the header lets an incomplete message be reread when the next record
            // arrives, e.g. a header declaring 100 bytes with 60 buffered resets to the mark and
            // returns.
            in.mark(4);
            byte type = (byte) in.getInt8();
            int len = in.getInt24();
            if (in.available() < len) {
                in.reset();
                return;
            }
            // Finished must arrive exactly when expectingFinished is set: a Finished without it,
            // or any other type with it, raises unexpected_message.
            if ((type == HandshakeType.ht_finished) != expectingFinished) {
                fatalSE(AlertDescription.alert_unexpected_message, expectingFinished
                        ? "Finished expected after change cipher spec, got type " + type
                        : "Finished received before change cipher spec");
            }
            // end is the count of bytes that should remain after this message, e.g. 150 available
            // and len 100 gives 50; a handler that consumed 90 leaves 60, which raises
            // decode_error.
            int end = in.available() - len;
            processMessage(type, len);
            if (in.available() != end) {
                fatalSE(AlertDescription.alert_decode_error, "Handshake message of type " + type + " has a wrong length");
            }
            // Hashing after processMessage means a handler sees only the hash of earlier messages;
            // if it already called digestNow, this call hashes zero bytes because pos equals
            // lastHashed.
            if (type == HandshakeType.ht_hello_request) {
                in.ignoreDigest();
            } else {
                in.digestNow();
            }
            if (type == HandshakeType.ht_finished) {
                // Cleared so that the next message of any other type passes the check above.
                expectingFinished = false;
            }
        }
    }

    /**
     * ChangeCipherSpec is accepted once, after the keys of this handshake were calculated.
     */
    boolean expectingChangeCipherSpec() {
        // Refused before the connection keys exist and after the first one accepted in this
        // handshake.
        if (clientKeys == null || changeCipherSpecReceived) {
            return false;
        }
        changeCipherSpecReceived = true;
        return true;
    }

    // ------------------------------------------------------------------ negotiation

    ProtocolVersion selectProtocolVersion(ProtocolVersion protocolVersion) {
        // Returns the highest enabled version not above the requested one, or null if none.
        return enabledProtocols.selectProtocolVersion(protocolVersion);
    }

    boolean isNegotiable(ProtocolVersion protocolVersion) {
        return enabledProtocols.contains(protocolVersion);
    }

    void setBeingVersion(ProtocolVersion protocolVersion) {
        this.beingProtocolVersion = protocolVersion;
    }

    void setBeingCipherSuite(CipherSuite suite) {
        this.cipherSuite = suite;
    }

    /**
     * The enabled suites that are negotiable under some enabled protocol.
     */
    CipherSuiteList getActiveCipherSuites() {
        if (activeCipherSuites == null) {
            List<CipherSuite> suites = new ArrayList<CipherSuite>();
            for (CipherSuite suite : enabledCipherSuites.collection()) {
                if (suite.isNegotiable()) {
                    for (ProtocolVersion protocol : enabledProtocols.collection()) {
                        // A suite counts when some enabled protocol falls in [supported,
                        // obsoleted), e.g. supported 0x0101 and obsoleted 0x0102 admits version
                        // 0x0101 only.
                        if (protocol.version >= suite.supported && protocol.version < suite.obsoleted) {
                            suites.add(suite);
                            // The break adds a suite once even when several enabled protocols
                            // match, keeping the enabled order.
                            break;
                        }
                    }
                }
            }
            activeCipherSuites = new CipherSuiteList(suites);
        }
        return activeCipherSuites;
    }

    boolean isNegotiable(CipherSuite suite) {
        return getActiveCipherSuites().contains(suite) && suite.isNegotiable();
    }

    boolean isNegotiable(CipherSuiteList proposed, CipherSuite suite) {
        // Checks against the peer's proposed list instead of the locally active suites.
        return proposed.contains(suite) && suite.isNegotiable();
    }

    Collection<SignatureAndHashAlgorithm> getLocalSupportedSignAlgs() {
        if (localSupportedSignAlgs == null) {
            // Loaded on first use and kept unless a subclass assigns the field.
            localSupportedSignAlgs = SignatureAndHashAlgorithm.getSupportedAlgorithms();
        }
        return localSupportedSignAlgs;
    }

    String getHostAddressSE() {
        return layer.getPeerHostSE();
    }

    int getPortSE() {
        return layer.getPeerPortSE();
    }

    void setHandshakeSessionSE(SSLSessionImpl handshakeSession) {
        // Stored on the record layer, which the socket or engine also uses.
        layer.handshakeSession = handshakeSession;
    }

    // ------------------------------------------------------------------ keys

    /**
     * master_secret = PRF(premaster, "master secret", client_random || server_random)[48], then
     * the connection keys from it.
     */
    void calculateKeys(SecretKey preMasterSecret, ProtocolVersion version) throws IOException {
        // Needs clientRandom, serverRandom, cipherSuite, beingProtocolVersion and session to be
        // set already, or this throws a NullPointerException.
        try {
            // The version bytes are masked to unsigned ints before they enter the PRF parameters.
            TlsMasterSecretParameters params = new TlsMasterSecretParameters(preMasterSecret,
                    beingProtocolVersion.major & 0xFF, beingProtocolVersion.minor & 0xFF,
                    clientRandom.random, serverRandom.random, cipherSuite.prfAlg);
            SecretKey master = params.generateMasterKey();
            // The master secret is stored in the session before the connection keys are derived
            // from the same key.
            session.setMasterSecret(master);
            calculateConnectionKeys(master);
        } catch (GeneralSecurityException e) {
            throwSSLException("Could not generate the master secret", e);
        }
    }

    /**
     * The key block: client MAC key, server MAC key, client key, server key, client IV, server IV.
     */
    void calculateConnectionKeys(SecretKey masterKey) throws IOException {
        try {
            // Key, IV and MAC lengths come from the negotiated suite, so the key block length
            // follows from it.
            TlsKeyMaterialParameters params = new TlsKeyMaterialParameters(masterKey,
                    beingProtocolVersion.major & 0xFF, beingProtocolVersion.minor & 0xFF,
                    clientRandom.random, serverRandom.random, cipherSuite.cipher.algorithm,
                    cipherSuite.cipher.keySize, 0, cipherSuite.cipher.ivSize, cipherSuite.macAlg.size,
                    cipherSuite.prfAlg);
            TlsKeyMaterials keys = params.generateWorkKeys();
            // Each direction's MAC key, cipher key and IV are grouped, so the read and write sides
            // can each pick one group.
            clientKeys = new ConnectionKeys(keys.clientMacKey, keys.clientCipherKey, keys.clientIv);
            serverKeys = new ConnectionKeys(keys.serverMacKey, keys.serverCipherKey, keys.serverIv);
        } catch (GeneralSecurityException e) {
            throwSSLException("Could not generate the connection keys", e);
        }
    }

    MAC newReadMAC() throws IOException {
        // A client reads what the server wrote, so it uses the server keys; the write methods
        // below mirror this.
        return MAC.newMac(cipherSuite.macAlg, beingProtocolVersion, isClient ? serverKeys : clientKeys);
    }

    MAC newWriteMAC() throws IOException {
        return MAC.newMac(cipherSuite.macAlg, beingProtocolVersion, isClient ? clientKeys : serverKeys);
    }

    SymEncryption newReadCipher() throws IOException {
        return newCipher(Cipher.DECRYPT_MODE, isClient ? serverKeys : clientKeys);
    }

    SymEncryption newWriteCipher() throws IOException {
        return newCipher(Cipher.ENCRYPT_MODE, isClient ? clientKeys : serverKeys);
    }

    private SymEncryption newCipher(int mode, ConnectionKeys keys) throws IOException {
        try {
            SymEncryption cipher = CryptoFactory.singleton().getEncryption(cipherSuite.cipher.transformation);
            // Every call builds a new cipher, initialized with that direction's key and IV and the
            // context's SecureRandom.
            cipher.init(mode, keys.cipherKey, keys.iv, context.getSecureRandom());
            return cipher;
        } catch (Exception e) {
            throwSSLException("Could not create the record cipher", e);
            // Never reached, because throwSSLException always throws; the compiler still requires
            // a return here.
            return null;
        }
    }

    /**
     * Sends ChangeCipherSpec under the old keys, switches the write side to the new keys and
     * sends Finished under them, in one hold of the write lock: no application data falls
     * between them.
     */
    void sendChangeCipherSpec(Finished mesg, boolean lastMessage) throws IOException {
        // Pending messages are flushed first, so they go out under the old keys ahead of
        // ChangeCipherSpec.
        out.flush();
        synchronized (layer.writeLock) {
            // ChangeCipherSpec is a single byte of value 1, written before the write side switches
            // keys.
            layer.writeRecord(RecordLayer.ct_change_cipher_spec, new byte[] { 1 }, 0, 1);
            // The switch comes after ChangeCipherSpec is written, so Finished is the first message
            // under the new MAC and cipher.
            layer.changeWriteCiphers(newWriteMAC(), newWriteCipher());
            Debugger.debug(mesg);
            mesg.write(out);
            out.flush();
        }
    }

    // ------------------------------------------------------------------ errors

    void fatalSE(AlertDescription description, String message) throws IOException {
        fatalSE(description, message, null);
    }

    void fatalSE(AlertDescription description, Throwable cause) throws IOException {
        fatalSE(description, null, cause);
    }

    void fatalSE(AlertDescription description, String message, Throwable cause) throws IOException {
        // Every alert goes through the record layer, both for socket and for engine handshakes.
        layer.fatal(description, message, cause);
    }

    void warningSE(AlertDescription description) {
        layer.warning(description);
    }

    void throwSSLException(String message, Throwable cause) throws SSLException {
        // The cause is attached with initCause because this SSLException is built from the message
        // alone.
        SSLException e = new SSLException(message);
        e.initCause(cause);
        throw e;
    }
}
