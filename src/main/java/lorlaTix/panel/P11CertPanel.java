/*
 * Holds the step where the user picks a certificate file (.crt or .cer) to install into a device,
 * before the driver step. Browse fills a read-only text field through BrowseFile and
 * ExtensionFileFilter. Back clears the field and returns to newCertPanelCard, while Next moves on
 * to driverPanelCard only when the field holds a path. The field keeps its path after this card is
 * left, so later steps can read it. setTitleBorder chooses the frame title from the shared values
 * in Main as they stand when it is called, so it has to be called after Main.keyStoreType and
 * Main.programState are set.
 */
package lorlaTix.panel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lorlaTix.Main;
import lorlaTix.file.BrowseFile;
import lorlaTix.file.ExtensionFileFilter;

/*********************************************************************
Panel ใช้เลือกไฟล์ใบรับรอง (.crt/.cer) ที่จะติดตั้งในอุปกรณ์ (Token/HSM)
*********************************************************************/
public class P11CertPanel extends JPanel {

   /**
    * Icons are loaded by paths relative to the working folder, so they show only when the program
    * starts from the folder that holds res; a missing file gives an empty icon, not an exception.
    */
   public P11CertPanel() {
      initComponents();
      certIconLabel.setIcon(new ImageIcon("./res/images/install_cert_big.png"));
      backButton.setIcon(new ImageIcon("./res/images/back.png"));
      nextButton.setIcon(new ImageIcon("./res/images/next.png"));
   }

   private void initComponents() {
      jPanel1 = new JPanel();
      certIconLabel = new JLabel();
      certTextLabel = new JLabel();
      certPathTextField = new JTextField();
      certBrowseButton = new JButton();
      backButton = new JButton();
      nextButton = new JButton();

      // This title is only the default; setTitleBorder replaces the whole border when the flow
      // calls for a step title.
      jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "ใบรับรองอิเล็กทรอนิกส์", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", Font.PLAIN, 14)));
      jPanel1.setPreferredSize(new Dimension(540, 299));
      certIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
      certTextLabel.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 16));
      certTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
      certTextLabel.setText("<html><center>เลือกไฟล์ใบรับรองอิเล็กทรอนิกส์ (.crt/.cer) <br>ที่ได้จากขั้นตอนที่ 2 \"รับไฟล์ใบรับรองอิเล็กทรอนิกส์\"</center></html>");
      // Not editable, so the path can only come from the Browse dialog or be emptied by
      // clearComponent.
      certPathTextField.setEditable(false);
      certPathTextField.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 12));

      certBrowseButton.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 14));
      certBrowseButton.setText("Browse");
      certBrowseButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            certBrowseButtonActionPerformed(evt);
         }
      });

      GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
      jPanel1.setLayout(jPanel1Layout);
      // The path field takes all the width left beside the Browse button, which is fixed at 85
      // pixels; the icon and text rows span the full width.
      jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
               .addContainerGap()
               .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                  .addComponent(certIconLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .addComponent(certTextLabel, GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                  .addGroup(jPanel1Layout.createSequentialGroup()
                     .addComponent(certPathTextField)
                     .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                     .addComponent(certBrowseButton, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)))
               .addContainerGap())
      );
      jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
               .addContainerGap()
               .addComponent(certIconLabel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(certTextLabel)
               .addGap(18, 18, 18)
               .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                  .addComponent(certPathTextField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                  .addComponent(certBrowseButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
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

      // The titled box sits on top, and a gap that can grow without limit pushes Back and Next to
      // the right edge.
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

   //===== Browse file
   private void certBrowseButtonActionPerformed(ActionEvent evt) {
      // The chooser opens in the folder the program was started from, with the certificate filter
      // offered beside "All Files".
      String filePath = new BrowseFile().getFilePath("เลือกไฟล์ใบรับรองอิเล็กทรอนิกส์",
                                                     new ExtensionFileFilter("Certificate(*.crt,*.cer)", new String[]{".crt", ".cer"}),
                                                     new File(System.getProperty("user.dir")),
                                                     "Choose");
      // A cancelled dialog returns null, and any path chosen earlier is then left in the field.
      if (filePath != null) {
         this.certPathTextField.setText(filePath);
      }
   }

   private void backButtonActionPerformed(ActionEvent evt) {
      // Clearing here means a later visit starts with an empty field, so Next refuses until a file
      // is chosen again.
      this.clearComponent();
      Main.mf.switchCardLayout("newCertPanelCard");
   }

   //===== Next button : ไปเลือกไดร์เวอร์อุปกรณ์
   private void nextButtonActionPerformed(ActionEvent evt) {
      // Only the length is tested: "C:\a.crt" (8 characters) passes, while an empty field (0)
      // shows the error; the file is neither opened nor checked for its extension here.
      if (this.certPathTextField.getText().length() > 4) {
         Main.mf.switchCardLayout("driverPanelCard");
      }
      else {
         JOptionPane.showMessageDialog(null, "กรุณาเลือกไฟล์ใบรับรอง", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
      }
   }

   public void clearComponent() {
      // setText(null) empties the field, so getText afterwards returns "" and Next sees length 0.
      this.certPathTextField.setText(null);
   }

   public void setTitleBorder() {
      // The step counter shows only for a new application stored on a device (keyStoreType "1")
      // while installing a certificate; all three tests ignore case, and the empty starting values
      // in Main match none of them.
      if (Main.applicationType.equalsIgnoreCase("NEW") && Main.keyStoreType.equalsIgnoreCase("1") && Main.programState.equalsIgnoreCase("installCert")) {
         this.jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "ติดตั้งใบรับรองฯในอุปกรณ์ : STEP 1 of 3", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", Font.PLAIN, 14)));
      }
      else {
         this.jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "ใบรับรองอิเล็กทรอนิกส์", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", Font.PLAIN, 14)));
      }
   }

   private JButton backButton;
   private JButton certBrowseButton;
   private JLabel certIconLabel;
   /**
    * This field is public so P11InstallCertPanel can read the chosen certificate path.
    */
   public JTextField certPathTextField;
   private JLabel certTextLabel;
   private JPanel jPanel1;
   private JButton nextButton;
}
