/*
 * Exercises step 3 for files: a key file and its certificate are bundled into a password-protected
 * PKCS#12 file, whose entry is read back and compared. A certificate for another key must be
 * refused. bundle, shared with CardRulesTest, fills both cards and presses Next on each, leaving
 * any chooser or dialog that follows to the caller.
 */
package lorlaTix.panel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.BeforeClass;
import org.junit.Test;

import lorlaTix.Gui;
import lorlaTix.frame.MainFrame;
import lorlaTix.keyPair.Generator;
import lorlaTix.keyPair.SaveToFile;

/** Step 3 as files, key and certificate bundled into a PKCS#12 file. */
public class P12InstallTest {

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    /** Fills P12KeyAndCertPanel and P12PasswordPanel and sends them; the folder chooser, if any, gets dir. */
    static void bundle(String keyPath, String certPath, String password, String confirm) throws Exception {
        Gui.menu("2", "<b>3.</b>");
        Gui.shows(MainFrame.p12KeyAndCertPanel);
        Gui.onEdt(() -> {
            MainFrame.p12KeyAndCertPanel.keyPathTextField.setText(keyPath);
            MainFrame.p12KeyAndCertPanel.certPathTextField.setText(certPath);
        });
        Gui.click(MainFrame.p12KeyAndCertPanel, "ถัดไป");
        Gui.shows(MainFrame.p12PasswordPanel);
        Gui.onEdt(() -> {
            Gui.findAll(MainFrame.p12PasswordPanel, JPasswordField.class).get(0).setText(password);
            Gui.findAll(MainFrame.p12PasswordPanel, JPasswordField.class).get(1).setText(confirm);
        });
        Gui.click(MainFrame.p12PasswordPanel, "ถัดไป");
    }

    @Test
    public void bundlesTheKeyAndItsCertificateUnderThePassword() throws Exception {
        File dir = Files.createTempDirectory("p12").toFile();
        KeyPair keyPair = new Generator().generateKeyPair(2048);
        new SaveToFile().savePrivateKeyToFile(keyPair.getPrivate(), dir.getPath(), "user.key");
        X509Certificate certificate = Gui.issue(keyPair.getPublic(), BigInteger.ONE);
        File cer = new File(dir, "user.cer");
        // The certificate is written as raw DER bytes; the key file is written by the program's
        // own SaveToFile.
        Files.write(cer.toPath(), certificate.getEncoded());

        bundle(dir + "/user.key", cer.getPath(), "secret", "secret");
        // The folder chooser only appears when the inputs pass; the output lands in dir next to
        // the inputs.
        Gui.choose("ระบุที่อยู่สำหรับบันทึกไฟล์ PKCS12", dir);
        Gui.answer(JOptionPane.OK_OPTION, "ผลลัพธ์");
        Gui.shows(MainFrame.newCertPanel);

        // APP01 is the first argument the program was started with; the 12 digits are not fixed
        // here, so a pattern is matched.
        File[] p12 = dir.listFiles((d, name) -> name.matches("APP01_\\d{12}\\.p12"));
        assertEquals(1, p12.length);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(p12[0]), "secret".toCharArray());
        // The entry is stored under the alias key and opens with the same password as the file.
        assertEquals(keyPair.getPrivate(), keyStore.getKey("key", "secret".toCharArray()));
        assertEquals(certificate, keyStore.getCertificate("key"));

        // Serial 2 and a fresh key pair: the certificate no longer matches user.key, so the bundle
        // is refused with an error and the program returns to the menu.
        Files.write(cer.toPath(), Gui.issue(new Generator().generateKeyPair(2048).getPublic(), BigInteger.TWO).getEncoded());
        bundle(dir + "/user.key", cer.getPath(), "secret", "secret");
        assertEquals("ใบรับรองอิเล็กทรอนิกส์ไม่สอดคล้องกับคู่กุญแจ", Gui.answer(JOptionPane.OK_OPTION, "ข้อผิดพลาด"));
        Gui.shows(MainFrame.newCertPanel);
    }
}
