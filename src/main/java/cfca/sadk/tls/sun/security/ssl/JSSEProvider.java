/*
 * Registers one shared provider instance that maps service names to implementation class names.
 * The Java security framework loads those classes by name when asked for a GMTLSv1.1 SSLContext or
 * for GMTX509 key or trust manager factories.
 */
package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.sun.security.ssl.manager.GMX509KeyManagerFactory;
import cfca.sadk.tls.sun.security.ssl.manager.GMX509TrustManagerFactory;

import java.security.Provider;

/**
 * The provider of SSLContext GMTLSv1.1 and of KeyManagerFactory and TrustManagerFactory GMTX509.
 */
public final class JSSEProvider extends Provider {

    private static final long serialVersionUID = -5734138426817209574L;

    /**
     * Created when the class loads, so getInstance always returns this same object.
     */
    public static final JSSEProvider INSTANCE = new JSSEProvider();

    private JSSEProvider() {
        super("GMJSSE", "1.1", "JSSE provider for GMTLSv1.1 (SM2, SM3 and SM4)");
        // The SSLContext algorithm name comes from ProtocolVersion.TLS11SM.
        put("SSLContext." + ProtocolVersion.TLS11SM.name, SSLContextImpl.class.getName());
        put("KeyManagerFactory.GMTX509", GMX509KeyManagerFactory.class.getName());
        put("TrustManagerFactory.GMTX509", GMX509TrustManagerFactory.GMPKIXFactory.class.getName());
    }

    public static JSSEProvider getInstance() {
        return INSTANCE;
    }
}
