/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {

    ByteArrayAttribute(long type) {
        super(type);
    }

    public void setByteArrayValue(byte[] value) {
        this.value = value;
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }
}
