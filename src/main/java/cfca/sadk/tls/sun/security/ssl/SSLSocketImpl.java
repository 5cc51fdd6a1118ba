package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.javax.net.ssl.GMSSLSocket;
import cfca.sadk.tls.sun.security.ssl.manager.GMHosts;
import cfca.sadk.tls.sun.security.util.GMSSLConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

/**
 * A GMTLS socket, as a client or as a connection accepted by the server socket. Records are read
 * from and written to the TCP connection of this socket itself; the record layer does the rest.
 */
final class SSLSocketImpl extends GMSSLSocket {

    /**
     * The record layer reaches the network only through the overrides below, so it can send and
     * close only once doneConnect has set the socket streams.
     */
    final RecordLayer layer;

    private final Object readLock = new Object();

    private InputStream sockInput;

    private OutputStream sockOutput;

    // the peer's host name as the client was asked to connect to it
    private String host;

    private final InputStream appInput = new AppInputStream();

    private final OutputStream appOutput = new AppOutputStream();

    /**
     * Copy-on-write, so a listener may be added or removed while handshakeCompleted is iterating
     * the list.
     */
    private final List<HandshakeCompletedListener> listeners = new CopyOnWriteArrayList<HandshakeCompletedListener>();

    // the record being read and how much of its header or fragment has arrived, kept under
    // readLock across a read timeout
    private final byte[] header = new byte[RecordLayer.headerSize];

    private byte[] fragment;

    private int readCount;

    // true while a thread reads the initial handshake; guarded by layer
    private boolean handshakeReading;

    SSLSocketImpl(SSLContextImpl context, boolean serverMode) {
        super();
        layer = new RecordLayer(context, this, null, serverMode) {
            @Override
            void send(byte[] records) throws IOException {
                // Flushed so that records are not held back in a buffer after send returns.
                sockOutput.write(records);
                sockOutput.flush();
            }

            @Override
            void closeTransport() {
                closeSocket();
            }

            @Override
            String getPeerHostSE() {
                // Without a host name, the peer's numeric address serves as the peer host.
                return host != null ? host : getInetAddress().getHostAddress();
            }

            @Override
            int getPeerPortSE() {
                return getPort();
            }

            @Override
            void handshakeCompleted(SSLSessionImpl session) {
                HandshakeCompletedEvent event = new HandshakeCompletedEvent(SSLSocketImpl.this, session);
                for (HandshakeCompletedListener listener : listeners) {
                    listener.handshakeCompleted(event);
                }
            }
        };
    }

    /**
     * A client connected to host, resolved through GMHosts.
     */
    SSLSocketImpl(SSLContextImpl context, String host, int port) throws IOException {
        this(context, false);
        // Set before connect, which fills host only while it is still null.
        this.host = host;
        // A timeout of 0 waits without limit.
        connect(GMHosts.INSTANCE.getAddr(host, port), 0);
    }

    SSLSocketImpl(SSLContextImpl context, InetAddress address, int port) throws IOException {
        this(context, false);
        connect(new InetSocketAddress(address, port), 0);
    }

    SSLSocketImpl(SSLContextImpl context, String host, int port, InetAddress localAddr, int localPort) throws IOException {
        this(context, false);
        this.host = host;
        // Bound before connect so the connection uses the given local address and port.
        bind(new InetSocketAddress(localAddr, localPort));
        connect(GMHosts.INSTANCE.getAddr(host, port), 0);
    }

    SSLSocketImpl(SSLContextImpl context, InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException {
        this(context, false);
        bind(new InetSocketAddress(localAddr, localPort));
        connect(new InetSocketAddress(address, port), 0);
    }

    /**
     * An unresolved address is resolved through GMHosts.
     */
    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        if (!(endpoint instanceof InetSocketAddress)) {
            throw new SocketException("Cannot handle non-Inet socket addresses.");
        }
        InetSocketAddress address = (InetSocketAddress) endpoint;
        if (address.isUnresolved()) {
            endpoint = GMHosts.INSTANCE.getAddr(address.getHostString(), address.getPort());
        }
        // Taken from the address as given, so the peer host is the name asked for, not the
        // resolved one.
        if (host == null) {
            host = address.getHostString();
        }
        super.connect(endpoint, timeout);
        // Runs only after super.connect, because the socket has no streams before it is connected.
        doneConnect();
    }

