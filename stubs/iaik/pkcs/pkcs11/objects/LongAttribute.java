/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11.objects;

public class LongAttribute extends Attribute {

    LongAttribute(long type) {
        super(type);
    }

    public void setLongValue(Long value) {
        this.value = value;
    }
}
