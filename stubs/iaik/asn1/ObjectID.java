/* Stands in for IAIK-JCE's iaik.asn1.ObjectID, written over BouncyCastle. */
package iaik.asn1;

import org.bouncycastle.asn1.x500.style.BCStyle;

public class ObjectID {

    public static final ObjectID commonName = new ObjectID(BCStyle.CN.getId());
    public static final ObjectID organization = new ObjectID(BCStyle.O.getId());
    public static final ObjectID country = new ObjectID(BCStyle.C.getId());

    private final String id;

    public ObjectID(String id) {
        this.id = id;
    }

    /** The dotted form, e.g. 2.5.4.3. */
    public String getID() {
        return id;
    }
}
