/* Stands in for IAIK-JCE's iaik.asn1.structures.Attribute, written over BouncyCastle. */
package iaik.asn1.structures;

import iaik.pkcs.pkcs9.ExtensionRequest;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/** A PKCS#9 attribute of a certificate request. */
public class Attribute {

    private final org.bouncycastle.asn1.pkcs.Attribute attribute;

    public Attribute(ExtensionRequest extensionRequest) {
        attribute = new org.bouncycastle.asn1.pkcs.Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new DERSet(extensionRequest.toExtensions()));
    }

    public org.bouncycastle.asn1.pkcs.Attribute toASN1() {
        return attribute;
    }
}
