/*
 * Test helper that boots the application once per JVM against a freshly initialised SoftHSM2
 * token, then drives its Swing UI from the test thread. Components are found by walking the
 * container tree and matching button or label text. Clicks and dialog answers are posted to the
 * event dispatch thread, and every wait polls a condition with a one-minute limit. start snapshots
 * the res/ files before the program runs so restoreRes can put them back. issue signs test
 * certificates with a CA key pair created on first use and reused afterwards.
 */
package lorlaTix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import lorlaTix.frame.MainFrame;

/**
 * Starts the program once per test run, as lorlaTix.Main does, on a SoftHSM2 token of its own,
 * and answers the dialogs and file choosers the program opens.
 */
public class Gui {

    public static final String PIN = "1234";
    public static final File DRIVER = new File("/usr/lib/softhsm/libsofthsm2.so");
    public static final String[] RES_FILES = {"res/config/path.tmp", "res/config/config.properties"};
    /**
     * Holds the bytes of each RES_FILES entry, by index, as read in start; restoreRes writes
     * exactly these back.
     */
    private static final byte[][] saved = new byte[RES_FILES.length][];
    /**
     * Created lazily by issue and then shared, so every certificate from one run has the same
     * issuer key.
     */
    private static KeyPair ca;

    /**
     * Recorded by start right after the frame first shows, before any test switches cards.
     */
    public static boolean openedOnKeyStoreChoice;

    /**
     * Synchronized and guarded by Main.mf so that several test classes in one JVM share a single
     * program instance; later calls return at once.
     */
    public static synchronized void start() throws Exception {
        if (Main.mf != null) {
            return;
        }
        Path tokens = Files.createTempDirectory("softhsm");
        // Points SoftHSM2 at a new empty token directory through the file named by SOFTHSM2_CONF;
        // that variable must be set, and the file is overwritten.
        Files.write(Paths.get(System.getenv("SOFTHSM2_CONF")),
                ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\n").getBytes());
        // --free initialises the first free slot with label test and user PIN PIN; the test fails
        // unless the tool exits with 0.
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test",
                "--pin", PIN, "--so-pin", "5678").inheritIO().start();
        assertTrue(init.waitFor() == 0);
        // Taken before Main.main, so the snapshot holds the files as they were before the program
        // touched them.
        for (int i = 0; i < RES_FILES.length; i++) {
            saved[i] = Files.readAllBytes(Paths.get(RES_FILES[i]));
        }
        // The first argument matches the APP01_ prefix the tests expect in saved file names.
        Main.main(new String[] {"APP01", "100"});
        await(() -> Main.mf != null && Main.mf.isShowing());
        // Read on the event dispatch thread; find with a null text returns the first panel of that
        // type in the frame.
        onEdt(() -> openedOnKeyStoreChoice = find(Main.mf.getContentPane(), lorlaTix.panel.SelectKeyStoreTypePanel.class, null).isShowing());
    }

    /** Puts back the files under res/ that a test or the program changed. */
    public static void restoreRes() throws Exception {
        for (int i = 0; i < RES_FILES.length; i++) {
            Files.write(Paths.get(RES_FILES[i]), saved[i]);
        }
    }

