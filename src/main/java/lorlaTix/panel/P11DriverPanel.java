/*
 * A wizard step that checks whether a PKCS#11 driver DLL can be used, and shows the result. The
 * DLL path is stored under the "DLL" key of ./res/config/path.tmp. checkDriver reads that path and
 * asks the panel's TokenEnvironment for available drivers. It then sets the icon, text, buttons
 * and the isFoundedDLL flag to a found or not-found state. The button and link handlers read that
 * flag to decide whether to ask for confirmation before opening a file chooser. A chosen file is
 * saved, the old module is destroyed, and checkDriver runs again. Back and Next switch cards on
 * the main frame, and setTitleBorder retitles the inner panel from the global state in Main.
 */
package lorlaTix.panel;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lorlaTix.Main;
import lorlaTix.file.BrowseFile;
import lorlaTix.file.ExtensionFileFilter;
import lorlaTix.frame.MainFrame;
import lorlaTix.properties.PropertiesManagement;
import lorlaTix.token.TokenEnvironment;

import org.apache.log4j.Logger;

public class P11DriverPanel extends JPanel {

    /**
     * Logger named after the runtime class; every catch block in this panel writes the exception
     * here as well as to standard error.
     */
    Logger Log = Logger.getLogger(this.getClass());
    /**
     * Owned by this panel alone: checkDriver loads the chosen DLL into it, and both change-driver
     * handlers call DestroyModule on it before re-checking a new path.
     */
    TokenEnvironment tokenEnv = new TokenEnvironment();
    /**
     * Set true by checkDriver's found branch and by a CKR_DEVICE_ERROR during the check; set false
     * by every not-found and error branch. The two change-driver handlers use it to decide whether
     * to confirm first.
     */
    boolean isFoundedDLL = false;
    private JButton backButton;
    private JLabel changeDriverLabel;
    private JLabel driverIconLabel;
    private JLabel driverTextLabel;
    private JPanel jPanel1;
    private JButton nextButton;
    private JButton specifyDriverButton;

    /**
     * The order matters: initComponents must create the labels and buttons before checkDriver
     * writes to them. The icon paths are relative, so they resolve against the process working
     * directory.
     */
    public P11DriverPanel() 
    {
        initComponents();
        checkDriver();
        backButton.setIcon(new ImageIcon("./res/images/back.png"));
        nextButton.setIcon(new ImageIcon("./res/images/next.png"));
    }

