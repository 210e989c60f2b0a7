package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.StandInSwitch;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// a product without feature 2018 (KN4140v, id 25) opens the older ControlPanel dialog from the toolbar's Settings
class OlderSettingsDialogTest {

    static StandInSwitch sw;
    static ViewerWindow window;

    @BeforeAll
    static void connect() throws Exception {
        sw = new StandInSwitch(0, "admin", "secret", 0x61);
        sw.start();
        AppContext.initialize();
        ProductConfig product = AppContext.getInstance().createPacket(25);
        assertFalse(product.isFeatureEnabled(2018));
        ViewerController session = new ViewerController(product.createController(), null);
        ConnectRequest req = new ConnectRequest();
        req.parseArguments(new String[] { "-a", "127.0.0.1", "-n", "" + sw.getLocalPort(), "-u", "admin", "-p", "secret" });
        req.setDeviceTag(product);
        assertEquals(0, session.connect(req));
        window = session.viewerWindow;
    }

    static String awaitEvent(String text) throws InterruptedException {
        return StandInSession.nextEvent(sw, e -> e.contains(text), 10000);
    }

    static ControlPanel showingPanel() {
        for (Window w : Window.getWindows()) {
            if (w instanceof ControlPanel && w.isShowing())
                return (ControlPanel) w;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    @Test
    void aToleranceChangeReachesTheSwitch() throws Exception {
        assertNotNull(awaitEvent("video start 640x480"));
        sw.events().clear();
        SwingUtilities.invokeLater(() -> window.actionPerformed(new ActionEvent(window, ActionEvent.ACTION_PERFORMED, "Settings")));
        ControlPanel panel = null;
        for (int tries = 0; tries < 100 && panel == null; tries++) {
            Thread.sleep(100);
            panel = showingPanel();
        }
        assertNotNull(panel, "the ControlPanel dialog");
        final ControlPanel dialog = panel;
        final Exception[] failed = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // step 7 of the tolerance slider is 20
                OlderSettingsDialogTest.<JSlider> field(dialog, "toleranceSlider").setValue(7);
                OlderSettingsDialogTest.<AbstractButton> field(dialog, "okButton").doClick();
            } catch (ReflectiveOperationException e) {
                failed[0] = e;
            }
        });
        assertEquals(null, failed[0]);
        String start = awaitEvent("tolerance=20 (changed)");
        assertNotNull(start, "the 'V' command with the new tolerance");
        assertTrue(start.startsWith("video start"), start);
        assertEquals(20, AppContext.getInstance().getPreferences().getVideoTolerance());
    }
}
