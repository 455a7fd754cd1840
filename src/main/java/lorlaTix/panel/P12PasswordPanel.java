/*
 * Holds the step where the user sets the password for a PKCS#12 file, typing it twice. Next checks
 * that the first field is not empty and that both fields match, then opens a dialog without
 * buttons holding a new P12InstallCertPanel, which does the work and reads the password from
 * passwordField1. Back returns to keyAndCertPanelCard and leaves both fields filled; only
 * clearComponent, called from outside, empties them. setTitleBorder reads the shared values in
 * Main as they stand when it is called.
 */
package lorlaTix.panel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lorlaTix.Main;

/*********************************************************************
Panel ใช้ตั้งรหัสผ่านของไฟล์ PKCS12 (ใส่สองครั้ง)
*********************************************************************/
public class P12PasswordPanel extends JPanel {

   /**
    * Icon paths are relative to the working folder; a missing file leaves the button without an
    * icon and raises no error.
    */
   public P12PasswordPanel() {
      initComponents();
      backButton.setIcon(new ImageIcon("./res/images/back.png"));
      nextButton.setIcon(new ImageIcon("./res/images/next.png"));
   }

   private void initComponents() {
      jPanel1 = new JPanel();
      passwordLabel1 = new JLabel();
      passwordField1 = new JPasswordField();
      passwordLabel2 = new JLabel();
      passwordField2 = new JPasswordField();
      backButton = new JButton();
      nextButton = new JButton();

      // Default title only; setTitleBorder replaces the whole border with the step title when the
      // flow calls for it.
      jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "รหัสผ่านของไฟล์ PKCS12", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", Font.PLAIN, 14)));
      jPanel1.setPreferredSize(new Dimension(540, 299));
      passwordLabel1.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 16));
      passwordLabel1.setText("รหัสผ่าน");
      passwordField1.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 14));
      passwordLabel2.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 16));
      passwordLabel2.setText("ยืนยันรหัสผ่าน");
      passwordField2.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 14));

      GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
      jPanel1.setLayout(jPanel1Layout);
      // The labels share one column and the fields another, so both fields start at the same x
      // whatever the widths of the label texts.
      jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
               .addContainerGap()
               .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                  .addComponent(passwordLabel1)
                  .addComponent(passwordLabel2))
               .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
               .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                  .addComponent(passwordField1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                  .addComponent(passwordField2, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
               .addContainerGap())
      );
      // Each label sits on its field's baseline, with a fixed 30-pixel gap above the first row and
      // 18 pixels between the two rows.
      jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
               .addGap(30, 30, 30)
               .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                  .addComponent(passwordLabel1)
                  .addComponent(passwordField1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
               .addGap(18, 18, 18)
               .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                  .addComponent(passwordLabel2)
                  .addComponent(passwordField2, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
               .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );

      backButton.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 14));
      backButton.setText("ย้อนกลับ");
      backButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            backButtonActionPerformed(evt);
         }
      });

      nextButton.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 14));
      nextButton.setText("ถัดไป");
      // Text is placed before the icon, so the arrow image sits on the right side of the button.
      nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
      nextButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            nextButtonActionPerformed(evt);
         }
      });

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup().addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
               .addGap(0, 0, Short.MAX_VALUE)
               .addComponent(backButton)
               .addGap(18, 18, 18)
               .addComponent(nextButton)))
            .addContainerGap())
      );
      layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup().addContainerGap()
            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
            .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
            .addContainerGap(19, Short.MAX_VALUE))
      );
   }

   private void backButtonActionPerformed(ActionEvent evt) {
      // Both typed passwords are kept, so coming back to this card shows the fields still filled.
      Main.mf.switchCardLayout("keyAndCertPanelCard");
   }

   //===== Next button : สร้างไฟล์ PKCS12
   private void nextButtonActionPerformed(ActionEvent evt) {
      // Only the first field is tested for emptiness; an empty second field is caught by the match
      // test instead, e.g. "abc" against "" is reported as a mismatch.
      if (this.passwordField1.getPassword().length == 0) {
         JOptionPane.showMessageDialog(null, "กรุณาใส่รหัสผ่าน", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
      }
      else if (!Arrays.equals(this.passwordField1.getPassword(), this.passwordField2.getPassword())) {
         JOptionPane.showMessageDialog(null, "รหัสผ่านทั้งสองช่องไม่ตรงกัน", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
      }
      else {
         // P12InstallCertPanel works on its own thread and closes this dialog when it ends; closed
         // earlier, the thread is interrupted and ends before the file is saved.
         P12InstallCertPanel p12InstallCert = new P12InstallCertPanel();
         // With an empty options array the dialog has no buttons, and this call blocks until the
         // dialog window is closed.
         JOptionPane.showOptionDialog(null, p12InstallCert, "สร้างไฟล์ PKCS12",
                 JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                 new Object[0],
                 null);
         // Runs once the dialog is gone, whether the work finished or the user closed the window;
         // interrupting a thread that has already ended has no effect.
         p12InstallCert.installCertThread.interrupt();
      }
   }

   public void clearComponent() {
      // setText(null) empties each field, so getPassword then returns a zero-length array, which
      // Next reports as a missing password.
      this.passwordField1.setText(null);
      this.passwordField2.setText(null);
   }

   public void setTitleBorder() {
      // The step counter shows only for a new application kept in a file (keyStoreType "2") while
      // installing a certificate; the tests ignore case, and any other mix gets the plain title.
      if (Main.applicationType.equalsIgnoreCase("NEW") && Main.keyStoreType.equalsIgnoreCase("2") && Main.programState.equalsIgnoreCase("installCert")) {
         this.jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "สร้างไฟล์ PKCS12 : STEP 2 of 2", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", Font.PLAIN, 14)));
      }
      else {
         this.jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "รหัสผ่านของไฟล์ PKCS12", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", Font.PLAIN, 14)));
      }
   }

   private JButton backButton;
   private JButton nextButton;
   private JPanel jPanel1;
   /**
    * This field is public so P12InstallCertPanel can read the password.
    */
   public JPasswordField passwordField1;
   private JPasswordField passwordField2;
   private JLabel passwordLabel1;
   private JLabel passwordLabel2;
}
