/*
 * Runs the server side of a handshake whose only accepted key exchanges are ECDHE_SM2DSA and
 * SM2PKEA_SM2DSA, each backed by a separate signing credential and encryption credential.
 * processMessage dispatches each client message by type and uses the inherited state field to
 * reject messages that arrive out of order. A ClientHello triggers the renegotiation-indication
 * checks, then either session resumption or a full flight of ServerHello, Certificate,
 * ServerKeyExchange, optional CertificateRequest and ServerHelloDone. The client's Certificate,
 * ClientKeyExchange, CertificateVerify and Finished then share session, cipherSuite, the two
 * credential fields and the ecdh key pair. Curves must be recorded before suite selection, and
 * suite selection must run before the key exchange messages are written.
 */
package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import cfca.sadk.tls.sun.security.ssl.extension.ExtensionType;
import cfca.sadk.tls.sun.security.ssl.extension.HelloExtension;
import cfca.sadk.tls.sun.security.ssl.extension.RenegotiationInfoExtension;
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
import cfca.sadk.tls.sun.security.ssl.sec.SignatureAndHashAlgorithm;
import cfca.sadk.tls.util.Utilities;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Server-side handshaker: it checks each incoming client message and writes the server's replies
 * to the shared output stream.
 */
final class ServerHandshaker extends Handshaker {
    /**
     * Client-auth mode. With 0 no certificate is requested and any client certificate is fatal.
     * With 1 an empty chain and a no_certificate alert are tolerated. With 2 a session whose peer
     * is unverified is never resumed, and Finished asks the session for its peer principal.
     */
    private byte doClientAuth;
    /**
     * Set once a client certificate is accepted and cleared by a valid CertificateVerify; if it is
     * still set when the client's Finished arrives, the handshake fails.
     */
    private boolean needClientVerify = false;
    /**
     * Ephemeral key pair, created during suite selection only for ECDHE_SM2DSA. It is used to sign
     * the ServerKeyExchange and to parse and agree on the client's key.
     */
    private ECDHCrypt ecdh;
    /**
     * Version from the ClientHello, kept apart from the negotiated version because both the
     * SM2PKEA premaster parsing and the key calculation take it.
     */
    private ProtocolVersion clientRequestedVersion;
    /**
     * Curves offered in the ClientHello; null when the client sent no such extension.
     */
    private SupportedEllipticCurvesExtension supportedCurves;
    /**
     * Only read here, as the signature algorithm passed into the ECDHE ServerKeyExchange.
     */
    SignatureAndHashAlgorithm preferableSignatureAlgorithm;

    /**
     * Socket-based constructor; the base class gets only whether client auth is on (clientAuth !=
     * 0), while the raw 0/1/2 mode is kept for the checks in this class.
     */
    ServerHandshaker(SSLSocketImpl socket, SSLContextImpl context, ProtocolList enabledProtocols, byte clientAuth, ProtocolVersion activeProtocolVersion, boolean isInitialHandshake, boolean secureRenegotiation, byte[] clientVerifyData, byte[] serverVerifyData) {
        super(socket, context, enabledProtocols, clientAuth != 0, false, activeProtocolVersion, isInitialHandshake, secureRenegotiation, clientVerifyData, serverVerifyData);
        this.doClientAuth = clientAuth;
    }

    /**
     * Engine-based twin of the socket constructor, with the same handling of clientAuth.
     */
    ServerHandshaker(SSLEngineImpl engine, SSLContextImpl context, ProtocolList enabledProtocols, byte clientAuth, ProtocolVersion activeProtocolVersion, boolean isInitialHandshake, boolean secureRenegotiation, byte[] clientVerifyData, byte[] serverVerifyData) {
        super(engine, context, enabledProtocols, clientAuth != 0, false, activeProtocolVersion, isInitialHandshake, secureRenegotiation, clientVerifyData, serverVerifyData);
        this.doClientAuth = clientAuth;
    }

