/*
 * Shows a three-step panel for getting a certificate: create a key pair and CSR, open the
 * certificate web portal, and install the certificate. Steps 1 and 3 branch on the shared static
 * Main.keyStoreType. With "1" they move the main frame's card layout to the token-based panels and
 * refresh those panels' borders. With "2" they open a modal P12GenKeyPanel dialog or switch to the
 * key-and-certificate card. Each branch sets Main.programState to "genKey" or "installCert" before
 * acting. Step 2 probes the network with a short socket connect, then opens a browser at a URL
 * chosen from the properties.
 */
package lorlaTix.panel;

import java.awt.Desktop;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lorlaTix.Main;
import lorlaTix.frame.MainFrame;
import lorlaTix.properties.PropertiesManagement;

public class NewCertPanel extends JPanel {

    /** Creates new form NewCertPanel */
    public NewCertPanel() {
        // initComponents must run first because it creates the buttons that the icon calls below
        // use; calling setIcon before it would throw a NullPointerException.
        initComponents();

        // The icon paths are relative to the working directory, so the icons appear only when the
        // program starts from the folder holding res; ImageIcon does not throw for a missing file
        // and simply shows no image.
        genKeyButton.setIcon(new ImageIcon("./res/images/gen_key.png"));
        issueCertButton.setIcon(new ImageIcon("./res/images/issue_cert.png"));
        installCertButton.setIcon(new ImageIcon("./res/images/install_cert.png"));


    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All five components are created before any listener or layout code refers to them.
        genKeyButton = new javax.swing.JButton();
        issueCertButton = new javax.swing.JButton();
        installCertButton = new javax.swing.JButton();
        backLabel = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();

        genKeyButton.setFont(new java.awt.Font("Tahoma", 0, 14));
        // These are default labels; setButtonLabel later replaces the text of buttons 1 and 3
        // according to keyStoreType. HTML text lets Swing bold the step number and break lines
        // inside the fixed 300-pixel width.
        genKeyButton.setText("<html><b>1.</b> สร้างคู่กุญแจและไฟล์ CSR</html>");
        genKeyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genKeyButtonActionPerformed(evt);
            }
        });

        issueCertButton.setFont(new java.awt.Font("Tahoma", 0, 14));
        // The step 2 label is the same for every keystore type, and setButtonLabel never changes
        // it.
        issueCertButton.setText("<html><b>2.</b> รับไฟล์ใบรับรองอิเล็กทรอนิกส์<br><font size=3 color=#A0522D>(จากเว็บไซต์ www.cert-portal.example)</font></html>");
        issueCertButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                issueCertButtonActionPerformed(evt);
            }
        });

        installCertButton.setFont(new java.awt.Font("Tahoma", 0, 14));
        installCertButton.setText("<html><b>3.</b> ติดตั้ง<br>ใบรับรองอิเล็กทรอนิกส์&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</html>");
        installCertButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                installCertButtonActionPerformed(evt);
            }
        });

        backLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        backLabel.setText("<html><u>ย้อนกลับ</u></html>");
        // The underlined label acts as a link: a click returns to the keystore type card, and
        // hovering shows a hand cursor.
        backLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                backLabelMouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                backLabelMouseEntered(evt);
            }
        });

        // jLabel1 holds only a space and fills the right end of the bottom row opposite backLabel,
        // sharing a baseline with it in the vertical group.
        jLabel1.setText(" ");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Gaps that prefer 61 pixels but may range from 0 to Short.MAX_VALUE sit on both sides of
        // the 300-pixel buttons, so extra width is split evenly and the buttons stay centred; the
        // back link sits alone on the left of its own row.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 61, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                            .addComponent(genKeyButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 300, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(issueCertButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 300, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(installCertButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 300, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 61, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(backLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel1)))
                .addContainerGap())
        );
        // Vertically the buttons start 30 pixels down and are 110 pixels tall with 28-pixel gaps,
        // so the back row begins after 30+110+28+110+28+110 = 416 pixels.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(30, 30, 30)
                .addComponent(genKeyButton, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(28, 28, 28)
                .addComponent(issueCertButton, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(28, 28, 28)
                .addComponent(installCertButton, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(backLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Any keyStoreType other than "1" or "2" makes this handler do nothing, and programState is
     * left unchanged.
     */
    private void genKeyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_genKeyButtonActionPerformed

        if (Main.keyStoreType.equalsIgnoreCase("1")) {
            Main.programState = "genKey";
            // For a token keystore the main frame shows the driver card, and the token and driver
            // panels reached through it get their next button and title borders refreshed.
            Main.mf.switchCardLayout("driverPanelCard");
            MainFrame.p11TokenPanel.setNextButton();
            MainFrame.p11DriverPanel.setTitleBorder();
            MainFrame.p11TokenPanel.setTitleBorder();

        } else if (Main.keyStoreType.equalsIgnoreCase("2")) {
            Main.programState = "genKey";
            // A new P12GenKeyPanel is built on each click. The empty options array gives the
            // dialog no buttons, so it closes only from the window itself; a null parent centres
            // it on screen.
            P12GenKeyPanel p12GenKey = new P12GenKeyPanel();
            JOptionPane.showOptionDialog(null, p12GenKey, "สร้างไฟล์กุญแจส่วนตัวและไฟล์ CSR",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                    new Object[0],
                    null);
            // showOptionDialog blocks until the dialog is closed, so the key generation thread is
            // interrupted only after the user dismisses the panel; if generation has not finished,
            // the thread ends before any file is saved.
            p12GenKey.genKeyThread.interrupt();


        }

    }//GEN-LAST:event_genKeyButtonActionPerformed

    /**
     * Step 2: the connect call is used only as a reachability probe, and the browser opens its own
     * connection to the portal.
     */
    private void issueCertButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_issueCertButtonActionPerformed

        Socket s = null;
        try {

            PropertiesManagement prop = new PropertiesManagement();
            s = new Socket();
            // Host and port come from the url.test and url.test.port properties; a port value that
            // is not a number makes parseInt throw NumberFormatException.
            InetSocketAddress addr = new InetSocketAddress(prop.getProperties("url.test"), Integer.parseInt(prop.getProperties("url.test.port")));
            // The timeout is 3*1000 = 3000 milliseconds; going past it raises
            // SocketTimeoutException, which is handled below with the network message.
            s.connect(addr, 3*1000);

            String urlWCE;
            // Running numbers up to and including the separator use the production URL. For
            // example, with a separator of 500, "120" gives 120 <= 500 and url.wce.prod, while
            // "501" gives url.wce.test.
            if (Integer.parseInt(Main.appIDRunningNumber) <= Integer.parseInt(prop.getProperties("appIDRunningNumber.separator"))) {
                urlWCE = prop.getProperties("url.wce.prod");
            } else {
                urlWCE = prop.getProperties("url.wce.test");
            }

            URI uri = new URI(urlWCE);
            Desktop dt = Desktop.getDesktop();
            dt.browse(uri);
        } catch (IOException e) {
            e.printStackTrace();
            // An unresolved host, a timeout or a refused connection gets the network message; other
            // IOExceptions, such as a failed browse, are only printed to the stack trace.
            if (e instanceof UnknownHostException || e instanceof SocketTimeoutException || e instanceof ConnectException) {
                JOptionPane.showMessageDialog(null, "ไม่สามารถเชื่อมต่อเครื่อข่ายอินเทอร์เน็ตได้ กรุณาเชื่อมต่อเครือข่ายอินเทอร์เน็ตของท่าน",
                        "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            }
        } catch (URISyntaxException e) {
            // A malformed portal URL in the properties ends up here; it is only printed, and the
            // user sees no message.
            e.printStackTrace();
        }
        finally{
            try{
                // The probe socket is closed whether or not the connect succeeded, and any
                // exception from close is ignored.
                s.close();
            }catch(Exception e){}
        }
    }//GEN-LAST:event_issueCertButtonActionPerformed

    /**
     * Step 3 sets the same programState for both keystore types; only the target card and the
     * panels whose borders get refreshed differ.
     */
    private void installCertButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_installCertButtonActionPerformed

        if (Main.keyStoreType.equalsIgnoreCase("1")) {
            Main.programState = "installCert";
            // For a token keystore the certificate card is shown, and the token, driver and
            // certificate panels on that path get their borders refreshed.
            Main.mf.switchCardLayout("certPanelCard");
            MainFrame.p11TokenPanel.setNextButton();
            MainFrame.p11DriverPanel.setTitleBorder();
            MainFrame.p11TokenPanel.setTitleBorder();
            MainFrame.p11CertPanel.setTitleBorder();

        } else if (Main.keyStoreType.equalsIgnoreCase("2")) {
            Main.programState = "installCert";
            // For a file keystore the key-and-certificate card is shown, and its password panel's
            // border is refreshed as well.
            Main.mf.switchCardLayout("keyAndCertPanelCard");
            MainFrame.p12KeyAndCertPanel.setTitleBorder();
            MainFrame.p12PasswordPanel.setTitleBorder();
        }

    }//GEN-LAST:event_installCertButtonActionPerformed

    private void backLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_backLabelMouseClicked
        // Going back only switches the card; Main.programState keeps whatever value the last step
        // set.
        Main.mf.switchCardLayout("selectKeyStoreTypeCard");
    }//GEN-LAST:event_backLabelMouseClicked

    private void backLabelMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_backLabelMouseEntered
        // A component's cursor applies only while the pointer is over it, so there is no need to
        // reset it on exit.
        backLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
    }//GEN-LAST:event_backLabelMouseEntered

    /**
     * Relabels steps 1 and 3 to match the current keyStoreType. It must be called again after that
     * value changes, since the constructor's labels do not depend on it. The trailing &nbsp; runs
     * pad the text so the fixed-width buttons line up.
     */
    public void setButtonLabel(){
        if(Main.keyStoreType.equalsIgnoreCase("1")) {
            genKeyButton.setText("<html><b>1.</b> สร้างคู่กุญแจในอุปกรณ์และ&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br>ไฟล์ CSR</html>");
            installCertButton.setText("<html><b>3.</b> ติดตั้งใบรับรองฯในอุปกรณ์&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</html>");
        } else if(Main.keyStoreType.equalsIgnoreCase("2")){
            genKeyButton.setText("<html><b>1.</b> สร้างไฟล์กุญแจส่วนตัวและ&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br>ไฟล์ CSR</html>");
            installCertButton.setText("<html><b>3.</b> สร้างไฟล์ PKCS12 <br><font size=3 color=#A0522D>(จากไฟล์กุญแจส่วนตัวและไฟล์ใบรับรองฯ)</font></html>");
        } else {
            genKeyButton.setText("<html><b>1.</b> สร้างคู่กุญแจและไฟล์ CSR&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</html>");
            installCertButton.setText("<html><b>3.</b> ติดตั้งใบรับรองฯ&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</html>");
        }
    }

    /**
     * With visibility honoured by GroupLayout, a hidden backLabel takes no space, but jLabel1
     * keeps the bottom row in place.
     */
    public void setBackLabelVisible(boolean flag){
        backLabel.setVisible(flag);
    }



    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel backLabel;
    private javax.swing.JButton genKeyButton;
    private javax.swing.JButton installCertButton;
    private javax.swing.JButton issueCertButton;
    /**
     * A spacer label with no listeners, used only by the layout.
     */
    private javax.swing.JLabel jLabel1;
    // End of variables declaration//GEN-END:variables
}
