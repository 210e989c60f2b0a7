package com.jalvoro.javaclient;

import static com.jalvoro.javaclient.StandInSession.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.PortSide;
import com.jalvoro.stub.StandInSwitch;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the switch's ports: the port buttons switch the screen; the panel array shows the ports tiled
class PortTest {

    static StandInSwitch sw;
    static ViewerController session;
    static ViewerWindow window;

    @BeforeAll
    static void connect() throws Exception {
        // no panel-array layout kept by an earlier run: the array picks its grid from the port count
        Preferences.userRoot().node("com/jalvoro/javaclient/config/javaclient31.dat").remove("TVWallIndex");
        sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        AppContext.initialize();
        session = StandInSession.connect(sw);
        window = session.viewerWindow;
        assertTrue(waitFor(() -> shows(StandInSwitch.testScreen(640, 480, 0))));
    }

    static String nextEvent(String prefix, long millis) throws InterruptedException {
        return StandInSession.nextEvent(sw, e -> e.startsWith(prefix), millis);
    }

    // the viewer shows this screen (its four quadrants)
    static boolean shows(BufferedImage expected) {
        BufferedImage shown = session.displayLayout.getImage();
        int[][] points = { { 100, 100 }, { 540, 100 }, { 100, 400 }, { 540, 400 } };
        for (int[] p : points) {
            if (shown.getWidth() <= p[0] || shown.getHeight() <= p[1] || !SessionTest.close(expected.getRGB(p[0], p[1]), shown.getRGB(p[0], p[1])))
                return false;
        }
        return true;
    }

    // a toolbar button, as the toolbar passes it to the window
    static void toolbar(String command) throws Exception {
        SwingUtilities.invokeAndWait(() -> window.actionPerformed(new ActionEvent(new JButton(), 0, command)));
    }

    static void click(JButton button) throws Exception {
        SwingUtilities.invokeAndWait(() -> button.doClick());
    }

    // the port each tile shows (-1: none)
    static int[] tilePorts() {
        TvWallPanel wall = window.tvPanel;
        int[] ports = new int[wall.lastIndex + 1];
        for (int i = 0; i < ports.length; i++) {
            WallTile tile = wall.tiles == null ? null : wall.tiles[i];
            ports[i] = tile == null || tile.getEntry() == null || tile.getEntry().label == null ? -1 : tile.getEntry().port;
        }
        return ports;
    }

    static boolean tilesShow(int... ports) {
        return window.isTvMode() && window.tvPanel.tileArea != null
                && window.tvPanel.tileArea.getComponentCount() == ports.length
                && java.util.Arrays.equals(tilePorts(), ports);
    }

    // the panel array from the toolbar, until each tile shows its port
    static void startArray() throws Exception {
        sw.events().clear();
        toolbar("TB_Array");
        assertEquals("port button panel array", nextEvent("port button", 5000));
        assertTrue(waitFor(() -> tilesShow(0, 1, 2, 3)), "four tiles, a port each");
    }

    // a request for a picture with this channel comes (the requests already under way come first)
    static boolean picture(int channel) throws InterruptedException {
        long end = System.currentTimeMillis() + 12000;
        for (String e; (e = nextEvent("panel array picture", end - System.currentTimeMillis())) != null; ) {
            if (e.endsWith("channel " + channel))
                return true;
        }
        return false;
    }

    @AfterEach
    void leaveTheArray() throws Exception {
        if (window.isTvMode())
            click(window.getToolbar().getAuxWindow().exitButton);
        assertTrue(waitFor(() -> !window.isTvMode()));
    }

    @Test
    void aPortButtonSwitchesTheScreen() throws Exception {
        sw.events().clear();
        toolbar("TB_Next");
        assertEquals("port button next", nextEvent("port button", 5000));
        assertTrue(waitFor(() -> shows(StandInSwitch.testScreen(640, 480, PortSide.of(sw).getCurrent()))));
        int shown = PortSide.of(sw).getCurrent();
        toolbar("TB_Previous");
        assertTrue(waitFor(() -> PortSide.of(sw).getCurrent() == (shown + 3) % 4));
        assertTrue(waitFor(() -> shows(StandInSwitch.testScreen(640, 480, (shown + 3) % 4))));
    }

    @Test
    void thePanelArrayShowsATileAPortAndGoesToTheNextPage() throws Exception {
        startArray();
        // each tile holds its port's picture: port 2's top left quadrant is green
        BufferedImage picture = window.tvPanel.tiles[1].getImage();
        PortInfo entry = window.tvPanel.tiles[1].getEntry();
        assertTrue(SessionTest.close(StandInSwitch.testScreen(640, 480, 1).getRGB(100, 100),
                picture.getRGB(entry.imageWidth / 4, entry.imageHeight / 4)));

        // the next page (more ports): nine tiles, filled again at the new tile size
        click(window.getToolbar().getAuxWindow().showMoreButton);
        assertTrue(waitFor(() -> window.tvPanel.tileArea.getComponentCount() == 9));
        assertTrue(waitFor(() -> tilesShow(0, 1, 2, 3, -1, -1, -1, -1, -1)), "nine tiles, four of them ports");
        click(window.getToolbar().getAuxWindow().showFewerButton);
        assertTrue(waitFor(() -> tilesShow(0, 1, 2, 3)));
        click(window.getToolbar().getAuxWindow().exitButton);
        assertTrue(waitFor(() -> !window.isTvMode()));
    }

    @Test
    void thePanelArraySkipsPausesAndResumes() throws Exception {
        startArray();
        TvToolBar bar = window.getToolbar().getAuxWindow();
        click(bar.skipAheadButton);
        // (after a change of the tile size the client waits 5 s before its next request)
        assertTrue(picture(1), "one port skipped");
        click(bar.skipBack4Button);
        assertTrue(picture(0x8000 | 4), "four ports back");

        click(bar.pauseButton);
        Thread.sleep(500);
        sw.events().clear();
        assertNull(nextEvent("panel array picture", 2000), "paused");
        click(bar.pauseButton);
        assertTrue(nextEvent("panel array picture", 12000) != null, "resumed");

        // exit panel array mode: back to the single view and the port's screen
        click(bar.exitButton);
        assertEquals("panel array exit", nextEvent("panel array exit", 5000));
        assertTrue(waitFor(() -> !window.isTvMode()));
        assertTrue(waitFor(() -> shows(StandInSwitch.testScreen(640, 480, PortSide.of(sw).getCurrent()))));
    }

    @Test
    void aClickOnATileOpensItsPort() throws Exception {
        startArray();
        final WallTile tile = window.tvPanel.tiles[2];
        SwingUtilities.invokeAndWait(() -> tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 10, 10, 2, false, MouseEvent.BUTTON1)));
        assertEquals("panel array open port 3", nextEvent("panel array open", 5000));
        assertTrue(waitFor(() -> !window.isTvMode()));
        assertTrue(waitFor(() -> shows(StandInSwitch.testScreen(640, 480, 2))));
        assertFalse(window.tvPanel.isVisible());
    }
}
