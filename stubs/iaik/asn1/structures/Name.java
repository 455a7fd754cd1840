/* Stands in for IAIK-JCE's iaik.asn1.structures.Name, written over BouncyCastle. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** A distinguished name, its RDNs in the order they were added. */
public class Name {

    private final X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);

    public void addRDN(ObjectID type, String value) {
        builder.addRDN(new ASN1ObjectIdentifier(type.getID()), value);
    }

    public X500Name toX500Name() {
        return builder.build();
    }
}
