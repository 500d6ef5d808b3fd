package so.util.crypto;

/**
 * Decrypts secrets such as store passwords. The program using the library binds its
 * implementation in JNDI; SSLUtilities looks it up at "security/SOSpi".
 */
public interface SOSpi {

    /**
     * @param text the encrypted text
     * @param algorithm the cipher algorithm, such as "DES"
     * @return the plain bytes
     */
    byte[] decript(String text, String algorithm) throws Exception;
}
