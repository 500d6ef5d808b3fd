/*
 * Stand-in for the JNDI naming service of the program that uses this library; tests only.
 * Chosen the standard way: java.naming.factory.initial=so.stub.naming.StubContextFactory.
 * Its context answers a lookup of "security/SOSpi" with a StubSOSpi and of
 * "x509:/validate[/<subsystem>]" with what StubValidator finds; it refuses every other call.
 */
package so.stub.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class StubContextFactory implements InitialContextFactory {

    private static final String VALIDATE = "x509:/validate";

    @Override
    public Context getInitialContext(final Hashtable<?, ?> env) {
        return (Context) Proxy.newProxyInstance(StubContextFactory.class.getClassLoader(),
                new Class<?>[] {Context.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        // In this stub, close does nothing and returns null, whereas a JNDI
                        // Context's close releases the resources the context holds.
                        if ("close".equals(method.getName())) {
                            return null;
                        }
                        if (!"lookup".equals(method.getName())) {
                            throw new OperationNotSupportedException(method.getName());
                        }
                        String name = String.valueOf(args[0]);
                        if ("security/SOSpi".equals(name)) {
                            return new StubSOSpi();
                        }
                        if (VALIDATE.equals(name)) {
                            return StubValidator.validate("", (Context) proxy, env);
                        }
                        if (name.startsWith(VALIDATE + "/")) {
                            return StubValidator.validate(name.substring(VALIDATE.length() + 1), (Context) proxy, env);
                        }
                        throw new NameNotFoundException(name);
                    }
                });
    }
}
