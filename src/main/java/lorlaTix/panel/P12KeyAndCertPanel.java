/*
 * Builds a wizard step where the user picks a private key file and a certificate file. Each file
 * has a Browse button that opens a filtered file chooser starting in the working directory and
 * writes the chosen path into a read-only text field. The two path fields are the panel's shared
 * state: the browse handlers fill them, clearComponent empties them, and the Next handler checks
 * both before passing the card name passwordPanelCard to Main.mf.switchCardLayout. Back clears
 * both fields and then switches to newCertPanelCard. setTitleBorder replaces the group box title
 * based on three static values in Main.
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
Panel ใช้เลือกไฟล์กุญแจส่วนตัว (.key) และไฟล์ใบรับรอง (.crt/.cer)
*********************************************************************/
public class P12KeyAndCertPanel extends JPanel {

   //===== Constructor
   public P12KeyAndCertPanel() {
      // initComponents must run first because it creates the labels and buttons whose icons are
      // set next; setting the icons before it would hit null fields. The icon paths are relative
      // to the working directory, and ImageIcon does not throw for a missing file; it just has no
      // image.
      initComponents();
      keyIconLabel.setIcon(new ImageIcon("./res/images/gen_key_big.png"));
      certIconLabel.setIcon(new ImageIcon("./res/images/install_cert_big.png"));
      backButton.setIcon(new ImageIcon("./res/images/back.png"));
      nextButton.setIcon(new ImageIcon("./res/images/next.png"));
   }

