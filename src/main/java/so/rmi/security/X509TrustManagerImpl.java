/*
 * Implements X509TrustManager for one base. Checks go first to the wrapper registered for that
 * base in TMRegistry. They fall back to the local trust managers when no wrapper is registered or
 * the wrapper signals ContinueException. While the wrapper runs, this instance is the thread's
 * current one, so the static accessors expose its local managers and its factory's anchors to the
 * registered managers.
 */
package so.rmi.security;

import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class X509TrustManagerImpl implements X509TrustManager {

    private static ThreadLocal<X509TrustManagerImpl> tlX509TM = new ThreadLocal<X509TrustManagerImpl>();
    private final String base;
    private final List<TrustManager> tm;
    private final TrustManagerFactoryWrapper factoryWrapper;

    public X509TrustManagerImpl(String base, TrustManager[] tm, TrustManagerFactoryWrapper tmf) {
        this.base = base;
        this.tm = tm != null ? Collections.unmodifiableList(new ArrayList(Arrays.asList(tm))) : null;
        this.factoryWrapper = tmf;
    }

    /**
     * Returns an empty set outside a delegation or when this instance has no factory wrapper,
     * rather than throwing like getTrustManagers.
     */
    static Set<TrustAnchor> getTrustAnchors() {
        X509TrustManagerImpl impl = tlX509TM.get();
        if (impl == null || impl.factoryWrapper == null) {
            return Collections.emptySet();
        }
        return impl.factoryWrapper.getTrustAnchors();
    }

    static List<TrustManager> getTrustManagers() {
        X509TrustManagerImpl impl = tlX509TM.get();
        if (impl == null) {
            throw new IllegalStateException("Try to invoke this method in wrong environment.");
        }
        return impl.tm;
    }

    /**
     * Returns the previous instance so that leave can restore it for nested calls.
     */
    private X509TrustManagerImpl enter() {
        X509TrustManagerImpl rval = tlX509TM.get();
        tlX509TM.set(this);
        return rval;
    }

    private void leave(X509TrustManagerImpl old) {
        tlX509TM.set(old);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Looked up on every call, so registering or removing managers takes effect on the next
        // check.
        X509TrustManager manager = TMRegistry.getDefault().getTrustManager(base);
        if (manager != null) {
            X509TrustManagerImpl old = enter();
            try {
                // A normal return accepts the chain. Any exception other than ContinueException
                // propagates after leave has restored the thread state.
                manager.checkClientTrusted(chain, authType);
                return;
            } catch (ContinueException ex) {
                // fall through to the local trust managers
            } finally {
                leave(old);
            }
        }
        // Every local X509TrustManager must accept: each is called in order, and the first
        // exception ends the check. With no local managers the chain is rejected.
        if (tm != null && !tm.isEmpty()) {
            for (int i = 0; i < tm.size(); i++) {
                TrustManager t = tm.get(i);
                if (t instanceof X509TrustManager) {
                    ((X509TrustManager) t).checkClientTrusted(chain, authType);
                }
            }
        } else {
            throw new CertificateException();
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Same order as checkClientTrusted.
        X509TrustManager manager = TMRegistry.getDefault().getTrustManager(base);
        if (manager != null) {
            X509TrustManagerImpl old = enter();
            try {
                manager.checkServerTrusted(chain, authType);
                return;
            } catch (ContinueException ex) {
                // fall through to the local trust managers
            } finally {
                leave(old);
            }
        }
        if (tm != null && !tm.isEmpty()) {
            for (int i = 0; i < tm.size(); i++) {
                TrustManager t = tm.get(i);
                if (t instanceof X509TrustManager) {
                    ((X509TrustManager) t).checkServerTrusted(chain, authType);
                }
            }
        } else {
            throw new CertificateException();
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The registered wrapper always returns an array, possibly empty. So whenever one is
        // registered for base, its issuers are returned and the local managers are not consulted.
        X509TrustManager manager = TMRegistry.getDefault().getTrustManager(base);
        if (manager != null) {
            X509TrustManagerImpl old = enter();
            try {
                X509Certificate[] rval = manager.getAcceptedIssuers();
                if (rval != null) {
                    return rval;
                }
            } finally {
                leave(old);
            }
        }
        // Otherwise the first local manager with a non-empty array supplies the result. An empty
        // array means none did.
        if (tm != null && !tm.isEmpty()) {
            for (int i = 0; i < tm.size(); i++) {
                TrustManager t = tm.get(i);
                if (t instanceof X509TrustManager) {
                    X509Certificate cert[] = ((X509TrustManager) t).getAcceptedIssuers();
                    if (cert.length > 0) {
                        return cert;
                    }
                }
            }
        }
        return new X509Certificate[0];
    }
}
