/*
 * Builds and caches KeyManagerFactory, TrustManagerFactory and SSLContext objects from settings
 * read under a key prefix, taken from a Properties object or, when none is given, from system
 * properties through SysPropUtil. Each public factory method wraps its arguments in an
 * SSLUtilities instance, which serves as the cache key for one of three static lazy maps. The
 * builders behind those maps read the settings and create the objects inside a privileged block.
 * Building a context without explicit factories first fills the key and trust caches under the
 * same key and stores their results on it, so the context builder can pass their managers to
 * SSLContext.init. A null result from any map is removed from it and reported as
 * IllegalStateException.
 */
package so.rmi.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import so.util.concurrent.Builder;
import so.util.concurrent.LazyConcurrentHashMap;
import so.util.concurrent.LazyMap;
import so.util.crypto.SOSpi;
import so.util.jndi.prop.SysPropUtil;

/**
 * A class for SSL utils, like create a KeyManagerFactory
 * or a TrustManagerFactory or an SSLContext.
 * The instances are made from a Properties and a base string.
 * The next keys are used:<br>
 * <i>.keyStore</i> : The KeyStore file.<br>
 * <i>.keyStoreType</i> : KeyStore type like jks, pk12 ...<br>
 * <i>.keyStorePassword</i> : The password of KeyStore<br>
 * <i>.keyKeyPassword</i> : The password of key<br>
 * <i>.keyManagerFactory.algorithm</i> ( : optional ) : The key manager
 * factory algorithm name<br>
 * <i>.keyManagerFactory.customize</i> : If the value is <b>no</b>, the
 * key store won't be changed, otherwise it is wrapped with a {@link so.rmi.security.X509KeyManagerImpl X509KeyManagerImpl }<br>
 * <i>.trustStore</i> : The TrustStore file or an URL<br>
 * <i>.trustStoreType</i> : TrustStore type like jks, pk12<br>
 * <i>.trustStorePassword</i> : The password of TrustStore.<br>
 * <i>.trustManagerFactory.algorithm</i> ( : optional ) : The trust manager
 * factory algorithm name<br>
 * <i>.trustManagerFactory.customize</i> : If the value is <b>no</b>, the
 * trust store won't be changed, otherwise it is wrapped with a {@link so.rmi.security.X509TrustManagerImpl X509TrustManagerImpl }<br>
 * <i>.contextProtocol</i> : SSLContext protocol like TLS, SSL, ...<br>
 * <i>.random</i> : if the value is <b>no</b> then doesn't create a new
 * SecureRandom for the SSLContext, otherwise it creates a
 * {@link so.rmi.security.SecureRandomImpl SecureRandomImpl} and initialize
 * the SSLContext with it<br>
 * <i>.randomType</i> : A class, extended SecureRandomSpi, that implements
 * the method engineNextBytes<br>
 * <i>.randomFile</i> : A file needed for the SecureRandomImpl in the case
 * <b>.randomType</b> is empty or null<br>
 * All of then are public keys after the <i>base</i> part. So the
 * <i>base</i> value is important. The base value will be
 * "so.core.security.ssl." if the base key is null or empty<br>
 */
public class SSLUtilities {

    /**
     * Prefix used by getStringValue when base is empty, so the short key "keyStore" becomes
     * "so.core.security.ssl.keyStore".
     */
    public static final String DEFAULT_KEY = "so.core.security.ssl.";


    /**
     * Holds one key manager wrapper per distinct SSLUtilities key; the map is constructed with
     * KeyManagerFactoryWrapperBuilder, whose make method creates missing entries.
     */
    private static final LazyMap<SSLUtilities, KeyManagerFactoryWrapper> KEY_MANAGERS =
            new LazyConcurrentHashMap(new KeyManagerFactoryWrapperBuilder());

    /**
     * Trust-side counterpart of KEY_MANAGERS, filled by TrustManagerFactoryWrapperBuilder.
     */
    private static final LazyMap<SSLUtilities, TrustManagerFactoryWrapper> TRUST_MANAGERS =
            new LazyConcurrentHashMap(new TrustManagerFactoryWrapperBuilder());


    /**
     * Holds one SSLContext per key; keys from the explicit-factory overloads also compare their
     * wrappers, so each distinct factory pair gets its own context.
     */
    private static final LazyMap<SSLUtilities, SSLContext> CONTEXT =
            new LazyConcurrentHashMap(new ContextBuilder());


