package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.StandInSwitch;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// log in to the stand-in switch the way Main does with a connection request, and work on its screen
class SessionTest {

    static StandInSwitch sw;
    static ViewerController session;

    static ConnectRequest request(String password) {
        ConnectRequest req = new ConnectRequest();
        req.parseArguments(new String[] { "-a", "127.0.0.1", "-n", "" + sw.getLocalPort(), "-u", "admin", "-p", password });
        req.setDeviceTag(AppContext.getInstance().getDeviceTag());
        return req;
    }

    @BeforeAll
    static void connect() throws Exception {
        sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        AppContext.initialize();
        session = new ViewerController(AppContext.getInstance().getDeviceTag().createController(), null);
        assertEquals(0, session.connect(request("secret")));
    }

    static String nextEvent(String prefix) throws InterruptedException {
        return StandInSession.nextEvent(sw, e -> e.startsWith(prefix), 10000);
    }

    @Test
    void theViewerShowsTheSwitchScreen() throws Exception {
        BufferedImage expected = StandInSwitch.testScreen(640, 480);
        int[][] points = { { 100, 100 }, { 540, 100 }, { 100, 400 }, { 540, 400 }, { 320, 240 } };
        boolean same = false;
        for (int tries = 0; tries < 100 && !same; tries++) {
            Thread.sleep(100);
            BufferedImage shown = session.displayLayout.getImage();
            same = shown.getWidth() >= 640 && shown.getHeight() >= 480;
            for (int[] p : points) {
                if (same && !close(expected.getRGB(p[0], p[1]), shown.getRGB(p[0], p[1])))
                    same = false;
            }
        }
        assertTrue(same, "the decoded frame matches the stand-in's test screen");
    }

    static boolean close(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 24)
                return false;
        }
        return true;
    }

    @Test
    void aTypedKeyReachesTheSwitch() throws Exception {
        final ViewerWindow window = session.viewerWindow;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                window.keyPressed(new KeyEvent(window, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
                window.keyReleased(new KeyEvent(window, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
            }
        });
        assertEquals("key 1e", nextEvent("key "));
        assertEquals("key 9e", nextEvent("key "));
    }

    @Test
    void aWrongPasswordIsRefused() {
        ViewerFrame product = AppContext.getInstance().getDeviceTag().createController();
        assertFalse(product.handleMessage(request("wrong")));
        assertEquals("Login failed.", product.getHostName());
    }
}
