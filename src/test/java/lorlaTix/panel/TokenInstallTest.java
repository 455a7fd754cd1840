/*
 * Drives step 3, installing an issued certificate on a PKCS#11 device. install() writes the
 * certificate as PEM, walks the step 3 cards with the test PIN and returns the result dialog's
 * text. The main test makes a key pair and CSR on the token, then issues a certificate for the
 * CSR's key. It installs that certificate twice, then installs one issued for a software key,
 * expecting success, "already installed" and "key mismatch" in turn. The other test checks slot
 * lookup after the module is destroyed.
 */
package lorlaTix.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lorlaTix.Gui;
import lorlaTix.frame.MainFrame;
import lorlaTix.keyPair.Generator;
import lorlaTix.pkcs10.CSRGenerator;
import lorlaTix.token.Token;
import lorlaTix.token.TokenEnvironment;

/** Step 3 on a device, the certificate installed beside its key. */
public class TokenInstallTest {

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
    }

    @AfterClass
    public static void restore() throws Exception {
        Gui.restoreRes();
    }

    /** Clicks through P11CertPanel, the driver and token cards and P11InstallCertPanel; returns the message at the end. */
    private static String install(X509Certificate certificate) throws Exception {
        File crt = File.createTempFile("cert", ".crt");
        // The MIME encoder breaks the Base64 into lines of 76 characters, giving the usual PEM
        // body layout.
        Files.write(crt.toPath(), ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes());
        Gui.menu("1", "<b>3.</b>");
        Gui.shows(MainFrame.p11CertPanel);
        Gui.click(MainFrame.p11CertPanel, "Browse");
        Gui.choose("เลือกไฟล์ใบรับรองอิเล็กทรอนิกส์", crt);
        Gui.click(MainFrame.p11CertPanel, "ถัดไป");
        Gui.throughDriver();
        Gui.submitToken(Gui.PIN);
        // Either title is accepted, so the same helper serves the success and failure outcomes;
        // the caller compares the message.
        String message = Gui.answer(JOptionPane.OK_OPTION, "ผลลัพธ์", "ข้อผิดพลาด");
        // This is checked before returning, so every outcome must bring the user back to the
        // new-certificate panel.
        Gui.shows(MainFrame.newCertPanel);
        return message;
    }

    @Test
    public void installsTheCertificateUnderItsKeysLabelOnce() throws Exception {
        TokenEnvironment tokenEnv = new TokenEnvironment();
        tokenEnv.LoadDll(Gui.DRIVER.getPath());
        Token token = new Token(Gui.tokenSlot(tokenEnv.getSlotsList()));
        token.Authentication(Gui.PIN);
        // A nanoTime suffix gives each run its own label, so the label search below ignores
        // certificates left on the token by earlier runs.
        String alias = "INSTALL_" + System.nanoTime();
        KeyPair keyPair = token.GenerateKey(alias, 2048, true);
        Name subject = new Name();
        subject.addRDN(ObjectID.commonName, "Security User");
        CertificationRequest csr = CertificationRequest.getInstance(new CSRGenerator().genCSRFile(subject, keyPair, token).toByteArray());
        token.LogoutSession();
        // X509EncodedKeySpec takes the DER SubjectPublicKeyInfo, so this rebuilds the token-made
        // public key from the CSR.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(csr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded()));
        // Serials come from nanoTime, so the three certificates in this test differ.
        X509Certificate certificate = Gui.issue(publicKey, BigInteger.valueOf(System.nanoTime()));

        assertEquals("ติดตั้งใบรับรองอิเล็กทรอนิกส์ในอุปกรณ์เสร็จสมบูรณ์", install(certificate));
        token.Authentication(Gui.PIN);
        X509PublicKeyCertificate template = new X509PublicKeyCertificate();
        template.getLabel().setCharArrayValue(alias.toCharArray());
        iaik.pkcs.pkcs11.objects.Object[] installed = token.FindObject(template);
        token.LogoutSession();
        // After the first install, exactly one certificate carries the key's label, and its DER
        // value equals the issued certificate.
        assertEquals(1, installed.length);
        assertArrayEquals(certificate.getEncoded(), ((X509PublicKeyCertificate) installed[0]).getValue().getByteArrayValue());

        // Installing the same certificate again yields a different message.
        assertEquals("ใบรับรองอิเล็กทรอนิกส์ถูกติดตั้งอยู่ในอุปกรณ์เรียบร้อยแล้ว", install(certificate));

        // This key comes from software and is never on the token, so its certificate matches no
        // stored key pair.
        PublicKey otherKey = new Generator().generateKeyPair(2048).getPublic();
        assertEquals("ใบรับรองอิเล็กทรอนิกส์ที่นำเข้าไม่สอดคล้องกับคู่กุญแจที่ถูกจัดเก็บอยู่ในอุปกรณ์",
                install(Gui.issue(otherKey, BigInteger.valueOf(System.nanoTime()))));
    }

    @Test
    public void noSlotHasTheSerialWhenTheSlotListCannotBeRead() throws Exception {
        TokenEnvironment tokenEnv = new TokenEnvironment();
        tokenEnv.LoadDll(Gui.DRIVER.getPath());
        tokenEnv.DestroyModule();
        try {
            assertNull(tokenEnv.getSlotWithTokenSerial("none"));
        } finally {
            // Loading the driver again in finally leaves it loaded for later tests, even when the
            // assertion fails.
            tokenEnv.LoadDll(Gui.DRIVER.getPath());
        }
    }
}
