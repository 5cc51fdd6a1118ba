/*
 * Runs one GMTLS round trip inside a single process, with both ends using contexts built from the
 * sample configuration files. The server side takes exactly one connection on a background thread,
 * reads one line and echoes it back with a prefix. The main thread connects as the client, sends a
 * line, and prints the negotiated protocol and cipher suite together with the reply. The server
 * socket stays open until the server thread has finished, because the join happens inside its try
 * block.
 */
package cfca.sadk.tls.example;

import cfca.sadk.tls.kse.KeystoreUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Starts a GMTLS server and a client on loopback with the sample configuration: the server's
 * context from config/tls-device.cfg, the client's from config/client.cfg. The client sends a
 * line and the server answers it.
 */
public final class LoopbackExample {

    private LoopbackExample() {
    }

    public static void main(String[] args) throws Exception {
        SSLContext serverContext = KeystoreUtils.INSTANCE.buildSSLContext("config/tls-device.cfg");
        SSLContext clientContext = KeystoreUtils.INSTANCE.buildSSLContext("config/client.cfg");

        // Port 0 lets the system pick a free port, and the backlog of 1 is enough for the single
        // client. Binding to the loopback address keeps the server off every other interface.
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread serverThread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                    // readLine returns null if the client closes without sending a line, and the
                    // reply would then read "server got: null".
                    out.println("server got: " + in.readLine());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            serverThread.start();

            // The client connects to the port the server actually received. The handshake runs on
            // the first read or write.
            try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
                // Autoflush is on, so each println is sent right away instead of waiting in a
                // buffer.
                PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                out.println("hello over GMTLS");
                String reply = in.readLine();
                System.out.println(client.getSession().getProtocol() + " " + client.getSession().getCipherSuite() + ": " + reply);
            }
            // Waits for the server thread before try-with-resources closes the listening socket.
            serverThread.join();
        }
    }
}
