/*
 * Creates GMTLS client sockets that all share one context, and reports that context's default and
 * supported suites. Every connecting overload passes its address arguments straight to the
 * matching SSLSocketImpl constructor. Wrapping an already connected socket is refused with a
 * SocketException.
 */
package cfca.sadk.tls.sun.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes GMTLS client sockets of one context.
 */
final class SSLSocketFactoryImpl extends SSLSocketFactory {

    private final SSLContextImpl context;

    SSLSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    @Override
    public Socket createSocket() {
        // Returns a socket that is not yet connected. It gets false for the same server-mode
        // setting that the server socket's accept passes, so the socket acts as a client.
        return new SSLSocketImpl(context, false);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return new SSLSocketImpl(context, host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new SSLSocketImpl(context, address, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SSLSocketImpl(context, host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SSLSocketImpl(context, address, port, localAddress, localPort);
    }

    /**
     * GMTLS over an existing socket is not provided.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The request is refused for every argument, before any of them is looked at.
        throw new SocketException("Layered GMTLS sockets are not supported");
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Both lists come from the shared context, so every socket from this factory reports the
        // same suites.
        return context.getDefaultCipherSuiteList().toStringArray();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return context.getSupportedCipherSuiteList().toStringArray();
    }
}
