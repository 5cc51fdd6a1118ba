/*
 * Drives GM TLS handshakes between two SSLEngines built from the sample server and client
 * configurations, passing records through heap ByteBuffers with no network. It then checks data
 * transfer, overflow and underflow results, and closure. step does one wrap or unwrap as an
 * engine's handshake status asks, and handshake alternates it between the two sides. A third test
 * serves a real SSLSocket client from a server engine over loopback TCP through echoLine. Buffers
 * are filled in write mode, flipped to be read, then compacted back.
 */
package cfca.sadk.tls.sun.security.ssl;

import static javax.net.ssl.SSLEngineResult.HandshakeStatus.FINISHED;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_WRAP;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfca.sadk.tls.javax.net.ssl.GMSSLEngine;
import cfca.sadk.tls.javax.net.ssl.GMSSLParameters;
import cfca.sadk.tls.kse.KeystoreUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * GMTLS over SSLEngine, with contexts from the sample configuration.
 */
@Timeout(60)
class EngineHandshakeTest {

    /**
     * Built once in contexts() before any test runs, and shared by all of them.
     */
    static SSLContext serverContext;
    static SSLContext clientContext;

    @BeforeAll
    static void contexts() throws Exception {
        serverContext = KeystoreUtils.INSTANCE.buildSSLContext("config/tls-device.cfg");
        clientContext = KeystoreUtils.INSTANCE.buildSSLContext("config/client.cfg");
    }

    /** The port keeps sessions of one test from being resumed in another. */
    static SSLEngine clientEngine(int port) {
        // For an SSLEngine the host and port are only hints about the peer; no connection is made.
        SSLEngine engine = clientContext.createSSLEngine("localhost", port);
        engine.setUseClientMode(true);
        return engine;
    }

    static ByteBuffer packet(SSLEngine engine) {
        // Sized to the session's largest record, so a single record fits.
        return ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    }

    /** One wrap or unwrap as the engine asks, writing to out and reading from in; true on FINISHED. */
    static boolean step(SSLEngine engine, ByteBuffer out, ByteBuffer in) throws SSLException {
        SSLEngineResult result;
        // Any other status, such as NOT_HANDSHAKING once done, does nothing and returns false.
        if (engine.getHandshakeStatus() == NEED_WRAP) {
            result = engine.wrap(ByteBuffer.allocate(0), out);
        } else if (engine.getHandshakeStatus() == NEED_UNWRAP) {
            // in holds the peer's bytes in write mode: flip to read, then compact so a partial
            // record stays for the next unwrap.
            in.flip();
            // Decrypted output goes to a throwaway buffer of the advertised application size.
            result = engine.unwrap(in, ByteBuffer.allocate(engine.getSession().getApplicationBufferSize()));
            in.compact();
        } else {
            return false;
        }
        // Only the call that completes the handshake reports FINISHED, which is why handshake
        // accumulates the result with |=.
        return result.getHandshakeStatus() == FINISHED;
    }

    /** Runs the handshake of two engines in memory until both reported FINISHED. */
    static void handshake(SSLEngine client, SSLEngine server, ByteBuffer toServer, ByteBuffer toClient) throws SSLException {
        boolean clientDone = false;
        boolean serverDone = false;
        // Each round gives the client one step, then the server. The client writes toServer, which
        // the server reads, and toClient works the other way. The cap of 100 rounds ends a
        // handshake that stalls.
        for (int i = 0; i < 100 && !(clientDone && serverDone); i++) {
            clientDone |= step(client, toServer, toClient);
            serverDone |= step(server, toClient, toServer);
        }
        assertTrue(clientDone && serverDone);
        // After FINISHED, neither side may still want to wrap or unwrap.
        assertEquals(NOT_HANDSHAKING, client.getHandshakeStatus());
        assertEquals(NOT_HANDSHAKING, server.getHandshakeStatus());
    }

    /** Wraps all of data on one side and unwraps it on the other. */
    static byte[] transfer(SSLEngine from, SSLEngine to, byte[] data) throws SSLException {
        ByteBuffer src = ByteBuffer.wrap(data);
        // Room for the whole message plus one application buffer, so no unwrap lacks space for a
        // full record.
        ByteBuffer received = ByteBuffer.allocate(data.length + to.getSession().getApplicationBufferSize());
        while (src.hasRemaining()) {
            ByteBuffer net = packet(from);
            // With plaintext records of at most 16384 bytes, 40000 bytes take three wraps: 16384,
            // 16384 and 7232.
            SSLEngineResult wrapped = from.wrap(src, net);
            assertEquals(Status.OK, wrapped.getStatus());
            net.flip();
            SSLEngineResult unwrapped = to.unwrap(net, received);
            // Every plaintext byte one wrap consumed must come out of the matching unwrap.
            assertEquals(wrapped.bytesConsumed(), unwrapped.bytesProduced());
        }
        // received is still in write mode, so its position is the number of bytes received.
        return java.util.Arrays.copyOf(received.array(), received.position());
    }

