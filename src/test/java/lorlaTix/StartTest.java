/*
 * Checks that the program opens on the key-store choice, and that choosing each type switches to
 * the menu, stores its code and gives the menu that type's step labels. The menu's Back link leads
 * to the choice again.
 */
package lorlaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;

import org.junit.BeforeClass;
import org.junit.Test;

import lorlaTix.frame.MainFrame;
import lorlaTix.panel.SelectKeyStoreTypePanel;

/** Start and choose the key store. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    @Test
    public void opensOnTheKeyStoreChoiceAndEachTypeRelabelsTheMenu() throws Exception {
        assertTrue(Gui.openedOnKeyStoreChoice);
        SelectKeyStoreTypePanel select = Gui.find(Main.mf.getContentPane(), SelectKeyStoreTypePanel.class, null);
        // Switched explicitly because other test classes share the running program and may have
        // left another card showing.
        Gui.onEdt(() -> Main.mf.switchCardLayout("selectKeyStoreTypeCard"));

        Gui.click(select, "อุปกรณ์ (Token/HSM)");
        Gui.shows(MainFrame.newCertPanel);
        assertEquals("1", Main.keyStoreType);
        assertNotNull(Gui.find(MainFrame.newCertPanel, JButton.class, "สร้างคู่กุญแจในอุปกรณ์"));
        assertNotNull(Gui.find(MainFrame.newCertPanel, JButton.class, "ติดตั้งใบรับรองฯในอุปกรณ์"));

        // Back on the menu is a clickable label, not a button, so it needs a dispatched mouse
        // event.
        Gui.clickLink(MainFrame.newCertPanel, "ย้อนกลับ");
        Gui.shows(select);
        Gui.click(select, "ไฟล์ PKCS12");
        Gui.shows(MainFrame.newCertPanel);
        assertEquals("2", Main.keyStoreType);
        assertNotNull(Gui.find(MainFrame.newCertPanel, JButton.class, "สร้างไฟล์กุญแจส่วนตัว"));
        assertNotNull(Gui.find(MainFrame.newCertPanel, JButton.class, "สร้างไฟล์ PKCS12"));
    }
}