    /**
     * Builds the inner titled panel with the icon, status text and specify button, then the outer
     * row with the change-driver link and the Back/Next buttons. The status text set here is
     * replaced at once, because the constructor calls checkDriver next.
     */
    private void initComponents() 
    {
        this.jPanel1 = new JPanel();
        this.driverIconLabel = new JLabel();
        this.driverTextLabel = new JLabel();
        this.specifyDriverButton = new JButton();
        this.backButton = new JButton();
        this.nextButton = new JButton();
        this.changeDriverLabel = new JLabel();

        // Default title, identical to the fallback title that setTitleBorder restores when no
        // wizard step matches.
        this.jPanel1.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(EtchedBorder.RAISED), 
                "ไดร์เวอร์อุปกรณ์ (Token/HSM)", 
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, 
                new Font("Tahoma", 0, 14))); // NOI18N
        
        // Preferred size of the inner panel; the outer vertical layout sizes it at its preferred
        // height.
        this.jPanel1.setPreferredSize(new java.awt.Dimension(540, 299));
        this.driverIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.driverTextLabel.setFont(new Font("Tahoma", 0, 16)); // NOI18N
        this.driverTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.driverTextLabel.setText("ไดร์เวอร์สามารถใช้งานได้");
        this.specifyDriverButton.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        this.specifyDriverButton.setText("กรุณาระบุไดร์เวอร์อุปกรณ์");
        this.specifyDriverButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                specifyDriverButtonActionPerformed(evt);
            }
        });

        // Horizontally, the text and specify button share a centred column with preferred width
        // 508 that can grow without limit. The icon sits 10 px in and can also stretch.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        this.jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                        jPanel1Layout.createSequentialGroup().addGroup(
                                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                                        jPanel1Layout.createSequentialGroup().addContainerGap().addGroup(
                                                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(
                                                        this.driverTextLabel, GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE).addComponent(
                                                        this.specifyDriverButton))).addGroup(
                                        jPanel1Layout.createSequentialGroup().addGap(10, 10, 10).addComponent(
                                                this.driverIconLabel, GroupLayout.DEFAULT_SIZE, 508, Short.MAX_VALUE).addGap(
                                                0, 0, Short.MAX_VALUE))).addContainerGap()));
        
        // Vertically, the icon is fixed at 130 px, then a related gap, then the text, 18 px, and
        // the specify button fixed at 35 px.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                        jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(
                                this.driverIconLabel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE).addPreferredGap(
                                LayoutStyle.ComponentPlacement.RELATED).addComponent(
                                this.driverTextLabel).addGap(18, 18, 18).addComponent(
                                this.specifyDriverButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addContainerGap()));
        
        this.backButton.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        this.backButton.setText("ย้อนกลับ");
        // Rollover is off, so the button look does not change under the mouse.
        this.backButton.setRolloverEnabled(false);
        this.backButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                backButtonActionPerformed(evt);
            }
        });

        this.nextButton.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        this.nextButton.setText("ถัดไป");
        // LEADING puts the text before the icon, so the next arrow appears to the right of the
        // label, while Back keeps its icon on the left.
        this.nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
        this.nextButton.setRolloverEnabled(false);
        this.nextButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                nextButtonActionPerformed(evt);
            }
        });

        // The HTML underline makes the label look like a link. It only responds to clicks through
        // the mouse listener below, and on hover it shows a hand cursor.
        this.changeDriverLabel.setText("<html><u>ต้องการเปลี่ยนไดร์เวอร์อุปกรณ์ (Token/HSM)</u></html>");
        this.changeDriverLabel.addMouseListener(new MouseAdapter() 
        {
            public void mouseClicked(MouseEvent evt) 
            {
                changeDriverLabelMouseClicked(evt);
            }

            public void mouseEntered(MouseEvent evt) 
            {
                changeDriverLabelMouseEntered(evt);
            }
        });

        // The outer layout puts the inner panel on top. Below it, the link sits on the left and a
        // flexible gap pushes Back and Next to the right, 18 px apart. The bottom row is
        // baseline-aligned, with both buttons fixed at 40 px high.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                        layout.createSequentialGroup().addContainerGap().addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
                                        this.jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(
                                        layout.createSequentialGroup().addComponent(
                                                this.changeDriverLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(
                                                this.backButton).addGap(18, 18, 18).addComponent(
                                                this.nextButton))).addContainerGap()));
        
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                        layout.createSequentialGroup().addContainerGap().addComponent(
                        this.jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(
                                this.nextButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE).addComponent(
                                this.backButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE).addComponent(
                                this.changeDriverLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(18, 18, 18)));
    }

    /**
     * Lets the user pick a driver DLL. When a driver is already found, a yes/no confirmation comes
     * first; otherwise the chooser opens at once. The chooser starts at the stored path, and a
     * null result leaves both the stored path and the loaded module unchanged.
     */
    private void specifyDriverButtonActionPerformed(ActionEvent evt) 
    {
        try 
        {
            String filePath = null;
            if (isFoundedDLL) //Found Driver
            {
                int dialogResult = JOptionPane.showConfirmDialog(null, "โปรแกรมค้นพบและเชื่อมต่อไดร์เวอร์อุปกรณ์ (Token/HSM) ไว้แล้ว ท่านต้องการเปลี่ยนไฟล์ไดร์เวอร์อุปกรณ์ (Token/HSM) หรือไม่", "ยืนยัน", JOptionPane.YES_NO_OPTION);
                // Answering No or closing the dialog leaves the current driver in place.
                if (dialogResult == JOptionPane.YES_OPTION) 
                {
                    PropertiesManagement prop = new PropertiesManagement();
                    // The chooser's starting location is the currently stored DLL path, so
                    // reopening the chooser lands on the last choice.
                    filePath = new BrowseFile().getFilePath("ระบุไฟล์ไดร์เวอร์อุปกรณ์", new ExtensionFileFilter("DLL(*.dll)", new String[]{".dll"}), new File(prop.getProperties("./res/config/path.tmp", "DLL")), "Choose"); // NOI18N
                    if (filePath != null) 
                    {
                        // The new path is saved first, so a failed save leaves the old module
                        // loaded; the old module is then destroyed before the new path is probed,
                        // so checkDriver never runs while the previous DLL is still loaded in
                        // tokenEnv.
                        prop.setProperties("./res/config/path.tmp", "DLL", filePath);
                        this.tokenEnv.DestroyModule(); // Destroy old module
                        checkDriver();
                    }
                }
            } 
            else 
            {
                // With no driver found there is nothing to confirm, so the chooser opens straight
                // away; the save, destroy and re-check steps follow the same order as in the
                // branch above.
                PropertiesManagement prop = new PropertiesManagement();
                filePath = new BrowseFile().getFilePath("ระบุไฟล์ไดร์เวอร์อุปกรณ์ (Token/HSM)", new ExtensionFileFilter("DLL(*.dll)", new String[]{".dll"}), new File(prop.getProperties("./res/config/path.tmp", "DLL")), "Choose"); // NOI18N
                if (filePath != null) 
                {
                    prop.setProperties("./res/config/path.tmp", "DLL", filePath);
                    this.tokenEnv.DestroyModule(); // Destroy old module
                    checkDriver();
                }
            }
        } 
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
            Log.error(e.getMessage(), e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.error(e.getMessage(), e);
        }
    }

    /**
     * Same flow as specifyDriverButtonActionPerformed, with a slightly longer chooser title in the
     * found branch. checkDriver's found branch makes this link visible and sets isFoundedDLL to
     * true, so a click in that state goes through the confirmation path.
     */
    private void changeDriverLabelMouseClicked(MouseEvent evt) 
    {
        try 
        {
            if (isFoundedDLL) 
            {
                int dialogResult = JOptionPane.showConfirmDialog(null, "โปรแกรมค้นพบและเชื่อมต่อไดร์เวอร์อุปกรณ์ (Token/HSM) ไว้แล้ว ท่านต้องการเปลี่ยนไฟล์ไดร์เวอร์อุปกรณ์ (Token/HSM) หรือไม่", "ยืนยัน", JOptionPane.YES_NO_OPTION);
                if (dialogResult == JOptionPane.YES_OPTION) 
                {
                    PropertiesManagement prop = new PropertiesManagement();
                    String filePath = new BrowseFile().getFilePath("ระบุไฟล์ไดร์เวอร์อุปกรณ์ (Token/HSM)", new ExtensionFileFilter("DLL(*.dll)", new String[]{".dll"}), new File(prop.getProperties("./res/config/path.tmp", "DLL")), "Choose"); // NOI18N
                    if (filePath != null) 
                    {
                        // Saved before DestroyModule, so a failing write throws out to the catch
                        // blocks with the current module still loaded.
                        prop.setProperties("./res/config/path.tmp", "DLL", filePath);
                        this.tokenEnv.DestroyModule(); // Destroy old module
                        checkDriver();
                    }
                }
            } 
            else 
            {
                PropertiesManagement prop = new PropertiesManagement();
                String filePath = new BrowseFile().getFilePath("ระบุไฟล์ไดร์เวอร์อุปกรณ์ (Token/HSM)", new ExtensionFileFilter("DLL(*.dll)", new String[]{".dll"}), new File(prop.getProperties("./res/config/path.tmp", "DLL")), "Choose"); // NOI18N
                if (filePath != null) 
                {
                    prop.setProperties("./res/config/path.tmp", "DLL", filePath);
                    this.tokenEnv.DestroyModule(); // Destroy old module
                    checkDriver();
                }
            }
        } 
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
            Log.error(e.getMessage(), e);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            Log.error(e.getMessage(), e);
        }
    }

    /**
     * Routes back according to Main.applicationType, which is compared ignoring case, and
     * Main.programState, which is compared exactly. For "NEW": "genKey" goes to newCertPanelCard
     * and "installCert" goes to certPanelCard. Any other combination, including every "REN" case,
     * leaves the current card showing.
     */
    private void backButtonActionPerformed(ActionEvent evt) 
    {
        if (Main.applicationType.equalsIgnoreCase("NEW")) // New Certificate
        {
            if (Main.programState.equals("genKey")) // Step 1
            {
                Main.mf.switchCardLayout("newCertPanelCard");
            } 
            else if (Main.programState.equals("installCert")) // Step 2 or 3
            {
                Main.mf.switchCardLayout("certPanelCard");
            }
        } 
        else if (Main.applicationType.equalsIgnoreCase("REN")) // Renew Certificate
        {
        }
    }

    /**
     * Prepares the shared token panel, first calling OnInsertToken and then starting its token
     * thread, before showing tokenPanelCard. The target card therefore already has detection
     * running when it becomes visible.
     */
    private void nextButtonActionPerformed(ActionEvent evt) 
    {
        MainFrame.p11TokenPanel.OnInsertToken(); // Get Token
        MainFrame.p11TokenPanel.startTokenThread();
        Main.mf.switchCardLayout("tokenPanelCard");
    }

    private void changeDriverLabelMouseEntered(MouseEvent evt) 
    {
        // The cursor is set on the label itself, so Swing shows the hand only while the pointer is
        // over the label; no mouseExited reset is needed.
        this.changeDriverLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    /**
     * Reads the stored path and treats an empty result from FindAvailableDriver as not found. Not
     * found shows the red message, disables Next, shows the specify button and hides the link.
     * Found shows the green message, enables Next, swaps the button for the link, and only then
     * loads the DLL. It is public, so any caller can refresh the panel after the stored path
     * changes.
     */
    public void checkDriver() 
    {
        // Get DLL Path and look for the driver
        try 
        {
            PropertiesManagement prop = new PropertiesManagement();
            String path = prop.getProperties("./res/config/path.tmp", "DLL");
            if (path != "" || path != null) 
            {
                // The driver list is only checked for emptiness here; its contents are not used by
                // this panel.
                if (tokenEnv.FindAvailableDriver(path).size() == 0) 
                {
                    this.driverIconLabel.setIcon(new ImageIcon("./res/images/driver_not_found.gif"));
                    this.driverTextLabel.setText("<html>โปรแกรม<u>ไม่พบ</u>ไดร์เวอร์อุปกรณ์ (Token/HSM)</html>");
                    this.driverTextLabel.setForeground(Color.red);
                    this.nextButton.setEnabled(false);
                    this.specifyDriverButton.setVisible(true);
                    this.changeDriverLabel.setVisible(false);
                    this.isFoundedDLL = false;
                } 
                else 
                {
                    // The found icon, text and controls are set before LoadDll runs. If LoadDll
                    // then throws a TokenException, the catch below either overwrites them with
                    // the not-found state or, for CKR_DEVICE_ERROR, leaves them showing as found.
                    this.driverIconLabel.setIcon(new ImageIcon("./res/images/driver_founded.gif"));
                    this.driverTextLabel.setText("<html><center>โปรแกรมค้นพบและเชื่อมต่อไดร์เวอร์อุปกรณ์ (Token/HSM)<br>บนเครื่องคอมพิวเตอร์ของท่านแล้ว สามารถคลิกปุ่ม \"ถัดไป\" ได้เลย</center></html>");
                    this.driverTextLabel.setForeground(new Color(0, 153, 0));
                    this.specifyDriverButton.setVisible(false);
                    this.changeDriverLabel.setVisible(true);
                    this.nextButton.setEnabled(true);
                    // Only reached when the driver list is non-empty; the flag is set true after
                    // the load returns, so a throwing load skips this assignment.
                    tokenEnv.LoadDll(path); // Load new DLL
                    this.isFoundedDLL = true;
                }
            }

        } 
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
            Log.error(e.getMessage(), e);
            this.driverIconLabel.setIcon(new ImageIcon("./res/images/driver_not_found.gif"));
            this.driverTextLabel.setText("<html>โปรแกรม<u>ไม่พบ</u>ไดร์เวอร์อุปกรณ์ (Token/HSM)</html>");
            this.driverTextLabel.setForeground(Color.red);
            this.nextButton.setEnabled(false);
            this.specifyDriverButton.setVisible(true);
            this.changeDriverLabel.setVisible(false);
            this.isFoundedDLL = false;
        }
        catch (IOException e) 
        {
            e.printStackTrace();
            Log.error(e.getMessage(), e);
            this.driverIconLabel.setIcon(new ImageIcon("./res/images/driver_not_found.gif"));
            this.driverTextLabel.setText("<html>โปรแกรม<u>ไม่พบ</u>ไดร์เวอร์อุปกรณ์ (Token/HSM)</html>");
            this.driverTextLabel.setForeground(Color.red);
            this.nextButton.setEnabled(false);
            this.specifyDriverButton.setVisible(true);
            this.changeDriverLabel.setVisible(false);
            this.isFoundedDLL = false;
        }
        catch (TokenException e) 
        {
            // A PKCS11Exception whose message is CKR_DEVICE_ERROR (any case) counts as a present
            // driver. Only the flag is set; the icon, text and buttons are left as they were.
            // Example: if LoadDll raises it after the found branch has run, the panel shows as
            // found with Next enabled.
            if (e instanceof PKCS11Exception && e.getMessage().equalsIgnoreCase("CKR_DEVICE_ERROR")) 
            {
                this.isFoundedDLL = true;
            }
            else 
            {
                // Any other token failure is logged and shown like a missing driver, which
                // replaces any found state already drawn before LoadDll.
                e.printStackTrace();
                Log.error(e.getMessage(), e);
                this.driverIconLabel.setIcon(new ImageIcon("./res/images/driver_not_found.gif"));
                this.driverTextLabel.setText("<html>โปรแกรม<u>ไม่พบ</u>ไดร์เวอร์อุปกรณ์ (Token/HSM)</html>");
                this.driverTextLabel.setForeground(Color.red);
                this.nextButton.setEnabled(false);
                this.specifyDriverButton.setVisible(true);
                this.changeDriverLabel.setVisible(false);
                this.isFoundedDLL = false;
            }
        }
    }

    /**
     * Retitles the inner panel for the new-certificate wizard when Main.keyStoreType is "1". With
     * programState genKey the title reads step 1 of 2, and with installCert it reads step 2 of 3.
     * Every comparison ignores case. Any other combination restores the default driver title, for
     * example when applicationType is "REN".
     */
    public void setTitleBorder() 
    {
        if (Main.applicationType.equalsIgnoreCase("NEW") && Main.keyStoreType.equalsIgnoreCase("1") && Main.programState.equalsIgnoreCase("genKey")) 
        {
            this.jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "สร้างคู่กุญแจในอุปกรณ์และไฟล์ CSR : STEP 1 of 2", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 14)));
        } 
        else if (Main.applicationType.equalsIgnoreCase("NEW") && Main.keyStoreType.equalsIgnoreCase("1") && Main.programState.equalsIgnoreCase("installCert")) 
        {
            this.jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "ติดตั้งใบรับรองฯในอุปกรณ์ : STEP 2 of 3", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 14)));
        } 
        else 
        {
            this.jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "ไดร์เวอร์อุปกรณ์ (Token/HSM)", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 14)));
        }
    }
}
