/*
 * Drives step 1 on a PKCS#11 device: key pair generation and a CSR. With an empty DLL setting,
 * Next stays disabled until the driver card is passed. A wrong PIN shows an error and writes no
 * file. The right PIN saves a single CSR into a chosen directory. The CSR's name, subject and
 * first attribute are checked, then the token is searched for an APP01_ public key whose signature
 * verifies the CSR.
 */
package lorlaTix.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lorlaTix.Gui;
import lorlaTix.frame.MainFrame;
import lorlaTix.token.Token;

/** Step 1 on a device, key pair and CSR. */
public class TokenKeyTest {

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    @AfterClass
    public static void restore() throws Exception {
        Gui.restoreRes();
    }

    @Test
    public void makesTheKeyPairOnTheTokenAndTheCsrSignedByIt() throws Exception {
        File dir = Files.createTempDirectory("csr").toFile();
        // Empties the DLL entry of the first resource file so the driver check starts with no
        // driver; restore() calls Gui.restoreRes after the class.
        Files.write(new File(Gui.RES_FILES[0]).toPath(), "DLL=\n".getBytes());
        Gui.menu("1", "<b>1.</b>");
        // Swing components are touched only on the event dispatch thread, so the check is run
        // there.
        Gui.onEdt(MainFrame.p11DriverPanel::checkDriver);
        assertFalse(Gui.find(MainFrame.p11DriverPanel, JButton.class, "ถัดไป").isEnabled());
        Gui.throughDriver();

        Gui.submitToken("0000");
        assertEquals("พาสเวิร์ดของอุปกรณ์ไม่ถูกต้อง", Gui.answer(JOptionPane.OK_OPTION, "ข้อผิดพลาด"));
        // The directory is still empty, so the wrong PIN produced no CSR file.
        assertEquals(0, dir.list().length);

        Gui.submitToken(Gui.PIN);
        Gui.choose("ระบุที่อยู่สำหรับบันทึกไฟล์ CSR", dir);
        Gui.answer(JOptionPane.OK_OPTION, "ผลลัพธ์");
        Gui.shows(MainFrame.newCertPanel);

        File[] csrFiles = dir.listFiles();
        assertEquals(1, csrFiles.length);
        // For example, APP01_123456789012.csr matches, while APP01_1234.csr fails because exactly
        // twelve digits are needed.
        assertTrue(csrFiles[0].getName().matches("APP01_\\d{12}\\.csr"));
        CertificationRequest csr = Gui.readCsr(csrFiles[0]);
        assertEquals("CN=Security User,O=Security,C=TH", csr.getCertificationRequestInfo().getSubject().toString());
        Attribute extensionRequest = Attribute.getInstance(csr.getCertificationRequestInfo().getAttributes().getObjectAt(0));
        assertEquals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionRequest.getAttrType());

        boolean signedByTokenKey = false;
        // Uses the panel's own TokenEnvironment, so the lookup goes through the module the GUI
        // loaded.
        Token token = new Token(Gui.tokenSlot(MainFrame.p11DriverPanel.tokenEnv.getSlotsList()));
        assertEquals(null, token.Authentication(Gui.PIN));
        // Every RSA public key is tried because earlier runs may have left keys; one APP01_ key
        // that verifies is enough, and |= keeps a true result.
        for (iaik.pkcs.pkcs11.objects.Object found : token.FindObject(new RSAPublicKey())) {
            RSAPublicKey key = (RSAPublicKey) found;
            // BigInteger(1, ...) reads the bytes as unsigned, so a modulus with its top bit set is
            // not taken as negative.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, key.getModulus().getByteArrayValue()), new BigInteger(1, key.getPublicExponent().getByteArrayValue())));
            signedByTokenKey |= key.getLabel().toString().startsWith("APP01_") && Gui.verifies(csr, publicKey);
        }
        token.LogoutSession();
        assertTrue(signedByTokenKey);
    }
}
