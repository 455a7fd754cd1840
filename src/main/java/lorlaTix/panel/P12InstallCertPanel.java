/*
 * Builds a PKCS12 file on a background thread while this panel shows progress. The thread reads a
 * private key and an X.509 certificate from paths typed into the shared key-and-cert panel, and
 * checks that they match by RSA modulus. It then stores them in a keystore protected by the
 * password panel's password, and keeps asking for a folder until the file is saved or the user
 * gives up. The constructor starts the thread at once, so those shared panels must already hold
 * their input. On every path the finally block clears both input panels, switches the main card by
 * application type and closes.
 */
package lorlaTix.panel;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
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
import lorlaTix.keyPair.LoadFromFile;

import org.apache.log4j.Logger;

public class P12InstallCertPanel extends JPanel implements Runnable {
	Logger Log = Logger.getLogger(getClass());
	/**
	 * Kept so that closePanel stops the same thread the constructor started.
	 */
	Thread installCertThread;
	private JLabel iconLabel;
	private JLabel textLabel;

	public P12InstallCertPanel() {
		initComponents();
		installCertThread = new Thread(this);
		// Started only after initComponents, so both labels exist before run() sets their icon and
		// text.
		installCertThread.start();
	}

	private void initComponents() {
		textLabel = new JLabel();
		iconLabel = new JLabel();
		textLabel.setFont(new Font("Tahoma", 0, 14));
		textLabel.setForeground(new Color(102, 102, 102));
		textLabel.setHorizontalAlignment(SwingConstants.CENTER);
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		// Across the width, both labels stretch between the container gaps, and the icon label
		// prefers 380 pixels.
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addComponent(iconLabel, GroupLayout.DEFAULT_SIZE, 380,
												Short.MAX_VALUE)
										.addComponent(textLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap()));

