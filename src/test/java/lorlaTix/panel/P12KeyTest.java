/*
 * Exercises step 1 for files: the program generates a key pair and saves the private key and a CSR
 * into a chosen folder. The test then checks that the CSR carries the expected subject and is
 * signed by that key. A second test cancels the folder chooser, answers the confirm dialog No and
 * then Yes, and checks that nothing was written.
 */
package lorlaTix.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.BeforeClass;
import org.junit.Test;

import lorlaTix.Gui;
import lorlaTix.keyPair.LoadFromFile;

/** Step 1 as files, the private key and the CSR. */
public class P12KeyTest {

    private static final String FOLDER = "ระบุที่อยู่สำหรับบันทึกไฟล์กุญแจส่วนตัวและไฟล์ CSR";

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    @Test
    public void writesTheKeyAndACsrItSigns() throws Exception {
        File dir = Files.createTempDirectory("p12key").toFile();
        Gui.menu("2", "<b>1.</b>");
        Gui.choose(FOLDER, dir);
        Gui.answer(JOptionPane.OK_OPTION, "ผลลัพธ์");

        File[] keys = dir.listFiles((d, name) -> name.matches("APP01_\\d{12}\\.key"));
        File[] csrs = dir.listFiles((d, name) -> name.matches("APP01_\\d{12}\\.csr"));
        assertEquals(1, keys.length);
        assertEquals(1, csrs.length);
        // The key is read as an RSA CRT key so that the public key can be rebuilt from its modulus
        // and public exponent.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) new LoadFromFile().loadPrivateKeyFromFile(keys[0].getPath());
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        CertificationRequest csr = Gui.readCsr(csrs[0]);
        assertTrue(Gui.verifies(csr, publicKey));
        assertEquals(new X500Name("C=TH,O=Security,CN=Security User"), csr.getCertificationRequestInfo().getSubject());
    }

    /** No → the folder chooser again; Yes → nothing is saved. */
    @Test
    public void aCancelledFolderIsAskedAgainOrGivenUp() throws Exception {
        File dir = Files.createTempDirectory("p12key").toFile();
        Gui.menu("2", "<b>1.</b>");
        Gui.choose(FOLDER, null);
        // No reopens the folder chooser, so it is cancelled a second time.
        Gui.answer(JOptionPane.NO_OPTION, "ยืนยัน");
        Gui.choose(FOLDER, null);
        Gui.answer(JOptionPane.YES_OPTION, "ยืนยัน");
        // After Yes the program reports that the key and CSR were not saved, and the folder stays
        // empty.
        assertTrue(Gui.answer(JOptionPane.OK_OPTION, "ข้อผิดพลาด").startsWith("ไฟล์กุญแจส่วนตัวและไฟล์ CSR ไม่ได้ถูกจัดเก็บ"));
        assertEquals(0, dir.list().length);
    }
}
