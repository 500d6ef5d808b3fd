/*
 * Implements X509KeyManager for one base by combining the key manager registered for that base in
 * KMRegistry with a list of local key managers. Every alias method asks the registry manager first
 * and then the local list. Aliases are tagged so the lookup methods can route them back: registry
 * aliases get the "km." prefix, and local ones get their list index and a dot. While a registry
 * manager runs, this instance is the thread's current one, so code it calls can reach the local
 * managers through getKeyManagers.
 */
package so.rmi.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

public class X509KeyManagerImpl implements X509KeyManager {

    private static final String PREFIX = "km.";
    /**
     * Holds the instance that is currently delegating to a registry manager on this thread, and
     * null outside such a call.
     */
    private static ThreadLocal<X509KeyManagerImpl> tlX509KM = new ThreadLocal<X509KeyManagerImpl>();
    private final String base;
    private final List<KeyManager> km;
    private final KeyManagerFactoryWrapper factoryWrapper;

    public X509KeyManagerImpl(String base, KeyManager[] km, KeyManagerFactoryWrapper kmf) {
        this.base = base;
        // Copied into an unmodifiable list so that later changes to the caller's array don't shift
        // the indexes used in aliases. It stays null for a null array.
        this.km = km != null ? Collections.unmodifiableList(new ArrayList(Arrays.asList(km))) : null;
        this.factoryWrapper = kmf;
    }

    /**
     * Only valid between enter and leave. It may return null if the current instance was built
     * without local managers.
     */
    static List<KeyManager> getKeyManagers() {
        X509KeyManagerImpl impl = tlX509KM.get();
        if (impl == null) {
            throw new IllegalStateException("Try to invoke this method in wrong environment.");
        }
        return impl.km;
    }

    /**
     * Returns the previous value so that nested delegations on one thread get the outer instance
     * back in leave.
     */
    private X509KeyManagerImpl enter() {
        X509KeyManagerImpl rval = tlX509KM.get();
        tlX509KM.set(this);
        return rval;
    }

    private void leave(X509KeyManagerImpl old) {
        tlX509KM.set(old);
    }