    @Test
    void eccHandshakeThroughWrapAndUnwrapThenDataAndClosure() throws Exception {
        SSLEngine client = clientEngine(1);
        SSLEngine server = serverContext.createSSLEngine();
        client.beginHandshake();
        server.beginHandshake();
        // The client speaks first: it must wrap its hello while the server waits to unwrap.
        assertEquals(NEED_WRAP, client.getHandshakeStatus());
        assertEquals(NEED_UNWRAP, server.getHandshakeStatus());

        ByteBuffer toServer = packet(client);
        // An 8-byte destination is too small for the hello. wrap reports BUFFER_OVERFLOW and the
        // status stays NEED_WRAP, so the hello is wrapped again next.
        assertEquals(Status.BUFFER_OVERFLOW, client.wrap(ByteBuffer.allocate(0), ByteBuffer.allocate(8)).getStatus());
        assertEquals(NEED_WRAP, client.getHandshakeStatus());
        client.wrap(ByteBuffer.allocate(0), toServer);
        toServer.flip();
        // All but the last byte of the record: unwrap must report BUFFER_UNDERFLOW and consume
        // nothing, leaving the position at 0.
        ByteBuffer part = ByteBuffer.wrap(toServer.array(), 0, toServer.limit() - 1);
        assertEquals(Status.BUFFER_UNDERFLOW, server.unwrap(part, ByteBuffer.allocate(0)).getStatus());
        assertEquals(0, part.position());
        // compact puts toServer back in write mode with the whole hello still queued, and the
        // handshake loop then reads it.
        toServer.compact();

        handshake(client, server, toServer, packet(server));
        assertEquals("GMTLSv1.1", client.getSession().getProtocol());
        assertEquals("ECC_SM4_SM3", server.getSession().getCipherSuite());

        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) {
            // A repeating byte pattern (0, 7, 14, ...) so that a dropped or misplaced fragment
            // changes the result.
            data[i] = (byte) (i * 7);
        }
        assertArrayEquals(data, transfer(client, server, data));
        assertArrayEquals("pong".getBytes(), transfer(server, client, "pong".getBytes()));

        // a full record fits an empty buffer of the advertised application size
        ByteBuffer full = packet(server);
        server.wrap(ByteBuffer.wrap(data, 0, 16384), full);
        full.flip();
        ByteBuffer app = ByteBuffer.allocate(client.getSession().getApplicationBufferSize());
        assertEquals(Status.OK, client.unwrap(full, app).getStatus());
        assertArrayEquals(java.util.Arrays.copyOf(data, 16384), java.util.Arrays.copyOf(app.array(), app.position()));

        ByteBuffer net = packet(client);
        ByteBuffer small = ByteBuffer.allocate(3);
        client.wrap(ByteBuffer.wrap("more".getBytes()), net);
        net.flip();
        // Four bytes of plaintext cannot fit a 3-byte buffer, so unwrap reports BUFFER_OVERFLOW
        // and the record stays in net.
        assertEquals(Status.BUFFER_OVERFLOW, server.unwrap(net, small).getStatus());

