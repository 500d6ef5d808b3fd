/*
 * Tests how SSLUtilities builds SSL contexts and key and trust manager factories from Properties
 * under a prefix, and tests SecureRandomImpl. It covers caching of a context per Properties and
 * prefix, failures thrown as IllegalStateException followed by a successful build once the
 * settings are mended, contexts built from given factories, trust stores loaded from a file URL
 * but refused over http, the JRE fallback when no trust store is set, and random bytes from a seed
 * file or from a named SecureRandomSpi.
 */
package so.rmi.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.util.Properties;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SSLUtilitiesTest {

    @Test
    public void contextsForTwoBasesOfOnePropertiesShakeHandsAndAreCached() throws Exception {
        // One Properties holds two prefixes: srv. with key and trust settings, and cli. with trust
        // settings only.
        Properties prop = TlsSupport.withTrust(TlsSupport.withKey(new Properties(), "srv.", "server.p12"), "srv.");
        TlsSupport.withTrust(prop, "cli.");

        SSLContext server = SSLUtilities.createSSLContext(prop, "srv.");
        SSLContext client = SSLUtilities.createSSLContext(prop, "cli.");

        assertEquals("CN=localhost", TlsSupport.echo(server, client, "hello"));
        // The same Properties and prefix give back the same instance; the other prefix on the same
        // Properties gives a different one.
        assertSame(server, SSLUtilities.createSSLContext(prop, "srv."));
        assertNotSame(server, client);
    }

    @Test
    public void failuresAreIllegalStateAndMendedSettingsBuildAgain() {
        Properties prop = TlsSupport.withTrust(TlsSupport.withKey(new Properties(), "srv.", "server.p12"), "srv.");
        // The wrong password must fail the build, and the failure must not be cached: once the
        // password is set right, the same prefix builds.
        prop.setProperty("srv.keyStorePassword", "wrong");
        try {
            SSLUtilities.createSSLContext(prop, "srv.");
            fail("a wrong key store password must fail");
        } catch (IllegalStateException expected) {
        }
        prop.setProperty("srv.keyStorePassword", TlsSupport.PASSWORD);
        assertNotNull(SSLUtilities.createSSLContext(prop, "srv."));

        // The path is changed so that it names a file that does not exist.
        prop.setProperty("srv.trustStore", TlsSupport.key("missing.p12"));
        try {
            SSLUtilities.createTrustManagerFactory(prop, "srv.");
            fail("a missing trust store must fail");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void givenFactoriesMakeAContextAndTrustStoreLoadsFromFileUrlButNotOverHttp() throws Exception {
        Properties prop = TlsSupport.withTrust(TlsSupport.withKey(new Properties(), "srv.", "server.p12"), "srv.");
        KeyManagerFactory kmf = SSLUtilities.createKeyManagerFactory(prop, "srv.");
        TrustManagerFactory tmf = SSLUtilities.createTrustManagerFactory(prop, "srv.");
        // prop holds nothing under given.; all key and trust material comes from the two factories
        // passed in.
        SSLContext server = SSLUtilities.createSSLContext(prop, "given.", kmf, tmf);

        Properties cli = TlsSupport.withTrust(new Properties(), "cli.");
        // The same trust store, given as a file: URI instead of a plain path.
        cli.setProperty("cli.trustStore", new File(TlsSupport.key("truststore.p12")).toURI().toString());
        SSLContext client = SSLUtilities.createSSLContext(cli, "cli.");

        assertEquals("CN=localhost", TlsSupport.echo(server, client, "given"));

        final byte[] store = Files.readAllBytes(new File(TlsSupport.key("truststore.p12")).toPath());
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with the real store's bytes, so a refusal cannot come from bad
        // content.
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, store.length);
            OutputStream body = exchange.getResponseBody();
            body.write(store);
            body.close();
        });
        http.start();
        try {
            // A valid store with the right password, but over plain http; it must still fail with
            // IllegalStateException.
            cli.setProperty("http.trustStore", "http://127.0.0.1:" + http.getAddress().getPort() + "/truststore.p12");
            cli.setProperty("http.trustStorePassword", TlsSupport.PASSWORD);
            SSLUtilities.createTrustManagerFactory(cli, "http.");
            fail("trust anchors must not come over plain http");
        } catch (IllegalStateException expected) {
        } finally {
            // Stops at once, with no delay for open exchanges.
            http.stop(0);
        }
    }

    @Test
    public void absentTrustStoreFallsBackToTheJreStoresButAnEmptyOneDoesNot() {
        Properties prop = new Properties();
        // jre. has no trustStore property, so the manager uses the JRE's default anchors, which
        // are not empty.
        X509TrustManager jre = (X509TrustManager) SSLUtilities.createTrustManagerFactory(prop, "jre.")
                .getTrustManagers()[0];
        assertTrue(jre.getAcceptedIssuers().length > 0);

        // A trustStore property that is present but set to an empty value does not fall back; the
        // resulting manager accepts no issuers.
        prop.setProperty("none.trustStore", "");
        X509TrustManager none = (X509TrustManager) SSLUtilities.createTrustManagerFactory(prop, "none.")
                .getTrustManagers()[0];
        assertEquals(0, none.getAcceptedIssuers().length);
    }

    @Test
    public void randomFromASeedFileServesAHandshake() throws Exception {
        File seed = File.createTempFile("seed", ".rnd");
        seed.deleteOnExit();
        byte[] bytes = new byte[3000];
        // Random seeded with 1 writes the same 3000 bytes on every run.
        new Random(1).nextBytes(bytes);
        FileOutputStream out = new FileOutputStream(seed);
        out.write(bytes);
        out.close();

        Properties prop = TlsSupport.withTrust(TlsSupport.withKey(new Properties(), "srv.", "server.p12"), "srv.");
        // Makes the srv. context use random bytes drawn from the seed file.
        prop.setProperty("srv.random", "yes");
        prop.setProperty("srv.randomFile", seed.getPath());
        TlsSupport.withTrust(prop, "cli.");

        assertEquals("CN=localhost", TlsSupport.echo(SSLUtilities.createSSLContext(prop, "srv."),
                SSLUtilities.createSSLContext(prop, "cli."), "random"));
        byte[] many = new byte[5000];
        // Asks for 5000 bytes from a 3000-byte seed file; the test passes only if this does not
        // throw.
        new SecureRandomImpl(seed).nextBytes(many);
    }

    @Test
    public void secureRandomInstances() throws Exception {
        File empty = File.createTempFile("empty", ".rnd");
        empty.deleteOnExit();
        // Each of these calls is asserted to give null: a seed file that does not exist, an empty
        // seed file, and String, which is not a SecureRandomSpi.
        assertNull(SecureRandomImpl.getInstance("", "no-such-seed-file"));
        assertNull(SecureRandomImpl.getInstance("", empty.getPath()));
        assertNull(SecureRandomImpl.getInstance(String.class.getName(), ""));
        try {
            // Constructing directly from an empty seed file must throw IllegalStateException, not
            // return an instance.
            new SecureRandomImpl(empty);
            fail("an empty seed file gives no bytes and must be refused");
        } catch (IllegalStateException expected) {
        }

        // Bytes come from CountingSpi, so a fresh instance yields 1, 2, 3.
        SecureRandom random = SecureRandomImpl.getInstance(CountingSpi.class.getName(), "");
        byte[] bytes = new byte[3];
        random.nextBytes(bytes);
        assertArrayEquals(new byte[] {1, 2, 3}, bytes);
    }

    /** Gives 1, 2, 3, ... so that the test can see its bytes come through. */
    public static class CountingSpi extends SecureRandomSpi {
        private static final long serialVersionUID = 1L;
        /**
         * Starts at 1 for each instance and increases by one per byte.
         */
        private byte next = 1;

        @Override
        protected void engineSetSeed(byte[] seed) {
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = next++;
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return new byte[numBytes];
        }
    }
}
