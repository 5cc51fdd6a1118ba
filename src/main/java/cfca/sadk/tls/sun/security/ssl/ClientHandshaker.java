/*
 * Runs the client side of the handshake. processMessage checks that each server message arrives in
 * increasing type order, parses it from the shared input stream and hands it to a handler that
 * fills in the shared state: the randoms, the suite, the session, the peer credentials and the
 * ephemeral server key. getKickstartMessage builds the ClientHello and may offer a cached session
 * for resumption. ServerHelloDone triggers the client's flight: an optional certificate, the key
 * exchange, key derivation, an optional CertificateVerify, then ChangeCipherSpec and Finished. On
 * resumption the server's Finished comes right after ServerHello and the client answers it. A full
 * handshake caches its session once the server's Finished verifies.
 */
package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import cfca.sadk.tls.sun.security.ssl.extension.SupportedEllipticCurvesExtension;
import cfca.sadk.tls.sun.security.ssl.manager.GMX509ExtendedTrustManager;
import cfca.sadk.tls.sun.security.ssl.message.CertificateMsg;
import cfca.sadk.tls.sun.security.ssl.message.CertificateRequest;
import cfca.sadk.tls.sun.security.ssl.message.CertificateVerify;
import cfca.sadk.tls.sun.security.ssl.message.ClientHello;
import cfca.sadk.tls.sun.security.ssl.message.ClientKeyExchange;
import cfca.sadk.tls.sun.security.ssl.message.Finished;
import cfca.sadk.tls.sun.security.ssl.message.HandshakeMessage;
import cfca.sadk.tls.sun.security.ssl.message.HandshakeType;
import cfca.sadk.tls.sun.security.ssl.message.HelloRequest;
import cfca.sadk.tls.sun.security.ssl.message.ServerHello;
import cfca.sadk.tls.sun.security.ssl.message.ServerHelloDone;
import cfca.sadk.tls.sun.security.ssl.message.ServerKeyExchange;
import cfca.sadk.tls.sun.security.ssl.sec.CipherSuite;
import cfca.sadk.tls.sun.security.ssl.sec.ECDHCrypt;
import cfca.sadk.tls.sun.security.ssl.sec.KeyExchangeAlgorithm;
import cfca.sadk.tls.sun.security.ssl.sec.SSLCredentials;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The client side of a GMTLSv1.1 handshake.
 */
final class ClientHandshaker extends Handshaker {

    // the key type of the SM2 certificates this side offers: an SM2 key under an SM2 issuer
    private static final String SM2_KEY_TYPE = "SM2_SM2";

    /**
     * Set from the enabled protocols when the ClientHello is built. This highest enabled version,
     * not the negotiated one, is what goes into the PKEA premaster and into calculateKeys.
     */
    private ProtocolVersion maxProtocolVersion;

    /**
     * Becomes true only after the ServerKeyExchange has been parsed, and for PKEA its signature
     * checked. ServerHelloDone refuses to continue without it, so both key exchange suites need
     * that message.
     */
    private boolean serverKeyExchangeReceived;

    /**
     * Stays null for the SM2PKEA suite. The ECDHE path fills it in serverKeyExchange and uses it
     * as the server's ephemeral half of the SM2 agreement.
     */
    private ECPublicKey ephemeralServerKey;

    /**
     * Non-null only if the server sent CertificateRequest. It is stored when received and only
     * acted on when ServerHelloDone arrives.
     */
    private CertificateRequest certRequest;

    ClientHandshaker(SSLSocketImpl socket, SSLContextImpl context, ProtocolList enabledProtocols,
            ProtocolVersion activeProtocolVersion, boolean isInitialHandshake, boolean secureRenegotiation,
            byte[] clientVerifyData, byte[] serverVerifyData) {
        super(socket, context, enabledProtocols, true, true, activeProtocolVersion, isInitialHandshake,
                secureRenegotiation, clientVerifyData, serverVerifyData);
    }

    ClientHandshaker(SSLEngineImpl engine, SSLContextImpl context, ProtocolList enabledProtocols,
            ProtocolVersion activeProtocolVersion, boolean isInitialHandshake, boolean secureRenegotiation,
            byte[] clientVerifyData, byte[] serverVerifyData) {
        super(engine, context, enabledProtocols, true, true, activeProtocolVersion, isInitialHandshake,
                secureRenegotiation, clientVerifyData, serverVerifyData);
    }

