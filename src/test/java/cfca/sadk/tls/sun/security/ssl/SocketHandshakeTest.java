/*
 * Runs full GMTLSv1.1 connections over loopback sockets with the SSL contexts built from the
 * sample configuration files. listen opens a server socket on a free port, serve accepts one
 * connection and runs a job on it in the shared cached thread pool, and connect opens a client
 * socket; the main thread then checks data, sessions and failures through the returned Future. The
 * contexts and the executor are static and shared, so they are created in contexts() before any
 * test and the executor is stopped in shutdown() after all of them. The tests cover both key
 * exchanges, client authentication, trust and host name checks, session resumption, renegotiation,
 * full-duplex and concurrent I/O, read timeouts, host resolution and default managers.
 */
package cfca.sadk.tls.sun.security.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfca.sadk.tls.kse.CertBean;
import cfca.sadk.tls.kse.KeystoreUtils;
import cfca.sadk.tls.sun.security.util.GMSSLHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * GMTLS over sockets on loopback, with contexts from the sample configuration.
 */
@Timeout(60)
class SocketHandshakeTest {

    /**
     * A job run on the accepted server socket; its result or exception reaches the test through
     * the Future returned by serve.
     */
    interface ServerJob<T> {
        T run(SSLSocket socket) throws Exception;
    }

    static SSLContext serverContext;
    static SSLContext clientContext;
    /**
     * A cached pool, so every server job, writer and client thread started at the same time gets
     * its own thread and none waits for another to finish.
     */
    static ExecutorService executor;

    @BeforeAll
    static void contexts() throws Exception {
        serverContext = KeystoreUtils.INSTANCE.buildSSLContext("config/tls-device.cfg");
        clientContext = KeystoreUtils.INSTANCE.buildSSLContext("config/client.cfg");
        executor = Executors.newCachedThreadPool();
    }

    @AfterAll
    static void shutdown() {
        executor.shutdownNow();
    }