    /**
     * Rejects a message whose type code is not above the current state. There are two exceptions:
     * while state is ClientKeyExchange, and for CertificateVerify, which follows ClientKeyExchange
     * on the wire although its TLS type code is lower.
     */
    @Override
    final void processMessage(byte type, int message_len) throws IOException {
        if (this.state >= type && this.state != HandshakeType.ht_client_key_exchange && type != HandshakeType.ht_certificate_verify) {
            throw new SSLProtocolException("Handshake message sequence violation, state = " + this.state + ", type = " + type);
        } else {
            switch(type) {
                case HandshakeType.ht_client_hello:
                    ClientHello ch = new ClientHello(this.in, message_len);
                    this.clientHello(ch);
                    break;
                case HandshakeType.ht_certificate:
                    // A certificate the server never requested is answered with a fatal
                    // unexpected_message alert.
                    if (this.doClientAuth == 0) {
                        this.fatalSE(AlertDescription.alert_unexpected_message, "client sent unsolicited cert chain");
                    }

                    this.clientCertificate(new CertificateMsg(this.in));
                    break;
                case HandshakeType.ht_certificate_verify:
                    // The verifier is built from the running handshake hash and the locally
                    // supported signature algorithms, so it checks the signature over the messages
                    // exchanged so far.
                    this.clientCertificateVerify(new CertificateVerify(this.beingProtocolVersion, this.handshakeHash, this.in, this.localSupportedSignAlgs));
                    break;
                case HandshakeType.ht_client_key_exchange:
                    // The ClientKeyExchange is parsed inside calculateWorkKeys; the message length
                    // is passed on because the SM2PKEA form needs it.
                    this.calculateWorkKeys(message_len);
                    break;
                case HandshakeType.ht_finished:
                    this.clientFinished(new Finished(this.beingProtocolVersion, this.in, this.cipherSuite));
                    break;
                default:
                    throw new SSLProtocolException("Illegal server handshake msg, " + type);
            }

            // State only moves forward. A CertificateVerify that follows ClientKeyExchange leaves
            // state at ClientKeyExchange, and Finished still passes the order check because its
            // code is higher.
            if (this.state < type) {
                // CertificateVerify also advances the state past the ClientKeyExchange slot
                if (type == HandshakeType.ht_certificate_verify) {
                    this.state = type + 2;
                } else {
                    this.state = type;
                }
            }

        }
    }

    /**
     * Applies the secure-renegotiation rules to the ClientHello, then answers it. On resumption it
     * answers with ServerHello followed at once by the server's ChangeCipherSpec and Finished;
     * otherwise it sends the full server flight up to ServerHelloDone.
     */
    private final void clientHello(ClientHello mesg) throws IOException {
        Debugger.debug(mesg);
        // During a non-initial handshake, a ClientHello that was not solicited by a HelloRequest
        // counts as client-initiated and is refused when that is configured.
        if (this.rejectClientInitiatedRenego && !this.isInitialHandshake && this.state != HandshakeType.ht_hello_request) {
            this.fatalSE(AlertDescription.alert_handshake_failure, "Client initiated renegotiation is not allowed");
        }

        boolean renegotiationIndicated = false;
        CipherSuiteList cipherSuites = mesg.getCipherSuites();
        // The signalling suite turns secure renegotiation on in an initial handshake. Inside any
        // renegotiation it is always fatal, whether or not the earlier handshake was secure.
        if (cipherSuites.contains(CipherSuite.C_SCSV)) {
            renegotiationIndicated = true;
            if (this.isInitialHandshake) {
                this.secureRenegotiation = true;
            } else {
                if (this.secureRenegotiation) {
                    this.fatalSE(AlertDescription.alert_handshake_failure, "The SCSV is present in a secure renegotiation");
                } else {
                    this.fatalSE(AlertDescription.alert_handshake_failure, "The SCSV is present in a insecure renegotiation");
                }
            }
        }

        // In an initial handshake renegotiation_info must be empty. In a renegotiation it must
        // carry the client verify data saved from the previous Finished. If it is missing during a
        // secure renegotiation, that is fatal.
        HelloExtension ext = mesg.extensions.get(ExtensionType.EXT_RENEGOTIATION_INFO);
        if (ext != null) {
            renegotiationIndicated = true;
            RenegotiationInfoExtension clientHelloRI = (RenegotiationInfoExtension)ext;
            if (this.isInitialHandshake) {
                if (!clientHelloRI.isEmpty()) {
                    this.fatalSE(AlertDescription.alert_handshake_failure, "The renegotiation_info field is not empty");
                }

                this.secureRenegotiation = true;
            } else {
                if (!this.secureRenegotiation) {
                    this.fatalSE(AlertDescription.alert_handshake_failure, "The renegotiation_info is present in a insecure renegotiation");
                }

                if (!Utilities.equals(this.clientVerifyData, clientHelloRI.getData())) {
                    this.fatalSE(AlertDescription.alert_handshake_failure, "Incorrect verify data in ClientHello renegotiation_info message");
                }
            }
        } else if (!this.isInitialHandshake && this.secureRenegotiation) {
            this.fatalSE(AlertDescription.alert_handshake_failure, "Inconsistent secure renegotiation indication");
        }

        // Reached when no indication came or secure renegotiation is off. An initial handshake may
        // continue only if legacy hellos are allowed. A renegotiation, unless unsafe renegotiation
        // is allowed, gets a no_renegotiation warning, is invalidated, and returns without any
        // ServerHello.
        if (!renegotiationIndicated || !this.secureRenegotiation) {
            if (this.isInitialHandshake) {
                if (!this.allowLegacyHelloMessages) {
                    this.fatalSE(AlertDescription.alert_handshake_failure, "Failed to negotiate the use of secure renegotiation");
                }

                Debugger.handshaker.debug("Warning: No renegotiation indication in ClientHello, allow legacy ClientHello");
            } else {
                if (!this.allowUnsafeRenegotiation) {
                    this.warningSE(AlertDescription.alert_no_renegotiation);
                    this.invalidated = true;
                    // Handshake bytes still buffered after a refused ClientHello cannot belong to
                    // a valid exchange, so they are fatal.
                    if (this.in.available() > 0) {
                        this.fatalSE(AlertDescription.alert_unexpected_message, "ClientHello followed by an unexpected  handshake message");
                    }

                    return;
                }

                Debugger.handshaker.debug("Warning: continue with insecure renegotiation");
            }
        }

        // Adds the ClientHello bytes to the handshake hash before any server message is written,
        // so the hash follows wire order.
        this.in.digestNow();
        this.writeServerHello(mesg);
        this.out.flush();
        // A resumed session reuses the cached master secret. The server sends its Finished first
        // with finishedTag false, so state does not jump to finished before the client's Finished
        // arrives.
        if (this.resumingSession) {
            this.calculateConnectionKeys(this.session.getMasterSecret());
            this.sendChangeCipherAndFinish(false);
        } else {
            // Each message is flushed on its own. The certificate and key exchange writers depend
            // on credentials and ecdh set during suite selection in writeServerHello.
            this.writeCertificate();
            this.out.flush();
            this.writeServerKeyExchange();
            this.out.flush();
            this.writeCertificateRequest();
            this.out.flush();
            this.writeServerHelloDone();
            this.out.flush();
            Debugger.handshaker.debug("ServerHelloDone: Finished");
        }
    }