    public static void setting(String key, String value) throws Exception {
        new lorlaTix.properties.PropertiesManagement().setProperties(RES_FILES[1], key, value);
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms and fails with "timed out" once 60000 ms have passed; a condition that
        // throws ends the wait with that exception. The condition runs on the calling thread, not
        // the EDT.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Depth first, a parent before its children and in component order; root itself is never
     * included, so a container with no children gives an empty list.
     */
    public static <T extends Component> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(findAll((Container) c, type));
            }
        }
        return found;
    }

    /**
     * With text null the first component of the type wins; otherwise only buttons and labels can
     * match, by substring of their raw text, so HTML tags such as <b>3.</b> count as part of the
     * text.
     */
    public static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (T c : findAll(root, type)) {
            if (text == null || (c instanceof AbstractButton && ((AbstractButton) c).getText().contains(text))
                    || (c instanceof JLabel && ((JLabel) c).getText().contains(text))) {
                return c;
            }
        }
        return null;
    }

    public static void click(Container root, String text) throws Exception {
        AbstractButton button = find(root, AbstractButton.class, text);
        assertNotNull(text, button);
        // invokeLater rather than invokeAndWait, so a modal dialog opened by the click does not
        // block the test thread.
        SwingUtilities.invokeLater(button::doClick);
    }

    public static void clickLink(Container root, String text) {
        JLabel label = find(root, JLabel.class, text);
        // Sends a single click at (1,1) straight to the label, reaching its mouse listeners
        // without moving a real pointer.
        SwingUtilities.invokeLater(() -> label.dispatchEvent(
                new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
    }

    public static void onEdt(Runnable r) throws Exception {
        // Blocks until r has run; calling this from the EDT itself throws an Error, and if r opens
        // a modal dialog the test thread waits on it.
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits for a card to be the one shown. */
    public static void shows(Component card) throws Exception {
        await(card::isShowing);
    }

    /** The showing dialog with one of these titles. */
    public static JDialog dialog(String... titles) throws Exception {
        // One-element array so the lambda can hand the dialog back; the first showing match in
        // Window.getWindows order is taken.
        JDialog[] found = new JDialog[1];
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && Arrays.asList(titles).contains(((JDialog) w).getTitle())) {
                    found[0] = (JDialog) w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Answers the showing JOptionPane with one of these titles and returns its message. */
    public static String answer(int value, String... titles) throws Exception {
        JDialog d = dialog(titles);
        JOptionPane pane = find(d.getContentPane(), JOptionPane.class, null);
        String message = String.valueOf(pane.getMessage());
        // Setting the value closes a dialog built by JOptionPane's show methods, which return it
        // as the user's choice, e.g. OK_OPTION or YES_OPTION.
        SwingUtilities.invokeLater(() -> pane.setValue(value));
        // Waiting for the dialog to hide keeps a later dialog call from finding this same window
        // again.
        await(() -> !d.isShowing());
        return message;
    }

    /** Chooses the file in the showing file chooser titled title; null cancels it. */
    public static void choose(String title, File file) throws Exception {
        JDialog d = dialog(title);
        JFileChooser chooser = find(d.getContentPane(), JFileChooser.class, null);
        SwingUtilities.invokeLater(() -> {
            // A null file cancels, which the program sees as the user closing the chooser without
            // a choice.
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        await(() -> !d.isShowing());
    }

    /** Starts a flow from the menu, after choosing the key store type "1" (device) or "2" (PKCS#12 file). */
    public static void menu(String keyStoreType, String step) throws Exception {
        // Shown first so that the key-store buttons are visible before they are clicked.
        onEdt(() -> Main.mf.switchCardLayout("selectKeyStoreTypeCard"));
        click(find(Main.mf.getContentPane(), lorlaTix.panel.SelectKeyStoreTypePanel.class, null),
                keyStoreType.equals("1") ? "อุปกรณ์ (Token/HSM)" : "ไฟล์ PKCS12");
        shows(MainFrame.newCertPanel);
        // step is matched against the menu button's HTML text, e.g. <b>1.</b> for step 1.
        click(MainFrame.newCertPanel, step);
    }

    /** From the driver card to the token card, choosing the SoftHSM2 driver where none is found. */
    public static void throughDriver() throws Exception {
        shows(MainFrame.p11DriverPanel);
        AbstractButton next = find(MainFrame.p11DriverPanel, AbstractButton.class, "ถัดไป");
        // A disabled Next means no driver was found; the chooser is then given DRIVER, and the
        // test waits until Next is enabled.
        if (!next.isEnabled()) {
            click(MainFrame.p11DriverPanel, "กรุณาระบุไดร์เวอร์อุปกรณ์");
            choose("ระบุไฟล์ไดร์เวอร์อุปกรณ์ (Token/HSM)", DRIVER);
            await(next::isEnabled);
        }
        click(MainFrame.p11DriverPanel, "ถัดไป");
        shows(MainFrame.p11TokenPanel);
    }

    /** Chooses the initialised token (SoftHSM2 also lists a free one, with no serial number) and sends the PIN. */
    public static void submitToken(String pin) throws Exception {
        JList<?> tokens = find(MainFrame.p11TokenPanel, JList.class, null);
        // More than one entry is awaited because the free slot is listed beside the initialised
        // one.
        await(() -> tokens.getModel().getSize() > 1);
        onEdt(() -> {
            for (int i = 0; i < tokens.getModel().getSize(); i++) {
                // The free slot's entry ends in ": " with nothing after it; the loop does not stop
                // at a match, so the last other entry ends up selected.
                if (!tokens.getModel().getElementAt(i).toString().endsWith(": ")) {
                    tokens.setSelectedIndex(i);
                }
            }
            find(MainFrame.p11TokenPanel, JPasswordField.class, null).setText(pin);
        });
        // The submit button's label depends on Main.programState: key generation for "genKey",
        // certificate installation otherwise.
        click(MainFrame.p11TokenPanel, Main.programState.equals("genKey") ? "สร้างคู่กุญแจ" : "ติดตั้งใบรับรองฯ");
    }

    /** The initialised token's slot. */
    public static iaik.pkcs.pkcs11.Slot tokenSlot(iaik.pkcs.pkcs11.Slot[] slots) throws Exception {
        for (iaik.pkcs.pkcs11.Slot slot : slots) {
            // The free slot reports a blank serial number, which trim().isEmpty() skips; the first
            // slot with a serial is returned.
            if (!slot.getToken().getTokenInfo().getSerialNumber().trim().isEmpty()) {
                return slot;
            }
        }
        throw new AssertionError("no initialised token");
    }

    /** The CSR file as the program wrote it, with the character it inserts at index 4 of the body taken out. */
    public static CertificationRequest readCsr(File file) throws Exception {
        // Split at the first CRLF only: parts[0] is the header line, parts[1] everything after it,
        // footer included.
        String[] parts = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).split("\r\n", 2);
        assertTrue(parts[0].equals("-----BEGIN NEW CERTIFICATE REQUEST-----"));
        String body = parts[1].substring(0, 4) + parts[1].substring(5);
        // Everything from the footer on is dropped and all whitespace removed, leaving plain
        // Base64 of the DER request.
        body = body.substring(0, body.indexOf("-----END")).replaceAll("\\s", "");
        return CertificationRequest.getInstance(Base64.getDecoder().decode(body));
    }

    public static boolean verifies(CertificationRequest csr, PublicKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initVerify(key);
        // Checks the signature over the DER bytes of the request info with SHA-512 and RSA.
        signature.update(csr.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER));
        return signature.verify(csr.getSignature().getOctets());
    }

    /** A certificate for the key, issued by a test CA. */
    public static X509Certificate issue(PublicKey key, BigInteger serial) throws Exception {
        if (ca == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            ca = generator.generateKeyPair();
        }
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(serial));
        tbs.setIssuer(new X500Name("CN=Test CA"));
        tbs.setSubject(new X500Name("CN=Security User,O=Security,C=TH"));
        // Valid from one minute ago (60000 ms) to one day ahead (86400000 ms = 24 h), so the
        // certificate is already valid when issued despite small clock differences.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        // The algorithm inside the signed part must equal the outer one in the assembled
        // certificate, so both use the same identifier.
        tbs.setSignature(algorithm);
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(ca.getPrivate());
        signature.update(certificate.getEncoded(ASN1Encoding.DER));
        // An X.509 certificate is the SEQUENCE of the to-be-signed part, the algorithm and the
        // signature bits; parsing it through CertificateFactory yields a standard X509Certificate.
        byte[] der = new DERSequence(new ASN1Encodable[] {certificate, algorithm, new DERBitString(signature.sign())}).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
