/*
 * Stand-in for the certificate path validator that the program using this library serves at
 * "x509:/validate[/<subsystem>]"; tests only. It takes the chain from the environment entry
 * "so.param.cert" and the Properties from "so.prop", gathers the trust anchors that the
 * ObjectFactory classes named in "[<subsystem>.]SOX509ObjectFactory.kernel" (':' between them)
 * answer for "trustedCA", and validates the chain with the JDK's PKIX CertPathValidator,
 * revocation off. It returns the CertPathValidatorResult, or the exception met as the value.
 */
package so.stub.naming;

import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.spi.ObjectFactory;

final class StubValidator {

    private StubValidator() {
    }

    @SuppressWarnings("unchecked")
    static Object validate(String subSystem, Context ctx, Hashtable<?, ?> env) {
        try {
            X509Certificate[] chain = (X509Certificate[]) env.get("so.param.cert");
            Properties prop = (Properties) env.get("so.prop");
            String kernel = subSystem.length() > 0 ? subSystem + ".SOX509ObjectFactory.kernel"
                    : "SOX509ObjectFactory.kernel";
            Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
            for (String className : prop.getProperty(kernel, "").split(":")) {
                if (className.length() > 0) {
                    ObjectFactory factory = (ObjectFactory) Class.forName(className).newInstance();
                    Object found = factory.getObjectInstance("trustedCA", new CompositeName(subSystem), ctx, env);
                    if (found instanceof Set) {
                        anchors.addAll((Set<TrustAnchor>) found);
                    }
                }
            }
            // a trust anchor at the end of the chain is not part of the path to validate
            List<X509Certificate> path = new ArrayList<X509Certificate>(Arrays.asList(chain));
            while (!path.isEmpty() && isAnchor(path.get(path.size() - 1), anchors)) {
                path.remove(path.size() - 1);
            }
            // If no factory gave any anchors, the PKIXParameters constructor throws
            // InvalidAlgorithmParameterException, and that exception comes back as the return
            // value.
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            return CertPathValidator.getInstance("PKIX")
                    .validate(CertificateFactory.getInstance("X.509").generateCertPath(path), params);
        } catch (Exception ex) {
            return ex;
        }
    }

    private static boolean isAnchor(X509Certificate cert, Set<TrustAnchor> anchors) {
        for (TrustAnchor anchor : anchors) {
            if (cert.equals(anchor.getTrustedCert())) {
                return true;
            }
        }
        return false;
    }
}
