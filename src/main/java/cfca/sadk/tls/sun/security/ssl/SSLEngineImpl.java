/*
 * Implements a GMTLS engine that needs no socket, on top of the same RecordLayer the sockets use.
 * The anonymous RecordLayer subclass built in the constructor turns the layer's output into
 * entries of the outbound queue. wrap hands those entries to the caller one at a time and only
 * seals new application data once the queue is empty and no handshake is running. unwrap checks
 * that a whole record is present, feeds it to the layer, and copies out any application data the
 * layer then holds. result derives the handshake status from the queue and the layer, and reports
 * FINISHED once through finishedPending.
 */
package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.javax.net.ssl.GMSSLEngine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

/**
 * A GMTLS engine. Records the record layer sends wait in a queue until wrap takes them; unwrap
 * hands each whole record of the source to the record layer. Engines start in server mode.
 */
final class SSLEngineImpl extends GMSSLEngine {

    /**
     * The engine's record layer. Every wrap, unwrap and setting goes through it, and it is visible
     * in the package.
     */
    final RecordLayer layer;

    /**
     * Sealed records that the layer produced and wrap has not yet copied out, in the order they
     * were sent. A non-empty queue is what makes getHandshakeStatus answer NEED_WRAP.
     */
    private final Deque<byte[]> outbound = new ArrayDeque<byte[]>();

    // the handshake finished and FINISHED has not been reported yet
    private boolean finishedPending;

    /**
     * The subclass sends nothing on a network. send queues records for wrap, closeTransport does
     * nothing, the peer host and port come from the engine, and handshakeCompleted only raises
     * finishedPending so that the next result reports FINISHED.
     */
    SSLEngineImpl(SSLContextImpl context, String host, int port) {
        super(host, port);
        layer = new RecordLayer(context, null, this, true) {
            @Override
            void send(byte[] records) {
                outbound.add(records);
            }

            @Override
            void closeTransport() {
                // the application owns the transport
            }

            @Override
            String getPeerHostSE() {
                return getPeerHost();
            }

            @Override
            int getPeerPortSE() {
                return getPeerPort();
            }

            @Override
            void handshakeCompleted(SSLSessionImpl session) {
                finishedPending = true;
            }
        };
    }

