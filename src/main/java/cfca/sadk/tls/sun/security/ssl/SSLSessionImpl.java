/*
 * Holds one GMTLS session: its fixed version, id, peer host and port, the suite and master secret
 * filled in during the handshake, and separate signing and encryption credentials for each side.
 * The context assigned through setContext decides expiry, and invalidate removes the session from
 * that context. Application values are kept in a concurrent map, and bound and unbound listeners
 * are notified as values change. The certificate and principal getters are built from the signing
 * and encryption credentials.
 */
package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.javax.net.ssl.GMSSLSession;
import cfca.sadk.tls.sun.security.ssl.sec.CipherSuite;
import cfca.sadk.tls.sun.security.ssl.sec.SSLCredentials;
import cfca.sadk.tls.sun.security.ssl.sec.SignatureAndHashAlgorithm;

import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * A GMTLSv1.1 session: its id, suite and master secret, and the signing and encryption
 * credentials of both sides.
 */
final class SSLSessionImpl extends GMSSLSession {

    // the session of a connection whose handshake has not succeeded
    static final SSLSessionImpl nullSession = new SSLSessionImpl(ProtocolVersion.NONE, CipherSuite.C_NULL,
            SignatureAndHashAlgorithm.getSupportedAlgorithms(), new SessionId(new byte[0]), null, -1);

    private final ProtocolVersion protocolVersion;

    private final SessionId sessionId;

    private final Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs;

    private final String host;

    private final int port;

    private final long creationTime = System.currentTimeMillis();

    /**
     * Starts equal to the creation time and changes only through setLastAccessedTime.
     */
    private long lastUsedTime = creationTime;

    private CipherSuite cipherSuite;

    private SecretKey masterSecret;

    private SSLCredentials localSigner;

    private SSLCredentials localCipher;

    private SSLCredentials peerSigner;

    private SSLCredentials peerCipher;

    private SSLSessionContextImpl context;

    private boolean invalidated;

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    /**
     * A new session of the server, with a new random id.
     */
    SSLSessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite,
            Collection<SignatureAndHashAlgorithm> algorithms, SecureRandom generator, String host, int port) {
        // The SecureRandom generator is used to create the new session id.
        this(protocolVersion, cipherSuite, algorithms, new SessionId(generator), host, port);
    }

    /**
     * A session with the id chosen by the server.
     */
    SSLSessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite,
            Collection<SignatureAndHashAlgorithm> algorithms, SessionId id, String host, int port) {
        this.protocolVersion = protocolVersion;
        this.cipherSuite = cipherSuite;
        this.localSupportedSignAlgs = algorithms;
        this.sessionId = id;
        this.host = host;
        this.port = port;
    }

    void setMasterSecret(SecretKey secret) {
        masterSecret = secret;
    }

    SecretKey getMasterSecret() {
        return masterSecret;
    }

    void setLocalCredentials(SSLCredentials signer, SSLCredentials cipher) {
        localSigner = signer;
        localCipher = cipher;
    }

    void setPeerCredentials(SSLCredentials signer, SSLCredentials cipher) {
        peerSigner = signer;
        peerCipher = cipher;
    }

    SSLCredentials getPeerSignerCredentials() {
        return peerSigner;
    }

    SSLCredentials getPeerCipherCredentials() {
        return peerCipher;
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    CipherSuite getSuite() {
        return cipherSuite;
    }

    void setSuite(CipherSuite suite) {
        cipherSuite = suite;
    }

    SessionId getSessionId() {
        return sessionId;
    }

    // only the null compression method is used
    int getCompression() {
        return CompressionMethod.NULL;
    }

    void setLastAccessedTime(long time) {
        lastUsedTime = time;
    }

    void setContext(SSLSessionContextImpl context) {
        // Only the first context assigned is kept; later calls are ignored.
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * A session can be resumed while it has an id, was not invalidated and has not timed out.
     */
    boolean isRejoinable() {
        // Without a context, no timeout applies, so a session that was never cached expires only
        // when it is invalidated.
        return sessionId.length() != 0 && !invalidated && cipherSuite != CipherSuite.C_NULL
                && (context == null || !context.isTimedOut(this));
    }

    @Override
    public byte[] getId() {
        return sessionId.getId();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        return lastUsedTime;
    }

    @Override
    public void invalidate() {
        if (this == nullSession) {
            return;
        }
        // The flag alone makes isRejoinable false. Removing the session from its context also
        // makes it unreachable through the context's lookups.
        invalidated = true;
        if (context != null) {
            context.remove(sessionId);
        }
    }

    @Override
    public boolean isValid() {
        return isRejoinable();
    }

    @Override
    public void putValue(String key, Object value) {
        // ConcurrentHashMap cannot hold null keys or values, so the null check reports them as
        // IllegalArgumentException.
        if (key == null || value == null) {
            throw new IllegalArgumentException("arguments can not be null");
        }
        // The old value receives its unbound event before the new value receives its bound event.
        Object old = values.put(key, value);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, key));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, key));
        }
    }

    @Override
    public Object getValue(String key) {
        if (key == null) {
            throw new IllegalArgumentException("argument can not be null");
        }
        return values.get(key);
    }

    @Override
    public void removeValue(String key) {
        if (key == null) {
            throw new IllegalArgumentException("argument can not be null");
        }
        Object old = values.remove(key);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, key));
        }
    }

    @Override
    public String[] getValueNames() {
        return values.keySet().toArray(new String[0]);
    }

    /**
     * The peer's signing chain then its encryption chain.
     */
    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        // The signing credentials decide whether the peer counts as authenticated. A missing
        // encryption chain is passed to concat as null.
        if (peerSigner == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return SSLCredentials.concat(peerSigner.certificates, peerCipher == null ? null : peerCipher.certificates);
    }

    @Override
    public Certificate[] getLocalCertificates() {
        // With no local signing credentials, null is returned instead of an exception.
        if (localSigner == null) {
            return null;
        }
        return SSLCredentials.concat(localSigner.certificates, localCipher == null ? null : localCipher.certificates);
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (peerSigner == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return peerSigner.getPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return localSigner == null ? null : localSigner.getPrincipal();
    }

    @Override
    public String getCipherSuite() {
        return cipherSuite.name;
    }

    @Override
    public String getProtocol() {
        return protocolVersion.name;
    }

    @Override
    public String getPeerHost() {
        return host;
    }

    @Override
    public int getPeerPort() {
        return port;
    }

    @Override
    public int getPacketBufferSize() {
        // Buffer sizes come from the record layer's limits and are the same for every session.
        return RecordLayer.maxRecordSize;
    }

    @Override
    public int getApplicationBufferSize() {
        return RecordLayer.maxFragmentSize;
    }

    @Override
    public String[] getLocalSupportedSignatureAlgorithms() {
        List<String> names = new ArrayList<String>();
        // Names follow the iteration order of the collection given at construction.
        for (SignatureAndHashAlgorithm algorithm : localSupportedSignAlgs) {
            names.add(algorithm.getAlgorithmName());
        }
        return names.toArray(new String[0]);
    }

    /**
     * GMTLSv1.1 exchanges no signature algorithms, so none are known of the peer.
     */
    @Override
    public String[] getPeerSupportedSignatureAlgorithms() {
        return new String[0];
    }

    @Override
    public String toString() {
        return "[Session-" + sessionId + ", " + cipherSuite + "]";
    }
}
