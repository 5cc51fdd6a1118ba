/*
 * Caches resumable sessions in two LRU maps: one keyed by session id, and, for sessions that know
 * their peer, one keyed by lowercased host and port. Lookups through get drop any session that can
 * no longer be resumed, so expired entries are evicted lazily when they are found. put gives the
 * session this context, whose timeout then decides whether it has expired. Every public method and
 * every cache access is synchronized on the context.
 */
package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.sun.security.ssl.manager.LRULinkedHashMap;
import cfca.sadk.tls.sun.security.util.GMSSLConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The cache of resumable sessions of one side of a context, by id and, for clients, by peer host
 * and port.
 */
final class SSLSessionContextImpl implements SSLSessionContext {

    private Map<SessionId, SSLSessionImpl> sessionCache;

    /**
     * Holds the same session objects as sessionCache, keyed by host:port.
     */
    private Map<String, SSLSessionImpl> sessionHostPortCache;

    // 0 means no limit
    private int cacheLimit;

    // seconds; 0 means no limit
    private int timeout = 86400;

    SSLSessionContextImpl() {
        // Builds both maps, using the configured cache size as the limit.
        setSessionCacheSize(GMSSLConstants.sessionCacheSize);
    }

    @Override
    public synchronized SSLSession getSession(byte[] id) {
        // A null id yields null instead of an exception.
        return id == null ? null : get(id);
    }

    synchronized SSLSessionImpl get(byte[] id) {
        return valid(sessionCache.get(new SessionId(id)));
    }

    synchronized SSLSessionImpl get(String host, int port) {
        return host == null ? null : valid(sessionHostPortCache.get(hostPortKey(host, port)));
    }

    private SSLSessionImpl valid(SSLSessionImpl session) {
        // A session that can no longer be resumed is removed from both maps on lookup. The call
        // re-enters the lock the caller already holds.
        if (session != null && !session.isRejoinable()) {
            remove(session.getSessionId());
            return null;
        }
        return session;
    }

    synchronized void put(SSLSessionImpl session) {
        // The context is set before the session is cached, so its timeout check applies from the
        // first lookup onwards.
        session.setContext(this);
        sessionCache.put(session.getSessionId(), session);
        // Only sessions with both a host and a real port, not -1, can be found by peer.
        if (session.getPeerHost() != null && session.getPeerPort() != -1) {
            sessionHostPortCache.put(hostPortKey(session.getPeerHost(), session.getPeerPort()), session);
        }
    }

    synchronized void remove(SessionId id) {
        SSLSessionImpl session = sessionCache.remove(id);
        if (session != null && session.getPeerHost() != null) {
            sessionHostPortCache.remove(hostPortKey(session.getPeerHost(), session.getPeerPort()));
        }
    }

    boolean isTimedOut(SSLSessionImpl session) {
        // The multiplication is done in long so a large timeout cannot overflow. With timeout
        // 86400, a session created at time t expires from t + 86,400,000 ms, that instant
        // included.
        return timeout != 0 && session.getCreationTime() + timeout * 1000L <= System.currentTimeMillis();
    }

    private static String hostPortKey(String host, int port) {
        // English lowercasing keeps keys the same under any default locale. For example,
        // "Example.COM" and 443 give "example.com:443".
        return host.toLowerCase(Locale.ENGLISH) + ":" + port;
    }

    @Override
    public synchronized Enumeration<byte[]> getIds() {
        List<byte[]> ids = new ArrayList<byte[]>();
        for (SSLSessionImpl session : sessionCache.values()) {
            if (session.isRejoinable()) {
                ids.add(session.getId());
            }
        }
        return Collections.enumeration(ids);
    }

    @Override
    public synchronized void setSessionTimeout(int seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        timeout = seconds;
    }

    @Override
    public synchronized int getSessionTimeout() {
        return timeout;
    }

    /**
     * The caches are rebuilt with the new limit; the most recently used sessions stay.
     */
    @Override
    public synchronized void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        cacheLimit = size;
        // A size of 0 becomes Integer.MAX_VALUE, so the maps have no practical limit.
        int max = size == 0 ? Integer.MAX_VALUE : size;
        Map<SessionId, SSLSessionImpl> sessions = new LRULinkedHashMap<SessionId, SSLSessionImpl>(max);
        Map<String, SSLSessionImpl> hostPorts = new LRULinkedHashMap<String, SSLSessionImpl>(max);
        // sessionCache is null only during construction; on later calls the existing entries are
        // copied into the new maps.
        if (sessionCache != null) {
            sessions.putAll(sessionCache);
            hostPorts.putAll(sessionHostPortCache);
        }
        sessionCache = sessions;
        sessionHostPortCache = hostPorts;
    }

    @Override
    public synchronized int getSessionCacheSize() {
        return cacheLimit;
    }
}