    /**
     * Negotiates the version, sets both randoms and either resumes a cached session or creates a
     * new one with a freshly chosen suite, then writes the ServerHello.
     */
    private final void writeServerHello(ClientHello mesg) throws IOException {
        this.clientRequestedVersion = mesg.getClientVersion();
        ProtocolVersion selectedVersion = this.selectProtocolVersion(this.clientRequestedVersion);
        // A null selection or the SSL 2.0 hello pseudo-version cannot be negotiated and ends in
        // the fatal alert at the bottom of this method.
        if (selectedVersion != null && selectedVersion.version != ProtocolVersion.SSL20Hello.version) {
            this.handshakeHash.protocolDetermined(selectedVersion);
            this.setBeingVersion(selectedVersion);
            this.clientRandom = mesg.getClientRandom();
            this.serverRandom = new RandomCookie(this.context.getSecureRandom());
            // Cleared so the check below can tell whether a cached session was picked up.
            this.session = null;
            // Resumption needs all of these: a non-empty session id found in the server cache, a
            // rejoinable session, the same protocol version, a verified peer when the mode is 2,
            // and a cached suite that is still negotiable and offered again by the client. Any
            // failure falls back to a new session.
            if (mesg.getSessionId().length() != 0) {
                SSLSessionImpl previous = ((SSLSessionContextImpl)this.context.engineGetServerSessionContext()).get(mesg.getSessionId().getId());
                if (previous != null) {
                    this.resumingSession = previous.isRejoinable();
                    if (this.resumingSession) {
                        ProtocolVersion oldVersion = previous.getProtocolVersion();
                        if (oldVersion != this.beingProtocolVersion) {
                            this.resumingSession = false;
                        }
                    }

                    if (this.resumingSession && this.doClientAuth == 2) {
                        try {
                            // Throws SSLPeerUnverifiedException when the cached session never
                            // authenticated a client, which rules out resuming it under mandatory
                            // client auth.
                            previous.getPeerPrincipal();
                        } catch (SSLPeerUnverifiedException e) {
                            this.resumingSession = false;
                        }
                    }

                    if (this.resumingSession) {
                        CipherSuite suite = previous.getSuite();
                        boolean acceptableCipherSuite = this.isNegotiable(suite) && mesg.getCipherSuites().contains(suite);
                        if (acceptableCipherSuite) {
                            this.setBeingCipherSuite(suite);
                        } else {
                            this.resumingSession = false;
                        }
                    }

                    if (this.resumingSession) {
                        this.session = previous;
                        Debugger.handshaker.debug("%% Resuming {}", this.session);
                    }
                }
            }

            if (this.session == null) {
                // When new sessions are disabled, a client that could not resume is refused.
                if (!this.enableNewSession) {
                    throw new SSLException("Client did not resume a session");
                }

                // Stored before chooseCipherSuite because the ECDHE branch of trySetCipherSuite
                // picks its curve from this field.
                HelloExtension ext = mesg.extensions.get(ExtensionType.EXT_ELLIPTIC_CURVES);
                this.supportedCurves = (SupportedEllipticCurvesExtension)ext;
                // The session starts with C_NULL and receives the chosen suite and local
                // credentials right after chooseCipherSuite.
                this.session = new SSLSessionImpl(this.beingProtocolVersion, CipherSuite.C_NULL, this.getLocalSupportedSignAlgs(), this.context.getSecureRandom(), this.getHostAddressSE(), this.getPortSE());
                this.setHandshakeSessionSE(this.session);
                this.chooseCipherSuite(mesg);
                this.session.setSuite(this.cipherSuite);
                this.session.setLocalCredentials(this.signerCredentials, this.cipherCredentials);
            } else {
                this.setHandshakeSessionSE(this.session);
            }

            // For TLS11SM the Finished computation uses the hash of the suite's PRF.
            if (this.beingProtocolVersion.version == ProtocolVersion.TLS11SM.version) {
                this.handshakeHash.setFinishedAlg(this.cipherSuite.prfAlg.prfHashAlg);
            }

            ServerHello serverHello = new ServerHello(this.beingProtocolVersion, this.serverRandom, this.session.getSessionId(), this.cipherSuite, this.session.getCompression());
            // The renegotiation_info extension is never sent with TLS11SM; for other versions it
            // is added only when secure renegotiation is on, carrying both stored verify data
            // values.
            if (this.beingProtocolVersion.version != ProtocolVersion.TLS11SM.version) {
                if (this.secureRenegotiation) {
                    HelloExtension serverHelloRI = new RenegotiationInfoExtension(this.clientVerifyData, this.serverVerifyData);
                    serverHello.extensions.add(serverHelloRI);
                }
            }

            Debugger.debug(serverHello);
            Debugger.handshaker.debug("Cipher suite:  {}", this.session.getSuite());
            serverHello.write(this.out);
        } else {
            this.fatalSE(AlertDescription.alert_handshake_failure, "Client requested protocol " + this.clientRequestedVersion + " not enabled or not supported");
        }

    }