        client.closeOutbound();
        ByteBuffer closing = packet(client);
        // After closeOutbound, wrap emits the closing alert and reports CLOSED.
        assertEquals(Status.CLOSED, client.wrap(ByteBuffer.allocate(0), closing).getStatus());
        assertTrue(client.isOutboundDone());
        closing.flip();
        // Records must be unwrapped in the order they were wrapped, so the held-back data record
        // goes first and the alert after it.
        server.unwrap(net, ByteBuffer.allocate(100));
        SSLEngineResult closed = server.unwrap(closing, ByteBuffer.allocate(100));
        assertEquals(Status.CLOSED, closed.getStatus());
        assertTrue(server.isInboundDone());
    }

    @Test
    void ecdheWithRequiredClientAuthAppliedThroughGMSSLParameters() throws Exception {
        // Cast to the library's engine type to reach setCFCASSLParameters; the client limits
        // itself to one suite and one protocol.
        GMSSLEngine client = (GMSSLEngine) clientEngine(2);
        GMSSLParameters clientParams = new GMSSLParameters();
        clientParams.setCipherSuites(new String[] { "ECDHE_SM4_SM3" });
        clientParams.setProtocols(new String[] { "GMTLSv1.1" });
        client.setCFCASSLParameters(clientParams);

        GMSSLEngine server = (GMSSLEngine) serverContext.createSSLEngine();
        GMSSLParameters serverParams = new GMSSLParameters();
        serverParams.setNeedClientAuth(true);
        server.setCFCASSLParameters(serverParams);
        GMSSLParameters applied = server.getCFCASSLParameters();
        // Setting need-client-auth leaves want-client-auth off, as the applied parameters show.
        assertTrue(applied.getNeedClientAuth());
        assertFalse(applied.getWantClientAuth());
        assertArrayEquals(new String[] { "ECDHE_SM4_SM3" }, client.getCFCASSLParameters().getCipherSuites());

        client.beginHandshake();
        server.beginHandshake();
        handshake(client, server, packet(client), packet(server));
        assertEquals("ECDHE_SM4_SM3", client.getSession().getCipherSuite());
        // With client auth required, the server sees the client's signing certificate first in the
        // peer chain.
        X509Certificate[] peer = (X509Certificate[]) server.getSession().getPeerCertificates();
        assertTrue(peer[0].getSubjectX500Principal().getName().startsWith("CN=GMTLS Sample Client,OU=Sign"));
        assertArrayEquals("ok".getBytes(), transfer(client, server, "ok".getBytes()));

        // Reapplying the same parameters with want set turns want on; a fresh GMSSLParameters
        // clears both flags.
        serverParams.setWantClientAuth(true);
        server.setCFCASSLParameters(serverParams);
        assertTrue(server.getWantClientAuth());
        server.setCFCASSLParameters(new GMSSLParameters());
        assertFalse(server.getWantClientAuth() || server.getNeedClientAuth());
    }

    @Test
    void serverEngineServesASocketClient() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Port 0 picks a free loopback port; a backlog of 1 is enough for the single client.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server runs on its own thread because accept and the socket reads in echoLine
            // block while the client handshakes on this one.
            Future<String> served = executor.submit(() -> {
                try (Socket socket = listener.accept()) {
                    return echoLine(serverContext.createSSLEngine(), socket.getInputStream(), socket.getOutputStream());
                }
            });
            // A client SSLSocket from the same client context; its first write starts its
            // handshake.
            try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory().createSocket("localhost", listener.getLocalPort())) {
                client.getOutputStream().write("engine\n".getBytes(StandardCharsets.US_ASCII));
                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                assertEquals("echo engine", reader.readLine());
                assertEquals("ECC_SM4_SM3", client.getSession().getCipherSuite());
            }
            // The server thread must have read the same line; 30 seconds bounds the wait.
            assertEquals("engine", served.get(30, TimeUnit.SECONDS));
        } finally {
            executor.shutdownNow();
        }
    }

    /** Drives a server engine over a TCP stream until a line arrives, and answers it. */
    static String echoLine(SSLEngine engine, InputStream in, OutputStream out) throws Exception {
        // net collects socket bytes in write mode across passes of the loop, and app gathers all
        // decrypted data.
        ByteBuffer net = packet(engine);
        ByteBuffer app = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        engine.beginHandshake();
        while (true) {
            // Handshake records go to the socket as soon as the engine produces them.
            if (engine.getHandshakeStatus() == NEED_WRAP) {
                ByteBuffer outNet = packet(engine);
                engine.wrap(ByteBuffer.allocate(0), outNet);
                out.write(outNet.array(), 0, outNet.position());
                continue;
            }
            // Otherwise unwrap what has arrived so far; compact keeps any partial record in net.
            net.flip();
            SSLEngineResult result = engine.unwrap(net, app);
            net.compact();
            // app accumulates, so the whole text so far is tested for the line end before the line
            // is answered in one wrap.
            String text = new String(app.array(), 0, app.position(), StandardCharsets.US_ASCII);
            if (text.endsWith("\n")) {
                String line = text.trim();
                ByteBuffer outNet = packet(engine);
                engine.wrap(ByteBuffer.wrap(("echo " + line + "\n").getBytes(StandardCharsets.US_ASCII)), outNet);
                out.write(outNet.array(), 0, outNet.position());
                return line;
            }
            // The socket is read only when the engine lacks a full record, straight into net's
            // free space after its position.
            if (result.getStatus() == Status.BUFFER_UNDERFLOW) {
                int n = in.read(net.array(), net.position(), net.remaining());
                // read returns -1 at end of stream, so a peer that closes before sending its line
                // fails the test.
                assertTrue(n > 0);
                net.position(net.position() + n);
            }
        }
    }
}
