/*
 * Installs an X.509 certificate read from a file onto a PKCS#11 token, working on a thread that
 * the constructor starts and showing progress in two labels. The worker logs in with the given
 * password and rejects the certificate if the token already holds one with the same serial number.
 * Otherwise it finds the RSA private key whose modulus and public exponent match the certificate's
 * public key, then imports the certificate under that key's label. A CKR_TEMPLATE_INCONSISTENT
 * error leads to one write of two Windows registry values, followed by a retry. After a successful
 * login, every outcome logs out, resets the shared panels held by MainFrame, switches the main
 * card layout and disposes the dialog frame.
 */
package lorlaTix.panel;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import lorlaTix.Main;
import lorlaTix.frame.MainFrame;
import lorlaTix.token.Token;

import org.apache.log4j.Logger;

/**
 * Panel that is also its own Runnable, so the install work in run() executes on a separate thread
 * rather than on the Swing event thread.
 */
public class P11InstallCertPanel extends javax.swing.JPanel implements Runnable {

    Logger Log = Logger.getLogger(this.getClass());
    /**
     * Holds the worker created and started in the constructor; nothing else in this class reads it
     * afterwards.
     */
    Thread installCertThread;
    /**
     * One-based index into slots, because run() reads slots[selectedSlot - 1].
     */
    int selectedSlot = 0;
    String password = null;
    Slot[] slots;