    /**
     * Sends one chain: the signing chain followed by the encryption chain. A missing credential or
     * chain is an unchecked exception, not an alert.
     */
    private final void writeCertificate() throws IOException {
        if (this.signerCredentials == null) {
            throw new RuntimeException("no signerCredentials for certificates");
        } else if (this.signerCredentials.certificates == null) {
            throw new RuntimeException("no signerCertificates for certificates");
        } else if (this.cipherCredentials == null) {
            throw new RuntimeException("no cipherCredentials for certificates");
        } else if (this.cipherCredentials.certificates == null) {
            throw new RuntimeException("no cipherCertificates for certificates");
        } else {
            X509Certificate[] certs = SSLCredentials.concat(this.signerCredentials.certificates, this.cipherCredentials.certificates);
            if (certs != null && certs.length != 0) {
                CertificateMsg certificateMsg = new CertificateMsg(certs);
                this.session.setLocalCredentials(this.signerCredentials, this.cipherCredentials);
                Debugger.debug(certificateMsg);
                certificateMsg.write(this.out);
            } else {
                throw new RuntimeException("no certificates");
            }
        }
    }

    /**
     * Builds the ServerKeyExchange for the chosen key exchange. ECDHE signs the ephemeral ECDH key
     * with the signing private key over both randoms. SM2PKEA signs with SM3WithSM2 over both
     * randoms and the encryption certificate.
     */
    private final void writeServerKeyExchange() throws SSLException, IOException {
        ServerKeyExchange exchange;
        switch(this.cipherSuite.keyExchange) {
            case K_ECDHE_SM2DSA:
                try {
                    if (this.signerCredentials == null || this.signerCredentials.privateKey == null) {
                        throw new SecurityException("missing signerCredentials for ECDHE_SM2DSA");
                    }

                    exchange = new ServerKeyExchange.SKESM2DHE(this.ecdh, this.signerCredentials.privateKey, this.clientRandom, this.serverRandom, this.context.getSecureRandom(), this.preferableSignatureAlgorithm, this.beingProtocolVersion);
                } catch (SecurityException e) {
                    // Failures are converted to an SSLException; exchange is set to null so that
                    // nothing is written if control comes back.
                    this.throwSSLException("Error generating ECDHE_SM2DSA server key exchange", e);
                    exchange = null;
                }
                break;
            case K_SM2PKEA_SM2DSA:
                try {
                    if (this.signerCredentials == null) {
                        throw new SecurityException("missing signerCredentials for ServerKeyExchange[SM2PKEA_SM2DSA]");
                    }

                    if (this.cipherCredentials == null || this.cipherCredentials.getCertificate() == null) {
                        throw new SecurityException("missing cipherCredentials for ServerKeyExchange[SM2PKEA_SM2DSA]");
                    }

                    String sigAlg = "SM3WithSM2";
                    exchange = new ServerKeyExchange.SKEPKEA(sigAlg, this.signerCredentials, this.clientRandom, this.serverRandom, this.cipherCredentials.getCertificate());
                } catch (Exception e) {
                    this.throwSSLException("Error generating SM2PKEA_SM2DSA server key exchange", e);
                    exchange = null;
                }
                break;
            default:
                // trySetCipherSuite accepts only the two key exchanges above, so any other value
                // reaching here is an internal error.
                throw new RuntimeException("internal error: " + this.cipherSuite.keyExchange);
        }

        if (exchange != null) {
            Debugger.debug(exchange);
            exchange.write(this.out);
        }

    }

