package lorlaTix.token;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds the loaded PKCS#11 module and the slot last chosen. LoadDll must run before any method
 * that uses the module.
 */
public class TokenEnvironment {
    private Module module;
    private Slot ActiveSlot;



    /**
     * Loop for find available token driver provider.
     * =================================
     * Expression : <c> FindAvailableDriver("c:/winnt/system32/cryptoki.dll")</c>
     * @param dll 
     * @return If can not find the right DLL provider then method return value will be <c>AvailableDll.size <= 0</c>
     * If can find then AvailableDll.size = number of available DLL provider.
     * <bt> 
     * So that you must be noticed to use this return value during development stages
     * you must ensure AvailableDll.size = 1
     */
    public ArrayList<String> FindAvailableDriver(String dll) {
        ArrayList<String> AvailableDll = new  ArrayList<String>();
        // setting of middleware - pkcs#11 dll
        File f = new File(dll);

        // Only existence is checked, so the list has zero or one entry.
        if (f.exists()) {

            AvailableDll.add(dll);
        }
        return AvailableDll;
    }

    /**
     * This method for load available DLL provider to this application
     * <bt>
     * Expression : <c> LoadDll(dll)</c>
     * @param ProviderDll the DLL provider address
     * @throws IOException if can not found DLL provider
     * @throws TokenException if find DLL provider error
     */
    public void LoadDll (String ProviderDll) throws IOException, TokenException {
        module = Module.getInstance(ProviderDll);
        // Initialization must come before any slot query; DestroyModule undoes it.
        module.initialize(new DefaultInitializeArgs());
    }

    /**
     * Find and connect the token in the first slot with a token present
     * <br>
     * <b>return</b> Token object, or null if no token is present or the slot list cannot be read
     */

    public Token ConnectToken() {

        try {
            try {
                // Short delay before querying the slots
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag; the slot query still goes ahead.
                Thread.currentThread().interrupt();
            }
            // true lists only slots with a token present.
            Slot[] slotsWithToken = module.getSlotList(true);
            if(slotsWithToken.length<1){
                return null;
            }else{
                // Always the first slot; other tokens are ignored. This also sets the slot used by
                // ConnectTokenWithActiveSlot and TokenRemoveListener.
                ActiveSlot=slotsWithToken[0];
                return new Token(ActiveSlot);
            }
        } catch (TokenException e) {
            return null;
        }
    }

    /**
     * ConnectTokenWithActiveSlot()
     * =============================
     * This method use for the problems that cant be connect slot
     * in the case that, slot has connect but cant read the token.
     * @return Always return Token object
     */
    public Token ConnectTokenWithActiveSlot() {
        // Uses the remembered slot unchecked, which may be null after ClearSlotActive.
        return new Token(ActiveSlot);
    }

    /**
     * TokenRemoveListener()
     * ==============================
     * Listener method for capture events when TOKEN was removed
     * After token was connected
     * @return true when the event came from the active slot
     * </c> return : false</c> if the event came from another Slot
     * or an error occurred
     */
    public boolean TokenRemoveListener() {
        try {
            // ActiveSlot must be set, or equals on null throws.
            Slot slot = module.waitForSlotEvent(true,null);
            // The kind of event is not checked; any event on the active slot counts as removal.
            if(!ActiveSlot.equals(slot)) {
                return false;
            }

            return true;

        } catch (TokenException e) {
            return false;
        }
    }
    /**
     * TokenInsertListener()
     * =============================
     * Listener method for capture events when TOKEN was insert
     * Before token was connected
     * @return true when a slot event was received
     * </c> return : false</c> if encounter some error
     */

    public boolean TokenInsertListener() {
        try {
            // An event from any slot counts; the returned slot is not kept.
            module.waitForSlotEvent(true,null);

            return true;

        } catch (TokenException e) {
            return false;
        }
    }

    /**
     * ClearSlotActive()
     * ================================
     * Clear Active Slot after Connection been closed
     * for waiting to reconnect
     */
    public void ClearSlotActive() {
        ActiveSlot = null;
    }

    /**
     * isSlotActive()
     * =============================
     * Use for check if slot has been active
     * <B>return</B> (ActiveSlot != null) ? true : false
     * @return
     */
    public boolean isSlotActive() {
        if(ActiveSlot != null) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Set the active slot
     * @param sl
     */
    public void SetSlotActive(Slot sl) {
        ActiveSlot = sl;
    }

    /**
     * Check whether a token is present and mark its slot as active
     * @return true if a slot with a token was found
     */
    public boolean isTokenOnSlot(){
        try {
            Slot[] slotsWithToken = module.getSlotList(true);
            if(slotsWithToken.length > 0){
                // Replaces the active slot with the first slot holding a token.
                SetSlotActive(slotsWithToken[0]);
                return true;
            }
            return  false;
        } catch (TokenException e) {
            return false;
        }
    }

    /**
     * List the slots with a token present
     * @return the slots, or null if the list cannot be read
     */
    public Slot[] getSlotsList() {
        Slot[] slotsWithToken = null;
        try {
            slotsWithToken = module.getSlotList(true);
        } catch (TokenException e) {
            // On failure this returns null, not an empty array.
            e.printStackTrace();
        }


        return slotsWithToken;
    }

    public Slot getSlotWithTokenSerial(String tokenSerial)  {
        Slot[] slotList = getSlotsList();
        Slot slot = null;
        for(int j= 0; slotList != null && j<slotList.length;j++){

            try {
                // PKCS#11 pads token info fields with spaces, so the serial is trimmed. The
                // argument is compared as given, and null is returned when nothing matches.
                if (slotList[j].getToken().getTokenInfo().getSerialNumber().trim().equals(tokenSerial)) {
                    slot = slotList[j];
                    break;
                }
            } catch (TokenException e) {
                e.printStackTrace();
            }
        }

        return slot;
    }

    public void DestroyModule() {
        try {
            // Errors are ignored; LoadDll must run again before the module is reused.
            module.finalize(null);
        }catch (Throwable th) {

        }
    }

}
