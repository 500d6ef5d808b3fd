package so.rmi.security;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.util.Locale;

/**
 * It pretend to be a SSL socket factory if necessary
 *
 */
public final class MixClientSocketFactory implements
		RMIClientSocketFactory, Serializable {
	private static final long serialVersionUID = -1056936641425363626L;
	private final String mode;
	private final RMIClientSocketFactory csf;
	/**
	 *
	 * @param mode "NO" for plain socket
	 * @param clientAuth values "need" or "want" (if enabled)
	 * @param clientValidate "yes" to validate the certificate chain, anything else (default) to skip it
	 */
	public MixClientSocketFactory(String mode, String clientAuth, String clientValidate) {
		// The mode is upper-cased, so "no" in any case gives a plain MixSocket, as does a null or
		// empty mode. Any other mode uses SSL.
		RMIClientSocketFactory csf = null;
		if (mode != null && mode.length() > 0) {
			this.mode = mode.toUpperCase(Locale.US);
			if (!"NO".equals(this.mode)) {
				// SSL socket
				csf= new RMISSLClientSocketFactory(clientAuth, clientValidate);
			}
		} else {
			this.mode = null;
		}
		this.csf=csf;
	}

	/**
	 * The hash uses only the mode, matching equals. 0x1234 is the fixed value for a null mode.
	 */
	@Override
	public int hashCode() {
		return (mode != null) ? mode.hashCode() : 0x1234;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MixClientSocketFactory) {
			final MixClientSocketFactory other = (MixClientSocketFactory) obj;
			// Equal when both modes are null or both are equal strings. clientAuth and
			// clientValidate are not compared.
			return ((mode == null) ^ (other.mode == null)) == false
					&& ((mode == null) || mode.equals(other.mode));
		}
		return false;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		if (csf != null) {
			return csf.createSocket(host, port);
		} else {
			return new MixSocket(host, port);
		}
	}
}