    /**
     * Server messages come in increasing type order; HelloRequest may come at any time and is
     * ignored once this handshake has begun.
     */
    @Override
    void processMessage(byte type, int messageLen) throws IOException {
        // state holds the highest message type handled so far, so a repeated message or a step
        // backward is refused. HelloRequest is exempt because the server may send it at any time.
        if (state >= type && type != HandshakeType.ht_hello_request) {
            throw new SSLProtocolException("Handshake message sequence violation, state = " + state + ", type = " + type);
        }
        switch (type) {
            case HandshakeType.ht_hello_request:
                serverHelloRequest(new HelloRequest(in));
                break;
            case HandshakeType.ht_server_hello:
                serverHello(new ServerHello(in, messageLen));
                break;
            case HandshakeType.ht_certificate:
                serverCertificate(new CertificateMsg(in));
                break;
            case HandshakeType.ht_server_key_exchange:
                serverKeyExchange();
                break;
            case HandshakeType.ht_certificate_request:
                certRequest = new CertificateRequest(in, beingProtocolVersion);
                Debugger.debug(certRequest);
                break;
            case HandshakeType.ht_server_hello_done:
                serverHelloDone(new ServerHelloDone(in));
                break;
            case HandshakeType.ht_finished:
                serverFinished(new Finished(beingProtocolVersion, in, cipherSuite));
                break;
            default:
                throw new SSLProtocolException("Illegal client handshake msg, " + type);
        }
        // state only ever grows, so an accepted HelloRequest does not lower it.
        if (state < type) {
            state = type;
        }
    }

    /**
     * A HelloRequest before our ClientHello starts a renegotiation, unless it would be insecure
     * and that is not allowed: then it is refused with a no_renegotiation warning.
     */
    private void serverHelloRequest(HelloRequest mesg) throws IOException {
        Debugger.debug(mesg);
        // A state at or past the ClientHello means a handshake is already in progress, so the
        // request is dropped without a reply.
        if (state >= HandshakeType.ht_client_hello) {
            return;
        }
        if (!secureRenegotiation && !allowUnsafeRenegotiation) {
            warningSE(AlertDescription.alert_no_renegotiation);
            // The refusal is recorded in invalidated. Any handshake bytes still waiting behind the
            // HelloRequest cannot belong to a handshake the client never started, so they are
            // fatal.
            invalidated = true;
            if (in.available() > 0) {
                fatalSE(AlertDescription.alert_unexpected_message, "HelloRequest followed by an unexpected handshake message");
            }
        } else {
            kickstart();
        }
    }

    /**
     * ClientHello with the enabled suites and the highest enabled version. A session cached for
     * this host and port is offered for resumption.
     */
    @Override
    HandshakeMessage getKickstartMessage() throws IOException {
        // Recorded for the key exchange, which reuses this version.
        maxProtocolVersion = enabledProtocols.max;
        CipherSuiteList suites = getActiveCipherSuites();
        // Fails before anything is sent, because a ClientHello with no suites cannot be
        // negotiated.
        if (suites.size() == 0) {
            throw new SSLHandshakeException("No negotiable cipher suite");
        }
        // An empty session ID asks for a new session; it is replaced only if a cached session
        // qualifies.
        SessionId sessionId = new SessionId(new byte[0]);
        SSLSessionImpl cached = ((SSLSessionContextImpl) context.engineGetClientSessionContext()).get(getHostAddressSE(), getPortSE());
        // A cached session is offered only when it is rejoinable and both its version and its
        // suite are still enabled. Otherwise a new session is needed, and that fails when new
        // sessions are disabled.
        if (cached != null && cached.isRejoinable() && enabledProtocols.contains(cached.getProtocolVersion())
                && suites.contains(cached.getSuite())) {
            session = cached;
            sessionId = cached.getSessionId();
            Debugger.handshaker.debug("%% Client cached {}", cached);
        } else if (!enableNewSession) {
            throw new SSLHandshakeException("Can't reuse existing SSL client session");
        }

        clientRandom = new RandomCookie(context.getSecureRandom());
        ClientHello clientHello = new ClientHello(clientRandom, maxProtocolVersion, sessionId, suites);
        // The curve extension is attached only when the ECDHE suite is offered. It names just the
        // first curve, which is the one serverHelloDone later builds its ephemeral key on.
        if (suites.contains(CipherSuite.ECDHE_SM4_SM3)) {
            clientHello.extensions.add(new SupportedEllipticCurvesExtension(
                    new int[] { SupportedEllipticCurvesExtension.firstCurveId() }));
        }
        return clientHello;
    }

