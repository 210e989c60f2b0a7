package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.main.Main;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// the program started without arguments: the default product's server dialog
class ServerDialogTest {

    static JOptionPane findMessage() throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
                    return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void theServerDialogOpensAndRefusesAPortOutOfRange() throws Exception {
        System.setProperty("javaclient.searchAddress", "127.0.0.1");
        Main.main(new String[0]);
        ServerConnectPanel dialog = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof ServerConnectPanel && f.isVisible())
                dialog = (ServerConnectPanel) f;
        }
        assertNotNull(dialog, "the server dialog is shown");

        final ServerConnectPanel panel = dialog;
        // a pasted port keeps its digits, in their order
        SwingUtilities.invokeAndWait(() -> panel.portField3.setText("9 000"));
        assertEquals("9000", panel.portField3.getText());
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                panel.hostCombo.getEditor().setItem("localhost");
                panel.portField3.setText("70000");
                panel.loginButton.doClick();
            }
        });
        JOptionPane message = findMessage();
        assertNotNull(message, "a message is shown");
        assertTrue(message.getMessage().toString().contains("between 1 and 65535"));
        SwingUtilities.getWindowAncestor(message).dispose();
    }
}
