/*
 * Wraps a KeyManagerFactory that may be null: with no factory, init does nothing and
 * getKeyManagers returns null, so callers must handle a null array.
 */
package so.rmi.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class KeyManagerFactoryWrapper {
	final KeyManagerFactory factory;
	public KeyManagerFactoryWrapper(KeyManagerFactory factory) {
		this.factory=factory;
	}
	KeyManager[] getKeyManagers() {
		if (factory != null) {
			return factory.getKeyManagers();
		}
		return null;
	}
	/**
	 * With a real factory, init has to run before getKeyManagers.
	 */
	void init(KeyStore ks, char[] pswdKey) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		if (factory != null) {
			factory.init(ks, pswdKey);
		}
	}


}
