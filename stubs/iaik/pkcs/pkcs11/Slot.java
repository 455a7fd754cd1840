/* Stands in for the IAIK PKCS#11 Wrapper: hands each call on to the JDK's PKCS#11 layer (sun.security.pkcs11.wrapper). */
package iaik.pkcs.pkcs11;

public class Slot {

    final Module module;
    final long slotID;

    Slot(Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
    }

    public Token getToken() {
        return new Token(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Slot && ((Slot) other).module == module && ((Slot) other).slotID == slotID;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(slotID);
    }
}
