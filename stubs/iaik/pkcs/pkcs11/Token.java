/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Token {

    private final Slot slot;

    public Token(Slot slot) {
        this.slot = slot;
    }

    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify) throws TokenException {
        long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0) | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0);
        try {
            // The notify argument is ignored here and null goes to C_OpenSession, unlike the IAIK
            // wrapper, which registers it.
            return new Session(slot.module.pkcs11, slot.module.pkcs11.C_OpenSession(slot.slotID, flags, application, null));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public TokenInfo getTokenInfo() throws TokenException {
        try {
            return new TokenInfo(slot.module.pkcs11.C_GetTokenInfo(slot.slotID));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }
}