    /**
     * Called once the TCP connection is up, also by the server socket after accepting it.
     */
    void doneConnect() throws IOException {
        // These are super's streams; this class's own getInputStream and getOutputStream return
        // the application streams.
        sockInput = super.getInputStream();
        sockOutput = super.getOutputStream();
    }

    /**
     * Input already received is skipped first, so the peer gets an orderly close that lets it read
     * our last alert rather than a reset.
     */
    private void closeSocket() {
        try {
            if (sockInput != null) {
                sockInput.skip(sockInput.available());
            }
            super.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }

    private void checkConnected() throws SocketException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        // sockInput stays null until doneConnect has run.
        if (sockInput == null) {
            throw new SocketException("Socket is not connected");
        }
    }

    /**
     * Reads one record and hands it to the record layer. The end of the stream closes the inbound
     * side. After a read timeout the next call goes on with the same record.
     */
    private void readRecord() throws IOException {
        try {
            // While fragment is null, readCount counts into header; after that it counts into
            // fragment. Both carry over when a read throws part way.
            if (fragment == null) {
                if (!readFully(header)) {
                    // The stream ended before or inside a header; requireCloseNotify is passed
                    // here, but an end inside a fragment always passes true.
                    layer.closeInbound(GMSSLConstants.requireCloseNotify);
                    return;
                }
                // checkRecordHeader supplies the fragment length to allocate.
                fragment = new byte[layer.checkRecordHeader(header)];
            }
            if (!readFully(fragment)) {
                layer.closeInbound(true);
                return;
            }
            // fragment is cleared before receive, so if receive throws, the next call starts on a
            // new header instead of delivering this record again.
            byte[] record = fragment;
            fragment = null;
            layer.receive(header[0], record);
        } catch (IOException e) {
            layer.handleException(e);
        }
    }

    /**
     * Fills the buffer from readCount on. False when the stream ends before the buffer is full.
     */
    private boolean readFully(byte[] b) throws IOException {
        // readCount is reset only once the buffer is full; a throw or the end of the stream leaves
        // it where reading stopped.
        while (readCount < b.length) {
            int count = sockInput.read(b, readCount, b.length - readCount);
            if (count < 0) {
                return false;
            }
            readCount += count;
        }
        readCount = 0;
        return true;
    }

    /**
     * The first call runs the initial handshake to its end. On an established connection it
     * starts a renegotiation, which completes as records are read.
     */
    @Override
    public void startHandshake() throws IOException {
        checkConnected();
        if (layer.isHandshakeComplete()) {
            // A renegotiation is only started here; it does not block until it completes.
            layer.kickstart();
        } else {
            completeHandshake();
        }
    }

    /**
     * Runs the initial handshake to its end, starting it unless it has begun. A thread that finds
     * another reading it waits only for its end, not for readLock.
     */
    private void completeHandshake() throws IOException {
        synchronized (layer) {
            if (!layer.isHandshakeComplete()) {
                layer.kickstart();
            }
            // This is a loop because the reader wakes the waiters even when it fails; a waiter
            // that then finds the handshake incomplete becomes the reader.
            while (handshakeReading && !layer.isHandshakeComplete()) {
                try {
                    layer.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("Interrupted waiting for the handshake");
                }
            }
            if (layer.isHandshakeComplete()) {
                return;
            }
            handshakeReading = true;
        }
        try {
            // readLock keeps handshake reads from interleaving with application reads.
            synchronized (readLock) {
                while (!layer.isHandshakeComplete()) {
                    readRecord();
                }
            }
        } finally {
            synchronized (layer) {
                // Cleared even when reading throws, so waiting threads wake up and do not wait
                // forever.
                handshakeReading = false;
                layer.notifyAll();
            }
        }
    }

