package com.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.AppletHost;
import com.jalvoro.stub.StandInSwitch;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// the applet as a page's host starts it (AppletHost): it logs in and shows the viewer in its own pane
class AppletTest {

    @Test
    void theAppletConnectsAndEmbedsTheViewer() throws Exception {
        StandInSwitch sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        MyApplet applet = new AppletHost("127.0.0.1", "" + sw.getLocalPort(), "admin", "secret", null).start();

        assertNotNull(applet.mainWindow, "the applet holds the session's viewer");
        assertFalse(applet.mainWindow.isVisible(), "the viewer has no window of its own");
        Component screen = applet.mainWindow.getScreenCanvas();
        assertTrue(SwingUtilities.isDescendingFrom(screen, applet), "the remote screen is inside the applet's pane");

        // the applet's relayout sizes the viewer to the applet's pane, not to the viewer's frame
        Dimension pane = null;
        Dimension shown = null;
        for (int tries = 0; tries < 50 && (shown == null || !shown.equals(pane)); tries++) {
            Thread.sleep(100);
            pane = applet.getContentPane().getSize();
            shown = SwingUtilities.getAncestorOfClass(JScrollPane.class, screen).getSize();
        }
        assertEquals(new Dimension(1024, 768), pane);
        assertEquals(pane, shown);
    }
}
