/*
 * Validates certificate chains for both client and server checks by handing them to a JNDI lookup
 * instead of checking them here. validate puts the chain, this manager and a Properties object
 * into the environment of a new InitialContext. It then looks up "x509:/validate", plus "/" and
 * the subsystem when one is set, and turns the returned object into either a normal return or a
 * CertificateException. The Properties come from selected system properties, and
 * JndiCAObjectFactory is always appended under the kernel key. That factory finds this manager
 * under ENV_NAME and supplies trusted CAs from TMRegistry.
 */
package so.rmi.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import so.util.jndi.prop.SysPropUtil;

public class CPVTrustManager implements SOX509TrustManager {
	/**
	 * Environment key under which validate stores this manager; JndiCAObjectFactory reads it back
	 * with the same key.
	 */
	public static final String ENV_NAME = "so.CPVTM";

	private static final String BASE_NAME = "SOX509ObjectFactory";
	private static final String SUFFIX = ".kernel";
	private static final String SELF_SIGNED=".selfsigned";
	/**
	 * Keys copied from system properties whatever the subsystem is.
	 */
	private static final String[] SPROP = {BASE_NAME, BASE_NAME+SUFFIX };

	private final String tmName;
	private final String jndiSubSystem;

	public CPVTrustManager(String tmName, final String jndiSubSystem) {
		this.tmName = tmName;
		this.jndiSubSystem = jndiSubSystem;
	}

	boolean equalsSubSystem(final String name) {
		return jndiSubSystem.equals(name);
	}

	String getTMName() {
		return tmName;
	}

	/**
	 * With subsystem "s" the list is SOX509ObjectFactory, SOX509ObjectFactory.kernel,
	 * s.selfsigned, s.SOX509ObjectFactory and s.SOX509ObjectFactory.kernel; with a null or empty
	 * subsystem it holds only the first two.
	 */
	private List<String> getSupportedProperties(String subSystem) {
		int len = SPROP.length;
		if (subSystem != null && subSystem.length()>0) {
			len += 3;
		}
		String[] props = new String[len];
		System.arraycopy(SPROP, 0, props, 0, SPROP.length);
		if (len>SPROP.length) {
			props[len-3] = subSystem + SELF_SIGNED;
			props[len-2] = new StringBuilder().append(subSystem).append(".").append(BASE_NAME).toString();
			props[len-1] = props[len-2] + SUFFIX;
		}
		return Arrays.asList(props);
	}
	/**
	 * Gives "SOX509ObjectFactory.kernel", prefixed with the subsystem and a dot when one is set,
	 * for example "so.rmi.ssl.client.SOX509ObjectFactory.kernel".
	 */
	private String getKernelProperty(final String subSystem) {
		String rval=BASE_NAME + SUFFIX;
		if (subSystem != null && subSystem.length()>0) {
			rval = subSystem + '.' + rval;
		}
		return rval;
	}

	/**
	 * Only keys whose SysPropUtil value is non-null are copied, and the reads run inside
	 * doPrivileged with this code's own permissions.
	 */
	private void copySysProperties(Properties prop, final List<String> lKeyWords) {
		if (lKeyWords == null || lKeyWords.isEmpty()) {
			return;
		}
		PrivilegedAction<Map<String,String>> pa = new PrivilegedAction<Map<String,String>>() {
			@Override
			public Map<String,String> run() {
				Map<String,String> rval = new HashMap<String, String>();
				for(String key: lKeyWords) {
					String val = SysPropUtil.getPropertyDef(key);
					if (val != null) {
						rval.put(key, val);
					}
				}
				return rval;
			}
		};
		Map<String, String> map = AccessController.doPrivileged(pa);
		prop.putAll(map);
	}

	/**
	 * Appends with ':' as separator, or just sets the value when the key is absent or empty;
	 * existing "a.F" plus "b.G" gives "a.F:b.G".
	 */
	private void addProperty(Properties prop, String key, String value) {
		StringBuilder sval = new StringBuilder(prop.getProperty(key, ""));
		if (sval.length()>0) {
			sval.append(':');
		}
		sval.append(value);
		prop.setProperty(key, sval.toString());
	}

	/**
	 * Built again on every validate call, so changed system properties apply to the next check.
	 */
	private Properties prepareProperties() {
		Properties prop = new Properties();
		copySysProperties(prop, getSupportedProperties(jndiSubSystem));

		// force "kernel"
		addProperty(prop, getKernelProperty(jndiSubSystem), JndiCAObjectFactory.class.getName());
		return prop;
	}

	private void validate(X509Certificate[] chain) throws CertificateException {
		Hashtable env = new Hashtable(); // only Hashtable can be used for JNDI context
		// The chain and this manager reach the JNDI side only through this environment.
		env.put("so.param.cert", chain);
		env.put(ENV_NAME, this);
		Properties prop = prepareProperties();
		if (prop != null) {
			env.put("so.prop", prop);
		}
		try {
			InitialContext ctx = new InitialContext(env);
			StringBuilder name = new StringBuilder("x509:/validate");
			// Subsystem "so.rmi.ssl.client" gives the name "x509:/validate/so.rmi.ssl.client".
			if (jndiSubSystem != null && jndiSubSystem.length() > 0) {
				name.append('/').append(jndiSubSystem);
			}
			Object obj = ctx.lookup(name.toString());
			// CertPathValidatorException must be tested before the general Throwable branch, which
			// would otherwise also match it and report it as internal.
			if (obj instanceof CertPathValidatorResult) {
				// valid certificate
				return;
			} else if (obj instanceof CertPathValidatorException) {
				CertPathValidatorException cpve = (CertPathValidatorException) obj;
				throw new CertificateException("CertPathVaidatorException: "+cpve.getMessage());
			} else if (obj instanceof Object[]) {
				// revoked certificate
				Object[] objs = (Object[]) obj;
				// A revocation result carries the validator exception as its first element.
				CertPathValidatorException cpve = (CertPathValidatorException) objs[0];
				throw new CertificateException("Revoked Certificate : " + cpve.getMessage());
			} else if (obj instanceof Throwable) {
				Throwable throwable = (Throwable) obj;
				Logger.getLogger(CPVTrustManager.class.getName()).log(Level.SEVERE, null, throwable);
				throw new CertificateException("InternalException: "+throwable.getMessage());
			} else if ("validate".equals(obj)) {
				// The plain string "validate" is accepted as success too.
				return;
			}
			// Any other result, null included, rejects the chain.
			throw new CertificateException("InternalException: " + obj);
		} catch (NamingException ex) {
			// Naming failures also reject the chain, so a broken lookup never ends in acceptance.
			throw new CertificateException("NamingException: "+ex.getMessage());
		}
	}
	/**
	 * This manager holds no anchors of its own.
	 */
	@Override
	public Set<TrustAnchor> getTrustAnchors() {
		return Collections.emptySet();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		validate(chain);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		validate(chain);
	}

	/**
	 * Returns null, not an empty array.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

}
