/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

    BooleanAttribute(long type) {
        super(type);
    }

    public void setBooleanValue(Boolean value) {
        this.value = value;
    }
}