    private void serverHello(ServerHello mesg) throws IOException {
        Debugger.debug(mesg);
        ProtocolVersion version = mesg.getServerVersion();
        // fatalSE is called before the version is recorded or used, so an unsupported version
        // never reaches the hash.
        if (!isNegotiable(version)) {
            fatalSE(AlertDescription.alert_protocol_version, "Server chose " + version
                    + ", but that protocol version is not enabled or not supported by the client.");
        }
        // The hash learns the version here, before the Finished hash algorithm is set from the
        // suite further down.
        handshakeHash.protocolDetermined(version);
        setBeingVersion(version);
        serverRandom = mesg.getServerRandom();

        CipherSuite suite = mesg.getCipherSuite();
        if (!isNegotiable(suite)) {
            fatalSE(AlertDescription.alert_illegal_parameter, "Server selected improper ciphersuite " + suite);
        }
        setBeingCipherSuite(suite);
        // Only null compression is accepted; any other method is fatal.
        if (mesg.getCompressionMethod().value != CompressionMethod.NULL) {
            fatalSE(AlertDescription.alert_illegal_parameter, "compression type not supported, " + mesg.getCompressionMethod());
        }
        handshakeHash.setFinishedAlg(suite.prfAlg.prfHashAlg);

        // A non-null session at this point is the cached one offered in the ClientHello.
        if (session != null) {
            // The server accepts resumption by echoing the offered ID. The suite and version must
            // then equal the cached ones, and the keys come from the cached master secret without
            // any key exchange.
            if (session.getSessionId().equals(mesg.getSessionId())) {
                if (session.getSuite() != suite) {
                    fatalSE(AlertDescription.alert_illegal_parameter, "Server returned wrong cipher suite for session");
                }
                if (session.getProtocolVersion() != version) {
                    fatalSE(AlertDescription.alert_protocol_version, "Server resumed session with wrong protocol version");
                }
                resumingSession = true;
                calculateConnectionKeys(session.getMasterSecret());
                setHandshakeSessionSE(session);
                Debugger.handshaker.debug("%% Server resumed {}", session);
                return;
            }
            // The server answered with a different ID, so the cached session is dropped and a full
            // handshake follows.
            session = null;
            if (!enableNewSession) {
                throw new SSLException("New session creation is disabled");
            }
        }
        // The new session takes the ID the server chose, and its cached key is this host and port.
        session = new SSLSessionImpl(version, suite, getLocalSupportedSignAlgs(), mesg.getSessionId(), getHostAddressSE(), getPortSE());
        setHandshakeSessionSE(session);
    }

    /**
     * The server's chain is its signing chain then its encryption chain. The signing chain goes to
     * the trust manager with the key exchange's name as the auth type.
     */
    private void serverCertificate(CertificateMsg mesg) throws IOException {
        Debugger.debug(mesg);
        X509Certificate[] peerCerts = mesg.chain();
        // An empty chain has nothing to verify.
        if (peerCerts.length == 0) {
            fatalSE(AlertDescription.alert_bad_certificate, "empty certificate chain");
        }
        SSLCredentials[] credentials = SSLCredentials.buildDoubleCredentials(peerCerts);
        // The encryption certificate is required: PKEA encrypts the premaster to its key, and
        // ECDHE uses its key in the SM2 agreement.
        if (credentials[1] == null) {
            fatalSE(AlertDescription.alert_bad_certificate, "missing the server encryption certificate");
        }
        X509TrustManager tm = context.getX509TrustManager();
        try {
            if (!(tm instanceof GMX509ExtendedTrustManager)) {
                throw new CertificateException("Improper X509TrustManager implementation");
            }
            GMX509ExtendedTrustManager trustManager = (GMX509ExtendedTrustManager) tm;
            // The key exchange's name is passed as the auth type, so the trust manager sees which
            // exchange the server will sign for.
            String authType = cipherSuite.keyExchange.name;
            // The check runs against whichever transport this handshaker was built on: the socket
            // if there is one, otherwise the engine.
            if (conn != null) {
                trustManager.checkServerTrusted(credentials[0].certificates.clone(), authType, conn);
            } else {
                trustManager.checkServerTrusted(credentials[0].certificates.clone(), authType, engine);
            }
        } catch (CertificateException e) {
            // Every CertificateException leads to certificate_unknown, including the one thrown
            // for an unsuitable trust manager.
            fatalSE(AlertDescription.alert_certificate_unknown, e);
        }
        // Both credentials are stored before the next message, because serverKeyExchange reads the
        // signer from the session.
        session.setPeerCredentials(credentials[0], credentials[1]);
    }

