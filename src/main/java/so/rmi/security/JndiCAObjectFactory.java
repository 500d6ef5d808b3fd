/*
 * JNDI object factory that answers the "trustedCA" action with trust anchors. It takes the
 * CPVTrustManager stored under CPVTrustManager.ENV_NAME and checks that the lookup name matches
 * that manager's subsystem. It then returns the anchors of the trust manager registered in
 * TMRegistry under the manager's tmName; every other case yields null.
 */
package so.rmi.security;

import java.security.cert.TrustAnchor;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class JndiCAObjectFactory implements ObjectFactory {

	/**
	 * return set of trusted CA 
	 */
	private Set<TrustAnchor> loadCA(String name, CPVTrustManager manager) {
		// A non-matching name or an unregistered tmName gives null rather than an empty set.
		if (!manager.equalsSubSystem(name)) {
			return null;
		}
		final String tmName = manager.getTMName();
		SOX509TrustManager trustManager = TMRegistry.getDefault().getTrustManager(tmName);
		if (trustManager == null) {
			return null;
		}
		return trustManager.getTrustAnchors();
	}
	@Override
	public Object getObjectInstance(Object action, Name name, Context ctx,  Hashtable env)  {
		if ("trustedCA".equals(action)) {
			Object obj = env.get(CPVTrustManager.ENV_NAME);
			if (obj instanceof CPVTrustManager) {
				// A null name becomes "", so the subsystem comparison still runs.
				String sName= (name != null)?name.toString():"";
				return loadCA(sName, (CPVTrustManager) obj);
			}
		}
		return null;
	}

}
