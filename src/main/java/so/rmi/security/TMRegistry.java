/*
 * Keeps one process-wide map from a base string to an X509TrustManagerWrapper that collects the
 * SOX509TrustManagers registered under that base. The wrapper is created on the first add and
 * dropped when its last manager is removed, so a lookup sees null instead of an empty wrapper. The
 * static accessors forward to the X509TrustManagerImpl that is delegating on the calling thread.
 */
package so.rmi.security;

import java.security.cert.TrustAnchor;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;

public final class TMRegistry {

    private static final TMRegistry INSTANCE = new TMRegistry();
    private final Map<String, X509TrustManagerWrapper> registry = new ConcurrentHashMap<String, X509TrustManagerWrapper>();

    private TMRegistry() {
    }

    /**
     * Synchronized with removeTrustManager so that this lookup and insert cannot interleave with
     * the removal of the same base's wrapper.
     */
    public synchronized void addTrustManager(String base, SOX509TrustManager tm) {
        X509TrustManagerWrapper wrapper = registry.get(base);
        if (wrapper == null) {
            wrapper = new X509TrustManagerWrapper();
            registry.put(base, wrapper);
        }
        wrapper.add(tm);
    }

    public synchronized boolean removeTrustManager(String base, SOX509TrustManager tm) {
        boolean rval = false;
        X509TrustManagerWrapper wrapper = registry.get(base);
        if (wrapper != null) {
            rval = wrapper.remove(tm);
            // an empty wrapper would accept every chain: the store's managers decide again
            if (wrapper.getTrustManagers().isEmpty()) {
                registry.remove(base);
            }
        }
        return rval;
    }

    /**
     * Returns the wrapper for the base, or null if no manager is registered under it.
     */
    public SOX509TrustManager getTrustManager(String base) {
        return registry.get(base);
    }

    /**
     * Returns a snapshot array of the managers under base, or null (not an empty array) when none
     * is registered.
     */
    public SOX509TrustManager[] getTrustManagers(String base) {
        SOX509TrustManager[] rval = null;
        X509TrustManagerWrapper wrapper = registry.get(base);
        if (wrapper != null) {
            List<SOX509TrustManager> v = wrapper.getTrustManagers();
            rval = v.toArray(new SOX509TrustManager[v.size()]);
        }
        return rval;
    }

    public static TMRegistry getDefault() {
        return INSTANCE;
    }

    static Set<TrustAnchor> getTrustAnchors() {
        return X509TrustManagerImpl.getTrustAnchors();
    }

    /**
     * Throws IllegalStateException unless an X509TrustManagerImpl is delegating on this thread.
     */
    public static List<TrustManager> getTrustManagers() {
        return X509TrustManagerImpl.getTrustManagers();
    }
}
