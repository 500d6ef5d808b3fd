/*
 * RMI client socket factory that opens SSL sockets. Its serialized state is only the parsed
 * clientAuth level and the clientValidate flag. When an instance is deserialized, readObject turns
 * them into system properties and, for validation, registers a CPVTrustManager under the empty
 * name. createSocket builds a context through SSLUtilities, removes SSLv3 from the enabled
 * protocols and completes the handshake before returning the socket.
 */
package so.rmi.security;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class RMISSLClientSocketFactory implements RMIClientSocketFactory, Serializable {
	private static final long serialVersionUID = -3674841841133127067L;
	private static final int CLIENT_AUTH_DEFAULT = 0;
	private static final int CLIENT_AUTH_WANT = 1;
	private static final int CLIENT_AUTH_NEED = 2;
	
	private final int clientAuth;
	private final boolean clientValidate;

	public RMISSLClientSocketFactory(String clientAuth, String clientValidate) {

		// Matching ignores case; null or any other value falls back to the default level.
		if ("need".equalsIgnoreCase(clientAuth)) {
			this.clientAuth = CLIENT_AUTH_NEED;
		} else if ("want".equalsIgnoreCase(clientAuth)) {
			this.clientAuth = CLIENT_AUTH_WANT;
		} else {
			this.clientAuth = CLIENT_AUTH_DEFAULT;
		}
		// Only "yes", in any case, enables validation; null gives false.
		this.clientValidate = "yes".equalsIgnoreCase(clientValidate);
	}
	private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
		// The settings below apply only when an instance is read from a stream, not in the
		// constructor.
		in.defaultReadObject();
		// If The ClientAuth is needed/want, set
		// customize keyManagerFactory.
		if (clientAuth == CLIENT_AUTH_NEED || clientAuth == CLIENT_AUTH_WANT) {
			System.setProperty("so.core.security.ssl.keyManagerFactory.customize","yes");
			String sClientAuth = (clientAuth == CLIENT_AUTH_NEED)? "need" : "want";
			System.setProperty("so.core.security.ssl.keyManagerFactory.customize.clientAuth", sClientAuth);
		}
		if (clientValidate) {
			System.setProperty("so.core.security.ssl.trustManagerFactory.customize","yes");
			// The empty tmName matches the "" registration below, which is how JndiCAObjectFactory
			// finds this manager, and the subsystem gives the lookup name
			// "x509:/validate/so.rmi.ssl.client".
			CPVTrustManager manager = new CPVTrustManager("", "so.rmi.ssl.client");
			TMRegistry.getDefault().addTrustManager("", manager);
		}
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		SSLSocketFactory sf = null;
		
		try {
			SSLContext ctx = SSLUtilities.createSSLContext((String)null);
			sf = ctx.getSocketFactory();
		} catch (Exception e) {
			Logger.getLogger(RMISSLClientSocketFactory.class.getName()).log(Level.SEVERE, null, e);
			// Any failure while building the context becomes an IOException, with the cause
			// logged.
			throw new IOException("Cannot create SSLContext");
		}
		SSLSocket socket = (SSLSocket) sf.createSocket(host, port);
		// Remove SSLv3
		String[] enabledProtocols= socket.getEnabledProtocols();
		// {TLSv1.2, SSLv3} becomes {TLSv1.2}; the protocols are reset only when SSLv3 was actually
		// present.
		Set<String> set = new HashSet<String>(Arrays.asList(enabledProtocols));
		if (set.remove("SSLv3")) {
			enabledProtocols = set.toArray(new String[set.size()]);
			socket.setEnabledProtocols(enabledProtocols);
		}
		// Handshaking here makes certificate failures surface from createSocket.
		socket.startHandshake();
		return socket;
	}

}
