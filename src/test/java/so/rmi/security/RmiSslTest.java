/*
 * Makes a real RMI call over TLS. Two Echo objects are exported with the same
 * MixClientSocketFactory in "ssl" mode: one behind server sockets using the good key, one behind
 * server sockets using the untrusted key. Both are bound in a registry on loopback. The client's
 * trust settings are system properties under SSLUtilities.DEFAULT_KEY. After lookup, the test
 * checks that the customize property reads "yes", that a CPVTrustManager is registered, and that
 * the call succeeds and reached Witness through JNDI. A call to the untrusted server must end in
 * RemoteException.
 */
package so.rmi.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

import so.stub.naming.StubContextFactory;

/**
 * RMI over TLS with MixClientSocketFactory in SSL mode; client settings are system properties
 * under the default prefix, as a program using the library gives them.
 */
public class RmiSslTest {

    public interface Echo extends Remote {
        String echo(String text) throws RemoteException;
    }

    private static final class EchoImpl implements Echo {
        @Override
        public String echo(String text) {
            return "echo: " + text;
        }
    }

    /** Named in the validation's kernel setting: counts the validations that asked it. */
    public static final class Witness implements ObjectFactory {
        /**
         * Static, because the instance is created by class name from the kernel property and not
         * by the test; each getObjectInstance call adds one.
         */
        static final AtomicInteger ASKED = new AtomicInteger();

        @Override
        public Object getObjectInstance(Object action, Name name, Context ctx, Hashtable<?, ?> env) {
            ASKED.incrementAndGet();
            // Under the ObjectFactory contract, null means this factory makes no object.
            return null;
        }
    }

    /**
     * SSL server sockets bound to loopback with a backlog of 50, for each port RMI asks for.
     */
    private static RMIServerSocketFactory serverSockets(final SSLContext ctx) {
        return new RMIServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket(int port) throws IOException {
                return ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
        };
    }

    @Test
    public void remoteCallOverTlsIsValidatedThroughJndi() throws Exception {
        // System properties set here persist after the test, since nothing resets them.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, StubContextFactory.class.getName());
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Names Witness, so its counter shows whether validation went through JNDI.
        System.setProperty("so.rmi.ssl.client.SOX509ObjectFactory.kernel", Witness.class.getName());
        System.setProperty(SSLUtilities.DEFAULT_KEY + "trustStore", TlsSupport.key("truststore.p12"));
        System.setProperty(SSLUtilities.DEFAULT_KEY + "trustStorePassword", TlsSupport.PASSWORD);
        Properties servers = TlsSupport.withKey(new Properties(), "good.", "server.p12");
        TlsSupport.withKey(servers, "bad.", "untrusted.p12");

        // The operating system picks a free port, which is released at once and then taken by the
        // registry.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = free.getLocalPort();
        free.close();
        // Made without socket factories, so registry traffic uses plain RMI sockets; only the Echo
        // calls go over TLS.
        Registry registry = LocateRegistry.createRegistry(port);
        // One factory instance serves both stubs, so the client connects to good and bad in the
        // same way; only the server key differs.
        MixClientSocketFactory csf = new MixClientSocketFactory("ssl", "want", "yes");
        registry.bind("good", UnicastRemoteObject.exportObject(new EchoImpl(), 0, csf,
                serverSockets(SSLUtilities.createSSLContext(servers, "good."))));
        registry.bind("bad", UnicastRemoteObject.exportObject(new EchoImpl(), 0, csf,
                serverSockets(SSLUtilities.createSSLContext(servers, "bad."))));

        Registry client = LocateRegistry.getRegistry("127.0.0.1", port);
        Echo good = (Echo) client.lookup("good");
        assertEquals("yes", System.getProperty(SSLUtilities.DEFAULT_KEY + "trustManagerFactory.customize"));
        assertTrue(TMRegistry.getDefault().getTrustManagers("")[0] instanceof CPVTrustManager);
        assertEquals("echo: hello", good.echo("hello"));
        // Checked as more than zero, not as an exact count, because the number of validations
        // depends on how many connections RMI opens.
        assertTrue(Witness.ASKED.get() > 0);

        Echo bad = (Echo) client.lookup("bad");
        try {
            // The client refuses the untrusted server's certificate, so the call surfaces as a
            // RemoteException.
            bad.echo("hello");
            fail("a server that the CA did not sign must be refused");
        } catch (RemoteException expected) {
        }
    }
}
