package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.pure.SymEncryption;
import cfca.sadk.tls.sun.security.ssl.sec.MAC;
import cfca.sadk.tls.sun.security.util.GMSSLConstants;
import cfca.sadk.tls.util.Loggings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * The record layer and connection state of one GMTLS connection, shared by the socket and the
 * engine. The owner hands in each record it reads (receive) and gets back the records to send
 * through send; handshake records drive the handshaker, application data collects until read.
 * Protected records are an explicit random block, then SM4-CBC of content || MAC || padding.
 */
abstract class RecordLayer {

    static final byte ct_change_cipher_spec = 20;
    static final byte ct_alert = 21;
    static final byte ct_handshake = 22;
    static final byte ct_application_data = 23;

    static final int headerSize = 5;

    static final int maxDataSize = 16384;

    // room for the explicit IV, the MAC and the padding of a protected record
    static final int maxPadding = 2048;

    /**
     * For example, 16384 + 2048 = 18432 bytes, or 34816 when large fragments are accepted.
     * checkRecordHeader refuses any longer fragment.
     */
    static final int maxFragmentSize = (GMSSLConstants.acceptLargeFragments ? 2 * maxDataSize : maxDataSize) + maxPadding;

    static final int maxRecordSize = headerSize + maxFragmentSize;

    private static final int blockSize = 16;

    // connection states
    static final int cs_START = 0;
    static final int cs_HANDSHAKE = 1;
    static final int cs_DATA = 2;
    static final int cs_RENEGOTIATE = 3;
    static final int cs_ERROR = 4;
    static final int cs_CLOSED = 5;

    final SSLContextImpl context;

    // guards the write keys and the order of outgoing records; a thread writing application data
    // takes only this lock, so a write blocked on the transport does not hold up reading
    final Object writeLock = new Object();

    private final SSLSocketImpl conn;

    private final SSLEngineImpl engine;

    boolean serverMode;

    ProtocolList enabledProtocols;

    CipherSuiteList enabledCipherSuites;

    // 0: no client authentication, 1: requested, 2: required
    byte doClientAuth;

    boolean enableSessionCreation = true;

    boolean preferLocalCipherSuites;

    /**
     * The order of the cs_ values matters: checks such as state >= cs_DATA and state >= cs_ERROR
     * depend on it, so new states must keep it.
     */
    private volatile int state = cs_START;

    private Handshaker handshaker;

    private SSLSessionImpl session = SSLSessionImpl.nullSession;

    SSLSessionImpl handshakeSession;

    private ProtocolVersion protocolVersion = ProtocolVersion.NONE;

    private boolean secureRenegotiation;

    private byte[] clientVerifyData = new byte[0];

    private byte[] serverVerifyData = new byte[0];

    private MAC readMAC = MAC.NULL;

    private MAC writeMAC = MAC.NULL;

    private SymEncryption readCipher;

    private SymEncryption writeCipher;

    private volatile boolean closeNotifySent;

    private boolean closeNotifyReceived;

    private volatile SSLException closeReason;

    // a socket sends the records of a flight in one write; an engine takes them one by one
    private final boolean batchFlights;

    // the records of the flight being written, null outside receive and kickstart; set under this
    // object's lock and writeLock
    private ByteArrayOutputStream flight;

    // received application data not yet read
    private byte[] appData = new byte[0];

    private int appDataPos;

    RecordLayer(SSLContextImpl context, SSLSocketImpl conn, SSLEngineImpl engine, boolean serverMode) {
        this.batchFlights = conn != null;
        this.context = context;
        this.conn = conn;
        this.engine = engine;
        this.serverMode = serverMode;
        this.enabledProtocols = context.getDefaultProtocolList(serverMode);
        this.enabledCipherSuites = context.getDefaultCipherSuiteList();
    }

    /** Sends the bytes of one or more whole records. */
    abstract void send(byte[] records) throws IOException;

    /** Closes the transport under the connection after a fatal error. */
    abstract void closeTransport();

    abstract String getPeerHostSE();

    abstract int getPeerPortSE();

    /** Called once each handshake has finished. */
    abstract void handshakeCompleted(SSLSessionImpl session);

    // ------------------------------------------------------------------ state

    synchronized boolean isHandshaking() {
        return handshaker != null;
    }

    synchronized boolean isHandshakeComplete() {
        // This is also true in cs_RENEGOTIATE, cs_ERROR and cs_CLOSED, since it only compares
        // against cs_DATA.
        return state >= cs_DATA;
    }

