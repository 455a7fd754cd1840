/*
 * Builds the one window of the program and puts each step of the flow into a single CardLayout as
 * a named card, so panels move between steps by passing a card name to switchCardLayout. The
 * constructor also stores each step panel in a static field, which is how other panels reach one
 * another, e.g. MainFrame.p11DriverPanel. These fields stay null until a MainFrame is built, and a
 * second MainFrame would replace them.
 */
package lorlaTix.frame;

import java.awt.CardLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

import lorlaTix.panel.NewCertPanel;
import lorlaTix.panel.P11CertPanel;
import lorlaTix.panel.P11DriverPanel;
import lorlaTix.panel.P11TokenPanel;
import lorlaTix.panel.P12KeyAndCertPanel;
import lorlaTix.panel.P12PasswordPanel;
import lorlaTix.panel.SelectKeyStoreTypePanel;

/**
 * The window: one card for each step, switched by name.
 */
public class MainFrame extends JFrame {

    public static NewCertPanel newCertPanel;
    public static P11DriverPanel p11DriverPanel;
    public static P11TokenPanel p11TokenPanel;
    public static P11CertPanel p11CertPanel;
    public static P12KeyAndCertPanel p12KeyAndCertPanel;
    public static P12PasswordPanel p12PasswordPanel;

    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);

    public MainFrame() {
        newCertPanel = new NewCertPanel();
        p11DriverPanel = new P11DriverPanel();
        p11TokenPanel = new P11TokenPanel();
        p11CertPanel = new P11CertPanel();
        p12KeyAndCertPanel = new P12KeyAndCertPanel();
        p12PasswordPanel = new P12PasswordPanel();

        // The first card added is the one shown at start.
        cardPanel.add(new SelectKeyStoreTypePanel(), "selectKeyStoreTypeCard");
        cardPanel.add(newCertPanel, "newCertPanelCard");
        cardPanel.add(p11DriverPanel, "driverPanelCard");
        cardPanel.add(p11TokenPanel, "tokenPanelCard");
        cardPanel.add(p11CertPanel, "certPanelCard");
        cardPanel.add(p12KeyAndCertPanel, "keyAndCertPanelCard");
        cardPanel.add(p12PasswordPanel, "passwordPanelCard");

        setTitle("ขอใบรับรองอิเล็กทรอนิกส์");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        getContentPane().add(cardPanel);
        // pack sizes the window to the largest card, because CardLayout's preferred size is the
        // largest of its children; centring comes after, so it uses the final size.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * The name must be one given to cardPanel.add above; with any other name CardLayout does
     * nothing and the current card stays shown.
     */
    public void switchCardLayout(String card) {
        cardLayout.show(cardPanel, card);
    }
}