		// Down the height, a 150-pixel icon row sits above a 25-pixel text row, and the bottom gap
		// grows from 33 to take any spare height.
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(iconLabel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(textLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
								.addContainerGap(33, Short.MAX_VALUE)));
	}

	@Override
	public void run() {
		iconLabel.setIcon(new ImageIcon("./res/images/loading.gif"));
		textLabel.setText("กำลังสร้างไฟล์ PKCS12");
		try {
			LoadFromFile loadFromFile = new LoadFromFile();
			// Both paths are read from the other panel's text fields when the thread runs, not
			// passed in.
			PrivateKey privateKey = loadFromFile
					.loadPrivateKeyFromFile(MainFrame.p12KeyAndCertPanel.keyPathTextField
							.getText());
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			FileInputStream is = new FileInputStream(
					MainFrame.p12KeyAndCertPanel.certPathTextField.getText());
			X509Certificate certificate = null;
			try {
				certificate = (X509Certificate) cf.generateCertificate(is);
			} finally {
				// Closing in finally releases the stream even when parsing throws, and that
				// exception still reaches the outer catch blocks.
				is.close();
			}
			// If the key and certificate do not match, only an error dialog is shown and no
			// keystore is built.
			if (isKeyAndCertMatch(privateKey, certificate)) {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				// Loading with null creates an empty keystore, and a keystore must be loaded
				// before setKeyEntry accepts entries.
				keyStore.load(null, null);
				X509Certificate[] certChain = {certificate};
				// The same password protects this entry and, when stored, the whole file.
				keyStore.setKeyEntry("key", privateKey,
						MainFrame.p12PasswordPanel.passwordField1
								.getPassword(), certChain);
				// The name is the application ID, an underscore, the current time as twelve digits
				// in yyMMddHHmmss form, and the .p12 suffix.
				String keyFileName = Main.applicationID
						+ "_"
						+ DateAndTime.getCurrentTime("yyMMddHHmmss")
						+ ".p12";
				textLabel.setText("บันทึกไฟล์ PKCS12");
				iconLabel.setIcon(new ImageIcon("./res/images/loading.png"));
				// The dialog was closed before the file is saved: nothing is saved.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				boolean isDone = false;
				// Each pass opens the folder chooser once. Answering No to the confirm dialog
				// leaves isDone false and reopens the chooser. Yes, or closing the confirm dialog,
				// gives up without saving.
				while (isDone == false) {
					String keystorePath = new BrowseFile()
							.getDirectory(
									"ระบุที่อยู่สำหรับบันทึกไฟล์ PKCS12",
									new File(System
											.getProperty("user.dir")),
									"Choose");
					// A null path is taken as no folder chosen.
					if (keystorePath != null) {
						OutputStream outputStream = new FileOutputStream(
								keystorePath + File.separator + keyFileName);
						keyStore.store(outputStream,
								MainFrame.p12PasswordPanel.passwordField1
										.getPassword());
						outputStream.flush();
						outputStream.close();
						textLabel.setText("สร้างไฟล์ PKCS12 เสร็จสมบูรณ์");
						Log.info("สร้างไฟล์ PKCS12 เสร็จสมบูรณ์ (ไฟล์ถูกบันทึกที่ : "
								+ keystorePath + ")");
						JOptionPane.showMessageDialog(null,
								"สร้างไฟล์ PKCS12 เสร็จสมบูรณ์", "ผลลัพธ์",
								JOptionPane.INFORMATION_MESSAGE);
						isDone = true;
					} else {
						int confirm = JOptionPane
								.showConfirmDialog(
										null,
										"ท่านยืนยันที่จะไม่บันทึกไฟล์ PKCS12 ใช่หรือไม่",
										"ยืนยัน", JOptionPane.YES_NO_OPTION);
						if (confirm == JOptionPane.NO_OPTION) {
							isDone = false;
						} else {
							JOptionPane
									.showMessageDialog(
											null,
											"ไฟล์ PKCS12 ไม่ได้ถูกจัดเก็บ กรุณาสร้างไฟล์ PKCS12 ใหม่อีกครั้ง",
											"ข้อผิดพลาด",
											JOptionPane.ERROR_MESSAGE);
							isDone = true;
						}
					}
				}
			} else {
				JOptionPane.showMessageDialog(null,
						"ใบรับรองอิเล็กทรอนิกส์ไม่สอดคล้องกับคู่กุญแจ",
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null, e.getMessage(),
					"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			Log.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null, e.getMessage(),
					"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			e.printStackTrace();
			Log.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null, e.getMessage(),
					"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
		} catch (CertificateException e) {
			e.printStackTrace();
			Log.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null, e.getMessage(),
					"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
		} catch (KeyStoreException e) {
			e.printStackTrace();
			Log.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null, e.getMessage(),
					"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
		} finally {
			// This block runs after a save, a refusal, a mismatch, a caught exception and the
			// early return above.
			MainFrame.p12KeyAndCertPanel.clearComponent();
			MainFrame.p12PasswordPanel.clearComponent();
			// An application type other than NEW or REN leaves the card unchanged.
			if (Main.applicationType.equals("NEW")) {
				Main.mf.switchCardLayout("newCertPanelCard");
			} else if (Main.applicationType.equals("REN")) {
				Main.mf.switchCardLayout("renewCertPanelCard");
			}
			// The thread calls this on itself, so stopping it ends run() here.
			closePanel();
		}
	}

	public void closePanel() {
		// JOptionPane uses this shared frame as the owner of dialogs whose parent is null.
		JOptionPane.getRootFrame().dispose();
		installCertThread.stop();
	}

	public boolean isKeyAndCertMatch(PrivateKey privateKey,
			X509Certificate certificate) {
		boolean result = false;
		// Only the RSA moduli are compared. A non-RSA key or certificate makes these casts throw
		// ClassCastException, which no catch block in run() handles, although its finally block
		// still runs.
		RSAPublicKey pub = (RSAPublicKey) certificate.getPublicKey();
		RSAPrivateKey priv = (RSAPrivateKey) privateKey;
		if (pub.getModulus().equals(priv.getModulus())) {
			result = true;
		}
		return result;
	}
}