    // Resolves the "<index>." prefix of the alias to a local key manager and strips it from the alias.
    private KeyManager getKeyManager(StringBuilder alias) {
        KeyManager rval = null;
        if (alias != null && alias.length() > 0) {
            String sAlias = alias.toString();
            // Examples: "1.server" with at least two managers yields km.get(1) and leaves
            // "server". "7.server" with fewer managers strips the prefix but yields null.
            // "a.server" yields null and leaves the alias untouched. An alias without a dot yields
            // null.
            int index = sAlias.indexOf('.');
            if (index != -1) {
                String prefix = sAlias.substring(0, index);
                try {
                    int pos = Integer.parseInt(prefix);
                    if (pos >= 0 && km != null && pos < km.size()) {
                        rval = km.get(pos);
                    }
                } catch (NumberFormatException ex) {
                    return null;
                }
                alias.delete(0, index + 1);
            }
        }
        return rval;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        String[] rval = null;
        // Looked up on every call, so the registry's current manager is used without rebuilding
        // this instance.
        X509KeyManager keyManager = KMRegistry.getDefault().getKeyManager(base);
        if (keyManager != null) {
            X509KeyManagerImpl old = enter();
            try {
                String[] s = keyManager.getClientAliases(keyType, issuers);
                if (s != null && s.length > 0) {
                    rval = new String[s.length];
                    for (int i = 0; i < s.length; i++) {
                        rval[i] = PREFIX + s[i];
                    }
                }
            } finally {
                leave(old);
            }
        }
        // Registry aliases take precedence. The local managers are consulted only when no registry
        // manager exists or it returns null or an empty array.
        if (rval == null && km != null && !km.isEmpty()) {
            // Unlike the registry path, every local manager contributes. Example: manager 0
            // returns {"a"} and manager 2 returns {"b"}, giving {"0.a", "2.b"}. Non-X509 managers
            // are skipped but keep their index.
            List<String> v = new ArrayList<String>();
            for (int i = 0; i < km.size(); i++) {
                KeyManager manager = km.get(i);
                if (manager instanceof X509KeyManager) {
                    String[] ca = ((X509KeyManager) manager).getClientAliases(keyType, issuers);
                    if (ca != null && ca.length > 0) {
                        String pref = Integer.toString(i) + '.';
                        for (int j = 0; j < ca.length; j++) {
                            v.add(pref + ca[j]);
                        }
                    }
                }
            }
            // Null, not an empty array, when no manager offers an alias.
            if (!v.isEmpty()) {
                rval = v.toArray(new String[v.size()]);
            }
        }
        return rval;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        X509KeyManager keyManager = KMRegistry.getDefault().getKeyManager(base);
        if (keyManager != null) {
            X509KeyManagerImpl old = enter();
            try {
                String alias = keyManager.chooseClientAlias(keyType, issuers, socket);
                if (alias != null) {
                    // leave still runs in the finally block before the prefixed alias is returned.
                    return PREFIX + alias;
                }
            } finally {
                leave(old);
            }
        }
        // The first local manager that returns a non-null alias wins. For example, index 1
        // choosing "c" gives "1.c".
        for (int i = 0; km != null && i < km.size(); i++) {
            KeyManager manager = km.get(i);
            if (manager instanceof X509KeyManager) {
                String cca = ((X509KeyManager) manager).chooseClientAlias(keyType, issuers, socket);
                if (cca != null) {
                    return Integer.toString(i) + '.' + cca;
                }
            }
        }
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        String[] rval = null;
        X509KeyManager keyManager = KMRegistry.getDefault().getKeyManager(base);
        if (keyManager != null) {
            X509KeyManagerImpl old = enter();
            try {
                String[] s = keyManager.getServerAliases(keyType, issuers);
                if (s != null && s.length > 0) {
                    rval = new String[s.length];
                    for (int i = 0; i < s.length; i++) {
                        rval[i] = PREFIX + s[i];
                    }
                }
            } finally {
                leave(old);
            }
        }
        // Same two-stage search as getClientAliases, applied to server aliases.
        if (rval == null && km != null && !km.isEmpty()) {
            List<String> v = new ArrayList<String>();
            for (int i = 0; i < km.size(); i++) {
                KeyManager manager = km.get(i);
                if (manager instanceof X509KeyManager) {
                    String[] ca = ((X509KeyManager) manager).getServerAliases(keyType, issuers);
                    if (ca != null && ca.length > 0) {
                        String pref = Integer.toString(i) + '.';
                        for (int j = 0; j < ca.length; j++) {
                            v.add(pref + ca[j]);
                        }
                    }
                }
            }
            if (!v.isEmpty()) {
                rval = v.toArray(new String[v.size()]);
            }
        }
        return rval;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        X509KeyManager keyManager = KMRegistry.getDefault().getKeyManager(base);
        if (keyManager != null) {
            X509KeyManagerImpl old = enter();
            try {
                String alias = keyManager.chooseServerAlias(keyType, issuers, socket);
                if (alias != null) {
                    return PREFIX + alias;
                }
            } finally {
                leave(old);
            }
        }
        for (int i = 0; km != null && i < km.size(); i++) {
            KeyManager manager = km.get(i);
            if (manager instanceof X509KeyManager) {
                String cca = ((X509KeyManager) manager).chooseServerAlias(keyType, issuers, socket);
                if (cca != null) {
                    return Integer.toString(i) + '.' + cca;
                }
            }
        }
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // Aliases with the "km." prefix belong only to the registry manager. If none is registered
        // any more, the result is null and the local managers are not tried. A null alias throws
        // NullPointerException here.
        if (alias.startsWith(PREFIX)) {
            X509KeyManager keyManager = KMRegistry.getDefault().getKeyManager(base);
            if (keyManager != null) {
                X509KeyManagerImpl old = enter();
                try {
                    return keyManager.getCertificateChain(alias.substring(PREFIX.length()));
                } finally {
                    leave(old);
                }
            }
            return null;
        }
        // Otherwise the alias is expected as "<index>.<alias>". getKeyManager strips the index so
        // that the local manager sees its own alias.
        StringBuilder sb = new StringBuilder(alias);
        KeyManager keyManager = getKeyManager(sb);
        // Also null when the index doesn't resolve or the manager is not an X509KeyManager.
        if (keyManager instanceof X509KeyManager) {
            return ((X509KeyManager) keyManager).getCertificateChain(sb.toString());
        }
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        // Routed the same way as getCertificateChain.
        if (alias.startsWith(PREFIX)) {
            X509KeyManager keyManager = KMRegistry.getDefault().getKeyManager(base);
            if (keyManager != null) {
                X509KeyManagerImpl old = enter();
                try {
                    return keyManager.getPrivateKey(alias.substring(PREFIX.length()));
                } finally {
                    leave(old);
                }
            }
            return null;
        }
        StringBuilder sb = new StringBuilder(alias);
        KeyManager keyManager = getKeyManager(sb);
        if (keyManager instanceof X509KeyManager) {
            return ((X509KeyManager) keyManager).getPrivateKey(sb.toString());
        }
        return null;
    }
}
