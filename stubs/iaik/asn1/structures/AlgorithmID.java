/* Stands in for IAIK-JCE's iaik.asn1.structures.AlgorithmID, written over BouncyCastle. */
package iaik.asn1.structures;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {

    public static final AlgorithmID sha512WithRSAEncryption =
            new AlgorithmID(new AlgorithmIdentifier(PKCSObjectIdentifiers.sha512WithRSAEncryption, DERNull.INSTANCE));

    private final AlgorithmIdentifier identifier;

    private AlgorithmID(AlgorithmIdentifier identifier) {
        this.identifier = identifier;
    }

    public AlgorithmIdentifier toAlgorithmIdentifier() {
        return identifier;
    }
}