    /**
     * ECC: the signature over both randoms and the server's encryption certificate. ECDHE: the
     * signed ephemeral key of the server.
     */
    private void serverKeyExchange() throws IOException {
        SSLCredentials signer = session.getPeerSignerCredentials();
        // No signer means no Certificate was handled, so this message arrived out of place.
        if (signer == null) {
            fatalSE(AlertDescription.alert_unexpected_message, "Server key exchange before server certificate");
        }
        try {
            // PKEA: the message carries only a signature, checked against both randoms and the
            // server's encryption certificate.
            if (cipherSuite.keyExchange == KeyExchangeAlgorithm.K_SM2PKEA_SM2DSA) {
                ServerKeyExchange.SKEPKEA mesg = new ServerKeyExchange.SKEPKEA("SM2", in);
                Debugger.debug(mesg);
                if (!mesg.verify(signer, clientRandom, serverRandom, session.getPeerCipherCredentials().getCertificate())) {
                    fatalSE(AlertDescription.alert_decrypt_error, "Invalid signature on SM2PKEA server key exchange message");
                }
            } else {
                // ECDHE: the message is parsed with the signer's public key, both randoms and the
                // local signature algorithms, and yields the server's ephemeral public key.
                ServerKeyExchange.SKESM2DHE mesg = new ServerKeyExchange.SKESM2DHE(in, signer.publicKey, clientRandom,
                        serverRandom, getLocalSupportedSignAlgs(), beingProtocolVersion);
                Debugger.debug(mesg);
                ephemeralServerKey = mesg.getEphemeralPublicKey();
            }
        } catch (SSLException e) {
            throw e;
        } catch (Exception e) {
            fatalSE(AlertDescription.alert_decrypt_error, "Invalid server key exchange message", e);
        }
        serverKeyExchangeReceived = true;
    }