    /**
     * Source of settings; null means they are read from system properties. equals compares it by
     * reference, so two separate Properties objects with equal contents give separate cache
     * entries.
     */
    private final Properties prop;
    /**
     * Key prefix; every constructor call passes a non-null value, which hashCode and equals rely
     * on when they call methods on it.
     */
    private final String base;

    /**
     * Either supplied by the caller, which makes it part of equality, or assigned by
     * createSSLContext after the factory caches are loaded.
     */
    private KeyManagerFactoryWrapper kmf;

    private TrustManagerFactoryWrapper tmf;

    /**
     * True only for keys built from caller-supplied factories. While it is false, assigning kmf
     * and tmf later leaves hashCode and equals unchanged, so the key can still be found in the
     * maps.
     */
    private boolean useFactories = false;
    
    /**
     * Chooses the default contextProtocol: TLSv1.2 when the platform provides it, otherwise TLS.
     */
    private static boolean supportTLSv1_2 = false;
    
    static {
        // Any failure, including NoSuchAlgorithmException, leaves the flag false.
        try {
            SSLContext.getInstance("TLSv1.2");
            supportTLSv1_2 = true;
        } catch (Throwable ex) {
            // do nothing
        }
    }

    private SSLUtilities (final Properties prop, final String base) {
        this.prop = prop;
        this.base = base;
    }

    private SSLUtilities (final Properties prop, final String base,
            final KeyManagerFactoryWrapper kmf, final TrustManagerFactoryWrapper tmf) {
        this.prop = prop;
        this.base = base;
        this.kmf = kmf;
        this.tmf = tmf;
        useFactories = true;
    }

    @Override
    public int hashCode () {
        // Mixes base, prop and, for factory-backed keys only, the two wrappers, the same fields
        // equals compares; fixed constants are mixed in for null members.
        int hash = base.hashCode();
        hash ^= prop != null ? prop.hashCode() : 0x55AA;

        if (useFactories) {
            hash ^= kmf != null ? kmf.hashCode() : 0x55AA0000;
            hash ^= tmf != null ? tmf.hashCode() : 0x12345678;
        }

        return hash;
    }

    @Override
    public boolean equals (final Object obj) {
        if (obj instanceof SSLUtilities) {
            final SSLUtilities other = (SSLUtilities)obj;
            // Properties match only when they are the same object, while base is compared by
            // content; the wrappers are compared only when this key was built with factories.
            boolean b = other.prop == prop;
            b = b && base.equals(other.base);

            if (b && useFactories) {
                b = b && ( (kmf == null && other.kmf == null)
                        || (kmf != null && kmf.equals(other.kmf)) );
                b = b && ( (tmf == null && other.tmf == null)
                        || (tmf != null && tmf.equals(other.tmf)) );
            }

            return b;
        }

        return false;
    }


    /**
     * Takes a full key. It reads from prop when present; otherwise it reads system properties via
     * SysPropUtil inside doPrivileged, so the lookup runs with this class's permissions.
     */
    public String getString (final String key, final String defaultValue) {
        if (prop != null) {
            return prop.getProperty(key, defaultValue);
        } else {
            return AccessController.doPrivileged(new PrivilegedAction<String>() {

                @Override
                public String run() {
                    return SysPropUtil.getPropertyDef(key, defaultValue);
                }

            });
        }
    }
    
    /**
     * Prepends the prefix to a short key: base "app.ssl." with key "trustStore" gives
     * "app.ssl.trustStore", and an empty base uses DEFAULT_KEY.
     */
    private String getStringValue (final String key, final String defaultValue) {
        String baseName = base;
        
        if (base == null || base.length() == 0) {
            baseName = DEFAULT_KEY;
        }
        
        String fullKey = baseName + key;
        
        return getString(fullKey, defaultValue);
    }

    private void removeProperty (final String key) {
    }

    /**
     * Returns a KeyManagerFactory
     * @param base the base string
     * @return a KeyManagerFactory
     */
    public static KeyManagerFactory createKeyManagerFactory (final String base) {
        // No Properties object is given, so every setting is read from system properties.
        final KeyManagerFactoryWrapper wrapper = createKMFactory(base);

        if (wrapper == null) {
            return null;
        }

        return wrapper.factory;
    }

