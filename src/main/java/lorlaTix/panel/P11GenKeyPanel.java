/*
 * Runs, on a background thread started by the constructor, the step that logs in to a PKCS#11
 * token slot, generates an RSA key pair on it and builds a PKCS#10 certificate request. The
 * request is then saved as a file in a directory the user picks. The panel shows only an icon and
 * a status text while this runs. Whether it succeeds, fails or the password is rejected, the run
 * ends by disposing the option pane's root frame, and the token is logged out first once
 * authentication has passed.
 */
package lorlaTix.panel;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.x509.X509ExtensionException;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import lorlaTix.Main;
import lorlaTix.dateAndTime.DateAndTime;
import lorlaTix.file.BrowseFile;
import lorlaTix.frame.MainFrame;
import lorlaTix.pkcs10.CSRGenerator;
import lorlaTix.properties.PropertiesManagement;
import lorlaTix.token.Token;

import org.apache.log4j.Logger;

/**
 * A panel that is also the Runnable for its own worker thread, so run() shares the slot, index and
 * password fields set in the constructor.
 */
public class P11GenKeyPanel extends javax.swing.JPanel implements Runnable {

	Logger Log = Logger.getLogger(this.getClass());
	Thread genKeyThread;
	/**
	 * One-based index into slots: run() reads slots[selectedSlot - 1], so the value must lie
	 * between 1 and slots.length, and 1 selects slots[0].
	 */
	int selectedSlot = 0;
	String password = null;
	Slot slots[];

	/**
	 * The components are built first and the fields assigned before the thread starts, so run()
	 * finds the labels and sees every constructor value.
	 */
	public P11GenKeyPanel(Slot slots[], int selectedSlot, String password) {
		initComponents();
		this.selectedSlot = selectedSlot;
		this.password = password;
		this.slots = slots;

		genKeyThread = new Thread(this);
		genKeyThread.start();
	}

	/**
	 * Lays out the icon label, fixed at 150 pixels high, above a centred 25-pixel status text,
	 * both stretching to the panel width.
	 */
	private void initComponents() {

		iconLabel = new JLabel();
		textLabel = new JLabel();

		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);

