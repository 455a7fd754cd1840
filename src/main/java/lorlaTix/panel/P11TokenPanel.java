/*
 * Holds the device step. It lists the tokens found through the driver environment kept by
 * MainFrame.p11DriverPanel, takes the PIN, and passes the chosen slot and PIN to a key-generation
 * or certificate-install dialog, chosen by Main.programState. OnInsertToken fills slots and the
 * list model together, so list index i always names slots[i]. The polling thread calls
 * OnInsertToken whenever the driver environment reports a change, which means
 * MainFrame.p11DriverPanel.tokenEnv must be set before startTokenThread is called. Back stops the
 * polling.
 */
package lorlaTix.panel;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lorlaTix.Main;
import lorlaTix.frame.MainFrame;

import org.apache.log4j.Logger;

/**
 * Lists the tokens of the driver chosen on P11DriverPanel and takes the PIN. A thread watches for
 * tokens coming and going while the card is shown.
 */
public class P11TokenPanel extends JPanel implements Runnable {

    Logger Log = Logger.getLogger(this.getClass());
    /**
     * The current polling thread, replaced by each startTokenThread call; it is never set back to
     * null.
     */
    Thread tokenThread;
    /**
     * Slots from the last OnInsertToken call, in the same order as the list rows; null before the
     * first read and an empty array when no token is found.
     */
    Slot[] slots;
    /**
     * Final, so the same model backs tokenList across visits; clearPanelComponent and
     * OnInsertToken empty it in place.
     */
    private final DefaultListModel<String> tokenListModel = new DefaultListModel<String>();

