/*
 * Generates a key pair on a background thread started by the constructor, then asks for a folder
 * and writes the private key to a .key file and a certificate request to a .csr file in it. The
 * key size and the CN, O and C name values come from PropertiesManagement. The two labels show
 * progress, and dialogs report the outcome or an error. Whether it succeeds, fails or is
 * cancelled, run ends in closePanel, which disposes the shared option-pane frame and stops the
 * worker thread.
 */
package lorlaTix.panel;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import javax.security.auth.x500.X500Principal;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import lorlaTix.Main;
import lorlaTix.dateAndTime.DateAndTime;
import lorlaTix.file.BrowseFile;
import lorlaTix.keyPair.Generator;
import lorlaTix.keyPair.SaveToFile;
import lorlaTix.pkcs10.CSRGenerator;
import lorlaTix.properties.PropertiesManagement;

import org.apache.log4j.Logger;

import sun.security.x509.X500Name;

/**
 * แผงสำหรับสร้าง {@link KeyPair} บันทึกกุญแจส่วนตัวลงไฟล์ .key และสร้างไฟล์ CSR (.csr)
 * ตามค่าใน {@link PropertiesManagement} การทำงานทั้งหมดอยู่ใน thread แยก
 */
public class P12GenKeyPanel extends javax.swing.JPanel implements Runnable {
    
    
    /**
     * Per-class log4j logger; run logs the save folder on success and each caught exception with
     * its stack trace.
     */
    Logger Log = Logger.getLogger(getClass());
    
    /**
     * Worker thread that executes run; closePanel reads it to stop that same thread.
     */
    Thread genKeyThread;
    
    public P12GenKeyPanel() {
        initComponents();
        
        // The field is assigned before start, so it is already set when run reaches closePanel in
        // its finally block.
        genKeyThread = new Thread(this);
        genKeyThread.start();
        
    }
    
