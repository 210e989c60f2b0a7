package com.jalvoro.javaclient;

import static com.jalvoro.javaclient.StandInSession.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.StandInSwitch;
import com.jalvoro.stub.VideoSide;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the remote screen, its settings and the snapshot, in a session with the stand-in switch opened as Main opens it
class VideoSessionTest {

    static StandInSwitch sw;
    static VideoSide video;
    static ViewerController session;
    static ViewerWindow window;

    @BeforeAll
    static void connect() throws Exception {
        sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        video = VideoSide.of(sw);
        AppContext.initialize();
        AppContext.getInstance().getDeviceEntry().setDeviceTag(AppContext.getInstance().getDeviceTag());
        ClientSettings settings = AppContext.getInstance().getPreferences();
        settings.setGrayScale(false);
        settings.setScaleMode(100);
        session = StandInSession.connect(sw);
        window = session.viewerWindow;
        waitFor(() -> shows(StandInSwitch.testScreen(640, 480)), "the first frame");
    }

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            if (condition.getAsBoolean())
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("not seen: " + what);
    }

    // the next thing the switch received whose printout contains the text
    static String awaitEvent(String text) throws InterruptedException {
        return StandInSession.nextEvent(sw, e -> e.contains(text), 10000);
    }

    // a toolbar command, as the toolbar's buttons and menus hand it to the window (modal dialogs keep it running)
    static void toolbar(final String command) {
        SwingUtilities.invokeLater(() -> window.actionPerformed(new ActionEvent(window, ActionEvent.ACTION_PERFORMED, command)));
    }

    static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing())
                return type.cast(w);
        }
        return null;
    }

    static <T extends Window> T awaitWindow(Class<T> type) throws InterruptedException {
        waitFor(() -> showing(type) != null, type.getSimpleName());
        return showing(type);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // the decoded picture holds the expected one at the centres of its four quadrants and of the bar
    static boolean shows(BufferedImage expected) {
        BufferedImage shown = session.displayLayout.getImage();
        int w = expected.getWidth();
        int h = expected.getHeight();
        if (session.scaleState.getSourceSize().width != w || session.scaleState.getSourceSize().height != h)
            return false;
        int[][] points = { { w / 4, h / 4 }, { 3 * w / 4, h / 4 }, { w / 4, 3 * h / 4 }, { 3 * w / 4, 3 * h / 4 }, { w / 2, h / 2 } };
        for (int[] p : points) {
            if (!close(expected.getRGB(p[0], p[1]), shown.getRGB(p[0], p[1])))
                return false;
        }
        return true;
    }

    static boolean close(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 24)
                return false;
        }
        return true;
    }

    @Test
    void aNewResolutionResizesTheViewer() throws Exception {
        video.setResolution(800, 600);
        try {
            waitFor(() -> shows(StandInSwitch.testScreen(800, 600)), "the 800x600 screen");
            waitFor(() -> window.getWidth() == 800 && window.getHeight() == 600, "the window at 800x600");
            assertEquals("800x600", window.getToolbar().pathEnd);
        } finally {
            video.setResolution(640, 480);
            waitFor(() -> shows(StandInSwitch.testScreen(640, 480)), "the 640x480 screen");
        }
    }

    @Test
    void noSignalClearsTheScreenAndSaysSo() throws Exception {
        video.noSignal();
        try {
            waitFor(() -> "No Signal".equals(window.getToolbar().pathEnd), "No Signal in the status text");
            waitFor(() -> (session.displayLayout.getImage().getRGB(160, 120) & 0xFFFFFF) == 0, "a cleared screen");
        } finally {
            video.setResolution(640, 480);
            waitFor(() -> shows(StandInSwitch.testScreen(640, 480)), "the screen back");
        }
    }

    @Test
    void aVideoSettingsChangeReachesTheSwitch() throws Exception {
        sw.events().clear();
        toolbar("Settings");
        final VideoSettingsDialog dialog = awaitWindow(VideoSettingsDialog.class);
        onEdt(() -> {
            VideoSessionTest.<JSlider> field(dialog, "qualitySlider").setValue(45);
            VideoSessionTest.<AbstractButton> field(dialog, "okButton").doClick();
        });
        String start = awaitEvent("quality=45");
        assertNotNull(start, "the 'V' command with the new quality");
        assertTrue(start.startsWith("video start"), start);
        assertEquals(45, AppContext.getInstance().getPreferences().getVideoQuality());
    }

    @Test
    void theSwitchsVideoSettingsShowInTheDialog() throws Exception {
        video.reportVideoSettings(35, 20, false);
        final ClientSettings settings = AppContext.getInstance().getPreferences();
        waitFor(() -> settings.getVideoQuality() == 35, "the reported settings taken");
        toolbar("Settings");
        final VideoSettingsDialog dialog = awaitWindow(VideoSettingsDialog.class);
        final int[] shown = new int[2];
        onEdt(() -> {
            shown[0] = VideoSessionTest.<JSlider> field(dialog, "qualitySlider").getValue();
            shown[1] = dialog.frameSteps[VideoSessionTest.<JSlider> field(dialog, "toleranceSlider").getValue()];
            VideoSessionTest.<AbstractButton> field(dialog, "cancelButton").doClick();
        });
        assertEquals(35, shown[0]);
        assertEquals(20, shown[1]);
    }

    @Test
    void theSwitchsPresetShowsInTheDialog() throws Exception {
        final ClientSettings settings = AppContext.getInstance().getPreferences();
        settings.setPresetEnable(false);
        video.reportVideoPreset(1);
        waitFor(() -> settings.getPresetEnable(), "the reported preset taken");
        try {
            toolbar("Settings");
            final VideoSettingsDialog dialog = awaitWindow(VideoSettingsDialog.class);
            final Object[] shown = new Object[4];
            onEdt(() -> {
                shown[0] = VideoSessionTest.<JSlider> field(dialog, "qualitySlider").getValue();
                shown[1] = dialog.frameSteps[VideoSessionTest.<JSlider> field(dialog, "toleranceSlider").getValue()];
                shown[2] = VideoSessionTest.<AbstractButton> field(dialog, "grayscaleBox").isSelected();
                shown[3] = VideoSessionTest.<JSlider> field(dialog, "performanceSlider").getValue();
                VideoSessionTest.<AbstractButton> field(dialog, "cancelButton").doClick();
            });
            // preset 1 is the 56K modem: grayscale, quality 25, tolerance 32
            assertEquals(25, shown[0]);
            assertEquals(32, shown[1]);
            assertEquals(true, shown[2]);
            assertEquals(0, shown[3]);
        } finally {
            settings.setGrayScale(false);
            // a dialog's Cancel asks the switch for the screen with the settings as they are: in colour again
            toolbar("Settings");
            final VideoSettingsDialog again = awaitWindow(VideoSettingsDialog.class);
            onEdt(() -> VideoSessionTest.<AbstractButton> field(again, "cancelButton").doClick());
            waitFor(() -> shows(StandInSwitch.testScreen(640, 480)), "the screen in colour");
        }
    }

    @Test
    void anRgbGainShowsOnTheScreen() throws Exception {
        toolbar("Settings");
        final VideoSettingsDialog dialog = awaitWindow(VideoSettingsDialog.class);
        onEdt(() -> {
            JSlider red = VideoSessionTest.<JSlider> field(dialog, "redGainSlider");
            red.setValue(-128);
            red.dispatchEvent(new java.awt.event.MouseEvent(red, java.awt.event.MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, java.awt.event.MouseEvent.BUTTON1));
        });
        Thread.sleep(500);
        // a point of the red quadrant that the dialog does not cover
        int lowered = onScreen().getRGB(40, 200);
        onEdt(() -> VideoSessionTest.<AbstractButton> field(dialog, "cancelButton").doClick());
        Thread.sleep(500);
        int restored = onScreen().getRGB(40, 200);
        assertTrue(close(0x7F0000, lowered), Integer.toHexString(lowered));
        assertTrue(close(0xFF0000, restored), Integer.toHexString(restored));
    }

    @Test
    void theBrightnessDialogsRedGainShowsAndIsKept() throws Exception {
        final ClientSettings settings = AppContext.getInstance().getPreferences();
        toolbar("Brightness");
        final ColorAdjustDialog dialog = awaitWindow(ColorAdjustDialog.class);
        try {
            onEdt(() -> VideoSessionTest.<JSlider> field(dialog, "redSlider").setValue(-128));
            waitFor(() -> {
                try {
                    return close(0x7F0000, onScreen().getRGB(40, 200));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, "the lowered red");
            onEdt(() -> VideoSessionTest.<AbstractButton> field(dialog, "closeButton").doClick());
            assertEquals(-128, settings.getRedGain());
        } finally {
            onEdt(() -> {
                dialog.dispose();
                window.getFrameBuffer().setLevels(0, 0, 0);
                window.getFrameBuffer().refresh();
            });
            settings.setRedGain(0);
        }
    }

    @Test
    void theBrightnessDialogOpensOnTheSavedContrast() throws Exception {
        final ClientSettings settings = AppContext.getInstance().getPreferences();
        settings.setContrastLevel(40);
        toolbar("Brightness");
        final ColorAdjustDialog dialog = awaitWindow(ColorAdjustDialog.class);
        try {
            assertEquals(40, VideoSessionTest.<JSlider> field(dialog, "contrastSlider").getValue());
            onEdt(() -> VideoSessionTest.<AbstractButton> field(dialog, "closeButton").doClick());
            assertEquals(40, settings.getContrastLevel());
        } finally {
            onEdt(() -> {
                dialog.dispose();
                window.getFrameBuffer().setContrast(0);
                window.getFrameBuffer().refresh();
            });
            settings.setContrastLevel(0);
        }
    }

    @Test
    void anEditedCurveBecomesTheUsersetCurve() throws Exception {
        final ClientSettings settings = AppContext.getInstance().getPreferences();
        toolbar("Settings");
        final VideoSettingsDialog dialog = awaitWindow(VideoSettingsDialog.class);
        onEdt(() -> {
            CurveController curve = dialog.preview.getModel();
            curve.applyEdit(0, CurveController.EDIT_BEGIN, 100, 55);
            curve.applyEdit(0, CurveController.EDIT_FINALIZE, 100, 55);
            VideoSessionTest.<AbstractButton> field(dialog, "okButton").doClick();
        });
        waitFor(() -> !dialog.isShowing(), "the dialog closed");
        int userset = settings.getPointTable().length - 1;
        assertEquals(userset, settings.getCurveIndex());
        assertEquals(100, settings.getPointTable()[userset][(100 + 8) / 16][0]);
        assertEquals(200, settings.getPointTable()[userset][(100 + 8) / 16][1]);
    }

    @Test
    void aScreenPositionArrowMovesTheSwitchsCapture() throws Exception {
        sw.events().clear();
        toolbar("Settings");
        final VideoSettingsDialog dialog = awaitWindow(VideoSettingsDialog.class);
        onEdt(() -> {
            VideoSessionTest.<AbstractButton> field(dialog, "rightButton").doClick();
            VideoSessionTest.<AbstractButton> field(dialog, "okButton").doClick();
        });
        String start = awaitEvent("(moved)");
        assertNotNull(start, "the 'V' command with the moved position");
        assertTrue(start.startsWith("video start"), start);
    }

    @Test
    void autoSyncWaitsForTheSwitch() throws Exception {
        sw.events().clear();
        toolbar("AUTO_SYNC");
        awaitWindow(AutoSyncDialog.class);
        long opened = System.currentTimeMillis();
        assertNotNull(awaitEvent("video auto-sync done"));
        waitFor(() -> showing(AutoSyncDialog.class) == null, "the auto-sync prompt closed");
        // the window's own timeout would close it after 4 s
        assertTrue(System.currentTimeMillis() - opened < 3500);
        assertNotNull(awaitEvent("video start"));
    }

    @Test
    void zoomScalesTheWindow() throws Exception {
        toolbar("Zoom50");
        try {
            waitFor(() -> window.getWidth() == 320 && window.getHeight() == 240, "the window at half size");
            Thread.sleep(500);
            BufferedImage seen = onScreen();
            assertTrue(close(0xFF0000, seen.getRGB(80, 60)), "red quadrant");
            assertTrue(close(0xFFFF00, seen.getRGB(240, 180)), "yellow quadrant");
        } finally {
            toolbar("Zoom100");
            waitFor(() -> window.getWidth() == 640 && window.getHeight() == 480, "the window at full size");
        }
    }

    @Test
    void screenModeTurnsFullScreenOnAndOff() throws Exception {
        toolbar("scale");
        final Dimension screen = AppUtils.getScreenSize();
        try {
            waitFor(() -> window.isBorderless() && window.isShowing() && window.getSize().equals(screen), "the full screen");
            Thread.sleep(500);
            // a screen larger than the switch's shows its picture 1:1 in the middle
            BufferedImage seen = onScreen();
            assertTrue(close(0xFF0000, seen.getRGB(screen.width / 2 - 160, screen.height / 2 - 120)), "red quadrant");
            assertTrue(close(0xFFFF00, seen.getRGB(screen.width / 2 + 160, screen.height / 2 + 120)), "yellow quadrant");
        } finally {
            toolbar("scale");
            waitFor(() -> !window.isBorderless() && window.isShowing() && window.getWidth() == 640, "the window back");
        }
    }

    // what the window shows on the display
    static BufferedImage onScreen() throws Exception {
        Rectangle bounds = window.getBounds();
        bounds.setLocation(window.getLocationOnScreen());
        return new Robot().createScreenCapture(bounds);
    }

    @Test
    void aSnapshotIsWrittenAsPng() throws Exception {
        File dir = Files.createTempDirectory("snap").toFile();
        ClientSettings settings = AppContext.getInstance().getPreferences();
        settings.setSnapshotPath(dir.getPath());
        settings.setSnapFormat(1);
        toolbar("Snapshot");
        waitFor(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0, "the snapshot file");
        Thread.sleep(200);
        File file = dir.listFiles()[0];
        assertTrue(file.getName().endsWith(".png"), file.getName());
        assertLooksLikeTestScreen(ImageIO.read(file));
        file.delete();
        dir.delete();
    }

    @Test
    void aSnapshotIsWrittenAsJpeg() throws Exception {
        File dir = Files.createTempDirectory("snap").toFile();
        ClientSettings settings = AppContext.getInstance().getPreferences();
        settings.setSnapshotPath(dir.getPath());
        settings.setSnapFormat(0);
        settings.setSnapQuality(90);
        toolbar("Snapshot");
        waitFor(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0, "the snapshot file");
        Thread.sleep(200);
        File file = dir.listFiles()[0];
        assertTrue(file.getName().endsWith(".jpg"), file.getName());
        assertLooksLikeTestScreen(ImageIO.read(file));
        file.delete();
        dir.delete();
    }

    static void assertLooksLikeTestScreen(BufferedImage image) {
        assertNotNull(image);
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
        BufferedImage expected = StandInSwitch.testScreen(640, 480);
        for (int[] p : new int[][] { { 160, 120 }, { 480, 120 }, { 160, 360 }, { 480, 360 }, { 320, 240 } })
            assertTrue(close(expected.getRGB(p[0], p[1]), image.getRGB(p[0], p[1])), "pixel " + p[0] + "," + p[1]);
    }

    @Test
    void aSnapshotFolderThatDoesNotExistIsRefused() throws Exception {
        final ClientSettings settings = AppContext.getInstance().getPreferences();
        settings.setSnapshotPath("");
        final ControlPanelCustomizeDialog[] dialog = new ControlPanelCustomizeDialog[1];
        onEdt(() -> {
            dialog[0] = new ControlPanelCustomizeDialog(window, true, settings);
            VideoSessionTest.<javax.swing.JTextField> field(dialog[0], "pathField").setText("/no/such/folder");
        });
        final boolean[] applied = { true, false };
        SwingUtilities.invokeLater(() -> {
            applied[0] = dialog[0].applySettings();
            applied[1] = true;
        });
        waitFor(() -> messageShowing("Invalid directory") != null, "the refusal");
        onEdt(() -> messageShowing("Invalid directory").dispose());
        waitFor(() -> applied[1], "applySettings returning");
        assertFalse(applied[0]);
        assertEquals("", settings.getSnapshotPath());
        assertFalse(dialog[0].isConfirmed());
        onEdt(() -> dialog[0].dispose());
    }

    static javax.swing.JDialog messageShowing(String text) {
        for (Window w : Window.getWindows()) {
            if (w instanceof javax.swing.JDialog && w.isShowing()) {
                javax.swing.JDialog d = (javax.swing.JDialog) w;
                if (d.getContentPane().getComponentCount() > 0 && d.getContentPane().getComponent(0) instanceof javax.swing.JOptionPane
                        && text.equals(((javax.swing.JOptionPane) d.getContentPane().getComponent(0)).getMessage()))
                    return d;
            }
        }
        return null;
    }
}