    /**
     * Sent only when client auth is on; the accepted CA list comes from the context's trust
     * manager and no signature algorithm list is passed.
     */
    private final void writeCertificateRequest() throws SSLHandshakeException, IOException {
        if (this.doClientAuth != 0) {
            Collection<SignatureAndHashAlgorithm> localSignAlgs = null;

            X509Certificate[] caCerts = this.context.getX509TrustManager().getAcceptedIssuers();

            CertificateRequest certificateRequest = new CertificateRequest(caCerts, this.cipherSuite.keyExchange, localSignAlgs, this.beingProtocolVersion);
            Debugger.debug(certificateRequest);
            certificateRequest.write(this.out);
        }

    }

    private final void writeServerHelloDone() throws IOException {
        ServerHelloDone serverHelloDone = new ServerHelloDone();
        Debugger.debug(serverHelloDone);
        serverHelloDone.write(this.out);
    }

    /**
     * Validates the client's chain and stores it as separate signer and cipher credentials,
     * leaving the handshake waiting for a CertificateVerify.
     */
    private void clientCertificate(CertificateMsg mesg) throws IOException {
        Debugger.debug(mesg);
        X509Certificate[] peercerts = mesg.chain();
        // An empty chain is allowed only in mode 1, where the method returns with needClientVerify
        // still false, so no CertificateVerify is expected.
        if (peercerts.length == 0) {
            if (this.doClientAuth == 1) {
                return;
            }

            this.fatalSE(AlertDescription.alert_bad_certificate, "empty certificate chain");
        }

        // The chain must split into exactly two credential sets, signer first and cipher second;
        // otherwise it is a bad_certificate alert.
        SSLCredentials[] credentials = SSLCredentials.buildDoubleCredentials(peercerts);
        if (credentials != null && credentials.length == 2) {
            X509Certificate[] signcerts = null;
            if (credentials[0] != null && credentials[0].certificates != null) {
                signcerts = credentials[0].certificates.clone();
            } else {
                this.fatalSE(AlertDescription.alert_bad_certificate, "invalid signer certificate chain");
            }

            X509TrustManager tm = this.context.getX509TrustManager();

            try {
                PublicKey key = peercerts[0].getPublicKey();
                String keyAlgorithm = key.getAlgorithm();
                String authType;
                // The auth type comes from the first certificate's key: "EC" for EC or SM2 keys
                // and "UNKNOWN" otherwise, for example a key reporting "RSA".
                if (!keyAlgorithm.equals("EC") && !keyAlgorithm.equals("SM2")) {
                    authType = "UNKNOWN";
                } else {
                    authType = "EC";
                }

                // Only the GM trust manager type is accepted, because the check below needs its
                // socket- and engine-aware checkClientTrusted.
                if (!(tm instanceof GMX509ExtendedTrustManager)) {
                    throw new CertificateException("Improper X509TrustManager implementation");
                }

                GMX509ExtendedTrustManager trustManager = (GMX509ExtendedTrustManager)tm;
                // Only the signing chain is checked against the trust manager, with the socket
                // when one exists and otherwise with the engine.
                if (signcerts != null) {
                    if (this.conn != null) {
                        trustManager.checkClientTrusted(credentials[0].certificates.clone(), authType, this.conn);
                    } else {
                        trustManager.checkClientTrusted(credentials[0].certificates.clone(), authType, this.engine);
                    }
                }
            } catch (CertificateException e) {
                this.fatalSE(AlertDescription.alert_certificate_unknown, e);
            }

            this.needClientVerify = true;
            this.session.setPeerCredentials(credentials[0], credentials[1]);
        } else {
            this.fatalSE(AlertDescription.alert_bad_certificate, "invalid certificate chain");
        }
    }