    /**
     * Returns a KeyManagerFactory
     * @param prop the Properties with parameters
     * @param base the base string
     * @return a KeyManagerFactory
     */
    public static KeyManagerFactory createKeyManagerFactory (final Properties prop,
            final String base) {
        final KeyManagerFactoryWrapper wrapper = createKMFactory(prop, base);

        if (wrapper == null) {
            return null;
        }

        return wrapper.factory;
    }

    /**
     * A null base becomes "", which getStringValue later maps to DEFAULT_KEY; every caller with
     * the same base and no Properties shares the same cached wrapper.
     */
    public static KeyManagerFactoryWrapper createKMFactory (final String base) {
        final String baseName = base != null ? base : "";
        final SSLUtilities key = new SSLUtilities(null, baseName);
        return createKeyManagerFactory(key);
    }

    public static KeyManagerFactoryWrapper createKMFactory(final Properties prop,
             final String base) {
        final String baseName = base != null ? base : "";
        final SSLUtilities key = new SSLUtilities(prop, baseName);
        return createKeyManagerFactory(key);
    }

    /**
     * Returns the cached wrapper or has the map build one; a null from the map drops the entry and
     * throws IllegalStateException naming the base.
     */
    private static KeyManagerFactoryWrapper createKeyManagerFactory (final SSLUtilities key) {
        KeyManagerFactoryWrapper result;

        if (KEY_MANAGERS.containsKey(key)) {
            result = KEY_MANAGERS.get(key);
        } else {
            result = KEY_MANAGERS.getAndCreateIfAbsent(key);
        }

        if (result == null) {
            // The key is removed before throwing so the failed entry is not left in the map.
            KEY_MANAGERS.remove(key);
            throw new IllegalStateException(" Exception in createKeyManagerFactory(" + key.base + ") ");
        }

        return result;
    }

