/*
 * Aggregates the SOX509TrustManagers registered under one base in TMRegistry. Checks run every
 * manager over a snapshot of the list, so concurrent adds and removes don't disturb a check in
 * progress. Issuers and anchors are the union of all managers' results. The anchors also include
 * those of the X509TrustManagerImpl delegating on the calling thread.
 */
package so.rmi.security;

import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class X509TrustManagerWrapper implements SOX509TrustManager {

    private final List<SOX509TrustManager> managers = Collections.synchronizedList(new ArrayList<SOX509TrustManager>());

    void add(SOX509TrustManager tm) {
        managers.add(tm);
    }

    List<SOX509TrustManager> getTrustManagers() {
        // Returns a copy, so callers can iterate without holding the list's lock.
        return new ArrayList<SOX509TrustManager>(managers);
    }

    /**
     * Matches by identity and removes every occurrence of the instance. Answers whether any was
     * removed.
     */
    boolean remove(SOX509TrustManager tm) {
        boolean rval = false;
        // Iterating a synchronized list requires holding its lock by hand.
        synchronized (managers) {
            Iterator<SOX509TrustManager> it = managers.iterator();
            while (it.hasNext()) {
                SOX509TrustManager trustManager = it.next();
                if (trustManager == tm) {
                    it.remove();
                    rval = true;
                }
            }
        }
        return rval;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        ContinueException ce = null;
        // Every manager runs even after one signals ContinueException, and the last such exception
        // is rethrown at the end. Any other exception stops the loop and propagates at once.
        for (SOX509TrustManager tm : getTrustManagers()) {
            try {
                tm.checkClientTrusted(chain, authType);
            } catch (ContinueException ex) {
                ce = ex;
            }
        }
        if (ce != null) {
            throw ce;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        ContinueException ce = null;
        // Same rule as checkClientTrusted.
        for (SOX509TrustManager tm : getTrustManagers()) {
            try {
                tm.checkServerTrusted(chain, authType);
            } catch (ContinueException ex) {
                ce = ex;
            }
        }
        if (ce != null) {
            throw ce;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers are concatenated in manager order, and duplicates are kept.
        List<X509Certificate> v = new ArrayList<X509Certificate>();
        for (SOX509TrustManager tm : getTrustManagers()) {
            X509Certificate[] acceptedIssuers = tm.getAcceptedIssuers();
            if (acceptedIssuers != null && acceptedIssuers.length > 0) {
                v.addAll(Arrays.asList(acceptedIssuers));
            }
        }
        return v.toArray(new X509Certificate[v.size()]);
    }

    @Override
    public Set<TrustAnchor> getTrustAnchors() {
        Set<TrustAnchor> v = new HashSet<TrustAnchor>();
        for (SOX509TrustManager tm : getTrustManagers()) {
            Set<TrustAnchor> ta = tm.getTrustAnchors();
            if (ta != null) {
                v.addAll(ta);
            }
        }
        // Adds the keystore anchors of the X509TrustManagerImpl currently delegating on this
        // thread. This set is empty outside such a call.
        Set<TrustAnchor> ta = TMRegistry.getTrustAnchors();
        if (ta != null) {
            v.addAll(ta);
        }
        return Collections.unmodifiableSet(v);
    }
}