    @Override
    public void run() {
        
        // Relative image paths resolve against the process working directory, so the icons only
        // load when the program starts from the folder holding res/.
        iconLabel.setIcon(new javax.swing.ImageIcon("./res/images/loading.gif"));
        textLabel.setText("กำลังสร้างไฟล์กุญแจส่วนตัวและไฟล์ CSR");
        
        try {
            
            PropertiesManagement prop = new PropertiesManagement();
            // A missing or non-numeric keySize makes parseInt throw NumberFormatException, which
            // none of the catch blocks handle; only the finally block runs.
            int keySize = Integer.parseInt(prop.getProperties("keySize"));
            
            /*
             * สร้าง keyPair
             */
            Generator generator = new Generator();
            // Blocks until the pair is ready; the interrupt check below runs only after this
            // returns.
            KeyPair keyPair = generator.generateKeyPair(keySize);
            // The dialog was closed while the key pair was being made: nothing is saved.
            if (Thread.currentThread().isInterrupted()) {
                // Returning still passes through finally, so closePanel runs here too.
                return;
            }
            
            textLabel.setText("บันทึกไฟล์กุญแจส่วนตัวและไฟล์ CSR");
            iconLabel.setIcon(new javax.swing.ImageIcon("./res/images/loading.png"));
            
            /*
             * เลือกที่บันทึกไฟล์ private key และไฟล์ CSR
             */
            boolean isDone = false;
            // Repeats the folder prompt until the files are saved or the user confirms giving up.
            do {
                BrowseFile browseFile = new BrowseFile();
                // The chooser opens in the user.dir folder; a null result is handled as no folder
                // chosen.
                String filePath = browseFile.getDirectory("ระบุที่อยู่สำหรับบันทึกไฟล์กุญแจส่วนตัวและไฟล์ CSR", new File(System.getProperty("user.dir")), "Choose");
                if (filePath != null) {
                    
                    /*
                     * บันทึก Private Key ลงในไฟล์
                     */
                    SaveToFile saveToFile = new SaveToFile();
                    // The name is applicationID, an underscore, then a yyMMddHHmmss timestamp,
                    // e.g. "<id>_250314093005.key". The .csr name takes the same timestamp.
                    String fileTime = DateAndTime.getCurrentTime("yyMMddHHmmss");
                    String keyFileName = Main.applicationID + "_" + fileTime + ".key";
                    // Only the private half is written to the .key file; the whole pair goes to
                    // genCSRFile below.
                    saveToFile.savePrivateKeyToFile(keyPair.getPrivate(), filePath, keyFileName);
                    
                    /*
                     * สร้าง CSR File
                     */
                    CSRGenerator csrGenerator = new CSRGenerator();
                    
                    String CN = prop.getProperties("csr.cn");
                    String O = prop.getProperties("csr.o");
                    String C = prop.getProperties("csr.c");
                    // Values are joined without escaping, so each must be a plain name value:
                    // csr.cn=a, csr.o=b, csr.c=TH gives "CN=a,O=b,C=TH".
                    X500Principal principal =
                        new X500Principal("CN=" + CN + ",O=" + O + ",C=" + C);
                    // Passes the DER encoding of the parsed principal to X500Name, so both hold
                    // the same name.
                    X500Name x500Name = new X500Name(principal.getEncoded());
                    byte[] certReq = csrGenerator.genCSRFile(keyPair, x500Name);
                    String csrFileName =
                        Main.applicationID + "_" + fileTime + ".csr";
                    // Unlike the .key file, the CSR path is built here by joining the folder and
                    // name with the platform separator.
                    CSRGenerator.writeCSRFile(certReq, filePath + File.separator + csrFileName);
                    
                    textLabel.setText("สร้างไฟล์กุญแจส่วนตัวและไฟล์ CSR เสร็จสมบูรณ์");
                    
                    Log.info("สร้างไฟล์กุญแจส่วนตัวและไฟล์ CSR เสร็จสมบูรณ์ (ไฟล์ถูกบันทึกที่ : " + filePath + ")");
                    
                    JOptionPane.showMessageDialog(
                        null,
                        "<html>บันทึกไฟล์กุญแจส่วนตัวและไฟล์ CSR บนเครื่องคอมพิวเตอร์ของท่านเสร็จสมบูรณ์แล้ว(จบขั้นตอนที่ 1)<br>โปรดเก็บรักษาไฟล์ CSR เพื่อนำไปใช้ในขั้นตอนรับไฟล์ใบรับรองอิเล็กทรอนิกส์(ขั้นตอนที่ 2)</html>",
                        "ผลลัพธ์", JOptionPane.INFORMATION_MESSAGE);
                    // Success ends the loop after the user has closed the result dialog.
                    isDone = true;
                } else if (JOptionPane
                    .showConfirmDialog(
                        null,
                        "ท่านจำเป็นต้องใช้ไฟล์กุญแจส่วนตัวและไฟล์ CSR ในขั้นตอนต่อไป ท่านยืนยันที่จะไม่บันทึกไฟล์กุญแจส่วนตัวและไฟล์ CSR นี้ใช่หรือไม่ ?",
                        "ยืนยัน", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                    // Answering No means the user does want to save, so the chooser opens again.
                    isDone = false;
                } else {
                    // Reached on Yes and also when the confirm dialog is closed, because that
                    // returns CLOSED_OPTION rather than NO_OPTION; the key pair is then discarded.
                    JOptionPane
                        .showMessageDialog(
                            null,
                            "ไฟล์กุญแจส่วนตัวและไฟล์ CSR ไม่ได้ถูกจัดเก็บ กรุณาสร้างกุญแจส่วนตัวและไฟล์ CSR ใหม่อีกครั้ง",
                            "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
                    isDone = true;
                }
            } while (isDone == false);
            
        } catch (NoSuchAlgorithmException e) {
            // Each of the five catch blocks does the same three steps, printing the trace, logging
            // it and showing the message, before finally closes the panel.
            e.printStackTrace();
            Log.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            e.printStackTrace();
            Log.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Log.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } catch (SignatureException e) {
            e.printStackTrace();
            Log.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } catch (CertificateException e) {
            e.printStackTrace();
            Log.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } finally {
            closePanel();
        }
        
    }
    
    /**
     * Disposes the frame JOptionPane uses for dialogs with a null parent, then stops genKeyThread.
     * When called from run, stop ends the calling thread itself, so the dispose has to come first
     * to take effect.
     */
    public void closePanel() {
        JOptionPane.getRootFrame().dispose();
        genKeyThread.stop();
    }
    
    /**
     * The icon label keeps a fixed height of 150 and the text label 25; both stretch to the panel
     * width from a preferred width of 380, and the bottom gap starts at 33 and absorbs extra
     * height.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        textLabel = new JLabel();
        iconLabel = new JLabel();

        textLabel.setFont(new Font("Tahoma", 0, 14));
        textLabel.setForeground(new Color(102, 102, 102));
        textLabel.setHorizontalAlignment(SwingConstants.CENTER);

        iconLabel.setHorizontalAlignment(SwingConstants.CENTER);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(iconLabel, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(textLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(iconLabel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(textLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(33, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel iconLabel;
    /**
     * Updated from the worker thread in run to show the current step.
     */
    private javax.swing.JLabel textLabel;
    // End of variables declaration//GEN-END:variables
    
}
