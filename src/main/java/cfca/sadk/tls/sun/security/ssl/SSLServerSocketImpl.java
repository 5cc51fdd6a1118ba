/*
 * Implements a server socket whose enabled suites and protocols, client-auth mode,
 * session-creation flag and client/server mode are set on the listener and copied into each
 * accepted connection's record layer. The listener's settings are read and written under its own
 * lock, and accept copies them under that lock before the connection is accepted. Both
 * constructors start from the context's defaults for server mode.
 */
package cfca.sadk.tls.sun.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * A GMTLS server socket: each accepted connection is an SSLSocketImpl with this socket's
 * settings.
 */
final class SSLServerSocketImpl extends SSLServerSocket {

    private final SSLContextImpl context;

    private CipherSuiteList enabledCipherSuites;

    private ProtocolList enabledProtocols;

    /**
     * 0 means no client authentication, 1 means want and 2 means need. The two setters overwrite
     * each other.
     */
    private byte doClientAuth;

    private boolean enableSessionCreation = true;

    private boolean serverMode = true;

    SSLServerSocketImpl(SSLContextImpl context) throws IOException {
        super();
        this.context = context;
        this.enabledCipherSuites = context.getDefaultCipherSuiteList();
        this.enabledProtocols = context.getDefaultProtocolList(true);
    }

    SSLServerSocketImpl(SSLContextImpl context, int port, int backlog, InetAddress address) throws IOException {
        super(port, backlog, address);
        this.context = context;
        this.enabledCipherSuites = context.getDefaultCipherSuiteList();
        this.enabledProtocols = context.getDefaultProtocolList(true);
    }

    @Override
    public Socket accept() throws IOException {
        // The connection object is built first and its settings copied under the lock, so a setter
        // running at the same time cannot leave it with a mix of old and new values.
        SSLSocketImpl socket = new SSLSocketImpl(context, serverMode);
        synchronized (this) {
            socket.layer.enabledCipherSuites = enabledCipherSuites;
            socket.layer.enabledProtocols = enabledProtocols;
            socket.layer.doClientAuth = doClientAuth;
            socket.layer.enableSessionCreation = enableSessionCreation;
        }
        // implAccept waits for a connection and binds it to the prepared socket. Only after that
        // does doneConnect tell the socket it is connected.
        implAccept(socket);
        socket.doneConnect();
        return socket;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return context.getSupportedCipherSuiteList().toStringArray();
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites.toStringArray();
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = new CipherSuiteList(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return context.getSupportedProtocolList().toStringArray();
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.toStringArray();
    }

    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        enabledProtocols = new ProtocolList(protocols);
    }

    @Override
    public synchronized void setNeedClientAuth(boolean need) {
        doClientAuth = (byte) (need ? 2 : 0);
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return doClientAuth == 2;
    }

    @Override
    public synchronized void setWantClientAuth(boolean want) {
        doClientAuth = (byte) (want ? 1 : 0);
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return doClientAuth == 1;
    }

    /**
     * Accepted connections in client mode start the handshake as clients.
     */
    @Override
    public synchronized void setUseClientMode(boolean flag) {
        // The mode changes only when it really flips. For example, with serverMode true,
        // setUseClientMode(true) sets it to false, while setUseClientMode(false) does nothing. A
        // flip resets the enabled protocols to the context's defaults for the new mode, which
        // drops any list set earlier.
        if (serverMode == flag) {
            serverMode = !flag;
            enabledProtocols = context.getDefaultProtocolList(serverMode);
        }
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    @Override
    public String toString() {
        return "GMSSLServerSocket[" + super.toString() + "]";
    }
}