    /**
     * Sends Certificate when asked, ClientKeyExchange, CertificateVerify when a certificate was
     * sent, then ChangeCipherSpec and Finished.
     */
    private void serverHelloDone(ServerHelloDone mesg) throws IOException {
        Debugger.debug(mesg);
        // The messages received so far are digested before this side writes anything, so the hash
        // follows the order of messages on the wire.
        in.digestNow();
        if (!serverKeyExchangeReceived) {
            fatalSE(AlertDescription.alert_unexpected_message, "Server key exchange missing");
        }

        if (certRequest != null) {
            X509ExtendedKeyManager km = context.getX509KeyManager();
            // Aliases are chosen for the SM2_SM2 key type and the authorities the server named.
            String[] aliases = km.getClientAliases(SM2_KEY_TYPE, certRequest.getAuthorities());
            SSLCredentials[] credentials = SSLCredentials.getTLSCredentials(km, "SM2", aliases);
            // If no credentials fit, an empty Certificate message is still sent, and
            // CertificateVerify is skipped further down.
            X509Certificate[] certs = new X509Certificate[0];
            if (credentials != null) {
                signerCredentials = credentials[0];
                cipherCredentials = credentials[1];
                certs = SSLCredentials.concat(signerCredentials.certificates, cipherCredentials.certificates);
                session.setLocalCredentials(signerCredentials, cipherCredentials);
            }
            CertificateMsg certificateMsg = new CertificateMsg(certs);
            Debugger.debug(certificateMsg);
            certificateMsg.write(out);
        }

        ClientKeyExchange keyExchange;
        SecretKey preMasterSecret;
        if (cipherSuite.keyExchange == KeyExchangeAlgorithm.K_SM2PKEA_SM2DSA) {
            // PKEA: a premaster secret is generated under maxProtocolVersion and encrypted to the
            // server's encryption key.
            ClientKeyExchange.CKEPKEA pkea = new ClientKeyExchange.CKEPKEA(maxProtocolVersion, context.getSecureRandom(),
                    session.getPeerCipherCredentials().publicKey);
            preMasterSecret = pkea.preMasterKey;
            keyExchange = pkea;
        } else {
            // SM2 key exchange between the encryption keys, the server's ephemeral key and ours
            if (cipherCredentials == null) {
                fatalSE(AlertDescription.alert_handshake_failure, "ECDHE_SM2DSA requires a client encryption certificate");
            }
            // The ephemeral key is built on the same first curve that the ClientHello extension
            // named.
            ECDHCrypt ecdh = new ECDHCrypt(true,
                    SupportedEllipticCurvesExtension.getCurveOid(SupportedEllipticCurvesExtension.firstCurveId()),
                    context.getSecureRandom());
            keyExchange = new ClientKeyExchange.CKESM2DH(ecdh.getPublicKey());
            preMasterSecret = ecdh.getSM2AgreedSecret((ECPrivateKey) cipherCredentials.privateKey,
                    (ECPublicKey) cipherCredentials.publicKey,
                    (ECPublicKey) session.getPeerCipherCredentials().publicKey, ephemeralServerKey);
        }
        Debugger.debug(keyExchange);
        keyExchange.write(out);
        // Keys are derived from the premaster once the ClientKeyExchange has been written.
        calculateKeys(preMasterSecret, maxProtocolVersion);

        // the messages so far enter the hash on flush, before CertificateVerify and Finished
        out.flush();
        // Set only when a client certificate was sent with credentials. The signature covers the
        // hash after the flush above.
        if (signerCredentials != null) {
            CertificateVerify certificateVerify = new CertificateVerify(beingProtocolVersion, handshakeHash,
                    signerCredentials.privateKey, session.getMasterSecret());
            Debugger.debug(certificateVerify);
            certificateVerify.write(out);
            out.flush();
        }

        Finished finished = new Finished(beingProtocolVersion, handshakeHash, Finished.CLIENT, session.getMasterSecret(), cipherSuite);
        // Here the client's Finished goes before the server's. In resumption it goes after, and
        // the call there passes true instead of false.
        sendChangeCipherSpec(finished, false);
        // The verify data is kept only for secure renegotiation, to bind a later handshake to this
        // one.
        if (secureRenegotiation) {
            clientVerifyData = finished.getVerifyData();
        }
    }

    /**
     * On resumption the server's Finished comes first, and ours follows it.
     */
    private void serverFinished(Finished mesg) throws IOException {
        Debugger.debug(mesg);
        // Checks the server's Finished against the hash of every handshake message before it.
        if (!mesg.verify(handshakeHash, Finished.SERVER, session.getMasterSecret())) {
            fatalSE(AlertDescription.alert_decrypt_error, "server 'finished' message doesn't verify");
        }
        if (secureRenegotiation) {
            serverVerifyData = mesg.getVerifyData();
        }
        if (resumingSession) {
            // The server's Finished is digested first, so that the client's Finished covers it.
            in.digestNow();
            Finished finished = new Finished(beingProtocolVersion, handshakeHash, Finished.CLIENT, session.getMasterSecret(), cipherSuite);
            sendChangeCipherSpec(finished, true);
            if (secureRenegotiation) {
                clientVerifyData = finished.getVerifyData();
            }
        }
        session.setLastAccessedTime(System.currentTimeMillis());
        // Only full handshakes add a session. A resumed session came from the cache in the first
        // place.
        if (!resumingSession && session.isRejoinable()) {
            ((SSLSessionContextImpl) context.engineGetClientSessionContext()).put(session);
            Debugger.handshaker.debug("%% Cached client session: {}", session);
        }
    }

    /**
     * Any alert during the handshake ends it.
     */
    @Override
    void handshakeAlert(AlertDescription description) throws SSLProtocolException {
        // Even a warning-level alert ends the handshake with an SSLProtocolException.
        throw new SSLProtocolException("handshake alert: " + Alerts.alertDescription(description));
    }
}
