/*
 * Turns a file of PKCS#8 bytes back into an RSA private key. The whole file is read into memory,
 * the stream is closed even when reading fails, and KeyFactory then decodes the bytes.
 */
package lorlaTix.keyPair;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class LoadFromFile {

    /** Reads back an RSA private key written by SaveToFile (PKCS#8). */
    public PrivateKey loadPrivateKeyFromFile(String path) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        FileInputStream in = new FileInputStream(path);
        byte[] encoded;
        try {
            encoded = in.readAllBytes();
        } finally {
            in.close();
        }
        // Bytes that are not a PKCS#8 encoding of an RSA key make generatePrivate throw
        // InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }
}
