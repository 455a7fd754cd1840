/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class X509PublicKeyCertificate extends Object {

    private final BooleanAttribute privateAttribute = attribute(new BooleanAttribute(CKA_PRIVATE));
    private final ByteArrayAttribute subject = attribute(new ByteArrayAttribute(CKA_SUBJECT));
    private final ByteArrayAttribute issuer = attribute(new ByteArrayAttribute(CKA_ISSUER));
    private final ByteArrayAttribute serialNumber = attribute(new ByteArrayAttribute(CKA_SERIAL_NUMBER));
    private final ByteArrayAttribute value = attribute(new ByteArrayAttribute(CKA_VALUE));

    public X509PublicKeyCertificate() {
        super(new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE), new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509));
    }

    public BooleanAttribute getPrivate() {
        return privateAttribute;
    }

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public ByteArrayAttribute getIssuer() {
        return issuer;
    }

    public ByteArrayAttribute getSerialNumber() {
        return serialNumber;
    }

    public ByteArrayAttribute getValue() {
        return value;
    }
}
