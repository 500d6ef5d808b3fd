/*
 * Checks two parts of SSLUtilities that work through JNDI. Store and key passwords given in
 * encrypted form must be decrypted by the SOSpi before the stores open. A CPVTrustManager
 * registered for a prefix must accept a server signed by the trust store's CA and refuse a server
 * with another key. The naming service is chosen through the initial context factory property
 * before any test runs.
 */
package so.rmi.security;

import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.Context;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;

import so.stub.naming.StubContextFactory;
import so.stub.naming.StubSOSpi;

/**
 * Passwords decrypted through the SOSpi and path validation through CPVTrustManager, both reached
 * in JNDI, here the stand-in naming service of stubs/.
 */
public class JndiTest {

    @BeforeClass
    public static void naming() {
        // Set once for the class, before any naming lookup, so that every InitialContext the code
        // makes comes from StubContextFactory.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, StubContextFactory.class.getName());
    }

    /**
     * DES under StubSOSpi.KEY, then Base64; this is the form the test puts in place of each plain
     * password.
     */
    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StubSOSpi.KEY, "DES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    @Test
    public void encryptedPasswordsAreDecryptedThroughSOSpi() throws Exception {
        // All three passwords are then replaced by their encrypted form, so the handshake can
        // succeed only if each one is decrypted back to PASSWORD.
        Properties prop = TlsSupport.withKey(new Properties(), "srv.", "server.p12");
        prop.setProperty("srv.keyStorePassword", encrypt(TlsSupport.PASSWORD));
        prop.setProperty("srv.keyKeyPassword", encrypt(TlsSupport.PASSWORD));
        TlsSupport.withTrust(prop, "cli.");
        prop.setProperty("cli.trustStorePassword", encrypt(TlsSupport.PASSWORD));

        assertEquals("CN=localhost", TlsSupport.echo(SSLUtilities.createSSLContext(prop, "srv."),
                SSLUtilities.createSSLContext(prop, "cli."), "secret"));
    }

    @Test
    public void cpvTrustManagerValidatesWithTheTrustStoresAnchors() throws Exception {
        Properties servers = TlsSupport.withKey(new Properties(), "good.", "server.p12");
        TlsSupport.withKey(servers, "bad.", "untrusted.p12");
        Properties prop = TlsSupport.withTrust(new Properties(), "cpv.");
        prop.setProperty("cpv.trustManagerFactory.customize", "yes");
        // Registered under the same prefix as the client settings, before the client context is
        // made.
        TMRegistry.getDefault().addTrustManager("cpv.", new CPVTrustManager("cpv.", ""));
        SSLContext client = SSLUtilities.createSSLContext(prop, "cpv.");

        // good. serves server.p12 and must pass; bad. serves untrusted.p12 with the same client
        // and must fail.
        assertEquals("CN=localhost", TlsSupport.echo(SSLUtilities.createSSLContext(servers, "good."), client, "valid"));
        TlsSupport.assertHandshakeFails(SSLUtilities.createSSLContext(servers, "bad."), client);
    }
}
