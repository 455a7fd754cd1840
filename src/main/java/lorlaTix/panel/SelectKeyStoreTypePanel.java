/*
 * Shows the key-store choice as two large buttons inside a titled, etched box: one for a device
 * (Token/HSM) and one for a PKCS#12 file. Either button stores a code in the shared static
 * Main.keyStoreType, "1" for the device and "2" for the file. It then has MainFrame.newCertPanel
 * relabel its buttons and asks Main.mf to show the card named "newCertPanelCard". Main.mf and
 * MainFrame.newCertPanel must therefore exist before a button is pressed, while the constructor
 * only builds components.
 */
package lorlaTix.panel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lorlaTix.Main;
import lorlaTix.frame.MainFrame;

/*********************************************************************
Panel แรก ใช้เลือกที่จัดเก็บกุญแจ : อุปกรณ์ (Token/HSM) หรือไฟล์ PKCS12
*********************************************************************/
public class SelectKeyStoreTypePanel extends JPanel {

   public SelectKeyStoreTypePanel() {
      initComponents();
   }

   /**
    * Builds the components and both GroupLayouts in one pass; the three fields it fills are used
    * only here and by the listeners it attaches.
    */
   private void initComponents() {
      jPanel1 = new JPanel();
      tokenButton = new JButton();
      p12Button = new JButton();

      jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "เลือกที่จัดเก็บกุญแจส่วนตัว", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", Font.PLAIN, 14)));

      tokenButton.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 14));
      // HTML text lets a label mix bold and plain parts; tests find these buttons by substrings of
      // this text, so rewording it breaks them.
      tokenButton.setText("<html><b>อุปกรณ์ (Token/HSM)</b></html>");
      tokenButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            tokenButtonActionPerformed(evt);
         }
      });

      p12Button.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 14));
      p12Button.setText("<html><b>ไฟล์ PKCS12</b> (ไฟล์กุญแจส่วนตัวและไฟล์ใบรับรองฯ)</html>");
      p12Button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            p12ButtonActionPerformed(evt);
         }
      });

      GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
      jPanel1.setLayout(jPanel1Layout);
      // Horizontally both buttons share one centred column 300 pixels wide, flanked by gaps that
      // prefer 61 pixels but may shrink to 0 or grow without limit, so the column stays centred as
      // the box widens.
      jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addGroup(jPanel1Layout.createSequentialGroup()
               .addGap(0, 61, Short.MAX_VALUE)
               .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                  .addComponent(tokenButton, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                  .addComponent(p12Button, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE))
               .addGap(0, 61, Short.MAX_VALUE))
      );
      // Vertically the buttons stack at 110 pixels each, with 30 above, 28 between and at least 30
      // below, giving a preferred content height of 30+110+28+110+30 = 308 pixels.
      jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
               .addGap(30, 30, 30)
               .addComponent(tokenButton, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
               .addGap(28, 28, 28)
               .addComponent(p12Button, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
               .addContainerGap(30, Short.MAX_VALUE))
      );

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      // The outer layout stretches the titled box across the panel's width within container gaps,
      // while the vertical group keeps it at its preferred height and leaves spare space below it.
      layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup().addContainerGap()
               .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
               .addContainerGap())
      );
      layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup().addContainerGap()
               .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
   }

   private void tokenButtonActionPerformed(ActionEvent evt) {
      // Code "1" marks the device store; with it the menu shows device-worded step buttons.
      selectKeyStoreType("1");
   }

   private void p12ButtonActionPerformed(ActionEvent evt) {
      selectKeyStoreType("2");
   }

   // The menu's labels follow keyStoreType, so they are set again before its card is shown.
   private void selectKeyStoreType(String keyStoreType) {
      // Stored as a String code in a static field, so it stays in effect for every later card
      // until a button here is pressed again.
      Main.keyStoreType = keyStoreType;
      MainFrame.newCertPanel.setButtonLabel();
      Main.mf.switchCardLayout("newCertPanelCard");
   }

   private JPanel jPanel1;
   private JButton p12Button;
   private JButton tokenButton;
}