    public P11TokenPanel() {
        initComponents();
        backButton.setIcon(new ImageIcon("./res/images/back.png"));
        nextButton.setIcon(new ImageIcon("./res/images/next.png"));
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        tokenTextLabel = new JLabel();
        tokenScrollPane = new JScrollPane();
        tokenList = new JList<String>(tokenListModel);
        pinLabel = new JLabel();
        pinPasswordField = new JPasswordField();
        backButton = new JButton();
        nextButton = new JButton();

        jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "อุปกรณ์ (Token/HSM)", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 14))); // NOI18N
        jPanel1.setPreferredSize(new Dimension(540, 299));
        tokenTextLabel.setFont(new Font("Tahoma", 0, 16)); // NOI18N
        tokenTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
        tokenList.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        // Single selection, so getSelectedIndex gives one token's row, or -1 when none is chosen.
        tokenList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tokenScrollPane.setViewportView(tokenList);
        pinLabel.setFont(new Font("Tahoma", 0, 16)); // NOI18N
        pinLabel.setText("รหัสผ่านของอุปกรณ์ (PIN)");
        pinPasswordField.setFont(new Font("Tahoma", 0, 14)); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tokenTextLabel, GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                    .addComponent(tokenScrollPane, GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(pinLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(pinPasswordField, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tokenTextLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tokenScrollPane, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(pinLabel)
                    .addComponent(pinPasswordField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        backButton.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        backButton.setText("ย้อนกลับ");
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                backButtonActionPerformed(evt);
            }
        });

        nextButton.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        nextButton.setText("ถัดไป");
        nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(backButton)
                        .addGap(18, 18, 18)
                        .addComponent(nextButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                    .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18))
        );
    }

    private void backButtonActionPerformed(ActionEvent evt) {
        // Stopping the poller first means it no longer re-reads the driver after the user leaves
        // this card; the interrupt ends its sleep or its next loop test.
        stopTokenThread();
        Main.mf.switchCardLayout("driverPanelCard");
    }

    /**
     * The chosen token's slot is passed 1-based, as P11GenKeyPanel and P11InstallCertPanel read
     * slots[selectedSlot - 1]; they close the dialog and switch cards themselves.
     */
    private void nextButtonActionPerformed(ActionEvent evt) {
        // -1 when no row is chosen, e.g. after OnInsertToken found no token and left the list
        // empty.
        int selectedToken = tokenList.getSelectedIndex();
        String password = new String(pinPasswordField.getPassword());
        // The token is checked before the PIN, and neither dialog opens until both pass; when
        // programState is neither "genKey" nor "installCert", Next does nothing.
        if (selectedToken < 0) {
            JOptionPane.showMessageDialog(null, "กรุณาเลือกอุปกรณ์ (Token/HSM)", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } else if (password.length() == 0) {
            JOptionPane.showMessageDialog(null, "กรุณาใส่รหัสผ่านของอุปกรณ์", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } else if (Main.programState.equals("genKey")) {
            // An empty options array gives a dialog without buttons, and showOptionDialog blocks
            // this handler until the dialog is closed; list row 0 is passed as slot number 1.
            JOptionPane.showOptionDialog(null, new P11GenKeyPanel(slots, selectedToken + 1, password), "สร้างคู่กุญแจในอุปกรณ์และไฟล์ CSR",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[0], null);
        } else if (Main.programState.equals("installCert")) {
            JOptionPane.showOptionDialog(null, new P11InstallCertPanel(slots, selectedToken + 1, password), "ติดตั้งใบรับรองฯในอุปกรณ์",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[0], null);
        }
    }

    /**
     * Reads the slots with a token again and lists each token by manufacturer and serial number.
     */
    public void OnInsertToken() {
        // Asks the driver environment kept by P11DriverPanel for the current slots; a null result
        // is handled the same way as an empty one.
        slots = MainFrame.p11DriverPanel.tokenEnv.getSlotsList();
        tokenListModel.clear();
        if (slots == null || slots.length == 0) {
            // Storing an empty array means slots is never null after a read, even when no token is
            // present.
            slots = new Slot[0];
            tokenTextLabel.setText("<html>โปรแกรม<u>ไม่พบ</u>อุปกรณ์ (Token/HSM) กรุณาเสียบอุปกรณ์</html>");
            tokenTextLabel.setForeground(Color.red);
            // Returns before a row is selected and before the found message, so the list stays
            // empty and Next reports that no token is chosen.
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            try {
                // A failing token does not stop the loop: its error message takes its row, so rows
                // still match slot indexes one for one, e.g. three slots always give three rows.
                TokenInfo tokenInfo = slots[i].getToken().getTokenInfo();
                tokenListModel.addElement(tokenInfo.getManufacturerID().trim() + " : " + tokenInfo.getSerialNumber().trim());
            } catch (TokenException e) {
                Log.error(e.getMessage(), e);
                tokenListModel.addElement(e.getMessage());
            }
        }
        // Selects the first token by default, so with a single token the user only has to type the
        // PIN.
        tokenList.setSelectedIndex(0);
        tokenTextLabel.setText("โปรแกรมค้นพบอุปกรณ์ (Token/HSM) กรุณาเลือกอุปกรณ์และใส่รหัสผ่าน");
        tokenTextLabel.setForeground(new Color(0, 153, 0));
    }

    /** Polls about once a second until stopTokenThread(). */
    public void run() {
        // Loops until interrupted; an interrupt during sleep clears the flag, so the catch returns
        // instead of waiting for the loop test.
        while (!Thread.currentThread().isInterrupted()) {
            // The list is rebuilt only when TokenInsertListener returns true, so a steady state
            // costs one check per second.
            if (MainFrame.p11DriverPanel.tokenEnv.TokenInsertListener()) {
                OnInsertToken();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void startTokenThread() {
        // Stops any earlier poller first, so coming back to this card does not leave two threads
        // polling.
        stopTokenThread();
        tokenThread = new Thread(this);
        tokenThread.start();
    }

    public void stopTokenThread() {
        if (tokenThread != null) {
            // Only asks the thread to stop; it may still finish its current pass, including an
            // OnInsertToken call, before it ends.
            tokenThread.interrupt();
        }
    }

    public void clearPanelComponent() {
        // Clears the PIN and the rows but keeps slots; the next OnInsertToken call fills both
        // again.
        pinPasswordField.setText(null);
        tokenListModel.clear();
    }

    public void setNextButton() {
        // For any other state the label is left as it was, so the text set by the last flow stays.
        if (Main.programState.equals("genKey")) {
            nextButton.setText("สร้างคู่กุญแจ");
        } else if (Main.programState.equals("installCert")) {
            nextButton.setText("ติดตั้งใบรับรองฯ");
        }
    }

    public void setTitleBorder() {
        // Step titles show only for a new application on a device (keyStoreType "1"): genKey ends
        // a two-step flow, and installCert is the third step after P11CertPanel's step 1; any
        // other mix gets the plain device title.
        if (Main.applicationType.equalsIgnoreCase("NEW") && Main.keyStoreType.equalsIgnoreCase("1") && Main.programState.equalsIgnoreCase("genKey")) {
            jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "สร้างคู่กุญแจในอุปกรณ์และไฟล์ CSR : STEP 2 of 2", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 14)));
        } else if (Main.applicationType.equalsIgnoreCase("NEW") && Main.keyStoreType.equalsIgnoreCase("1") && Main.programState.equalsIgnoreCase("installCert")) {
            jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "ติดตั้งใบรับรองฯในอุปกรณ์ : STEP 3 of 3", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 14)));
        } else {
            jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "อุปกรณ์ (Token/HSM)", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 14)));
        }
    }

    private JButton backButton;
    private JPanel jPanel1;
    private JButton nextButton;
    private JLabel pinLabel;
    private JPasswordField pinPasswordField;
    private JList<String> tokenList;
    private JScrollPane tokenScrollPane;
    private JLabel tokenTextLabel;
}
