/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

public class RSAPublicKey extends Object {

    private final BooleanAttribute verify = attribute(new BooleanAttribute(CKA_VERIFY));
    private final BooleanAttribute encrypt = attribute(new BooleanAttribute(CKA_ENCRYPT));
    private final LongAttribute modulusBits = attribute(new LongAttribute(CKA_MODULUS_BITS));
    private final ByteArrayAttribute modulus = attribute(new ByteArrayAttribute(CKA_MODULUS));
    private final ByteArrayAttribute publicExponent = attribute(new ByteArrayAttribute(CKA_PUBLIC_EXPONENT));

    public RSAPublicKey() {
        super(new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY), new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA));
    }

    public BooleanAttribute getVerify() {
        return verify;
    }

    public BooleanAttribute getEncrypt() {
        return encrypt;
    }

    public LongAttribute getModulusBits() {
        return modulusBits;
    }

    public ByteArrayAttribute getModulus() {
        return modulus;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent;
    }
}
