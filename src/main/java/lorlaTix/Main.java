package lorlaTix;

import javax.swing.SwingUtilities;

import lorlaTix.frame.MainFrame;

/**
 * Starts the program: <c>lorlaTix.Main applicationID appIDRunningNumber</c>, from the folder that
 * holds res.
 */
public class Main {

    public static MainFrame mf;
    /** "1": device (Token/HSM), "2": PKCS#12 file; chosen on the first card. */
    public static String keyStoreType = "";
    /** "genKey" or "installCert"; set when a flow starts. */
    public static String programState = "";
    public static String applicationType = "NEW";
    public static String applicationID;
    public static String appIDRunningNumber;

    public static void main(String[] args) {
        // Both arguments are required; with fewer than two, this throws
        // ArrayIndexOutOfBoundsException before any window opens.
        applicationID = args[0];
        appIDRunningNumber = args[1];
        // Swing components must be built and shown on the event dispatch thread, so the frame is
        // made there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mf = new MainFrame();
                mf.setVisible(true);
            }
        });
    }
}
