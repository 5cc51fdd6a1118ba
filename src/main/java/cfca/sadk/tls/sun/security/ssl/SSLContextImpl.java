/*
 * Supplies a GMTLS context that hands out socket factories, server socket factories and engines,
 * all sharing one key manager, trust manager, random source and per-role session caches.
 * engineInit must succeed before any factory or engine is made; it fills missing managers from the
 * device configuration and then picks a single X509 manager of each kind, with a fallback when
 * none is usable. Connections then read their managers, random source and default protocol and
 * cipher lists through the package-private getters.
 */
package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.kse.CertBean;
import cfca.sadk.tls.kse.KeystoreUtils;
import cfca.sadk.tls.sun.security.ssl.sec.CipherSuite;
import cfca.sadk.tls.sun.security.ssl.sec.SecureRandoms;
import cfca.sadk.tls.sun.security.util.GMSSLConstants;
import cfca.sadk.tls.util.DeviceConf;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSLContext GMTLSv1.1. Managers passed as null are built from the gmssl.* keys of
 * tls-device.cfg; an empty array means none.
 */
public final class SSLContextImpl extends SSLContextSpi {

    private X509ExtendedKeyManager keyManager;

    private X509TrustManager trustManager;

    private SecureRandom secureRandom;

    private boolean isInitialized;

    /**
     * Client and server sessions are cached apart, and both caches are returned even before
     * initialization.
     */
    private final SSLSessionContextImpl clientCache = new SSLSessionContextImpl();

    private final SSLSessionContextImpl serverCache = new SSLSessionContextImpl();

    public SSLContextImpl() {
    }

    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
        // The flag is cleared first, so a failed re-initialization leaves the context refusing
        // factories and engines until a later call succeeds.
        isInitialized = false;
        try {
            // The configuration is read on every call, even when both arrays are given, so a
            // failure to load it fails initialization in that case too.
            CertBean certBean = DeviceConf.getCertbean();
            if (km == null) {
                km = KeystoreUtils.INSTANCE.buildKeyManager(certBean);
            }
            // A trust manager is built only when the configuration names a trusts file; otherwise
            // a null tm reaches chooseTrustManager, whose fallback rejects every chain.
            if (tm == null && certBean.getTrustsFilePath() != null) {
                tm = KeystoreUtils.INSTANCE.buildTrustManager(certBean);
            }
        } catch (Exception e) {
            // Any loading error becomes a KeyManagementException that keeps the original as its
            // cause.
            throw new KeyManagementException("Could not load the managers of tls-device.cfg: " + e.getMessage(), e);
        }
        keyManager = chooseKeyManager(km);
        trustManager = chooseTrustManager(tm);
        secureRandom = sr != null ? sr : SecureRandoms.newSecure();
        isInitialized = true;
    }

    /**
     * The first X509ExtendedKeyManager in array order wins and any other managers are skipped;
     * without one, the fallback offers no alias, chain or key, so this side has no certificate to
     * present.
     */
    private static X509ExtendedKeyManager chooseKeyManager(KeyManager[] km) {
        if (km != null) {
            for (KeyManager manager : km) {
                if (manager instanceof X509ExtendedKeyManager) {
                    return (X509ExtendedKeyManager) manager;
                }
            }
        }
        return new X509ExtendedKeyManager() {
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return null;
            }

            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return null;
            }

            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }

            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return null;
            }

            public X509Certificate[] getCertificateChain(String alias) {
                return null;
            }

            public PrivateKey getPrivateKey(String alias) {
                return null;
            }
        };
    }

    /**
     * The first X509TrustManager wins; the fallback throws for every client or server chain and
     * accepts no issuers.
     */
    private static X509TrustManager chooseTrustManager(TrustManager[] tm) {
        if (tm != null) {
            for (TrustManager manager : tm) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        }
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("No trusted certificates");
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("No trusted certificates");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    /**
     * Only the factory and engine methods check this; the getters return null before a successful
     * init.
     */
    private void checkInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("SSLContextImpl is not initialized");
        }
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }

    X509ExtendedKeyManager getX509KeyManager() {
        return keyManager;
    }

    X509TrustManager getX509TrustManager() {
        return trustManager;
    }

    /**
     * Clients take gmssl.clientProtocols when it is set.
     */
    ProtocolList getDefaultProtocolList(boolean roleIsServer) {
        // The client setting is split at commas, ignoring whitespace around them, so "a , b" gives
        // a and b; servers, and clients without the setting, get the supported list.
        if (!roleIsServer && GMSSLConstants.clientSSLProtocols != null) {
            return new ProtocolList(GMSSLConstants.clientSSLProtocols.split("\\s*,\\s*"));
        }
        return getSupportedProtocolList();
    }

    ProtocolList getSupportedProtocolList() {
        // The supported list holds exactly one protocol.
        return new ProtocolList(new String[] { ProtocolVersion.TLS11SM.name });
    }

    CipherSuiteList getDefaultCipherSuiteList() {
        return getSupportedCipherSuiteList();
    }

    CipherSuiteList getSupportedCipherSuiteList() {
        // The default cipher suites are the supported ones, taken from what CipherSuite allows.
        return new CipherSuiteList(CipherSuite.allowedCipherSuites());
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        checkInitialized();
        return new SSLSocketFactoryImpl(this);
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        checkInitialized();
        return new SSLServerSocketFactoryImpl(this);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        checkInitialized();
        // A null host and port -1 create an engine with no known peer.
        return new SSLEngineImpl(this, null, -1);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        checkInitialized();
        return new SSLEngineImpl(this, host, port);
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        return serverCache;
    }
}