    static SSLServerSocket listen(SSLContext context) throws IOException {
        // Port 0 picks a free port, the backlog is 4, and the socket is bound to the loopback
        // address only.
        return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 4, InetAddress.getLoopbackAddress());
    }

    /** Accepts one connection and runs the job on it in another thread. */
    static <T> Future<T> serve(SSLServerSocket server, ServerJob<T> job) {
        // try-with-resources closes the accepted socket once the job returns, which is how a
        // client reading until end of stream sees the server's side end.
        return executor.submit(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                // Each socket has a 30-second read timeout, so a stalled peer fails the test as a
                // SocketTimeoutException instead of blocking until the class timeout.
                socket.setSoTimeout(30000);
                return job.run(socket);
            }
        });
    }

    static SSLSocket connect(SSLContext context, String host, SSLServerSocket server) throws IOException {
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, server.getLocalPort());
        socket.setSoTimeout(30000);
        return socket;
    }

    static Throwable failure(Future<?> future) throws InterruptedException {
        // Waits for the server job to fail, asserting that it did not return normally, and returns
        // what it threw.
        ExecutionException e = assertThrows(ExecutionException.class, () -> future.get(30, TimeUnit.SECONDS));
        return e.getCause();
    }

    static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        // readFully blocks until all length bytes arrive, since a single read may return only part
        // of a message.
        new DataInputStream(in).readFully(data);
        return data;
    }

    /** Echoes what it reads until end of stream, then reports the session. */
    static final ServerJob<SSLSession> ECHO = socket -> {
        byte[] buffer = new byte[4096];
        InputStream in = socket.getInputStream();
        // read returns -1 once the client closes, which ends the loop; the session is then read
        // from the socket after the echo is complete.
        for (int n; (n = in.read(buffer)) > 0;) {
            socket.getOutputStream().write(buffer, 0, n);
        }
        return socket.getSession();
    };

    @Test
    void eccHandshakeMovesDataBothWaysAndCloses() throws Exception {
        try (SSLServerSocket server = listen(serverContext)) {
            Future<SSLSession> served = serve(server, ECHO);
            // 40000 bytes of a non-constant pattern, more than one TLS record can hold, so the
            // echo crosses several records.
            byte[] data = new byte[40000];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (i * 31);
            }
            SSLSession session;
            try (SSLSocket client = connect(clientContext, "localhost", server)) {
                client.getOutputStream().write(data);
                assertArrayEquals(data, readFully(client.getInputStream(), data.length));
                session = client.getSession();
            }
            // The server job ends only after the client closes its socket, so the server session
            // is collected after the client block.
            SSLSession serverSession = served.get(30, TimeUnit.SECONDS);
            assertEquals("GMTLSv1.1", session.getProtocol());
            assertEquals("ECC_SM4_SM3", session.getCipherSuite());
            assertEquals("ECC_SM4_SM3", serverSession.getCipherSuite());
            assertArrayEquals(session.getId(), serverSession.getId());
            // Without client authentication requested, the server has no peer certificates.
            assertThrows(SSLPeerUnverifiedException.class, serverSession::getPeerCertificates);
            X509Certificate[] serverChain = (X509Certificate[]) session.getPeerCertificates();
            // The server sends its signing certificate first and then its encryption certificate,
            // told apart here by the OU in their subjects.
            assertEquals(2, serverChain.length);
            assertTrue(serverChain[0].getSubjectX500Principal().getName().contains("OU=Sign"));
            assertTrue(serverChain[1].getSubjectX500Principal().getName().contains("OU=Enc"));
        }
    }

    @Test
    void ecdheWithRequiredClientAuthCarriesTheClientChains() throws Exception {
        try (SSLServerSocket server = listen(serverContext)) {
            server.setNeedClientAuth(true);
            Future<SSLSession> served = serve(server, ECHO);
            try (SSLSocket client = connect(clientContext, "localhost", server)) {
                // The client offers only the ECDHE suite, so the server must choose it.
                client.setEnabledCipherSuites(new String[] { "ECDHE_SM4_SM3" });
                client.getOutputStream().write("ping".getBytes());
                assertArrayEquals("ping".getBytes(), readFully(client.getInputStream(), 4));
                assertEquals("ECDHE_SM4_SM3", client.getSession().getCipherSuite());
            }
            SSLSession serverSession = served.get(30, TimeUnit.SECONDS);
            X509Certificate[] peer = (X509Certificate[]) serverSession.getPeerCertificates();
            assertEquals(2, peer.length);
            assertTrue(peer[0].getSubjectX500Principal().getName().startsWith("CN=GMTLS Sample Client,OU=Sign"));
            assertTrue(peer[1].getSubjectX500Principal().getName().startsWith("CN=GMTLS Sample Client,OU=Enc"));
        }
    }

    @Test
    void clientWithoutKeyManagerPassesWantedButFailsRequiredAuth() throws Exception {
        // An empty KeyManager array gives the client no credentials; it still trusts the sample
        // CA, so the server's chain is accepted.
        SSLContext anonymous = SSLContext.getInstance("GMTLSv1.1", JSSEProvider.INSTANCE);
        anonymous.init(new KeyManager[0], KeystoreUtils.INSTANCE.buildTrustManager("config/sample/ca.p7b"), null);
        try (SSLServerSocket server = listen(serverContext)) {
            server.setWantClientAuth(true);
            Future<SSLSession> served = serve(server, ECHO);
            try (SSLSocket client = connect(anonymous, "localhost", server)) {
                client.getOutputStream().write(1);
                assertEquals(1, client.getInputStream().read());
                assertEquals("ECC_SM4_SM3", client.getSession().getCipherSuite());
            }
            SSLSession serverSession = served.get(30, TimeUnit.SECONDS);
            assertThrows(SSLPeerUnverifiedException.class, serverSession::getPeerPrincipal);

            // The new setting applies to the next accepted connection, which must now fail on both
            // ends because the client has no certificate.
            server.setNeedClientAuth(true);
            Future<SSLSession> refused = serve(server, ECHO);
            try (SSLSocket client = connect(anonymous, "localhost", server)) {
                assertThrows(SSLHandshakeException.class, client::startHandshake);
            }
            assertTrue(failure(refused) instanceof SSLHandshakeException);
        }
    }

    @Test
    void untrustedOrMisnamedServerIsRefusedWithAnAlert() throws Exception {
        // A server built from other sample keys, whose chain the client is expected to reject.
        CertBean other = new CertBean("config/sample/ca.cer", "src/test/resources/other-server-sign.sm2", "sample123",
                "src/test/resources/other-server-enc.sm2", "sample123");
        try (SSLServerSocket server = listen(KeystoreUtils.INSTANCE.buildSSLContext(other))) {
            Future<SSLSession> served = serve(server, ECHO);
            try (SSLSocket client = connect(clientContext, "localhost", server)) {
                assertThrows(SSLHandshakeException.class, client::startHandshake);
            }
            Throwable reported = failure(served);
            assertTrue(reported instanceof SSLHandshakeException, String.valueOf(reported));
            // The server's failure carries the certificate_unknown alert sent by the client.
            assertTrue(reported.getMessage().contains("certificate_unknown"), reported.getMessage());
        }
        try (SSLServerSocket server = listen(serverContext)) {
            Future<SSLSession> served = serve(server, ECHO);
            // Connecting by IP address while the server certificate names localhost makes the
            // client's identity check fail with the same alert.
            try (SSLSocket client = connect(clientContext, "127.0.0.1", server)) {
                assertThrows(SSLHandshakeException.class, client::startHandshake);
            }
            Throwable misnamed = failure(served);
            assertTrue(misnamed.getMessage().contains("certificate_unknown"), String.valueOf(misnamed));
        }
    }

    @Test
    void secondConnectionResumesAndServerWithoutSessionCreationRefusesNew() throws Exception {
        // A separate client context, so its session cache holds only the sessions made in this
        // test.
        SSLContext client = KeystoreUtils.INSTANCE.buildSSLContext("config/client.cfg");
        List<SSLSession> completed = new CopyOnWriteArrayList<SSLSession>();
        try (SSLServerSocket server = listen(serverContext)) {
            SSLSession[] sessions = new SSLSession[2];
            for (int i = 0; i < 2; i++) {
                Future<SSLSession> served = serve(server, ECHO);
                try (SSLSocket socket = connect(client, "localhost", server)) {
                    socket.addHandshakeCompletedListener(event -> completed.add(event.getSession()));
                    socket.getOutputStream().write(7);
                    assertEquals(7, socket.getInputStream().read());
                    sessions[i] = socket.getSession();
                }
                served.get(30, TimeUnit.SECONDS);
            }
            // The client gets the same session object both times, so the second handshake resumed
            // from the client's cache instead of making a new session.
            assertSame(sessions[0], sessions[1]);
            // The completion listener fires for the full handshake and for the resumed one.
            assertEquals(2, completed.size());

            // With session creation off, the server can accept only resumed sessions; a fresh
            // client context has none cached, so the handshake is refused.
            server.setEnableSessionCreation(false);
            Future<SSLSession> refused = serve(server, ECHO);
            SSLContext fresh = KeystoreUtils.INSTANCE.buildSSLContext("config/client.cfg");
            try (SSLSocket socket = connect(fresh, "localhost", server)) {
                assertThrows(SSLHandshakeException.class, socket::startHandshake);
            }
            assertTrue(failure(refused).getMessage().contains("Client did not resume a session"));
        }
    }

    /**
     * The server asks for a renegotiation with HelloRequest between data; returns how many
     * handshakes the client completed. The data must pass either way.
     */
    static int renegotiate() throws Exception {
        List<SSLSession> completed = new CopyOnWriteArrayList<SSLSession>();
        try (SSLServerSocket server = listen(serverContext)) {
            // The server reads 1, asks for a new handshake, then sends 2 and 4 and reads 3 and 5,
            // so application data crosses the connection while the client handles the
            // renegotiation request.
            Future<SSLSession> served = serve(server, socket -> {
                InputStream in = socket.getInputStream();
                assertEquals(1, in.read());
                socket.startHandshake();
                socket.getOutputStream().write(2);
                assertEquals(3, in.read());
                socket.getOutputStream().write(4);
                assertEquals(5, in.read());
                return socket.getSession();
            });
            try (SSLSocket client = connect(clientContext, "localhost", server)) {
                client.addHandshakeCompletedListener(event -> completed.add(event.getSession()));
                client.getOutputStream().write(1);
                assertEquals(2, client.getInputStream().read());
                client.getOutputStream().write(3);
                assertEquals(4, client.getInputStream().read());
                client.getOutputStream().write(5);
                // Waiting for the server job before closing makes sure it has read byte 5 and
                // checked all its data before the client side goes away.
                served.get(30, TimeUnit.SECONDS);
            }
        }
        // The count is 1 when the client ignores the server's request and 2 when a second
        // handshake completed.
        return completed.size();
    }

    @Test
    void refusedRenegotiationKeepsTheConnection() throws Exception {
        // With the default setting the client refuses renegotiation, and the data exchange in
        // renegotiate still completes.
        assertEquals(1, renegotiate());
    }

    /**
     * gmssl.allowUnsafeRenegotiation is read when the class loads, so this runs in its own JVM.
     */
    @Test
    void allowedRenegotiationRunsASecondHandshake() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child JVM gets the module exports the provider needs, the property set to true and
        // the same class path, and it runs RenegotiationMain.
        Process process = new ProcessBuilder(java, "--add-exports", "java.base/sun.security.action=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED", "-Dgmssl.allowUnsafeRenegotiation=true",
                "-cp", System.getProperty("java.class.path"), RenegotiationMain.class.getName())
                .redirectErrorStream(true).start();
        // All output is read before waitFor so that a full pipe cannot stop the child; the error
        // stream is merged in, so a failure prints the child's stack trace.
        String output = new String(process.getInputStream().readAllBytes());
        // waitFor returns false if the child is still running after 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("handshakes=2"), output);
    }

    public static final class RenegotiationMain {
        public static void main(String[] args) throws Exception {
            // JUnit does not run here, so the contexts and the executor are set up and stopped by
            // hand around renegotiate.
            contexts();
            System.out.println("handshakes=" + renegotiate());
            shutdown();
        }
    }

    /** Writes data in another thread while reading as much; returns what was read. */
    static byte[] exchange(SSLSocket socket, byte[] data) throws Exception {
        // The writer runs in the pool while the calling thread reads; get rethrows any exception
        // from the writer after all data has been read.
        Future<?> written = executor.submit(() -> {
            socket.getOutputStream().write(data);
            return null;
        });
        byte[] read = readFully(socket.getInputStream(), data.length);
        written.get(30, TimeUnit.SECONDS);
        return read;
    }

    /**
     * Both sides write 3 MB at once through 4 KB socket buffers while another thread of each
     * reads: reading must not wait for a write that is blocked on the socket.
     */
    @Test
    void fullDuplexTransferThroughSmallSocketBuffers() throws Exception {
        // 3 << 20 is 3 MiB, filled from a seeded Random so every run sends the same bytes.
        byte[] data = new byte[3 << 20];
        new Random(3).nextBytes(data);
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket()) {
            // The receive buffer is set before bind so that it applies to the accepted socket; its
            // send buffer is set in the job.
            server.setReceiveBufferSize(4096);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
            Future<byte[]> served = serve(server, socket -> {
                socket.setSendBufferSize(4096);
                socket.startHandshake();
                return exchange(socket, data);
            });
            // the client runs in another thread too, so that a stall fails the test instead of hanging it
            Future<byte[]> client = executor.submit(() -> {
                try (SSLSocket socket = (SSLSocket) clientContext.getSocketFactory().createSocket()) {
                    socket.setSendBufferSize(4096);
                    // The client's buffers are set before connect so that they are in place for
                    // the connection.
                    socket.setReceiveBufferSize(4096);
                    socket.connect(new InetSocketAddress("localhost", server.getLocalPort()));
                    socket.setSoTimeout(30000);
                    socket.startHandshake();
                    return exchange(socket, data);
                }
            });
            assertArrayEquals(data, client.get(30, TimeUnit.SECONDS));
            assertArrayEquals(data, served.get(30, TimeUnit.SECONDS));
        }
    }

    /**
     * Connection after connection, both ends start a reader and a writer thread at once without
     * startHandshake(): a thread that meets the handshake running in another waits only for its end.
     */
    @Test
    void readerAndWriterStartedBeforeTheHandshakeOnBothEnds() throws Exception {
        // 64 << 10 is 64 KiB, sent both ways on each of ten connections in turn.
        byte[] data = new byte[64 << 10];
        new Random(13).nextBytes(data);
        try (SSLServerSocket server = listen(serverContext)) {
            for (int i = 0; i < 10; i++) {
                // Neither side calls startHandshake, so the first read or write on each socket, in
                // any order, has to start the handshake or wait for the other thread doing it.
                Future<byte[]> served = serve(server, socket -> exchange(socket, data));
                Future<byte[]> client = executor.submit(() -> {
                    try (SSLSocket socket = connect(clientContext, "localhost", server)) {
                        return exchange(socket, data);
                    }
                });
                assertArrayEquals(data, client.get(30, TimeUnit.SECONDS));
                assertArrayEquals(data, served.get(30, TimeUnit.SECONDS));
            }
        }
    }

    /**
     * The server's first data record reaches the client in two parts, 1.5 s apart: the read that
     * times out in between leaves the connection usable, the next one continues the record.
     */
    @Test
    void readTimeoutInTheMiddleOfARecordKeepsTheConnection() throws Exception {
        try (SSLServerSocket server = listen(serverContext);
                ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<SSLSession> served = serve(server, socket -> {
                socket.getOutputStream().write("late".getBytes());
                return ECHO.run(socket);
            });
            executor.submit(() -> {
                // The relay accepts the client, opens its own connection to the TLS server, and
                // forwards client bytes upstream unchanged in another thread.
                try (Socket client = relay.accept(); Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                    executor.submit(() -> client.getInputStream().transferTo(upstream.getOutputStream()));
                    DataInputStream records = new DataInputStream(upstream.getInputStream());
                    OutputStream toClient = client.getOutputStream();
                    byte[] header = new byte[5];
                    do {
                        records.readFully(header);
                        toClient.write(header);
                        // The TLS record header is 5 bytes; bytes 3 and 4 give the fragment length
                        // in big-endian order.
                        byte[] fragment = readFully(records, ((header[3] & 0xFF) << 8) | (header[4] & 0xFF));
                        // Handshake and other records pass whole; only the first application data
                        // record is split after 8 bytes.
                        int first = header[0] == RecordLayer.ct_application_data ? 8 : fragment.length;
                        toClient.write(fragment, 0, first);
                        if (first < fragment.length) {
                            // The 1.5-second pause is longer than the client's 1-second read
                            // timeout, so the client's first read times out inside the record.
                            Thread.sleep(1500);
                            toClient.write(fragment, first, fragment.length - first);
                        }
                    } while (header[0] != RecordLayer.ct_application_data);
                    records.transferTo(toClient);
                }
                return null;
            });
            try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory().createSocket("localhost", relay.getLocalPort())) {
                client.startHandshake();
                // The timeout is set only after the handshake, so the handshake records passed
                // whole are not affected.
                client.setSoTimeout(1000);
                InputStream in = client.getInputStream();
                assertThrows(SocketTimeoutException.class, () -> in.read(new byte[4]));
                // The next read continues the same record and returns the 4 bytes the server wrote
                // first.
                assertArrayEquals("late".getBytes(), readFully(in, 4));
            }
            served.get(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void hostNamesGoThroughTheHostsFile() throws Exception {
        // The identity check is a static setting shared by all tests, so it is saved here and
        // restored in finally.
        boolean check = GMSSLHelper.isCheckUrlMatchCertIdentity();
        GMSSLHelper.setCheckUrlMatchCertIdentity(false);
        try (SSLServerSocket server = listen(serverContext)) {
            Future<SSLSession> served = serve(server, ECHO);
            // The name gmtls-server must resolve to the loopback address, and with the identity
            // check off the certificate need not name it.
            try (SSLSocket client = connect(clientContext, "gmtls-server", server)) {
                client.getOutputStream().write(9);
                assertEquals(9, client.getInputStream().read());
                // The session keeps the host name given by the client, not the resolved address.
                assertEquals("gmtls-server", client.getSession().getPeerHost());
                assertEquals(InetAddress.getLoopbackAddress(), client.getInetAddress());
            }
            served.get(30, TimeUnit.SECONDS);
        } finally {
            GMSSLHelper.setCheckUrlMatchCertIdentity(check);
        }
    }

    @Test
    void contextWithoutManagersTakesThemFromTheDeviceConfig() throws Exception {
        SSLContext device = SSLContext.getInstance("GMTLSv1.1", JSSEProvider.INSTANCE);
        // Null managers make the provider build them from the device configuration; the client
        // then sees a signing certificate for CN=localhost from that server.
        device.init(null, null, null);
        try (SSLServerSocket server = listen(device)) {
            Future<SSLSession> served = serve(server, ECHO);
            try (SSLSocket client = connect(clientContext, "localhost", server)) {
                client.getOutputStream().write(5);
                assertEquals(5, client.getInputStream().read());
                assertTrue(client.getSession().getPeerPrincipal().getName().startsWith("CN=localhost,OU=Sign"));
            }
            served.get(30, TimeUnit.SECONDS);
        }
    }
}
