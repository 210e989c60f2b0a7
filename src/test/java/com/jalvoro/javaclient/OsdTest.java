package com.jalvoro.javaclient;

import static com.jalvoro.javaclient.StandInSession.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.OsdSide;
import com.jalvoro.stub.PortSide;
import com.jalvoro.stub.StandInSwitch;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// the switch's OSD on the NOSD layer: drawn over the screen, the user's clicks and keys on it go back
class OsdTest {

    static StandInSwitch sw;
    static ViewerController session;

    @BeforeAll
    static void connect() throws Exception {
        sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        AppContext.initialize();
        session = StandInSession.connect(sw);
        assertTrue(waitFor(() -> shows(StandInSwitch.testScreen(640, 480, 0))));
    }

    @BeforeEach
    void openTheOsd() throws Exception {
        if (OsdSide.of(sw).isShown())
            OsdSide.of(sw).close();
        PortSide.of(sw).select(0);
        assertTrue(waitFor(() -> shows(StandInSwitch.testScreen(640, 480, 0))));
        sw.events().clear();
        OsdSide.of(sw).open();
        assertTrue(waitFor(() -> colour(100, 300) == 0x000080), "the OSD's background is drawn");
    }

    static String nextEvent(String prefix, long millis) throws InterruptedException {
        return StandInSession.nextEvent(sw, e -> e.startsWith(prefix), millis);
    }

    static int colour(int x, int y) {
        BufferedImage shown = session.displayLayout.getImage();
        return shown.getWidth() > x && shown.getHeight() > y ? shown.getRGB(x, y) & 0xFFFFFF : -1;
    }

    static boolean shows(BufferedImage expected) {
        int[][] points = { { 100, 100 }, { 540, 100 }, { 100, 400 }, { 540, 400 } };
        for (int[] p : points) {
            if (!SessionTest.close(expected.getRGB(p[0], p[1]), colour(p[0], p[1]) | 0xFF000000))
                return false;
        }
        return true;
    }

    static void mouse(int id, int x, int y, int modifiers, int button) throws Exception {
        final ViewerWindow window = session.viewerWindow;
        final Component view = window.getScreenCanvas();
        final MouseEvent e = new MouseEvent(view, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button);
        SwingUtilities.invokeAndWait(() -> {
            if (id == MouseEvent.MOUSE_MOVED)
                window.mouseMoved(e);
            else if (id == MouseEvent.MOUSE_PRESSED)
                window.mousePressed(e);
            else
                window.mouseReleased(e);
        });
    }

    static void key(Component target, int id, int code, char c) throws Exception {
        KeyEvent e = new KeyEvent(target, id, System.currentTimeMillis(), 0, code, c);
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.event.KeyListener l : target.getKeyListeners()) {
                if (id == KeyEvent.KEY_PRESSED)
                    l.keyPressed(e);
                else
                    l.keyReleased(e);
            }
        });
    }

    @Test
    void theOsdIsDrawnAndAClickOnItGoesBackToTheSwitch() throws Exception {
        // the marked line (port 1), and no request the client could not carry out
        assertEquals(0x0080FF, colour(100, 90));
        assertTrue(LayerManager.getInstance().isNoSdShown());
        assertNull(nextEvent("osd answer", 1000));

        // a click on port 3's line goes to the switch, which switches to port 3 and closes the OSD
        mouse(MouseEvent.MOUSE_MOVED, 100, 170, 0, 0);
        mouse(MouseEvent.MOUSE_PRESSED, 100, 170, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_RELEASED, 100, 170, 0, MouseEvent.BUTTON1);
        assertEquals("osd click 100,170: port 3", nextEvent("osd click", 5000));
        assertTrue(waitFor(() -> !LayerManager.getInstance().isNoSdShown()));
        assertTrue(waitFor(() -> shows(StandInSwitch.testScreen(640, 480, 2))), "port 3's screen");
    }

    @Test
    void aTextScreenIsDrawnByTheTextLayer() throws Exception {
        OsdSide.of(sw).close();
        PortSide.of(sw).setText(1, new String[] { "Setup", "", "  Boot Device   [Hard Disk]" });
        PortSide.of(sw).select(1);
        // the 80 x 24 screen: the text layer takes the place of the video; its first line is inverse
        final TerminalRenderer text = LayerManager.getInstance().getPopupLayer();
        assertTrue(waitFor(() -> text.isFrozen() && session.displayLayout.getImage() == text.getImage()));
        assertTrue(waitFor(() -> colour(600, 5) == 0xFFFFFF), "the inverse first line");
        assertEquals(0x000000, colour(600, 45));

        PortSide.of(sw).setText(1, null);
        PortSide.of(sw).select(0);
        assertTrue(waitFor(() -> !text.isFrozen() && shows(StandInSwitch.testScreen(640, 480, 0))));
    }

    @Test
    void aTextEnteredInTheOsdFieldGoesBack() throws Exception {
        final ViewerWindow window = session.viewerWindow;
        SwingUtilities.invokeAndWait(() -> {
            window.keyPressed(new KeyEvent(window, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED));
            window.keyReleased(new KeyEvent(window, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED));
        });
        assertEquals("osd key f2: rename port 1", nextEvent("osd key", 5000));
        final NoSdLayer layer = LayerManager.getInstance().getNoSdLayer();
        assertTrue(waitFor(() -> layer.inputDialog.isVisible()), "the OSD's text field is shown");
        assertEquals("PC1", layer.inputField.getText());

        SwingUtilities.invokeAndWait(() -> layer.inputField.setText("Server"));
        key(layer.inputField, KeyEvent.KEY_RELEASED, KeyEvent.VK_ENTER, '\n');
        assertEquals("osd field answer 256: Server", nextEvent("osd field answer", 5000));
        assertFalse(layer.inputDialog.isVisible());
        assertEquals("Server", PortSide.of(sw).getName(0));
        PortSide.of(sw).setName(0, "PC1");
    }
}