    @Override
    public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
        checkBuffers(srcs, offset, length, dst);
        try {
            // The first wrap starts the handshake unless the outbound side is already closed. In
            // client mode, kickstart can queue the first record, and the branch below then returns
            // it in this same call.
            if (!layer.isStarted() && !layer.isOutboundDone()) {
                layer.kickstart();
            }
            // Queued records go out first, one per call, and no source data is consumed.
            // BUFFER_OVERFLOW leaves the record queued, so the same record is offered again after
            // the caller makes room.
            if (!outbound.isEmpty()) {
                byte[] record = outbound.peek();
                if (dst.remaining() < record.length) {
                    return result(Status.BUFFER_OVERFLOW, 0, 0);
                }
                dst.put(outbound.poll());
                // isOutboundDone is checked after the poll. Wrapping the last queued record after
                // a close therefore reports CLOSED in that same call.
                return result(isOutboundDone() ? Status.CLOSED : Status.OK, 0, record.length);
            }
            if (layer.isOutboundDone()) {
                return result(Status.CLOSED, 0, 0);
            }
            int available = 0;
            for (int i = offset; i < offset + length; i++) {
                available += srcs[i].remaining();
            }
            // While a handshake is running, application data is held back, and OK with nothing
            // consumed tells the caller to keep calling unwrap.
            if (layer.isHandshaking() || available == 0) {
                return result(Status.OK, 0, 0);
            }
            // A single call seals at most one record of plaintext. For example, with sources
            // holding 3 and 5 bytes, n is 8, and the loop below takes 3 bytes from the first
            // buffer and 5 from the second.
            int n = Math.min(available, RecordLayer.maxDataSize);
            // The space check comes before any source bytes are taken, so an overflow leaves the
            // sources untouched.
            if (dst.remaining() < layer.recordSize(n)) {
                return result(Status.BUFFER_OVERFLOW, 0, 0);
            }
            byte[] data = new byte[n];
            for (int i = offset, pos = 0; pos < n; i++) {
                int k = Math.min(srcs[i].remaining(), n - pos);
                srcs[i].get(data, pos, k);
                pos += k;
            }
            layer.writeAppData(data, 0, n);
            // The queue was empty when this branch was reached, because otherwise the earlier
            // branch would have returned. poll therefore yields the first record that writeAppData
            // passed to send.
            byte[] record = outbound.poll();
            dst.put(record);
            return result(Status.OK, n, record.length);
        } catch (SSLException e) {
            throw e;
        } catch (IOException e) {
            throw new SSLException(e);
        }
    }

    @Override
    public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        checkBuffers(dsts, offset, length, src);
        try {
            // Like wrap, the first unwrap starts the handshake unless the inbound side is already
            // done.
            if (!layer.isStarted() && !layer.isInboundDone()) {
                layer.kickstart();
            }
            if (layer.isInboundDone()) {
                return result(Status.CLOSED, 0, 0);
            }
            if (src.remaining() < RecordLayer.headerSize) {
                return result(Status.BUFFER_UNDERFLOW, 0, 0);
            }
            byte[] header = new byte[RecordLayer.headerSize];
            // The header is read through a duplicate, so src keeps its position when the call
            // returns BUFFER_UNDERFLOW or BUFFER_OVERFLOW.
            src.duplicate().get(header);
            // checkRecordHeader returns the length of the fragment that follows the header. The
            // whole record must be present before anything is consumed.
            int len = layer.checkRecordHeader(header);
            if (src.remaining() < RecordLayer.headerSize + len) {
                return result(Status.BUFFER_UNDERFLOW, 0, 0);
            }
            int room = 0;
            for (int i = offset; i < offset + length; i++) {
                room += dsts[i].remaining();
            }
            // Output room is only required for application data records. Handshake and alert
            // records are taken in even when the destinations are full.
            if (header[0] == RecordLayer.ct_application_data && room < layer.maxPlaintextSize(len)) {
                return result(Status.BUFFER_OVERFLOW, 0, 0);
            }
            byte[] fragment = new byte[len];
            // src is advanced past the header only now, after all the early returns.
            src.position(src.position() + RecordLayer.headerSize);
            src.get(fragment);
            layer.receive(header[0], fragment);

            int produced = 0;
            // Whatever application data the layer holds after receiving this record is copied
            // across the destinations in order, filling each one before moving on to the next.
            byte[] buffer = new byte[layer.appDataAvailable()];
            layer.readAppData(buffer, 0, buffer.length);
            for (int i = offset; produced < buffer.length; i++) {
                int k = Math.min(dsts[i].remaining(), buffer.length - produced);
                dsts[i].put(buffer, produced, k);
                produced += k;
            }
            // consumed is always the whole record, header included.
            return result(layer.isInboundDone() ? Status.CLOSED : Status.OK, RecordLayer.headerSize + len, produced);
        } catch (SSLException e) {
            throw e;
        } catch (IOException e) {
            throw new SSLException(e);
        }
    }

    /**
     * The range check is written as offset > buffers.length - length so that offset + length
     * cannot overflow. For example, offset 2 with length 3 on 4 buffers fails because 2 > 1.
     */
    private static void checkBuffers(ByteBuffer[] buffers, int offset, int length, ByteBuffer other) {
        if (buffers == null || other == null) {
            throw new IllegalArgumentException("buffers must not be null");
        }
        if (offset < 0 || length < 0 || offset > buffers.length - length) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * FINISHED is reported once, by the call after which the handshake is over and nothing more
     * of it waits to be wrapped.
     */
    private SSLEngineResult result(Status status, int consumed, int produced) {
        // The queue is read before the layer. A finished handshake whose last records still wait
        // in the queue reports NEED_WRAP, not FINISHED.
        HandshakeStatus hs = getHandshakeStatus();
        if (finishedPending && hs == HandshakeStatus.NOT_HANDSHAKING) {
            finishedPending = false;
            hs = HandshakeStatus.FINISHED;
        }
        return new SSLEngineResult(status, hs, consumed, produced);
    }

    @Override
    public synchronized HandshakeStatus getHandshakeStatus() {
        // NEED_WRAP takes priority over NEED_UNWRAP, because queued records must leave before the
        // peer can answer.
        if (!outbound.isEmpty()) {
            return HandshakeStatus.NEED_WRAP;
        } else if (layer.isHandshaking()) {
            return HandshakeStatus.NEED_UNWRAP;
        }
        return HandshakeStatus.NOT_HANDSHAKING;
    }

    @Override
    public Runnable getDelegatedTask() {
        // No delegated tasks are ever returned; all handshake work runs inside wrap and unwrap.
        return null;
    }

    @Override
    public synchronized void beginHandshake() throws SSLException {
        try {
            layer.kickstart();
        } catch (SSLException e) {
            throw e;
        } catch (IOException e) {
            throw new SSLException(e);
        }
    }

    /**
     * Closing without the peer's close_notify is reported as a possible truncation.
     */
    @Override
    public synchronized void closeInbound() throws SSLException {
        layer.closeInbound(true);
    }

    @Override
    public synchronized boolean isInboundDone() {
        return layer.isInboundDone();
    }

    @Override
    public synchronized void closeOutbound() {
        layer.closeOutbound();
    }

    @Override
    public synchronized boolean isOutboundDone() {
        // A closed layer whose close record still waits in the queue is not done yet, so the
        // caller keeps wrapping until the queue is empty.
        return layer.isOutboundDone() && outbound.isEmpty();
    }

    @Override
    public SSLSession getSession() {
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
    public void setUseClientMode(boolean mode) {
        layer.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return !layer.serverMode;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        // 2 means need, 1 means want and 0 means neither. Each setter overwrites the other, so
        // setNeedClientAuth(true) followed by setWantClientAuth(false) leaves 0.
        layer.setClientAuth((byte) (need ? 2 : 0));
    }

    @Override
    public boolean getNeedClientAuth() {
        return layer.doClientAuth == 2;
    }

    @Override
    public void setWantClientAuth(boolean want) {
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
        // The base class builds the parameters, and only the cipher-suite order flag is taken from
        // the layer. setSSLParameters stores it back the same way.
        SSLParameters params = super.getSSLParameters();
        params.setUseCipherSuitesOrder(layer.preferLocalCipherSuites);
        return params;
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        super.setSSLParameters(params);
        layer.preferLocalCipherSuites = params.getUseCipherSuitesOrder();
    }
}