   /**
    * Creates every component, wires each button to its handler method, and lays out two nested
    * GroupLayouts: the titled inner panel jPanel1 holding the key and certificate rows, and the
    * outer panel holding jPanel1 above the Back and Next buttons.
    */
   private void initComponents() {
      jPanel1 = new JPanel();
      keyPathTextField = new JTextField();
      keyBrowseButton = new JButton();
      keyTextLabel = new JLabel();
      keyIconLabel = new JLabel();
      certIconLabel = new JLabel();
      certTextLabel = new JLabel();
      certPathTextField = new JTextField();
      certBrowseButton = new JButton();
      backButton = new JButton();
      nextButton = new JButton();
      // This first title carries a step counter, but setTitleBorder replaces the whole border, so
      // whatever is set here is overwritten once that method runs.
      jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "กุญแจส่วนตัวและใบรับรองอิเล็กทรอนิกส์ : STEP (1/2)", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", Font.PLAIN, 14)));
      jPanel1.setPreferredSize(new Dimension(540, 299));
      // Not editable, so the path can only come from the Browse chooser and cannot be typed in by
      // hand.
      keyPathTextField.setEditable(false);
      keyPathTextField.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 12));

      keyBrowseButton.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 14));
      keyBrowseButton.setText("Browse");
      keyBrowseButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        keyBrowseButtonActionPerformed(evt);
      }
      });

      keyTextLabel.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 16));
      keyTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
      keyTextLabel.setText("<html><center>เลือกไฟล์กุญแจส่วนตัว (.key) <br>ที่ได้จากขั้นตอนที่ 1 \"สร้างไฟล์กุญแจส่วนตัวและไฟล์ CSR\"</center></html>");
      keyIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
      certIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
      certTextLabel.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 16));
      certTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
      certTextLabel.setText("<html><center>เลือกไฟล์ใบรับรองอิเล็กทรอนิกส์ (.crt) <br>ที่ได้จากขั้นตอนที่ 2 \"รับไฟล์ใบรับรองอิเล็กทรอนิกส์\"</center></html>");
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
      // Horizontally, every row shares one leading column between container gaps. The path fields
      // stretch while each Browse button is fixed at 85 pixels, and the text labels default to 508
      // pixels wide but may grow.
      jPanel1Layout.setHorizontalGroup(
    		  jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(jPanel1Layout.createSequentialGroup()
            		  .addContainerGap()
            		  .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            				  .addGroup(jPanel1Layout.createSequentialGroup()
                              .addComponent(keyPathTextField)
                              .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                              .addComponent(keyBrowseButton, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE))
                              .addComponent(keyIconLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                              .addComponent(keyTextLabel, GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                              .addComponent(certIconLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                              .addComponent(certTextLabel, GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                              .addGroup(jPanel1Layout.createSequentialGroup()
                      .addComponent(certPathTextField)
                      .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                      .addComponent(certBrowseButton, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)))
                      .addContainerGap())
      );
      // Vertically, the key icon is fixed at 130 pixels, then come its label, an 18-pixel gap, and
      // the key path row, where field and button are both 25 pixels high and baseline aligned. The
      // certificate block repeats the same pattern, and the closing gap is at least 23 pixels but
      // can grow.
      jPanel1Layout.setVerticalGroup(
    		  jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
            		  .addContainerGap()
            		  .addComponent(keyIconLabel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                      .addComponent(keyTextLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                      .addGap(18, 18, 18)
                      .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                      .addComponent(keyPathTextField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                      .addComponent(keyBrowseButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                      .addGap(18, 18, 18)
                      .addComponent(certIconLabel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                      .addComponent(certTextLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                      .addGap(18, 18, 18)
                      .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                      .addComponent(certPathTextField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                      .addComponent(certBrowseButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                      .addContainerGap(23, Short.MAX_VALUE))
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
      // Places the text before the icon, so the icon appears to the right of the word.
      nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
      nextButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            nextButtonActionPerformed(evt);
         }
      });

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      // The gap with zero minimum and unlimited maximum pushes Back and Next to the right edge, 18
      // pixels apart, below the stretching jPanel1.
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
      // jPanel1 is held at 515 pixels tall here regardless of its own preferred size, and both
      // buttons are 40 pixels high.
      layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup().addContainerGap()
            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 515, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
            .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
            .addContainerGap(19, Short.MAX_VALUE))
      );
   }

   //===== Browse file
   private void keyBrowseButtonActionPerformed(ActionEvent evt) {
      // Opens a chooser filtered to the .key extension, starting in the directory named by the
      // user.dir system property, which is the process working directory.
      String filePath = new BrowseFile().getFilePath("เลือกไฟล์กุญแจส่วนตัว",
                                                     new ExtensionFileFilter("Private Key(*.key)", new String[]{".key"}),
                                                     new File(System.getProperty("user.dir")),
                                                     "Choose");
      // Only a non-null result replaces the field, so a null return keeps whatever path was chosen
      // before.
      if (filePath != null) {
         this.keyPathTextField.setText(filePath);
      }
   }
   private void certBrowseButtonActionPerformed(ActionEvent evt) {
      // Same flow as the key chooser, but the filter accepts either .crt or .cer.
      String filePath = new BrowseFile().getFilePath("เลือกไฟล์ใบรับรองอิเล็กทรอนิกส์",
                                                     new ExtensionFileFilter("Certificate(*.crt,*.cer)", new String[]{".crt", ".cer"}),
                                                     new File(System.getProperty("user.dir")),
                                                     "Choose");
      if (filePath != null) {
         this.certPathTextField.setText(filePath);
      }
   }

   private void backButtonActionPerformed(ActionEvent evt) {
      // Clearing before switching means the next visit to this card shows empty fields, and Next
      // rejects until both files are picked again.
      this.clearComponent();
      Main.mf.switchCardLayout("newCertPanelCard");
   }

   //===== Next button
   private void nextButtonActionPerformed(ActionEvent evt) {
         //==== ตรวจสอบไฟล์ key
         if (this.keyPathTextField.getText().length() > 4) {
            //==== ตรวจสอบไฟล์ cert
            if (this.certPathTextField.getText().length() > 4) {
               // Reached only when both field lengths exceed 4 characters. An empty field (length
               // 0 after clearComponent) fails, while a path such as a.key (5 characters) passes.
               // The check looks only at length.
               Main.mf.switchCardLayout("passwordPanelCard");
            }
            else {
               // The key path passed but the certificate path did not. A null parent makes
               // JOptionPane use a default frame instead of this panel.
               JOptionPane.showMessageDialog(null, "กรุณาเลือกไฟล์ใบรับรอง", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            }
         }
         else {
            // The key field is checked first, so when both fields are empty only this key error
            // appears. The certificate error shows up only after a key path is chosen.
            JOptionPane.showMessageDialog(null, "กรุณาเลือกไฟล์กุญแจส่วนตัว" , "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
         }
   }

   /**
    * setText(null) empties the field, so getText then returns an empty string and the Next length
    * check fails for both paths. It is public, so code outside the panel can reset it.
    */
   public void clearComponent() {
      this.keyPathTextField.setText(null);
      this.certPathTextField.setText(null);
   }

   /**
    * Picks the PKCS12 title only when all three Main values match, ignoring case: applicationType
    * NEW, keyStoreType 2 and programState installCert. Any other combination gets the generic
    * title without a step counter.
    */
   public void setTitleBorder() {
      if (Main.applicationType.equalsIgnoreCase("NEW") && Main.keyStoreType.equalsIgnoreCase("2") && Main.programState.equalsIgnoreCase("installCert")) {
         this.jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "สร้างไฟล์ PKCS12 : STEP 1 of 2", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", Font.PLAIN, 14)));
      }
      else {
         this.jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "กุญแจส่วนตัวและใบรับรองอิเล็กทรอนิกส์", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", Font.PLAIN, 14)));
      }
   }

   private JButton backButton;
   private JButton certBrowseButton;
   private JLabel certIconLabel;
   /**
    * Public, so the selected certificate path can be read from outside this panel.
    */
   public JTextField certPathTextField;
   private JLabel certTextLabel;
   private JPanel jPanel1;
   private JButton keyBrowseButton;
   /**
    * Public, so the selected private key path can be read from outside this panel.
    */
   public JTextField keyPathTextField;
   private JLabel keyTextLabel;
   private JLabel keyIconLabel;
   private JButton nextButton;
}
