/*
 * Helpers shared by the TLS tests. Property setters put the test key and trust stores under a
 * prefix. echo runs a server thread for one connection with one context and a client with the
 * other, and returns the subject of the server's certificate. assertHandshakeFails builds on echo
 * and expects the IOException that a refused handshake raises.
 */
package so.rmi.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Settings for the test key stores, and one echoed line over a TLS connection on loopback.
 */
final class TlsSupport {
    /**
     * One password is used for every test store and key.
     */
    static final String PASSWORD = "changeit";

    private TlsSupport() {
    }

    static String key(String name) {
        // A relative path, so the tests must run from the project root.
        return "src/test/resources/keys/" + name;
    }

    /** Key store settings under base: the key store named, password for store and key. */
    static Properties withKey(Properties prop, String base, String keyStore) {
        prop.setProperty(base + "keyStore", key(keyStore));
        prop.setProperty(base + "keyStorePassword", PASSWORD);
        prop.setProperty(base + "keyKeyPassword", PASSWORD);
        return prop;
    }

    /** Trust store settings under base: the store holding the test CA. */
    static Properties withTrust(Properties prop, String base) {
        prop.setProperty(base + "trustStore", key("truststore.p12"));
        prop.setProperty(base + "trustStorePassword", PASSWORD);
        return prop;
    }

    /**
     * Serves one connection with the server context, which echoes one line, and connects with the
     * client context. Returns the subject of the server's certificate as the client saw it; a
     * failed handshake throws.
     */
    static String echo(SSLContext server, SSLContext client, String text) throws Exception {
        // Port 0 takes any free port; the backlog of 1 is enough for the single connection.
        final ServerSocket ss = server.getServerSocketFactory().createServerSocket(0, 1,
                InetAddress.getLoopbackAddress());
        // accept gives up after 20 seconds, so the thread ends even if the client never connects.
        ss.setSoTimeout(20000);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Socket s = ss.accept();
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                        String line = in.readLine();
                        // Autoflush sends the echoed line as soon as println returns.
                        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                        out.println(line);
                    } finally {
                        s.close();
                    }
                } catch (Exception ex) {
                    // the client reports the failure
                } finally {
                    try {
                        // Closing here frees the port even when accept or the echo fails; the
                        // client side closes it again, which has no further effect on a
                        // ServerSocket.
                        ss.close();
                    } catch (Exception ex) {
                    }
                }
            }
        };
        // A daemon thread, so a server thread still blocked cannot keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort());
        try {
            socket.setSoTimeout(20000);
            // An explicit handshake makes a refusal surface here as an IOException, before any
            // data is sent, and makes the session's peer certificates available.
            socket.startHandshake();
            // Index 0 is the server's own certificate, since TLS sends the chain leaf first.
            X509Certificate peer = (X509Certificate) socket.getSession().getPeerCertificates()[0];
            OutputStream out = socket.getOutputStream();
            out.write((text + "\n").getBytes("UTF-8"));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            assertEquals(text, in.readLine());
            // Returned in the string form the tests compare against, such as CN=localhost.
            return peer.getSubjectX500Principal().getName();
        } finally {
            socket.close();
            ss.close();
        }
    }

    static void assertHandshakeFails(SSLContext server, SSLContext client) throws Exception {
        try {
            echo(server, client, "refused");
            // fail throws an AssertionError rather than an IOException, so a handshake that
            // succeeds is not caught below.
            fail("the handshake must fail");
        } catch (IOException expected) {
        }
    }
}
