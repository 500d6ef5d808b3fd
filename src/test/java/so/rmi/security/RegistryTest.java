/*
 * Tests KMRegistry and TMRegistry, whose managers SSLUtilities consults for a prefix when that
 * prefix's keyManagerFactory.customize or trustManagerFactory.customize property is set. A key
 * manager registered for a prefix is served in place of the key store's own key. Registered trust
 * managers decide first: they either accept, or hand the decision on to the trust store with
 * ContinueException. A manager added from another thread while a check is running does not break
 * that check. The registries come from getDefault, so what one test adds is still there for later
 * tests.
 */
package so.rmi.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

import org.junit.Test;

public class RegistryTest {

    @Test
    public void registeredKeyManagerIsServedBeforeTheStoresKey() throws Exception {
        Properties prop = TlsSupport.withKey(new Properties(), "srv.", "server.p12");
        // srv. and plain. both use server.p12 and both have customize set; only srv. gets a
        // registered key manager, so any difference between their served certificates comes from
        // the registry.
        prop.setProperty("srv.keyManagerFactory.customize", "yes");
        TlsSupport.withKey(prop, "plain.", "server.p12");
        prop.setProperty("plain.keyManagerFactory.customize", "yes");
        TlsSupport.withKey(prop, "ca.", "ca.p12");
        TlsSupport.withTrust(prop, "cli.");

        // caKey is built from ca.p12 by the same utilities. It is registered under srv. before the
        // srv. context is created.
        X509KeyManager caKey = (X509KeyManager) SSLUtilities.createKeyManagerFactory(prop, "ca.").getKeyManagers()[0];
        KMRegistry.getDefault().addKeyManager("srv.", caKey);
        SSLContext client = SSLUtilities.createSSLContext(prop, "cli.");

        // For srv. the client sees the CA's own certificate, served from the registry; for plain.
        // it sees the store's localhost certificate.
        assertEquals("CN=Test CA", TlsSupport.echo(SSLUtilities.createSSLContext(prop, "srv."), client, "registered"));
        assertEquals("CN=localhost", TlsSupport.echo(SSLUtilities.createSSLContext(prop, "plain."), client, "store"));
    }

    @Test
    public void registeredTrustManagersDecideFirstUntilRemoved() throws Exception {
        Properties servers = TlsSupport.withKey(new Properties(), "good.", "server.p12");
        TlsSupport.withKey(servers, "bad.", "untrusted.p12");
        // Both server contexts are made once and reused in every step below.
        SSLContext good = SSLUtilities.createSSLContext(servers, "good.");
        SSLContext bad = SSLUtilities.createSSLContext(servers, "bad.");
        Properties prop = TlsSupport.withTrust(new Properties(), "cli.");
        prop.setProperty("cli.trustManagerFactory.customize", "yes");
        SSLContext client = SSLUtilities.createSSLContext(prop, "cli.");
        TMRegistry registry = TMRegistry.getDefault();

        Decider accept = new Decider(true);
        registry.addTrustManager("cli.", accept);
        // With the accepting Decider registered, even the untrusted server passes.
        assertEquals("CN=Untrusted", TlsSupport.echo(bad, client, "accepted"));
        assertTrue(registry.removeTrustManager("cli.", accept));
        // The second removal returns false because the manager is already gone.
        assertFalse(registry.removeTrustManager("cli.", accept));
        // With nothing registered, the trust store decides and refuses bad.
        TlsSupport.assertHandshakeFails(bad, client);

        Decider pass = new Decider(false);
        // This Decider always hands on, so the result is the trust store's: good passes and bad
        // fails.
        registry.addTrustManager("cli.", pass);
        assertEquals("CN=localhost", TlsSupport.echo(good, client, "store decides"));
        TlsSupport.assertHandshakeFails(bad, client);
        // Removed so that the default registry keeps nothing under "cli." after this test.
        assertTrue(registry.removeTrustManager("cli.", pass));
    }

    @Test
    public void aManagerAddedByAnotherThreadDuringACheckLeavesTheCheckRunning() throws Exception {
        Properties servers = TlsSupport.withKey(new Properties(), "good.", "server.p12");
        Properties prop = TlsSupport.withTrust(new Properties(), "race.");
        prop.setProperty("race.trustManagerFactory.customize", "yes");
        final TMRegistry registry = TMRegistry.getDefault();
        // During its own check, this manager starts a thread that registers another manager under
        // the same prefix and waits for it, so the addition happens while the check is running.
        // The handshake must still succeed.
        registry.addTrustManager("race.", new Decider(false) {
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                Thread other = new Thread(() -> registry.addTrustManager("race.", new Decider(false)));
                other.start();
                try {
                    other.join();
                } catch (InterruptedException ex) {
                    // An interrupted wait becomes a CertificateException, which fails the
                    // handshake and therefore the test.
                    throw new CertificateException(ex);
                }
                // Then hands on, so the trust store's check accepts the good server.
                super.checkServerTrusted(chain, authType);
            }
        });
        assertEquals("CN=localhost", TlsSupport.echo(SSLUtilities.createSSLContext(servers, "good."),
                SSLUtilities.createSSLContext(prop, "race."), "added meanwhile"));
    }

    /** Accepts every chain, or hands every decision on with ContinueException. */
    private static class Decider implements SOX509TrustManager {
        /**
         * True accepts every chain; false throws ContinueException for every chain.
         */
        private final boolean accept;

        Decider(boolean accept) {
            this.accept = accept;
        }

        private void check() throws CertificateException {
            if (!accept) {
                throw new ContinueException();
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check();
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // No accepted issuers or trust anchors are given, whatever accept is.
            return new X509Certificate[0];
        }

        @Override
        public Set<TrustAnchor> getTrustAnchors() {
            return Collections.emptySet();
        }
    }
}
