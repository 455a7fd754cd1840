/*
 * Makes fresh RSA key pairs; keySize goes to initialize unchecked, which throws for a size the
 * provider does not support.
 */
package lorlaTix.keyPair;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

public class Generator {

    /** A new RSA key pair of keySize bits. */
    public KeyPair generateKeyPair(int keySize) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keySize);
        return generator.generateKeyPair();
    }
}
