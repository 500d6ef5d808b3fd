/*
 * Stand-in for the SOSpi that the program using this library binds at "security/SOSpi"; tests
 * only. decript(text, algorithm) takes Base64 text and deciphers it with the named algorithm
 * under KEY, which this stand-in holds.
 */
package so.stub.naming;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import so.util.crypto.SOSpi;

public class StubSOSpi implements SOSpi {

    /** The key this stand-in deciphers with; a test ciphers its secrets under it. */
    public static final byte[] KEY = {0x53, 0x74, 0x75, 0x62, 0x4b, 0x65, 0x79, 0x21};

    @Override
    public byte[] decript(String text, String algorithm) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, algorithm));
        return cipher.doFinal(Base64.getDecoder().decode(text));
    }
}
