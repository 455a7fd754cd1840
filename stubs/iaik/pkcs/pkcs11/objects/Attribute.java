/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11.objects;

public class Attribute {

    final long type;
    java.lang.Object value;

    Attribute(long type) {
        this.type = type;
    }
}
