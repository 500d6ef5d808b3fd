/*
 * Process-wide registry that maps a base name to an X509KeyManagerWrapper. The builder creates an
 * empty wrapper when addKeyManager meets a new base, and each added key manager goes into that
 * wrapper, so several managers can share one base.
 */
package so.rmi.security;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import so.util.concurrent.Builder;
import so.util.concurrent.LazyConcurrentHashMap;
import so.util.concurrent.LazyMap;

public class KMRegistry {
	private static final KMRegistry INSTANCE = new KMRegistry();
	
	private final LazyMap<String,X509KeyManagerWrapper> registry;
	
	private KMRegistry() {
		registry = new LazyConcurrentHashMap<String, X509KeyManagerWrapper>(
				new Builder<String, X509KeyManagerWrapper>() {
			@Override
			public X509KeyManagerWrapper make(String key) {
				return new X509KeyManagerWrapper();
			}
		});
	}
	
	X509KeyManager getKeyManager(String base) {
		return registry.get(base);
	}
	public void addKeyManager(String base, X509KeyManager keyManager) {
		X509KeyManagerWrapper wrapper = registry.getAndCreateIfAbsent(base);
		wrapper.add(keyManager);
	}

	public static KMRegistry getDefault() {
		return INSTANCE;
	}

	/**
	 * Return all List of available KeyManagers
	 * usage ctx.init( KMRegistry.getKeyManagers(), ...
	 */
	public static List<KeyManager> getKeyManagers() {
		// Delegates to X509KeyManagerImpl; this registry's map is not consulted here.
		return X509KeyManagerImpl.getKeyManagers();
	}


}
