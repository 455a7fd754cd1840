/*
 * Writes a private key's encoded bytes to a file in the given folder, replacing any file of that
 * name; the stream is closed even when writing fails.
 */
package lorlaTix.keyPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;

public class SaveToFile {

    /** Writes the key's PKCS#8 encoding to dir/fileName. */
    public void savePrivateKeyToFile(PrivateKey privateKey, String dir, String fileName) throws IOException {
        FileOutputStream out = new FileOutputStream(dir + File.separator + fileName);
        try {
            out.write(privateKey.getEncoded());
        } finally {
            out.close();
        }
    }
}