    synchronized boolean isStarted() {
        return state != cs_START;
    }

    synchronized boolean isClosed() {
        return state >= cs_ERROR;
    }

    synchronized boolean isInboundDone() {
        return closeNotifyReceived || state >= cs_ERROR;
    }

    synchronized boolean isOutboundDone() {
        return closeNotifySent || state >= cs_ERROR;
    }

    synchronized SSLSessionImpl getSession() {
        return session;
    }

    synchronized void setUseClientMode(boolean clientMode) {
        if (state != cs_START) {
            throw new IllegalArgumentException("Cannot change mode after SSL traffic has started");
        }
        if (serverMode == clientMode) {
            serverMode = !clientMode;
            enabledProtocols = context.getDefaultProtocolList(serverMode);
        }
    }

    /**
     * Changes made during a handshake apply from the next handshake on.
     */
    synchronized void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = new CipherSuiteList(suites);
    }

    synchronized void setEnabledProtocols(String[] protocols) {
        enabledProtocols = new ProtocolList(protocols);
    }

    /**
     * Server side only; a client never authenticates its peer on request.
     */
    synchronized void setClientAuth(byte clientAuth) {
        doClientAuth = clientAuth;
        if (handshaker instanceof ServerHandshaker) {
            ((ServerHandshaker) handshaker).setClientAuth(clientAuth);
        }
    }

    // ------------------------------------------------------------------ handshake

    /**
     * Starts a handshake, or a renegotiation on an established connection. The client sends its
     * ClientHello; a server sends HelloRequest on renegotiation and otherwise waits for the client.
     */
    synchronized void kickstart() throws IOException {
        switch (state) {
            case cs_START:
                initHandshaker();
                break;
            case cs_DATA:
                // A client starts a renegotiation only over secure renegotiation unless it is
                // allowed globally. A server can still send HelloRequest.
                if (!serverMode && !secureRenegotiation && !Handshaker.allowUnsafeRenegotiation) {
                    throw new SSLHandshakeException("Insecure renegotiation is not allowed");
                }
                initHandshaker();
                break;
            case cs_HANDSHAKE:
            case cs_RENEGOTIATE:
                break;
            default:
                throw closeReason != null ? closeReason : new SocketException("Connection closed");
        }
        // A server's first handshake waits for the ClientHello. Calling this again while
        // handshaking does nothing once the handshaker has started.
        if (!handshaker.started() && (!serverMode || state == cs_RENEGOTIATE)) {
            startFlight();
            try {
                handshaker.kickstart();
                sendFlight();
            } catch (Exception e) {
                handleException(e);
            } finally {
                dropFlight();
            }
        }
    }

    private void startFlight() {
        if (batchFlights) {
            synchronized (writeLock) {
                flight = new ByteArrayOutputStream();
            }
        }
    }

    /**
     * Sends the records collected so far and ends the flight; later records go out one by one.
     * Without a flight it takes no lock.
     */
    private void sendFlight() throws IOException {
        // The field is only set while this object's lock is held, which every caller holds. So
        // reading it here without writeLock is consistent.
        if (flight == null) {
            return;
        }
        synchronized (writeLock) {
            ByteArrayOutputStream records = flight;
            flight = null;
            // The flight is checked again under writeLock, since another path may have ended it in
            // the meantime.
            if (records != null && records.size() > 0) {
                send(records.toByteArray());
            }
        }
    }

    private void dropFlight() {
        if (flight != null) {
            synchronized (writeLock) {
                flight = null;
            }
        }
    }

    private void initHandshaker() {
        // This must be read before state changes; it tells the handshaker whether this is the
        // first handshake.
        boolean initial = state == cs_START;
        state = initial ? cs_HANDSHAKE : cs_RENEGOTIATE;
        if (serverMode) {
            handshaker = conn != null
                    ? new ServerHandshaker(conn, context, enabledProtocols, doClientAuth, protocolVersion, initial,
                            secureRenegotiation, clientVerifyData, serverVerifyData)
                    : new ServerHandshaker(engine, context, enabledProtocols, doClientAuth, protocolVersion, initial,
                            secureRenegotiation, clientVerifyData, serverVerifyData);
        } else {
            handshaker = conn != null
                    ? new ClientHandshaker(conn, context, enabledProtocols, protocolVersion, initial,
                            secureRenegotiation, clientVerifyData, serverVerifyData)
                    : new ClientHandshaker(engine, context, enabledProtocols, protocolVersion, initial,
                            secureRenegotiation, clientVerifyData, serverVerifyData);
        }
    }

    /**
     * Drops a handshaker that ended without changing the connection (a refused renegotiation),
     * and takes over the session of one that finished.
     */
    private void checkHandshaker() {
        if (handshaker == null) {
            return;
        }
        if (handshaker.invalidated) {
            handshaker = null;
            handshakeSession = null;
            state = cs_DATA;
        } else if (handshaker.isDone()) {
            // The verify data and the secure renegotiation flag are kept for the next
            // renegotiation's handshaker.
            session = handshaker.session;
            protocolVersion = handshaker.beingProtocolVersion;
            secureRenegotiation = handshaker.secureRenegotiation;
            clientVerifyData = handshaker.clientVerifyData;
            serverVerifyData = handshaker.serverVerifyData;
            handshaker = null;
            handshakeSession = null;
            state = cs_DATA;
            Loggings.handshaker.debug("Handshake finished: {}", session);
            // This is called while this object's lock is held.
            handshakeCompleted(session);
        }
    }

    void changeWriteCiphers(MAC mac, SymEncryption cipher) {
        synchronized (writeLock) {
            writeMAC = mac;
            writeCipher = cipher;
        }
    }

    // ------------------------------------------------------------------ records in

    /**
     * Takes one record as read from the peer. Handshake records drive the handshaker, alerts
     * are acted upon and application data is kept for readAppData. Any failure is reported to
     * the peer with a fatal alert and thrown.
     */
    synchronized void receive(byte type, byte[] fragment) throws IOException {
        // After an error the first error is thrown again. After a plain close (closeReason null),
        // records are dropped silently.
        if (state >= cs_ERROR) {
            if (closeReason != null) {
                throw closeReason;
            }
            return;
        }
        // only handshake records are answered; others must not wait for writeLock, which a write
        // blocked on the transport holds
        if (type == ct_handshake) {
            startFlight();
        }
        try {
            // Every record is opened with the read keys current when it arrives. The
            // change_cipher_spec record itself is still under the old keys.
            byte[] plain = open(type, fragment);
            switch (type) {
                case ct_handshake:
                    if (handshaker == null) {
                        // A handshake message on an established connection starts a renegotiation
                        // initiated by the peer.
                        if (state == cs_DATA || state == cs_START) {
                            initHandshaker();
                        } else {
                            // fatal always throws, so processRecord is never reached with a null
                            // handshaker.
                            fatal(AlertDescription.alert_unexpected_message, "Unexpected handshake message", null);
                        }
                    }
                    handshaker.processRecord(plain);
                    checkHandshaker();
                    break;
                case ct_change_cipher_spec:
                    if (plain.length != 1 || plain[0] != 1 || handshaker == null
                            || !handshaker.expectingChangeCipherSpec()) {
                        fatal(AlertDescription.alert_unexpected_message, "Unexpected change cipher spec", null);
                    }
                    // From here on, records are opened with the new read keys. expectingFinished
                    // keeps application data out until the Finished message arrives.
                    readMAC = handshaker.newReadMAC();
                    readCipher = handshaker.newReadCipher();
                    handshaker.expectingFinished = true;
                    break;
                case ct_alert:
                    receiveAlert(plain);
                    break;
                case ct_application_data:
                    // Application data is accepted during a renegotiation, but not between
                    // change_cipher_spec and Finished.
                    if ((state != cs_DATA && state != cs_RENEGOTIATE) || (handshaker != null && handshaker.expectingFinished)) {
                        fatal(AlertDescription.alert_unexpected_message, "Data received in non-data state", null);
                    }
                    appendAppData(plain);
                    break;
                default:
                    fatal(AlertDescription.alert_unexpected_message, "Unknown record type " + type, null);
            }
            // A socket sends all replies to this record in one write.
            sendFlight();
        } catch (Exception e) {
            handleException(e);
        } finally {
            // On failure, handleException's fatal alert has already flushed the pending flight.
            // Anything still left here is discarded.
            dropFlight();
        }
    }

    private void receiveAlert(byte[] plain) throws IOException {
        // fatal throws, so a short alert never reaches plain[1].
        if (plain.length != 2) {
            fatal(AlertDescription.alert_illegal_parameter, "Invalid alert length", null);
        }
        byte level = plain[0];
        AlertDescription description = AlertDescription.valueOf(plain[1]);
        String name = Alerts.alertDescription(description);
        Loggings.handshaker.debug("Received alert, level {}, {}", level, name);
        // Any level other than warning is handled as fatal.
        if (level == Alerts.alert_warning) {
            if (description == AlertDescription.alert_close_notify) {
                if (handshaker != null) {
                    fatal(AlertDescription.alert_unexpected_message, "Received close_notify during handshake", null);
                }
                closeNotifyReceived = true;
                // Answers the peer's close_notify with our own.
                closeOutbound();
            } else if (description == AlertDescription.alert_no_renegotiation
                    && handshaker instanceof ServerHandshaker && handshaker.state == 0) {
                // the client refused the HelloRequest: the connection goes on with its keys
                handshaker = null;
                handshakeSession = null;
                state = cs_DATA;
            } else if (handshaker != null) {
                handshaker.handshakeAlert(description);
            }
        } else {
            SSLException e = Alerts.getSSLException(description, "Received fatal alert: " + name);
            if (handshaker != null && !(e instanceof SSLHandshakeException)) {
                // A failure during a handshake becomes an SSLHandshakeException, with the original
                // as its cause.
                e = (SSLException) new SSLHandshakeException(e.getMessage()).initCause(e);
            }
            closeReason = e;
            state = cs_ERROR;
            // No alert is sent in reply to a fatal alert.
            closeTransport();
            throw e;
        }
    }

    private void appendAppData(byte[] plain) {
        // If all data was read, the new record replaces the buffer. Otherwise the unread tail and
        // the record are joined. For example, length 10, position 6 and 5 new bytes give 4 + 5 = 9
        // bytes.
        if (appDataPos == appData.length) {
            appData = plain;
        } else {
            byte[] joined = Arrays.copyOfRange(appData, appDataPos, appData.length + plain.length);
            System.arraycopy(plain, 0, joined, appData.length - appDataPos, plain.length);
            appData = joined;
        }
        appDataPos = 0;
    }

    synchronized int appDataAvailable() {
        return appData.length - appDataPos;
    }

    synchronized int readAppData(byte[] b, int off, int len) {
        // This returns 0 when nothing is buffered; it never blocks.
        int n = Math.min(len, appData.length - appDataPos);
        System.arraycopy(appData, appDataPos, b, off, n);
        appDataPos += n;
        return n;
    }

    /**
     * Decrypts and checks a protected record: the MAC covers seq || type || version || length ||
     * content, and each padding byte holds the padding length.
     */
    private byte[] open(byte type, byte[] fragment) throws IOException {
        // Before the first change_cipher_spec, records carry plain content.
        if (readCipher == null) {
            return fragment;
        }
        int macLen = readMAC.MAClen();
        int len = fragment.length;
        // The shortest valid record is one explicit random block plus the smallest whole number of
        // blocks holding the MAC and the padding length byte. For example, a 32-byte MAC needs 16
        // + 48 = 64 bytes.
        if (len % blockSize != 0 || len < blockSize + ((macLen + blockSize) / blockSize) * blockSize) {
            fatal(AlertDescription.alert_bad_record_mac, "Invalid protected record length " + len, null);
        }
        // Decrypts in place. The first block is the explicit random block; only bytes from
        // blockSize on are used.
        readCipher.update(fragment, 0, len, fragment, 0);
        int padLen = fragment[len - 1] & 0xFF;
        // For example, len 64, MAC 32 and padLen 15 give 64 - 16 - 32 - 15 - 1 = 0 content bytes.
        int contentLen = len - blockSize - macLen - padLen - 1;
        boolean good = contentLen >= 0;
        // Checks padLen + 1 bytes, including the length byte itself.
        for (int i = len - 1 - padLen; good && i < len; i++) {
            good = (fragment[i] & 0xFF) == padLen;
        }
        // the MAC is computed even over bad padding, so both failures look alike
        int macOffset = blockSize + Math.max(contentLen, 0);
        byte[] mac = readMAC.compute(type, fragment, blockSize, Math.max(contentLen, 0), false);
        // MessageDigest.isEqual compares in time that does not depend on where the bytes differ.
        good &= MessageDigest.isEqual(mac, Arrays.copyOfRange(fragment, macOffset, macOffset + macLen));
        if (!good) {
            fatal(AlertDescription.alert_bad_record_mac, "Bad record MAC", null);
        }
        // contentLen is at least 0 here, because good required it.
        return Arrays.copyOfRange(fragment, blockSize, blockSize + contentLen);
    }

    // ------------------------------------------------------------------ records out

    /**
     * Sends the data as records of at most maxDataSize bytes each.
     */
    void writeRecord(byte type, byte[] b, int off, int len) throws IOException {
        // state is volatile and read without writeLock. Once the connection has failed, the first
        // error is thrown again.
        if (state >= cs_ERROR) {
            throw closeReason != null ? closeReason : new SocketException("Connection closed");
        }
        synchronized (writeLock) {
            // The loop runs at least once, so len 0 sends one empty record. For example, 40000
            // bytes go as 16384, 16384 and 7232.
            do {
                int n = Math.min(len, maxDataSize);
                byte[] record = seal(type, b, off, n);
                // Inside a flight, records are collected in order and sent together by sendFlight.
                if (flight != null) {
                    flight.write(record, 0, record.length);
                } else {
                    send(record);
                }
                off += n;
                len -= n;
            } while (len > 0);
        }
    }

    void writeAppData(byte[] b, int off, int len) throws IOException {
        // After close_notify, application data is refused; alerts and handshake records are not.
        if (closeNotifySent || state >= cs_ERROR) {
            throw closeReason != null ? closeReason : new SocketException("Connection closed");
        }
        if (len > 0) {
            writeRecord(ct_application_data, b, off, len);
        }
    }

    /**
     * The size of the record that carries len bytes under the current write keys.
     */
    int recordSize(int len) {
        synchronized (writeLock) {
            if (writeCipher == null) {
                return headerSize + len;
            }
            // For example, with 100 bytes and a 32-byte MAC: 5 + 16 + (132 / 16 + 1) * 16 = 165.
            // This matches seal, which always adds at least one padding byte.
            return headerSize + blockSize + ((len + writeMAC.MAClen()) / blockSize + 1) * blockSize;
        }
    }

    /**
     * The most content a fragment of this length can carry under the current read keys.
     */
    synchronized int maxPlaintextSize(int fragmentLen) {
        if (readCipher == null) {
            return fragmentLen;
        }
        // This is an upper bound: it assumes only the padding length byte, and 0 when the fragment
        // cannot even hold that.
        return Math.max(fragmentLen - blockSize - readMAC.MAClen() - 1, 0);
    }

    private byte[] seal(byte type, byte[] b, int off, int len) {
        byte[] fragment;
        if (writeCipher == null) {
            fragment = Arrays.copyOfRange(b, off, off + len);
        } else {
            byte[] mac = writeMAC.compute(type, b, off, len, false);
            // padLen is in 0..15, so content, MAC, padding and the length byte fill whole blocks.
            // For example, 132 bytes give padLen 11.
            int padLen = blockSize - 1 - (len + mac.length) % blockSize;
            fragment = new byte[blockSize + len + mac.length + padLen + 1];
            byte[] iv = new byte[blockSize];
            // Every record gets a fresh random first block.
            context.getSecureRandom().nextBytes(iv);
            System.arraycopy(iv, 0, fragment, 0, blockSize);
            System.arraycopy(b, off, fragment, blockSize, len);
            System.arraycopy(mac, 0, fragment, blockSize + len, mac.length);
            Arrays.fill(fragment, blockSize + len + mac.length, fragment.length, (byte) padLen);
            writeCipher.update(fragment, 0, fragment.length, fragment, 0);
        }
        byte[] record = new byte[headerSize + fragment.length];
        record[0] = type;
        // The record header always carries TLS11SM, whatever protocol was negotiated.
        record[1] = ProtocolVersion.TLS11SM.major;
        record[2] = ProtocolVersion.TLS11SM.minor;
        // The length is two bytes, big-endian.
        record[3] = (byte) (fragment.length >> 8);
        record[4] = (byte) fragment.length;
        System.arraycopy(fragment, 0, record, headerSize, fragment.length);
        return record;
    }

    // ------------------------------------------------------------------ alerts and closure

    synchronized void warning(AlertDescription description) {
        sendAlert(Alerts.alert_warning, description);
    }

    private void sendAlert(byte level, AlertDescription description) {
        // Once closed, or once close_notify has been sent, no alert goes out, fatal ones included.
        if (state >= cs_CLOSED || closeNotifySent) {
            return;
        }
        try {
            synchronized (writeLock) {
                // A pending flight is sent first, so the alert follows the records queued before
                // it.
                sendFlight();
                send(seal(ct_alert, new byte[] { level, description.value }, 0, 2));
            }
        } catch (IOException e) {
            Loggings.handshaker.debug("Could not send alert {}: {}", Alerts.alertDescription(description), e.toString());
        }
    }

    /**
     * Sends close_notify once; after it no data may be written.
     */
    synchronized void closeOutbound() {
        // close_notify is sent only on a started, working connection. The flag is set in every
        // case, which blocks further application data.
        if (!closeNotifySent && state != cs_START && state < cs_ERROR) {
            sendAlert(Alerts.alert_warning, AlertDescription.alert_close_notify);
        }
        closeNotifySent = true;
    }

    /**
     * The inbound side ended: at the end of the stream, or closed by the application. Unless
     * close_notify came first this is an error when the connection requires it, or while
     * handshaking.
     */
    synchronized void closeInbound(boolean requireCloseNotify) throws SSLException {
        // Repeated calls, calls before any traffic and calls after an error return quietly.
        if (closeNotifyReceived || state == cs_START || state >= cs_ERROR) {
            closeNotifyReceived = true;
            return;
        }
        // This is set before fatal, so a second call returns quietly.
        closeNotifyReceived = true;
        if (handshaker != null) {
            fatal(AlertDescription.alert_handshake_failure, "Remote host terminated the handshake", null);
        } else if (requireCloseNotify) {
            fatal(AlertDescription.alert_internal_error, "Inbound closed before receiving peer's close_notify: possible truncation attack?", null);
        }
    }

    /**
     * Reports the error to the peer with a fatal alert, closes the connection and throws. An
     * error during a handshake is always an SSLHandshakeException.
     */
    synchronized void fatal(AlertDescription description, String message, Throwable cause) throws SSLException {
        // The first error wins; every later call throws that same exception again.
        if (closeReason == null) {
            SSLException e = cause instanceof SSLException ? (SSLException) cause
                    : Alerts.getSSLException(description, cause, message);
            if (handshaker != null && !(e instanceof SSLHandshakeException)) {
                e = (SSLException) new SSLHandshakeException(message != null ? message : e.getMessage()).initCause(e);
            }
            // A connection already in error sends no further alert.
            if (state < cs_ERROR) {
                sendAlert(Alerts.alert_fatal, description);
            }
            closeReason = e;
        }
        state = cs_ERROR;
        handshaker = null;
        closeTransport();
        throw closeReason;
    }

    /**
     * SSL errors and runtime errors end the connection with a fatal alert; other I/O errors
     * come from the transport, which is then closed without one.
     */
    synchronized void handleException(Exception e) throws IOException {
        // An interrupted or timed-out read is thrown as is, without ending the connection.
        if (e instanceof InterruptedIOException) {
            throw (InterruptedIOException) e;
        }
        // Once failed, the connection reports its first error instead of later ones.
        if (closeReason != null && state >= cs_ERROR) {
            throw closeReason;
        }
        // A transport failure closes the connection without an alert, since the transport could
        // not carry one.
        if (e instanceof IOException && !(e instanceof SSLException)) {
            state = cs_ERROR;
            closeTransport();
            throw (IOException) e;
        }
        AlertDescription description;
        if (e instanceof SSLHandshakeException) {
            description = AlertDescription.alert_handshake_failure;
        } else if (e instanceof SSLException) {
            description = AlertDescription.alert_unexpected_message;
        } else {
            description = AlertDescription.alert_internal_error;
        }
        fatal(description, e.getMessage(), e);
    }

    /**
     * Marks the connection closed after the application closed it.
     */
    synchronized void closed() {
        if (state < cs_CLOSED) {
            state = cs_CLOSED;
            handshaker = null;
        }
    }

    /**
     * Checks a record header for its length; a record longer than allowed is refused.
     */
    int checkRecordHeader(byte[] header) throws IOException {
        // The fragment length is the two big-endian bytes after the type and version.
        int len = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
        if (len > maxFragmentSize) {
            fatal(AlertDescription.alert_record_overflow, "Record too large: " + len, null);
        }
        // Only the four types 20..23 are accepted.
        if (header[0] < ct_change_cipher_spec || header[0] > ct_application_data) {
            fatal(AlertDescription.alert_unexpected_message, "Unsupported record type " + header[0], null);
        }
        return len;
    }
}
