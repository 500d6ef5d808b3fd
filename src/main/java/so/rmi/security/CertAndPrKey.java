/*
 * Holds a private key with its certificate chain; the constructor copies the array, so later
 * changes to the caller's array do not reach it.
 */
package so.rmi.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class CertAndPrKey {
	private final X509Certificate[] chain;
	private final PrivateKey key;

	public CertAndPrKey(X509Certificate[] chain, PrivateKey key) {
		this.key = key;
		this.chain = new X509Certificate[chain.length];
		System.arraycopy(chain, 0, this.chain, 0, chain.length);
	}
}
