/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

/**
 * Only these attributes exist here; the IAIK class also has the private exponent and CRT parts.
 */
public class RSAPrivateKey extends Object {

    private final BooleanAttribute privateAttribute = attribute(new BooleanAttribute(CKA_PRIVATE));
    private final BooleanAttribute sign = attribute(new BooleanAttribute(CKA_SIGN));
    private final BooleanAttribute decrypt = attribute(new BooleanAttribute(CKA_DECRYPT));
    private final ByteArrayAttribute modulus = attribute(new ByteArrayAttribute(CKA_MODULUS));
    private final ByteArrayAttribute publicExponent = attribute(new ByteArrayAttribute(CKA_PUBLIC_EXPONENT));

    public RSAPrivateKey() {
        super(new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY), new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA));
    }

    public BooleanAttribute getPrivate() {
        return privateAttribute;
    }

    public BooleanAttribute getSign() {
        return sign;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt;
    }

    public ByteArrayAttribute getModulus() {
        return modulus;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent;
    }
}
