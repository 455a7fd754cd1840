/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Mechanism {

    public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
    public static final Mechanism SHA512_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_SHA512_RSA_PKCS);

    private final long code;

    private Mechanism(long code) {
        this.code = code;
    }

    CK_MECHANISM toCK() {
        return new CK_MECHANISM(code);
    }
}
