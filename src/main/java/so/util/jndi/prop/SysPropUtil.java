/*
 * Static pass-throughs to System.getProperty; the two-argument form returns the default when the
 * property is unset.
 */
package so.util.jndi.prop;

/**
 * Reads system properties.
 */
public final class SysPropUtil {

    /**
     * Private, so the class is used only through its static methods.
     */
    private SysPropUtil() {
    }

    public static String getPropertyDef(final String key, final String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * Returns null when the property is unset.
     */
    public static String getPropertyDef(final String key) {
        return System.getProperty(key);
    }
}
