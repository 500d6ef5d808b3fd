/*
 * Extends X509TrustManager with a getter for its trust anchors.
 */
package so.rmi.security;

import java.security.cert.TrustAnchor;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

public interface SOX509TrustManager extends X509TrustManager {
	Set<TrustAnchor> getTrustAnchors();
}