    private static class KeyManagerFactoryWrapperBuilder
            implements Builder<SSLUtilities, KeyManagerFactoryWrapper> {

        public KeyManagerFactoryWrapperBuilder () {
        }

        @Override
        public KeyManagerFactoryWrapper make (final SSLUtilities key) throws Exception {
            // Runs privileged because it opens files, reads properties and performs a JNDI lookup;
            // any exception reaches the caller of make wrapped in PrivilegedActionException.
            return AccessController.doPrivileged( new  PrivilegedExceptionAction<KeyManagerFactoryWrapper>() {

                public KeyManagerFactoryWrapper run() throws Exception {
                    KeyStore ks = null;

                    FileInputStream in = null;

                    try {
                        // With no keyStore set, no stream is opened, so ks.load(null, ...) creates
                        // an empty KeyStore of the chosen type.
                        String keyStore = key.getStringValue("keyStore", "");
                        String keyStoreType =
                                key.getStringValue("keyStoreType", KeyStore.getDefaultType());
                        String keyStorePassword = key.getStringValue("keyStorePassword", "");

                        if (keyStore.length() > 0) {
                            in = new FileInputStream(keyStore);
                        }

                        // An explicitly empty keyStoreType skips loading entirely, so kmf.init
                        // later receives a null KeyStore.
                        if (keyStoreType.length() > 0) {
                            ks = KeyStore.getInstance(keyStoreType);

                            char[] passwd = null;

                            // An empty password leaves passwd null when the store is loaded.
                            if (keyStorePassword.length() > 0) {
                                passwd = keyStorePassword.toCharArray();
                                
                                // the password may be encrypted; if decryption fails the plain value is used
                                try {
                                    final Context ctx = new InitialContext();

                                    // The password is handed, with "DES", to the SOSpi bound under
                                    // security/SOSpi, and the returned bytes are read as UTF-8; a
                                    // missing JNDI entry also ends in the catch below.
                                    final SOSpi sospi = (SOSpi)ctx.lookup("security/SOSpi");
                                    byte[] b = sospi.decript(keyStorePassword, "DES");
                                    passwd = new String(b, "UTF8").toCharArray();
                                } catch (Exception ex) {
                                    Logger.getLogger(SSLUtilities.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }

                            // If a stream was opened, the finally block closes it whether or not
                            // load succeeds.
                            ks.load(in, passwd);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }

                    // Defaults to the platform's KeyManagerFactory algorithm.
                    String algorithm = key.getStringValue("keyManagerFactory.algorithm",
                            KeyManagerFactory.getDefaultAlgorithm() );
                    KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);

                    KeyManagerFactoryWrapper kmf =
                            new KeyManagerFactoryWrapper(factory);

                    // The key password goes through the same SOSpi step as the store password; on
                    // failure, the plain characters are kept and the error logged.
                    String keyKeyPassword = key.getStringValue("keyKeyPassword", "");
                    char[] pswdKey = null;

                    if (keyKeyPassword.length() > 0) {
                        pswdKey = keyKeyPassword.toCharArray();
                        
                        try {
                            final Context ctx = new InitialContext();

                            final SOSpi sospi = (SOSpi)ctx.lookup("security/SOSpi");
                            
                            byte[] b = sospi.decript(keyKeyPassword, "DES");
                            pswdKey = new String(b, "UTF8").toCharArray();
                        } catch (Exception ex) {
                            Logger.getLogger(SSLUtilities.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                    kmf.init(ks, pswdKey);

                    key.removeProperty("keyStorePassword");
                    key.removeProperty("keyKeyPassword");
                    
                    return kmf;
                }
            });
        }

    }


    /**
     * Returns a TrustManagerFactory
     * @param base the base string
     * @return a TrustManagerFactory
     */
    public static TrustManagerFactory createTrustManagerFactory (final String base) {
        final TrustManagerFactoryWrapper wrapper = createTMFactory(base);

        if (wrapper == null) {
            return null;
        }

        return wrapper.factory;
    }

    /**
     * Returns a TrustManagerFactory
     * @param prop the Properties with parameters
     * @param base the base string
     * @return a TrustManagerFactory
     */
    public static TrustManagerFactory createTrustManagerFactory (final Properties prop,
            final String base) {
        final TrustManagerFactoryWrapper wrapper = createTMFactory(prop, base);

        if (wrapper == null) {
            return null;
        }

        return wrapper.factory;
    }

    /**
     * Same keying as createKMFactory: a null base becomes "" and settings come from system
     * properties.
     */
    public static TrustManagerFactoryWrapper createTMFactory (final String base) {
        final String baseName = base != null ? base : "";
        final SSLUtilities key = new SSLUtilities(null, baseName);

        return createTrustManagerFactory(key);
    }

    public static TrustManagerFactoryWrapper createTMFactory (final Properties prop,
             final String base) {
        final String baseName = base != null ? base : "";
        final SSLUtilities key = new SSLUtilities(prop, baseName);

        return createTrustManagerFactory(key);
    }

    /**
     * Trust-side twin of createKeyManagerFactory: returns the cached or newly built wrapper, or
     * drops the entry and throws IllegalStateException.
     */
    private static TrustManagerFactoryWrapper createTrustManagerFactory (final SSLUtilities key) {
        TrustManagerFactoryWrapper result;

        if (TRUST_MANAGERS.containsKey(key)) {
            result = TRUST_MANAGERS.get(key);
        } else {
            result = TRUST_MANAGERS.getAndCreateIfAbsent(key);
        }

        if (result == null) {
            TRUST_MANAGERS.remove(key);
            throw new IllegalStateException(" Exception in createTrustManagerFactory("
                    + key.base + ") ");
        }

        return result;
    }

    private static class TrustManagerFactoryWrapperBuilder
            implements Builder<SSLUtilities, TrustManagerFactoryWrapper> {

        public TrustManagerFactoryWrapperBuilder () {
        }

        public TrustManagerFactoryWrapper make (final SSLUtilities key) throws Exception {
         return AccessController.doPrivileged(
                new PrivilegedExceptionAction<TrustManagerFactoryWrapper> () {

                @Override
                public TrustManagerFactoryWrapper run() throws Exception {
                    KeyStore ks = null;
                    InputStream in = null;
                
                    try {
                        // The null default tells an absent setting, which triggers the JRE
                        // fallback below, apart from an explicit empty value, which loads no file
                        // at all.
                        String trustStore = key.getStringValue("trustStore", null);

                        if (trustStore == null) {
                            // fall back to the JRE's jssecacerts, then cacerts
                            trustStore = "";
                            String javaHome = SysPropUtil.getPropertyDef("java.home");
                            String sep = File.separator;
                            StringBuilder sb = new StringBuilder();
                            sb.append(javaHome).append(sep).append("lib").
                                    append(sep).append("security").append(sep).
                                    append("jssecacerts");
                            File file = new File(sb.toString());
                            
                            if (file.exists()) {
                                trustStore = file.getPath();
                            } else {
                                // The builder is cleared and reused for the second candidate path;
                                // if neither file exists, trustStore stays empty and ks.load
                                // receives a null stream.
                                sb.setLength(0);
                                sb.append(javaHome).append(sep).append("lib").
                                        append(sep).append("security").
                                        append(sep).append("cacerts");
                                file = new File(sb.toString());
                                
                                if (file.exists()) {
                                    trustStore = file.getPath();
                                }
                            }
                        }

                        String trustStoreType = key.getStringValue("trustStoreType", 
                                KeyStore.getDefaultType() );
                        String trustStorePassword = key.getStringValue("trustStorePassword",
                                "");

                        if (trustStore.length() > 0) {
                            // Only values starting with "file:", "jar:" or "https:"
                            // (case-sensitive) are opened as URLs, so trust anchors never come over
                            // an unauthenticated connection. Anything else, including other URL
                            // schemes, is opened as a local file path.
                            if (trustStore.indexOf("file:") == 0
                                    || trustStore.indexOf("jar:") == 0
                                    || trustStore.indexOf("https:") == 0) {
                                URL url = new URL(trustStore);
                                in = url.openStream();
                            } else {
                                in = new FileInputStream(trustStore);
                            }
                        }

                        // As with the key store, an empty type leaves ks null for tmf.init.
                        if (trustStoreType.length() > 0) {
                            ks = KeyStore.getInstance(trustStoreType);

                            char[] passwd = null;

                            if (trustStorePassword.length() > 0) {
                                passwd = trustStorePassword.toCharArray();
                                
                                try {
                                    final Context ctx = new InitialContext();

                                    final SOSpi sospi = (SOSpi)ctx.lookup("security/SOSpi");
                                    byte[] b = sospi.decript(trustStorePassword, "DES");
                                    passwd = new String(b, "UTF8").toCharArray();
                                } catch (Exception ex) {
                                    // Unlike the key store path, a failed password step is logged
                                    // at INFO, and the plain value is kept.
                                    Logger.getLogger(SSLUtilities.class.getName()).log(Level.INFO, "message", ex);
                                }
                            }

                            ks.load(in, passwd);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }

                    // Defaults to the platform's TrustManagerFactory algorithm.
                    String algorithm = key.getStringValue("trustManagerFactory.algorithm",
                            TrustManagerFactory.getDefaultAlgorithm() );
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);

                    TrustManagerFactoryWrapper tmf =
                            new TrustManagerFactoryWrapper(factory);

                    tmf.init(ks);

                    key.removeProperty("trustStorePassword");

                    return tmf;
                }

            });
        }
    }

    /**
     * Returns an SSLContext
     * @param base the base string
     * @return an SSLContext
     */
    public static SSLContext createSSLContext (final String base) {
        // The cast selects the Properties overload; with null, every setting comes from system
        // properties.
        return createSSLContext((Properties)null, base);
    }

    /**
     * Returns an SSLContext
     * @param prop the Properties with parameters
     * @param base the base string
     * @return an SSLContext
     */
    public static SSLContext createSSLContext (final Properties prop,
            final String base) {
        final String baseName = base != null ? base : "";

        // With load set to true, createSSLContext first fills the key and trust caches from the
        // same settings.
        return createSSLContext(new SSLUtilities(prop, baseName), true);
    }

    public static SSLContext createSSLContext (final String base,
            final KeyManagerFactory kmf, final TrustManagerFactory tmf) {
        return createSSLContext((Properties)null, base, kmf, tmf);
    }

    public static SSLContext createSSLContext (final Properties prop,
            final String base, final KeyManagerFactory kmf,
            final TrustManagerFactory tmf) {
        // Raw factories are wrapped so they can be stored on the key; a null factory stays null
        // and yields null managers in the context builder.
        final KeyManagerFactoryWrapper kmfWrapper = kmf == null ? null
                : new KeyManagerFactoryWrapper(kmf);

        final TrustManagerFactoryWrapper tmfWrapper = tmf == null ? null
                : new TrustManagerFactoryWrapper(tmf);

        return createSSLContext(prop, base, kmfWrapper, tmfWrapper);
    }

    public static SSLContext createSSLContext (final String base,
            final KeyManagerFactoryWrapper kmf, final TrustManagerFactoryWrapper tmf) {
        return createSSLContext((Properties)null, base, kmf, tmf);
    }

    public static SSLContext createSSLContext (final Properties prop,
            final String base, final KeyManagerFactoryWrapper kmf,
            final TrustManagerFactoryWrapper tmf) {
        final String baseName = base != null ? base : "";

        // With load set to false, the given wrappers are used as they are, and because
        // useFactories is true they become part of the cache key.
        return createSSLContext(new SSLUtilities(prop, baseName, kmf, tmf), false);

    }

    /**
     * Returns the cached context or builds one; when load is set, the key's kmf and tmf are filled
     * from the factory caches before the context builder reads them.
     */
    private static SSLContext createSSLContext (final SSLUtilities key,
            final boolean load) {
        SSLContext result;

        if (CONTEXT.containsKey(key)) {
            result = CONTEXT.get(key);
        } else {
            if (load) {
                // If either lookup ends in its null check, the IllegalStateException ends this
                // call before the context map is touched.
                final KeyManagerFactoryWrapper kmf = createKeyManagerFactory(key);
                final TrustManagerFactoryWrapper tmf = createTrustManagerFactory(key);

                // Assigning these fields leaves the key's hash unchanged, since useFactories is
                // false on this path.
                key.kmf = kmf;
                key.tmf = tmf;
            }

            result = CONTEXT.getAndCreateIfAbsent(key);
        }

        if (result == null) {
            CONTEXT.remove(key);
            throw new IllegalStateException(" Exception in createSSLContext(" + key.base + ") ");
        }

        return result;
    }

    private static class ContextBuilder implements Builder<SSLUtilities, SSLContext> {

        public ContextBuilder () {
        }

        public SSLContext make (final SSLUtilities key) throws Exception {
         return AccessController.doPrivileged( new  PrivilegedExceptionAction<SSLContext>() {

                @Override
                public SSLContext run() throws Exception {
                    // Example: with no contextProtocol setting on a platform that provides
                    // TLSv1.2, the context is created for TLSv1.2.
                    String protocol = key.getStringValue("contextProtocol",
                            supportTLSv1_2?"TLSv1.2":"TLS");

                    SSLContext ctx = SSLContext.getInstance(protocol);

                    // All three options default to "no". By default, the factories' managers are
                    // passed unchanged and SSLContext.init gets a null SecureRandom.
                    String randomFlag = key.getStringValue("random", "no");
                    String randomType = key.getStringValue("randomType", "");
                    String randomFile = key.getStringValue("randomFile", "");

                    String customizeKM = key.getStringValue("keyManagerFactory.customize",
                            "no");
                    String customizeTM = key.getStringValue("trustManagerFactory.customize",
                            "no");

                    KeyManager[] km = key.kmf != null ? key.kmf.getKeyManagers() : null;

                    // Any value other than "no" (ignoring case), such as "yes", replaces the key
                    // managers with a single X509KeyManagerImpl built from the base, the original
                    // managers and the wrapper.
                    if (!"no".equalsIgnoreCase(customizeKM)) {
                        final KeyManager keyManager = new X509KeyManagerImpl(key.base, km, key.kmf);

                        km = new KeyManager[] { keyManager };
                    }

                    TrustManager[] tm = key.tmf != null ? key.tmf.getTrustManagers() : null;

                    // Same rule for trust managers: a value other than "no" collapses them into
                    // one X509TrustManagerImpl.
                    if (!"no".equalsIgnoreCase(customizeTM)) {
                        final TrustManager trustManager = new X509TrustManagerImpl(key.base, tm, key.tmf);
                        tm = new TrustManager[] {trustManager};
                    }

                    SecureRandom random = null;

                    // getInstance can return null, for example when randomFile names a missing
                    // file; init then receives null as well.
                    if (!"no".equalsIgnoreCase(randomFlag)) {
                        random = SecureRandomImpl.getInstance(randomType, randomFile);
                    }

                    ctx.init(km, tm, random);

                    return ctx;
                }

            });
        }

    }
}
