/*
 * Walks the device and PKCS#12 flows in the shared running program. It checks that each card
 * refuses Next on missing or mismatched input with an error dialog and stays put, and that Back
 * leads to the previous card. A last test checks that Token.getNewPin gives 16 random digits. Each
 * flow starts again from the menu.
 */
package lorlaTix.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lorlaTix.Gui;
import lorlaTix.frame.MainFrame;
import lorlaTix.token.Token;

/** The checks each card makes before Next, and Back on every card. */
public class CardRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    @AfterClass
    public static void restore() throws Exception {
        // Writes back the res/ files saved by Gui.start, undoing whatever these flows changed
        // there.
        Gui.restoreRes();
    }

    /**
     * Clicks Next, dismisses the error dialog and returns its message after checking that the card
     * is still shown.
     */
    private static String next(java.awt.Container card, String next) throws Exception {
        Gui.click(card, next);
        String message = Gui.answer(JOptionPane.OK_OPTION, "ข้อผิดพลาด");
        Gui.shows(card);
        return message;
    }

    @Test
    public void emptyOrUnequalInputsStayOnTheirCard() throws Exception {
        Gui.menu("1", "<b>3.</b>");
        Gui.shows(MainFrame.p11CertPanel);
        assertEquals("กรุณาเลือกไฟล์ใบรับรอง", next(MainFrame.p11CertPanel, "ถัดไป"));

        Gui.menu("1", "<b>1.</b>");
        Gui.throughDriver();
        // An empty PIN; the error comes from the token card's own button rather than Next, so it
        // is answered here instead of through next.
        Gui.submitToken("");
        assertEquals("กรุณาใส่รหัสผ่านของอุปกรณ์", Gui.answer(JOptionPane.OK_OPTION, "ข้อผิดพลาด"));
        Gui.click(MainFrame.p11TokenPanel, "ย้อนกลับ");
        Gui.shows(MainFrame.p11DriverPanel);

        Gui.menu("2", "<b>3.</b>");
        Gui.shows(MainFrame.p12KeyAndCertPanel);
        assertEquals("กรุณาเลือกไฟล์กุญแจส่วนตัว", next(MainFrame.p12KeyAndCertPanel, "ถัดไป"));
        Gui.onEdt(() -> MainFrame.p12KeyAndCertPanel.keyPathTextField.setText("/tmp/user.key"));
        // With the key path filled, the check moves on to the certificate path, so the key is
        // checked before the certificate.
        assertEquals("กรุณาเลือกไฟล์ใบรับรอง", next(MainFrame.p12KeyAndCertPanel, "ถัดไป"));

        P12InstallTest.bundle("/tmp/user.key", "/tmp/user.crt", "", "");
        assertEquals("กรุณาใส่รหัสผ่าน", Gui.answer(JOptionPane.OK_OPTION, "ข้อผิดพลาด"));
        // The two passwords differ only in the case of the last letter, so the comparison must be
        // case-sensitive.
        P12InstallTest.bundle("/tmp/user.key", "/tmp/user.crt", "secret", "secreT");
        assertEquals("รหัสผ่านทั้งสองช่องไม่ตรงกัน", Gui.answer(JOptionPane.OK_OPTION, "ข้อผิดพลาด"));
    }

    @Test
    public void backReturnsToTheCardBefore() throws Exception {
        Gui.menu("1", "<b>3.</b>");
        Gui.onEdt(() -> MainFrame.p11CertPanel.certPathTextField.setText("/tmp/user.crt"));
        Gui.click(MainFrame.p11CertPanel, "ถัดไป");
        Gui.throughDriver();
        Gui.click(MainFrame.p11TokenPanel, "ย้อนกลับ");
        Gui.shows(MainFrame.p11DriverPanel);
        Gui.click(MainFrame.p11DriverPanel, "ย้อนกลับ");
        Gui.shows(MainFrame.p11CertPanel);
        Gui.click(MainFrame.p11CertPanel, "ย้อนกลับ");
        Gui.shows(MainFrame.newCertPanel);
        // Going back from the certificate card clears the path set earlier.
        assertEquals("", MainFrame.p11CertPanel.certPathTextField.getText());

        Gui.menu("1", "<b>1.</b>");
        Gui.shows(MainFrame.p11DriverPanel);
        Gui.click(MainFrame.p11DriverPanel, "ย้อนกลับ");
        Gui.shows(MainFrame.newCertPanel);

        P12InstallTest.bundle("/tmp/user.key", "/tmp/user.crt", "", "");
        Gui.answer(JOptionPane.OK_OPTION, "ข้อผิดพลาด");
        Gui.click(MainFrame.p12PasswordPanel, "ย้อนกลับ");
        Gui.shows(MainFrame.p12KeyAndCertPanel);
        Gui.click(MainFrame.p12KeyAndCertPanel, "ย้อนกลับ");
        Gui.shows(MainFrame.newCertPanel);
    }

    @Test
    public void theNewPinIsRandomDigitsNotDerivedFromTheSerial() {
        String pin = Token.getNewPin("1239876543210123");
        assertTrue(pin.matches("\\d{16}"));
        // Two calls with the same serial give different PINs, which only holds if the result is
        // random.
        assertNotEquals(pin, Token.getNewPin("1239876543210123"));
    }
}
