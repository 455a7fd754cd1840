/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.TokenException;

import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * A template or an object on the token: its object class (and key or certificate type), and the
 * attributes it and its subclass hold, of which a template carries only those that were set.
 */
public class Object {

    private final CK_ATTRIBUTE[] kind;
    private final List<Attribute> attributes = new ArrayList<Attribute>();
    private long objectHandle = -1;
    private final BooleanAttribute token = attribute(new BooleanAttribute(CKA_TOKEN));
    private final ByteArrayAttribute id = attribute(new ByteArrayAttribute(CKA_ID));
    private final CharArrayAttribute label = attribute(new CharArrayAttribute(CKA_LABEL));

    Object(CK_ATTRIBUTE... kind) {
        this.kind = kind;
    }

    <A extends Attribute> A attribute(A attribute) {
        attributes.add(attribute);
        return attribute;
    }

    public BooleanAttribute getToken() {
        return token;
    }

    public ByteArrayAttribute getId() {
        return id;
    }

    public CharArrayAttribute getLabel() {
        return label;
    }

    public long getObjectHandle() {
        return objectHandle;
    }

    public CK_ATTRIBUTE[] toTemplate() {
        List<CK_ATTRIBUTE> template = new ArrayList<CK_ATTRIBUTE>(List.of(kind));
        for (Attribute attribute : attributes) {
            if (attribute.value != null) {
                template.add(new CK_ATTRIBUTE(attribute.type, attribute.value));
            }
        }
        return template.toArray(new CK_ATTRIBUTE[0]);
    }

    /** A new object of this class for the token's object, with the attributes the token gives. */
    public Object found(PKCS11 pkcs11, long session, long handle) throws TokenException {
        Object found;
        try {
            found = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new TokenException(e);
        }
        found.objectHandle = handle;
        for (Attribute attribute : found.attributes) {
            CK_ATTRIBUTE[] read = {new CK_ATTRIBUTE(attribute.type)};
            try {
                pkcs11.C_GetAttributeValue(session, handle, read);
                attribute.value = read[0].pValue;
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                // sensitive or not present on this object: stays unset
            }
        }
        return found;
    }
}
