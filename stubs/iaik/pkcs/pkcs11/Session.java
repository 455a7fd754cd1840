/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Session {

    private interface Call<T> {
        T run() throws sun.security.pkcs11.wrapper.PKCS11Exception;
    }

    private final PKCS11 pkcs11;
    private final long handle;
    private iaik.pkcs.pkcs11.objects.Object findTemplate;

    Session(PKCS11 pkcs11, long handle) {
        this.pkcs11 = pkcs11;
        this.handle = handle;
    }

    private <T> T call(Call<T> call) throws TokenException {
        try {
            return call.run();
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    /** userType true: the normal user, false: the security officer. */
    public void login(boolean userType, char[] pin) throws TokenException {
        call(() -> {
            pkcs11.C_Login(handle, userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin);
            return null;
        });
    }

    public void logout() throws TokenException {
        call(() -> {
            pkcs11.C_Logout(handle);
            return null;
        });
    }

    public KeyPair generateKeyPair(Mechanism mechanism, RSAPublicKey publicKeyTemplate, RSAPrivateKey privateKeyTemplate) throws TokenException {
        long[] keys = call(() -> pkcs11.C_GenerateKeyPair(handle, mechanism.toCK(), publicKeyTemplate.toTemplate(), privateKeyTemplate.toTemplate()));
        return new KeyPair((RSAPublicKey) publicKeyTemplate.found(pkcs11, handle, keys[0]),
                (RSAPrivateKey) privateKeyTemplate.found(pkcs11, handle, keys[1]));
    }

    public void signInit(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object key) throws TokenException {
        call(() -> {
            pkcs11.C_SignInit(handle, mechanism.toCK(), key.getObjectHandle());
            return null;
        });
    }

    public byte[] sign(byte[] data) throws TokenException {
        return call(() -> pkcs11.C_Sign(handle, data));
    }

    public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        long object = call(() -> pkcs11.C_CreateObject(handle, template.toTemplate()));
        return template.found(pkcs11, handle, object);
    }

    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        call(() -> {
            pkcs11.C_FindObjectsInit(handle, template.toTemplate());
            return null;
        });
        findTemplate = template;
    }

    /** The objects found come back as the template's class, their attributes read. */
    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
        long[] objects = call(() -> pkcs11.C_FindObjects(handle, maxObjectCount));
        iaik.pkcs.pkcs11.objects.Object[] found = new iaik.pkcs.pkcs11.objects.Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // Each result has the class of the template passed to findObjectsInit. The IAIK
            // wrapper instead builds each object from the class the token reports for it.
            found[i] = findTemplate.found(pkcs11, handle, objects[i]);
        }
        return found;
    }

    public void findObjectsFinal() throws TokenException {
        call(() -> {
            pkcs11.C_FindObjectsFinal(handle);
            return null;
        });
    }
}