    /**
     * Derives the ECDHE premaster secret by SM2 key agreement. It combines the server's encryption
     * credentials, the client's encryption certificate key and the client's ephemeral key, so this
     * suite needs a client certificate.
     */
    private SecretKey clientKeyExchange(ClientKeyExchange.CKESM2DH mesg) throws IOException {
        Debugger.debug(mesg);
        // The peer's cipher credentials hold the client's encryption certificate key, which SM2 key
        // agreement needs.
        ECPublicKey clientCipherPublicKey = (ECPublicKey)this.session.getPeerCipherCredentials().publicKey;
        // Ephemeral public key that the client sent in ClientKeyExchange.
        ECPublicKey clientPublicKey = mesg.getPublicKey();
        if (this.cipherCredentials == null) {
            throw new SecurityException("missing cipherCredentials for clientKeyExchange");
        } else {
            return this.ecdh.getSM2AgreedSecret(this.cipherCredentials, clientCipherPublicKey, clientPublicKey);
        }
    }

    /**
     * Checks the client's signature with the public key of its signing certificate and the session
     * master secret. A bad signature and a parsing exception both end in a bad_certificate alert.
     */
    private void clientCertificateVerify(CertificateVerify mesg) throws IOException {
        Debugger.debug(mesg);

        try {
            PublicKey publicKey = this.session.getPeerSignerCredentials().publicKey;
            boolean valid = mesg.verify(publicKey, this.session.getMasterSecret());
            if (!valid) {
                this.fatalSE(AlertDescription.alert_bad_certificate, "certificate verify message signature error");
            }
        } catch (Exception e) {
            this.fatalSE(AlertDescription.alert_bad_certificate, "certificate verify format error", e);
        }

        // Reached only after verification, so Finished no longer rejects the handshake for a
        // missing CertificateVerify.
        this.needClientVerify = false;
        Debugger.handshaker.debug("clientCertificateVerify Finished");
    }

    /**
     * Verifies the client's Finished. For a full handshake it then sends the server's
     * ChangeCipherSpec and Finished, and it caches new sessions that can be rejoined.
     */
    private void clientFinished(Finished mesg) throws IOException {
        Debugger.debug(mesg);
        // In mode 2 this throws SSLPeerUnverifiedException when no client certificate was
        // accepted.
        if (this.doClientAuth == 2) {
            this.session.getPeerPrincipal();
        }

        if (this.needClientVerify) {
            this.fatalSE(AlertDescription.alert_handshake_failure, "client did not send certificate verify message");
        }

        boolean verified = mesg.verify(this.handshakeHash, Finished.CLIENT, this.session.getMasterSecret());
        if (!verified) {
            this.fatalSE(AlertDescription.alert_handshake_failure, "client 'finished' message doesn't verify");
        }

        // Saved so a later renegotiation can compare it with the client's renegotiation_info.
        if (this.secureRenegotiation) {
            this.clientVerifyData = mesg.getVerifyData();
        }

        // On resumption the server's Finished was already sent right after ServerHello. Otherwise
        // the client's Finished is added to the hash first, because the server Finished covers it.
        if (!this.resumingSession) {
            this.in.digestNow();
            this.sendChangeCipherAndFinish(true);
        }

        this.session.setLastAccessedTime(System.currentTimeMillis());
        // Only newly created sessions are cached; a resumed session is already in the cache.
        if (!this.resumingSession && this.session.isRejoinable()) {
            ((SSLSessionContextImpl)this.context.engineGetServerSessionContext()).put(this.session);
            Debugger.handshaker.debug("%% Cached server session: {}", this.session);
        } else if (!this.resumingSession && Debugger.handshaker.isDebugEnabled()) {
            Debugger.handshaker.debug("%% Didn't cache non-resumable server session: {}", this.session);
        }

    }

