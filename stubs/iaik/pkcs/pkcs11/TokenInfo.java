/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class TokenInfo {

    private final CK_TOKEN_INFO info;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
    }

    public String getManufacturerID() {
        return new String(info.manufacturerID);
    }

    public String getSerialNumber() {
        return new String(info.serialNumber);
    }

    public boolean isUserPinLocked() {
        return (info.flags & PKCS11Constants.CKF_USER_PIN_LOCKED) != 0;
    }
}
