/*
 * Combines several X509KeyManagers into one and tags each alias as ".<index>.<alias>", using the
 * list index of the manager that produced it. The listing and choosing methods take the first
 * manager that has a result. getCertificateChain and getPrivateKey parse the tag back and ask that
 * manager for the untagged alias.
 */
package so.rmi.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509KeyManager;

class X509KeyManagerWrapper implements X509KeyManager {

    private final List<X509KeyManager> managers = new ArrayList<X509KeyManager>();

    void add(X509KeyManager km) {
        managers.add(km);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        String[] rval = null;
        // i counts the managers already passed, so it equals the current manager's index. Example:
        // managers[0] returns null and managers[1] returns {"k"}, giving {".1.k"}, and later
        // managers are not asked.
        int i = 0;
        for (X509KeyManager km : managers) {
            String[] s = km.getClientAliases(keyType, issuers);
            if (s == null || s.length <= 0) {
                i++;
            } else {
                rval = new String[s.length];
                for (int j = 0; j < s.length; j++) {
                    rval[j] = "." + i + "." + s[j];
                }
                break;
            }
        }
        return rval;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // Example: managers[0] returns null and managers[1] returns "k", giving ".1.k".
        int i = 0;
        for (X509KeyManager km : managers) {
            String s = km.chooseClientAlias(keyType, issuers, socket);
            if (s != null) {
                return "." + i + "." + s;
            }
            i++;
        }
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        // Same first-non-empty rule as getClientAliases.
        String[] rval = null;
        int i = 0;
        for (X509KeyManager km : managers) {
            String[] s = km.getServerAliases(keyType, issuers);
            if (s == null || s.length <= 0) {
                i++;
            } else {
                rval = new String[s.length];
                for (int j = 0; j < s.length; j++) {
                    rval[j] = "." + i + "." + s[j];
                }
                break;
            }
        }
        return rval;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        int i = 0;
        for (X509KeyManager km : managers) {
            String s = km.chooseServerAlias(keyType, issuers, socket);
            if (s != null) {
                return "." + i + "." + s;
            }
            i++;
        }
        return null;
    }

    // Parses and strips the ".<index>." prefix; returns -1 if the alias has none.
    private int convertAlias(StringBuilder alias) {
        // Example: ".1.k" returns 1 and leaves "k" in the builder. "k", ".1" and ".x.k" return -1
        // and leave the builder unchanged. A tagged index of -1 cannot be told apart from no tag.
        if (alias.length() == 0 || alias.charAt(0) != '.') {
            return -1;
        }
        int end = alias.indexOf(".", 1);
        if (end == -1) {
            return -1;
        }
        String s = alias.substring(1, end);
        try {
            int index = Integer.parseInt(s);
            alias.delete(0, end + 1);
            return index;
        } catch (NumberFormatException ex) {
        }
        return -1;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        StringBuilder sb = new StringBuilder(alias);
        int index = convertAlias(sb);
        if (index == -1) {
            return null;
        }
        // A parsed index outside the list makes managers.get throw IndexOutOfBoundsException
        // rather than return null.
        X509KeyManager km = managers.get(index);
        return km.getCertificateChain(sb.toString());
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        StringBuilder sb = new StringBuilder(alias);
        int index = convertAlias(sb);
        if (index == -1) {
            return null;
        }
        // Same routing as getCertificateChain.
        X509KeyManager km = managers.get(index);
        return km.getPrivateKey(sb.toString());
    }
}