    /**
     * The components are built before the thread starts because run() writes to iconLabel and
     * textLabel as soon as it begins.
     */
    public P11InstallCertPanel(Slot[] slots, int selectedSlot, String password) {
        initComponents();
        this.selectedSlot = selectedSlot;
        this.password = password;
        this.slots = slots;
        installCertThread = new Thread(this);
        installCertThread.start();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        iconLabel = new javax.swing.JLabel();
        textLabel = new javax.swing.JLabel();

        iconLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        textLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        textLabel.setForeground(new java.awt.Color(102, 102, 102));
        textLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, both labels stretch to the panel width between container gaps, and the
        // icon label prefers at least 380 pixels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(iconLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(textLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically, the icon label is fixed at 150 pixels and the text label at 25, with extra
        // space going below them.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(iconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(textLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(33, Short.MAX_VALUE))
        );
    }

    private javax.swing.JLabel iconLabel;
    private javax.swing.JLabel textLabel;

    @Override
    public void run() {
        iconLabel.setIcon(new ImageIcon("./res/images/loading.gif"));
        textLabel.setText("กำลังติดตั้งใบรับรองอิเล็กทรอนิกส์");
        // Token session for the chosen slot; the finally block below logs it out.
        Token token = new Token(slots[selectedSlot - 1]);
        String authenPassResult = token.Authentication(password);

        // A null result from Authentication is treated as a successful login; any other value goes
        // to the wrong-password dialog, which skips logout and panel reset.
        if (authenPassResult == null) {
            try {
                // The certificate path comes from the shared certificate panel's text field, so
                // that panel must exist and hold a path before this thread runs.
                FileInputStream fis = new FileInputStream(MainFrame.p11CertPanel.certPathTextField.getText());
                X509Certificate Cert;
                try {
                    Cert = new X509Certificate(fis);
                } finally {
                    fis.close();
                }
                X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
                // Template with only the serial number set, so the search matches any certificate
                // object on the token with that serial; a null result means none exists and
                // installation can go ahead.
                certTemplate.getSerialNumber().setByteArrayValue(Cert.getSerialNumber().toByteArray());
                iaik.pkcs.pkcs11.objects.Object[] certObject = token.FindObject(certTemplate);
                if (certObject == null) {
                    // An empty RSA private key template matches every RSA private key, so this
                    // first search only checks that at least one key is present.
                    RSAPrivateKey searchTemplate = new RSAPrivateKey();
                    iaik.pkcs.pkcs11.objects.Object[] privateKeyObject = token.FindObject(searchTemplate);
                    if (privateKeyObject != null) {
                        RSAPublicKey Pk = (RSAPublicKey) Cert.getPublicKey();
                        // Reinterpret the modulus bits as a signed two's-complement number
                        BigInteger twoComplementModulus = new BigInteger(Pk.getModulus().toByteArray());
                        // Example: modulus 0xD0 (208) gives toByteArray {0x00, 0xD0}; subtracting
                        // one gives 207 (11001111), flipping bits 0 to 6 gives 176 (10110000), and
                        // the sign-and-magnitude step below yields -48, whose toByteArray is
                        // {0xD0}, the modulus bytes without the leading zero byte.
                        twoComplementModulus = twoComplementModulus.subtract(BigInteger.ONE);
                        for (int i = 0; i < twoComplementModulus.bitLength() - 1; i++) {
                            twoComplementModulus = twoComplementModulus.flipBit(i);
                        }
                        String SignNumericModulusStr = twoComplementModulus.toString(2);
                        String ModulusMagnitude = SignNumericModulusStr.substring(1);
                        char ModulusSign = SignNumericModulusStr.charAt(0);

                        BigInteger SignNumericModulus = new BigInteger(ModulusMagnitude, 2);
                        if (ModulusSign == '1') {
                            SignNumericModulus = SignNumericModulus.negate();
                        }
                        // The second search narrows the template to the certificate's modulus and
                        // public exponent; a null result means no stored key pairs with this
                        // certificate.
                        searchTemplate.getModulus().setByteArrayValue(SignNumericModulus.toByteArray());
                        searchTemplate.getPublicExponent().setByteArrayValue(Pk.getPublicExponent().toByteArray());
                        privateKeyObject = token.FindObject(searchTemplate);
                        if (privateKeyObject != null) {
                            // Only the first matching key is used, and its label becomes the alias
                            // that links the imported certificate to the key.
                            RSAPrivateKey RSAPrivatekey = (RSAPrivateKey) privateKeyObject[0];
                            String RSAPrivateKeyAlias = RSAPrivatekey.getLabel().toString();
                            // On CKR_TEMPLATE_INCONSISTENT, set the token registry values and retry the import once.
                            boolean shouldRetry=true;
                            boolean registryAdded=false;
                            // Only the first CKR_TEMPLATE_INCONSISTENT leads to another attempt, made
                            // after the registry values are written. Any other TokenException, or a
                            // second CKR_TEMPLATE_INCONSISTENT, leaves the loop and reaches the outer
                            // handler.
                            do{
                                try {
                                    token.ImportCertificate(RSAPrivateKeyAlias, true, Cert);
                                    shouldRetry=false;
                                } catch (TokenException e) {
                                    e.printStackTrace();
                                    // The error is recognised by its message text, compared
                                    // without regard to case; registryAdded stops a second
                                    // registry write and retry.
                                    if(!registryAdded && e.getMessage().equalsIgnoreCase("CKR_TEMPLATE_INCONSISTENT")){
                                        try
                                        {
                                            addTokenRegistry();
                                            registryAdded=true;
                                            shouldRetry=true;
                                        }
                                        catch( InterruptedException ie)
                                        {
                                            // If the registry step is interrupted, the original
                                            // TokenException is rethrown, while an IOException
                                            // from addTokenRegistry goes straight to the outer
                                            // IOException handler.
                                            throw e;
                                        }
                                    }else{
                                       throw e; 
                                    }
                                }
                            }while(shouldRetry);
                            // Reached only after an import returns without throwing; the status
                            // text, icon and log entry all report success before the information
                            // dialog blocks this thread.
                            textLabel.setText("ติดตั้งใบรับรองอิเล็กทรอนิกส์ในอุปกรณ์เสร็จสมบูรณ์");
                            iconLabel.setIcon(new ImageIcon("./res/images/loading.png"));
                            Log.info("ติดตั้งใบรับรองอิเล็กทรอนิกส์ในอุปกรณ์เสร็จสมบูรณ์");
                            JOptionPane.showMessageDialog(null, "ติดตั้งใบรับรองอิเล็กทรอนิกส์ในอุปกรณ์เสร็จสมบูรณ์", "ผลลัพธ์", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            Log.error("ใบรับรองอิเล็กทรอนิกส์ที่นำเข้าไม่สอดคล้องกับคู่กุญแจที่ถูกจัดเก็บอยู่ในอุปกรณ์");
                            JOptionPane.showMessageDialog(null, "ใบรับรองอิเล็กทรอนิกส์ที่นำเข้าไม่สอดคล้องกับคู่กุญแจที่ถูกจัดเก็บอยู่ในอุปกรณ์", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
                        }

                    } else {
                        Log.error("ไม่พบกุญแจส่วนตัวถูกจัดเก็บอยู่ภายในอุปกรณ์");
                        JOptionPane.showMessageDialog(null, "ไม่พบกุญแจส่วนตัวถูกจัดเก็บอยู่ในอุปกรณ์", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
                    }

                } else {
                    Log.error("ใบรับรองอิเล็กทรอนิกส์ถูกติดตั้งอยู่ในอุปกรณ์(Token/HSM) เรียบร้อยแล้ว");
                    JOptionPane.showMessageDialog(null, "ใบรับรองอิเล็กทรอนิกส์ถูกติดตั้งอยู่ในอุปกรณ์เรียบร้อยแล้ว", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
                }
            } catch (TokenException ex) {
                ex.printStackTrace();
                if (ex.getEncapsulatedException().getMessage().equalsIgnoreCase("iaik.pkcs.pkcs11.wrapper.PKCS11Exception: 0x81000001")) {
                    Log.error(ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);   
                } else {
                    Log.error(ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage(), ex);
                JOptionPane.showMessageDialog(null, ex.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage(), ex);
                JOptionPane.showMessageDialog(null, ex.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage(), ex);
                JOptionPane.showMessageDialog(null, ex.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage(), ex);
                JOptionPane.showMessageDialog(null, ex.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            } catch (CertificateException ex) {
                ex.printStackTrace();
                Log.error(ex.getMessage(), ex);
                JOptionPane.showMessageDialog(null, ex.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            } finally {
                token.LogoutSession();
                MainFrame.p11CertPanel.clearComponent();
                MainFrame.p11TokenPanel.clearPanelComponent();
                MainFrame.p11TokenPanel.stopTokenThread();
                // Only "NEW" and "REN" change the card; any other application type leaves the
                // current card shown.
                if (Main.applicationType.equals("NEW")) {
                    Main.mf.switchCardLayout("newCertPanelCard");
                } else if (Main.applicationType.equals("REN")) {
                    Main.mf.switchCardLayout("renewCertPanelCard");
                }
                closePanel();
            }
        } else {
            JOptionPane.showMessageDialog(null, "พาสเวิร์ดของอุปกรณ์ไม่ถูกต้อง", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            closePanel();
        }
    }
    
    /**
     * Writes two DWORD values under the vendor's General key, running each reg command in turn and
     * waiting for it to end so that both are in place before the retry.
     */
    private void addTokenRegistry() throws IOException, InterruptedException{
        // Add registry values in the 64-bit registry view.
        String cmd = "reg add \"HKEY_LOCAL_MACHINE\\SOFTWARE\\SafeNet\\Authentication\\SAC\\General\" /v \"TolerantX509Attributes\" /t REG_DWORD /d \"0x00000002\" /f /reg:64";
        // The /f switch makes reg overwrite an existing value without asking for confirmation.
        Process p = Runtime.getRuntime().exec(cmd);
        p.waitFor();

        cmd = "reg add \"HKEY_LOCAL_MACHINE\\SOFTWARE\\SafeNet\\Authentication\\SAC\\General\" /v \"ApiMode\" /t REG_DWORD /d \"0x00000002\" /f /reg:64";
        p = Runtime.getRuntime().exec(cmd);
        p.waitFor();
        // Pauses one second after both writes before control returns to the retry loop; an
        // interrupt here goes to the caller as InterruptedException.
        Thread.sleep(1000);
    }

    /**
     * Disposes the shared frame that JOptionPane uses as the parent of dialogs given a null owner,
     * which is the owner of every dialog in this class.
     */
    public void closePanel() {
        JOptionPane.getRootFrame().dispose();
    }
}