		textLabel.setFont(new Font("Tahoma", 0, 14)); // NOI18N
		textLabel.setForeground(new Color(102, 102, 102));
		textLabel.setHorizontalAlignment(SwingConstants.CENTER);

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
	}

	/**
	 * Does all token, request and file work on the worker thread and ends with the cleanup in the
	 * finally block or the wrong-password branch.
	 */
	public void run() {
		iconLabel.setIcon(new ImageIcon("./res/images/loading.gif"));
		textLabel.setText("กำลังสร้างคู่กุญแจและไฟล์ CSR");

		Token token = new Token(slots[selectedSlot - 1]);
		// A null result means the login passed, and any other value takes the wrong-password
		// branch.
		String authenPassResult = token.Authentication(password);
		if (authenPassResult == null) {

			try {
				PropertiesManagement prop = new PropertiesManagement();
				CSRGenerator csrGenerator = new CSRGenerator();
				// The CSR file name is the key alias with .csr, so both carry the same stamp.
				String keyAlias = Main.applicationID + "_" + DateAndTime.getCurrentTime("yyMMddHHmmss");

				String CN = prop.getProperties("csr.cn");
				String O = prop.getProperties("csr.o");
				String C = prop.getProperties("csr.c");

				// A missing or non-numeric keySize property makes parseInt throw
				// NumberFormatException, which the catch below reports before the finally cleanup.
				KeyPair RSAKeyPair = token.GenerateKey(keyAlias, Integer.parseInt(prop.getProperties("keySize")),
						true);

				// The subject is built with common name, organization and country added in that
				// order from the csr.* properties.
				Name subject = new Name();
				subject.addRDN(ObjectID.commonName, CN);
				subject.addRDN(ObjectID.organization, O);
				subject.addRDN(ObjectID.country, C);

				CertificateRequest certReq = csrGenerator.genCSRFile(subject, RSAKeyPair, token);

				// With an applicationID of A, the alias is A_ followed by a 12-digit timestamp,
				// and the file is that alias followed by .csr.
				String fileName = keyAlias + ".csr";

				// The loop repeats only while the user cancels the directory chooser and then
				// answers No to the confirmation.
				boolean isDone = false;
				do {
					textLabel.setText("บันทึกไฟล์ CSR");
					iconLabel.setIcon(new ImageIcon("./res/images/loading.png"));
					String filePath = (new BrowseFile()).getDirectory("ระบุที่อยู่สำหรับบันทึกไฟล์ CSR",
							new File(System.getProperty("user.dir")), "Choose");
					// A null path means the chooser was cancelled, and otherwise the file name is
					// appended to the chosen directory.
					if (filePath != null) {
						filePath += File.separator + fileName;
						CSRGenerator.writeCSRFile(certReq, filePath);
						textLabel.setText("สร้างคู่กุญแจและไฟล์ CSR เสร็จสมบูรณ์");
						Log.info("สร้างคู่กุญแจและไฟล์ CSR เสร็จสมบูรณ์"
								+ " (ไฟล์ถูกบันทึกที่ : " + filePath + ")");
						JOptionPane
								.showMessageDialog(
										null,
										"<html>ท่านได้สร้างคู่กุญแจในอุปกรณ์ (Token/HSM) และบันทึกไฟล์ CSR บนเครื่องคอมพิวเตอร์ของท่านเสร็จสมบูรณ์แล้ว(จบขั้นตอนที่ 1)<br>โปรดเก็บรกษาไฟล์ CSR เพื่อนำไปใช้ในขั้นตอนรับไฟล์ใบรับรองอิเล็กทรอนิกส์(ขั้นตอนที่ 2)</html>",
										"ผลลัพธ์",
										JOptionPane.INFORMATION_MESSAGE);
						isDone = true;
					} else {
						// Only NO_OPTION goes back to the chooser, so Yes or closing the dialog
						// ends the loop with no file written.
						int confirm = JOptionPane
								.showConfirmDialog(
										null,
										"ท่านจำเป็นต้องใช้ไฟล์ CSR เพื่อรับไฟล์ใบรับรองอิเล็กทรอนิกส์ในขั้นตอนต่อไป  ท่านยืนยันที่จะไม่บันทึกไฟล์ CSR นี้ ใช่หรือไม่ ?",
										"ยืนยัน",
										JOptionPane.YES_NO_OPTION);
						// "No" returns to the directory chooser
						if (confirm == JOptionPane.NO_OPTION) {
							isDone = false;
						} else {
							JOptionPane
									.showMessageDialog(
											null,
											"ไฟล์ CSR ไม่ได้ถูกจัดเก็บ กรุณาสร้างคู่กุญแจและไฟล์ CSR ใหม่อีกครั้ง",
											"ข้อผิดพลาด",
											JOptionPane.ERROR_MESSAGE);
							isDone = true;
						}
					}
				} while (isDone == false);

			} catch (TokenException e) {
				// Each catch below does the same three things: it prints the trace, logs the
				// message and shows it in an error dialog, and then the finally block runs.
				e.printStackTrace();
				Log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (NoSuchAlgorithmException e) {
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
			} catch (X509ExtensionException e) {
				e.printStackTrace();
				Log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
				Log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (SignatureException e) {
				e.printStackTrace();
				Log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (CodingException e) {
				e.printStackTrace();
				Log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (PKCSException e) {
				e.printStackTrace();
				Log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} finally {
				// Runs after success, after any caught exception and after any uncaught one, so
				// the session is always logged out and the token panel's thread always stopped.
				token.LogoutSession();
				MainFrame.p11TokenPanel.clearPanelComponent();
				MainFrame.p11TokenPanel.stopTokenThread();
				// The card switch depends on applicationType: NEW and REN each pick a card, and
				// any other value leaves the current card showing.
				if (Main.applicationType.equals("NEW"))
					Main.mf.switchCardLayout("newCertPanelCard");
				else if (Main.applicationType.equals("REN"))
					Main.mf.switchCardLayout("renewCertPanelCard");
				closePanel();
			}
		} else {
			// The login failed, so no key is generated and no logout or token-panel cleanup
			// happens on this path.
			JOptionPane
					.showMessageDialog(
							null,
							"พาสเวิร์ดของอุปกรณ์ไม่ถูกต้อง",
							"ข้อผิดพลาด",
							JOptionPane.ERROR_MESSAGE);
			closePanel();
		}
	}

	/**
	 * Disposes the shared frame that JOptionPane uses for dialogs shown with a null parent, such
	 * as those in run().
	 */
	public void closePanel() {
		JOptionPane.getRootFrame().dispose();
	}

	// Variables declaration - do not modify
	private javax.swing.JLabel iconLabel;
	private javax.swing.JLabel textLabel;
	// End of variables declaration
}
