/*
 * Pairs a TrustManagerFactory with the KeyStore it was initialized from. The store's X509
 * certificate entries can then be offered as trust anchors next to the factory's trust managers. A
 * null factory makes init do nothing and makes getTrustManagers return null.
 */
package so.rmi.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TrustManagerFactoryWrapper {

    final TrustManagerFactory factory;
    private KeyStore keystore;

    public TrustManagerFactoryWrapper(TrustManagerFactory factory) {
        this.factory = factory;
    }

    /**
     * Anchors come only from certificate entries: key entries are skipped, and no name constraints
     * are attached. On KeyStoreException the error is logged and the anchors gathered so far are
     * returned.
     */
    Set<TrustAnchor> getTrustAnchors() {
        if (keystore == null) {
            return Collections.emptySet();
        }
        Set<TrustAnchor> v = new HashSet<TrustAnchor>();
        try {
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keystore.isCertificateEntry(alias)) {
                    Certificate cert = keystore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        X509Certificate x509Cert = (X509Certificate) cert;
                        TrustAnchor ta = new TrustAnchor(x509Cert, null);
                        v.add(ta);
                    }
                }
            }
        } catch (KeyStoreException ex) {
            Logger.getLogger(TrustManagerFactoryWrapper.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Collections.unmodifiableSet(v);
    }

    TrustManager[] getTrustManagers() {
        if (factory != null) {
            return factory.getTrustManagers();
        }
        return null;
    }

    public void init(KeyStore ks) throws KeyStoreException {
        if (factory != null) {
            // Set before factory.init, so it stays set even if init throws. A null ks leaves no
            // anchors to report.
            this.keystore = ks;
            factory.init(ks);
        }
    }
}
