/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import sun.security.pkcs11.wrapper.PKCS11;

public class Module {

    final PKCS11 pkcs11;
    private long[] lastSlots = new long[0];

    private Module(PKCS11 pkcs11) {
        this.pkcs11 = pkcs11;
    }

    public static Module getInstance(String path) throws IOException {
        try {
            return new Module(PKCS11.getInstance(path, "C_GetFunctionList", null, true));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The JDK keeps one PKCS11 per module path and initialises it only when it is made, so the
     * module is initialised here every time, also after finalize.
     */
    public void initialize(DefaultInitializeArgs args) throws TokenException {
        try {
            Method init = PKCS11.class.getDeclaredMethod("C_Initialize", Object.class);
            init.setAccessible(true);
            init.invoke(pkcs11, (Object) null);
        } catch (InvocationTargetException e) {
            sun.security.pkcs11.wrapper.PKCS11Exception cause = (sun.security.pkcs11.wrapper.PKCS11Exception) e.getCause();
            // An already initialised module passes here, whereas the wrapper throws in that case.
            if (cause.getErrorCode() != sun.security.pkcs11.wrapper.PKCS11Exception.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                throw new PKCS11Exception(cause);
            }
        } catch (ReflectiveOperationException e) {
            throw new TokenException(e);
        }
        lastSlots = slotIDs(true);
    }

    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        long[] ids = slotIDs(tokenPresent);
        Slot[] slots = new Slot[ids.length];
        for (int i = 0; i < ids.length; i++) {
            slots[i] = new Slot(this, ids[i]);
        }
        return slots;
    }

    /**
     * The JDK layer has no C_WaitForSlotEvent: the slots with a token are compared with the last
     * look. A slot that came or went is returned; no change throws CKR_NO_EVENT.
     */
    public Slot waitForSlotEvent(boolean dontBlock, Object reserved) throws TokenException {
        // This never blocks, whatever dontBlock says, unlike the wrapper, which waits when it is
        // false.
        long[] now = slotIDs(true);
        long[] last = lastSlots;
        lastSlots = now;
        for (long id : now) {
            if (Arrays.stream(last).noneMatch(l -> l == id)) {
                return new Slot(this, id);
            }
        }
        for (long id : last) {
            if (Arrays.stream(now).noneMatch(n -> n == id)) {
                return new Slot(this, id);
            }
        }
        throw new PKCS11Exception(new sun.security.pkcs11.wrapper.PKCS11Exception(0x00000008L, null));
    }

    public void finalize(Object reserved) throws TokenException {
        try {
            pkcs11.C_Finalize(reserved);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    private long[] slotIDs(boolean tokenPresent) throws TokenException {
        try {
            return pkcs11.C_GetSlotList(tokenPresent);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }
}