    /**
     * Sends ChangeCipherSpec and the server Finished computed from the current handshake hash,
     * saving the verify data for the next renegotiation_info.
     */
    private void sendChangeCipherAndFinish(boolean finishedTag) throws IOException {
        Debugger.handshaker.debug("sendChangeCipherAndFinish");
        // Pending handshake messages go out before the ChangeCipherSpec that switches the write
        // cipher.
        this.out.flush();
        Finished mesg = new Finished(this.beingProtocolVersion, this.handshakeHash, Finished.SERVER, this.session.getMasterSecret(), this.cipherSuite);
        this.sendChangeCipherSpec(mesg, finishedTag);
        if (this.secureRenegotiation) {
            this.serverVerifyData = mesg.getVerifyData();
        }

        // True only at the end of a full handshake; on resumption state stays put so the client's
        // ChangeCipherSpec and Finished are still accepted.
        if (finishedTag) {
            this.state = HandshakeType.ht_finished;
        }

        Debugger.handshaker.debug("sendChangeCipherAndFinish Finished");
    }

    /**
     * Changes the 0/1/2 mode; later messages check the new value.
     */
    void setClientAuth(byte clientAuth) {
        this.doClientAuth = clientAuth;
    }

    /**
     * Walks the preferred list in order and takes the first suite that the other side also lists
     * and that trySetCipherSuite can set up. For example, with local [A, B], client [B, A] and
     * local preference on, A is tried first. With none usable the handshake fails with
     * handshake_failure.
     */
    private void chooseCipherSuite(ClientHello mesg) throws IOException {
        Debugger.handshaker.debug("chooseCipherSuite: ...");
        CipherSuiteList prefered;
        CipherSuiteList proposed;
        if (this.preferLocalCipherSuites) {
            prefered = this.getActiveCipherSuites();
            proposed = mesg.getCipherSuites();
        } else {
            prefered = mesg.getCipherSuites();
            proposed = this.getActiveCipherSuites();
        }

        boolean suiteNotFindAlert = true;
        for (CipherSuite suite : prefered.collection()) {
            if (this.isNegotiable(proposed, suite) && this.trySetCipherSuite(suite)) {
                Debugger.handshaker.debug("chooseCipherSuite: Finished");
                suiteNotFindAlert = false;
                break;
            }
        }

        if (suiteNotFindAlert) {
            this.fatalSE(AlertDescription.alert_handshake_failure, "no cipher suites in common");
        }

    }

    /**
     * Accepts a suite only if it is negotiable and supported <= version < obsoleted, and if
     * credentials, plus a curve for ECDHE, can be loaded. On success it becomes the handshake
     * suite. A resumed session keeps its suite, so true is returned at once.
     */
    boolean trySetCipherSuite(CipherSuite suite) {
        Debugger.handshaker.debug("trySetCipherSuite: ...");
        if (this.resumingSession) {
            return true;
        } else if (!suite.isNegotiable()) {
            return false;
        } else if (this.beingProtocolVersion.version >= suite.obsoleted) {
            return false;
        } else if (this.beingProtocolVersion.version < suite.supported) {
            return false;
        } else {
            KeyExchangeAlgorithm keyExchange = suite.keyExchange;
            // Cleared first so that a rejected suite leaves no credentials from an earlier
            // attempt.
            this.signerCredentials = null;
            this.cipherCredentials = null;
            switch(keyExchange) {
                case K_ECDHE_SM2DSA:
                    if (!this.setupPrivateKeyAndChain("SM2_SM2")) {
                        return false;
                    }

                    if (!this.setupEphemeralECDHKeys(true)) {
                        return false;
                    }
                    break;
                case K_SM2PKEA_SM2DSA:
                    if (!this.setupPrivateKeyAndChain("SM2_SM2")) {
                        return false;
                    }
                    break;
                default:
                    throw new RuntimeException("Unrecognized cipherSuite: " + suite);
            }

            this.setBeingCipherSuite(suite);
            Debugger.handshaker.debug("trySetCipherSuite: Finished");
            return true;
        }
    }

