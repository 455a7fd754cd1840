/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Exception extends TokenException {

    public PKCS11Exception(sun.security.pkcs11.wrapper.PKCS11Exception cause) {
        super(cause);
    }

    /** The CKR_ name of the error, e.g. CKR_PIN_INCORRECT. */
    @Override
    public String getMessage() {
        return getEncapsulatedException().getMessage();
    }
}
