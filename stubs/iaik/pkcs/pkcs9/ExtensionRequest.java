/* Stands in for IAIK-JCE's iaik.pkcs.pkcs9.ExtensionRequest, written over BouncyCastle. */
package iaik.pkcs.pkcs9;

import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;

/** The PKCS#9 extensionRequest: the extensions asked for in the certificate. */
public class ExtensionRequest {

    private final ExtensionsGenerator extensions = new ExtensionsGenerator();

    public void addExtension(KeyUsage keyUsage) throws X509ExtensionException {
        try {
            extensions.addExtension(Extension.keyUsage, true, keyUsage.toASN1());
        } catch (IOException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    public Extensions toExtensions() {
        return extensions.generate();
    }
}
