/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11.objects;

public class CharArrayAttribute extends Attribute {

    CharArrayAttribute(long type) {
        super(type);
    }

    public void setCharArrayValue(char[] value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : new String((char[]) value);
    }
}
