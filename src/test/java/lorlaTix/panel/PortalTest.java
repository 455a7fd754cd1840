/*
 * Checks which portal URL step 2 hands to the desktop's browser. start() installs a shell script
 * as the default http/https handler and sets both portal URLs. open() clears the record file, sets
 * Main.appIDRunningNumber, clicks step 2 and waits for the script's output. Each test sets
 * url.test itself, so neither depends on run order.
 */
package lorlaTix.panel;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lorlaTix.Gui;
import lorlaTix.Main;
import lorlaTix.frame.MainFrame;

/**
 * The portal opened in the desktop's browser. The browser is a .desktop handler for
 * http/https (under XDG_DATA_HOME and XDG_CONFIG_HOME, set by the build) that writes the URL it
 * gets to a file.
 */
public class PortalTest {

    /**
     * With XDG_DATA_HOME=/tmp/x/data this resolves to /tmp/x/opened-url. If XDG_DATA_HOME is
     * unset, Paths.get throws a NullPointerException when the class loads.
     */
    private static final Path OPENED = Paths.get(System.getenv("XDG_DATA_HOME"), "..", "opened-url").normalize();

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
        Path script = Files.createDirectories(OPENED.getParent()).resolve("browser.sh");
        // printf '%s' writes the URL with no trailing newline, so the bytes read back equal the
        // expected URL exactly.
        Files.write(script, ("#!/bin/sh\nprintf '%s' \"$1\" > " + OPENED + "\n").getBytes());
        script.toFile().setExecutable(true);
        Path applications = Files.createDirectories(Paths.get(System.getenv("XDG_DATA_HOME"), "applications"));
        // %u passes the opened URL to the script as $1.
        Files.write(applications.resolve("test-browser.desktop"), ("[Desktop Entry]\nType=Application\nName=Test browser\nExec=" + script
                + " %u\nMimeType=x-scheme-handler/http;x-scheme-handler/https;\n").getBytes());
        Files.write(Files.createDirectories(Paths.get(System.getenv("XDG_CONFIG_HOME"))).resolve("mimeapps.list"),
                "[Default Applications]\nx-scheme-handler/http=test-browser.desktop\nx-scheme-handler/https=test-browser.desktop\n".getBytes());
        Gui.setting("url.wce.prod", "https://portal.test/prod");
        Gui.setting("url.wce.test", "https://portal.test/test");
    }

    @AfterClass
    public static void restore() throws Exception {
        Gui.restoreRes();
        Main.appIDRunningNumber = "100";
    }

    private static String open(String runningNumber) throws Exception {
        // Deleting first keeps the wait below from accepting a URL left by an earlier call.
        Files.deleteIfExists(OPENED);
        Main.appIDRunningNumber = runningNumber;
        Gui.click(MainFrame.newCertPanel, "<b>2.</b>");
        // The shell's redirect creates the file before printf writes to it, so the file can exist
        // while still empty; the size check waits for the content.
        Gui.await(() -> Files.exists(OPENED) && Files.size(OPENED) > 0);
        return new String(Files.readAllBytes(OPENED));
    }

    @Test
    public void opensTheProductionPortalUpToTheSeparatorAndTheTestPortalAboveIt() throws Exception {
        // url.test points at a listening loopback socket on a free port, so that host and port can
        // be reached while both URLs are opened.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Gui.setting("url.test", "localhost");
            Gui.setting("url.test.port", String.valueOf(server.getLocalPort()));
            assertEquals("https://portal.test/prod", open("500"));
            assertEquals("https://portal.test/test", open("501"));
        }
    }

    @Test
    public void anUnresolvableTestHostGivesTheNetworkError() throws Exception {
        Files.deleteIfExists(OPENED);
        Gui.setting("url.test", "no-such-host.invalid");
        Gui.click(MainFrame.newCertPanel, "<b>2.</b>");
        assertEquals("ไม่สามารถเชื่อมต่อเครื่อข่ายอินเทอร์เน็ตได้ กรุณาเชื่อมต่อเครือข่ายอินเทอร์เน็ตของท่าน",
                Gui.answer(JOptionPane.OK_OPTION, "ข้อผิดพลาด"));
        assertEquals(false, Files.exists(OPENED));
    }
}
