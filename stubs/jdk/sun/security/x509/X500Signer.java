/* Stands in for JDK 6's sun.security.x509.X500Signer, gone from JDK 17; compiled into java.base. */
package sun.security.x509;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

/** Signs for the named subject with a Signature already initialised with its private key. */
public final class X500Signer {

    private final Signature signature;
    private final X500Name signer;

    public X500Signer(Signature signature, X500Name signer) {
        this.signature = signature;
        this.signer = signer;
    }

    public byte[] sign(byte[] data) throws SignatureException {
        signature.update(data);
        return signature.sign();
    }

    public AlgorithmId getAlgorithmId() throws NoSuchAlgorithmException {
        return AlgorithmId.get(signature.getAlgorithm());
    }

    public X500Name getSigner() {
        return signer;
    }
}