    private final class AppInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // The mask maps a 0xFF byte to 255, not -1, so only the end of the stream returns -1.
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
        }

        /**
         * Blocks until application data arrives; handshake records met on the way are handled.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Written as len > b.length - off so that off + len cannot overflow.
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            // A zero-length read returns at once, without a handshake and without blocking.
            if (len == 0) {
                return 0;
            }
            checkConnected();
            // Called outside readLock: completeHandshake may wait on layer for a reader that holds
            // readLock, so holding readLock here could deadlock.
            completeHandshake();
            synchronized (readLock) {
                // Handshake and alert records yield no application data, so more records are read
                // until some arrives or the inbound side is done.
                while (layer.appDataAvailable() == 0) {
                    if (layer.isInboundDone()) {
                        return -1;
                    }
                    readRecord();
                }
                // May return fewer than len bytes.
                return layer.readAppData(b, off, len);
            }
        }

        @Override
        public int available() {
            // Counts only decrypted data that is already buffered, not bytes still waiting on the
            // socket.
            return layer.appDataAvailable();
        }

        @Override
        public void close() throws IOException {
            SSLSocketImpl.this.close();
        }
    }

    private final class AppOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            checkConnected();
            // Application data is never written before the initial handshake completes.
            completeHandshake();
            try {
                layer.writeAppData(b, off, len);
            } catch (IOException e) {
                layer.handleException(e);
            }
        }

        @Override
        public void close() throws IOException {
            SSLSocketImpl.this.close();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        checkConnected();
        return appInput;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        checkConnected();
        return appOutput;
    }

    /**
     * Sends close_notify, then closes the TCP connection.
     */
    @Override
    public void close() throws IOException {
        // A second close does nothing.
        if (isClosed()) {
            return;
        }
        // close_notify goes out before the TCP connection is closed.
        layer.closeOutbound();
        layer.closed();
        super.close();
    }

    /**
     * Runs the initial handshake first if needed; a failed one leaves the null session.
     */
    @Override
    public SSLSession getSession() {
        // This may block while the initial handshake runs; a closed layer skips the handshake.
        if (isConnected() && !layer.isHandshakeComplete() && !layer.isClosed()) {
            try {
                completeHandshake();
            } catch (IOException e) {
                // the session stays the null session
            }
        }
        return layer.getSession();
    }

    @Override
    public SSLSession getHandshakeSession() {
        return layer.handshakeSession;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return layer.context.getSupportedCipherSuiteList().toStringArray();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return layer.enabledCipherSuites.toStringArray();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        layer.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return layer.context.getSupportedProtocolList().toStringArray();
    }

    @Override
    public String[] getEnabledProtocols() {
        return layer.enabledProtocols.toStringArray();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        layer.setEnabledProtocols(protocols);
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.add(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        // Removing a listener that is not registered throws instead of being ignored.
        if (!listeners.remove(listener)) {
            throw new IllegalArgumentException("listener not registered");
        }
    }

    @Override
    public void setUseClientMode(boolean mode) {
        layer.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return !layer.serverMode;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        // The layer keeps one value: 2 need, 1 want, 0 none. setNeedClientAuth(false) therefore
        // also clears want.
        layer.setClientAuth((byte) (need ? 2 : 0));
    }

    @Override
    public boolean getNeedClientAuth() {
        return layer.doClientAuth == 2;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        // Shares that value with need, so setWantClientAuth(false) also clears need.
        layer.setClientAuth((byte) (want ? 1 : 0));
    }

    @Override
    public boolean getWantClientAuth() {
        return layer.doClientAuth == 1;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        layer.enableSessionCreation = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return layer.enableSessionCreation;
    }

    @Override
    public SSLParameters getSSLParameters() {
        SSLParameters params = super.getSSLParameters();
        // The cipher suite order preference lives in the layer, so the parameters from super are
        // patched both ways.
        params.setUseCipherSuitesOrder(layer.preferLocalCipherSuites);
        return params;
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        super.setSSLParameters(params);
        layer.preferLocalCipherSuites = params.getUseCipherSuitesOrder();
    }

    @Override
    public String toString() {
        // Uses the layer's session directly, so toString never starts a handshake.
        return "GMSSLSocket[" + layer.getSession() + ": " + super.toString() + "]";
    }
}
