/*
 * Creates GMTLS server sockets that all share the one context given at construction, and reports
 * that context's default and supported suites. Each overload is passed straight to the matching
 * SSLServerSocketImpl constructor.
 */
package cfca.sadk.tls.sun.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes GMTLS server sockets of one context.
 */
final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {

    /**
     * The backlog used when the caller gives only a port.
     */
    private static final int DEFAULT_BACKLOG = 50;

    private final SSLContextImpl context;

    SSLServerSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        // Returns a socket that is not yet bound; the caller binds it later.
        return new SSLServerSocketImpl(context);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return new SSLServerSocketImpl(context, port, DEFAULT_BACKLOG, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new SSLServerSocketImpl(context, port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        return new SSLServerSocketImpl(context, port, backlog, ifAddress);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return context.getDefaultCipherSuiteList().toStringArray();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return context.getSupportedCipherSuiteList().toStringArray();
    }
}
