/*
 * Example: the part of a program that uses the library for RMI over TLS. It loads a settings file
 * into system properties, exports an object whose stub connects through MixClientSocketFactory in
 * SSL mode to SSL server sockets from SSLUtilities' context, binds it in a registry on loopback,
 * looks it up, calls it with the given text and prints the answer. Run from the project's root
 * after the build:
 *   java -cp target/classes example/RmiExample.java example/settings.properties "some text"
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import so.rmi.security.MixClientSocketFactory;
import so.rmi.security.SSLUtilities;

public class RmiExample {

    public interface Echo extends Remote {
        String echo(String text) throws RemoteException;
    }

    static class EchoImpl implements Echo {
        @Override
        public String echo(String text) {
            return "echo: " + text;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: RmiExample <settings file> <text>");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        } catch (FileNotFoundException ex) {
            System.err.println("RmiExample: cannot read the settings file: " + ex.getMessage());
            System.exit(1);
        }
        System.getProperties().putAll(settings);
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");

        SSLContext ctx = SSLUtilities.createSSLContext((String) null);
        RMIServerSocketFactory ssf = port -> ctx.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        EchoImpl impl = new EchoImpl();
        Remote stub = UnicastRemoteObject.exportObject(impl, 0, new MixClientSocketFactory("ssl", null, null), ssf);

        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Registry registry = LocateRegistry.createRegistry(port);
        try {
            registry.bind("echo", stub);
            Echo echo = (Echo) LocateRegistry.getRegistry("127.0.0.1", port).lookup("echo");
            System.out.println(echo.echo(args[1]));
        } finally {
            UnicastRemoteObject.unexportObject(impl, true);
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }
}