    /**
     * Creates the ephemeral ECDH key pair on a curve chosen by the extension's list order. Without
     * the extension the first locally known curve is used. With the extension but no supported
     * curve it returns false, so the suite is skipped.
     */
    private boolean setupEphemeralECDHKeys(boolean smFlag) {
        Debugger.handshaker.debug("setupEphemeralECDHKeys: ...");
        int index = -1;
        if (this.supportedCurves != null) {
            // pick the first curve offered by the client that is supported locally
            for (int curveId : this.supportedCurves.curveIds()) {
                if (SupportedEllipticCurvesExtension.isSupported(curveId)) {
                    index = curveId;
                    break;
                }
            }

            if (index < 0) {
                return false;
            }
        } else {
            index = SupportedEllipticCurvesExtension.firstCurveId();
        }

        String oid = SupportedEllipticCurvesExtension.getCurveOid(index);
        Debugger.handshaker.debug("setupEphemeralECDHKeys: >>ECDHCrypt");
        this.ecdh = new ECDHCrypt(smFlag, oid, this.context.getSecureRandom());
        Debugger.handshaker.debug("setupEphemeralECDHKeys: Finished");
        return true;
    }

    /**
     * Asks the key manager for server aliases of the given type and loads signer and cipher
     * credentials from them, in the order getTLSCredentials returns them.
     */
    private boolean setupPrivateKeyAndChain(String algorithm) {
        X509ExtendedKeyManager km = this.context.getX509KeyManager();
        String[] alias = km.getServerAliases(algorithm, null);
        // a signing alias and an encryption alias are both required
        if (alias != null && alias.length == 2) {
            SSLCredentials[] credentials = SSLCredentials.getTLSCredentials(km, "SM2", alias);
            this.signerCredentials = credentials[0];
            this.cipherCredentials = credentials[1];
            Debugger.handshaker.debug("setupPrivateKeyAndChain: Finished");
            return true;
        } else {
            return false;
        }
    }

    /**
     * A server starts a renegotiation by sending HelloRequest.
     */
    @Override
    HandshakeMessage getKickstartMessage() {
        Debugger.handshaker.debug("getKickstartMessage");
        return new HelloRequest();
    }

    /**
     * Every handshake alert aborts with an SSLProtocolException, except no_certificate in mode 1,
     * where the client is allowed to have no certificate.
     */
    @Override
    void handshakeAlert(AlertDescription description) throws SSLProtocolException {
        String message = Alerts.alertDescription(description);
        Debugger.handshaker.debug("SSL -- handshake alert:  {}", message);
        if (description == AlertDescription.alert_no_certificate && this.doClientAuth == 1) {
            return;
        }
        throw new SSLProtocolException("handshake alert: " + message);
    }

    /**
     * Reads ClientKeyExchange and derives the premaster secret, either by SM2 key agreement with
     * the ephemeral key or by decrypting it with the server's encryption private key. It then
     * computes the session keys.
     */
    private final void calculateWorkKeys(int message_len) throws SSLProtocolException, IOException {
        SecretKey preMasterSecret;
        switch(this.cipherSuite.keyExchange) {
            case K_ECDHE_SM2DSA:
                preMasterSecret = this.clientKeyExchange(new ClientKeyExchange.CKESM2DH(this.ecdh, this.in));
                break;
            case K_SM2PKEA_SM2DSA:
                if (this.cipherCredentials == null) {
                    throw new SSLProtocolException("missing signerCredentials for calculateWorkKeys[SM2PKEA]");
                }

                if (this.cipherCredentials.privateKey == null) {
                    throw new SSLProtocolException("missing signerprivateKey for calculateWorkKeys[SM2PKEA]");
                }

                // The encrypted premaster is parsed with the message length and decrypted with the
                // encryption private key; both the negotiated and the requested versions are
                // passed along.
                ClientKeyExchange.CKEPKEA pkea = new ClientKeyExchange.CKEPKEA(this.beingProtocolVersion, this.clientRequestedVersion, this.context.getSecureRandom(), this.in, message_len, this.cipherCredentials.privateKey);
                preMasterSecret = pkea.preMasterKey;
                break;
            default:
                throw new SSLProtocolException("Unrecognized key exchange: " + this.cipherSuite.keyExchange);
        }

        // Keys are computed with the version the client requested, not the negotiated one.
        this.calculateKeys(preMasterSecret, this.clientRequestedVersion);
        preMasterSecret = null;
    }
}
