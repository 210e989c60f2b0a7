package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.StandInSwitch;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// mount an ISO and folders from the viewer's Virtual Media button; the stand-in switch reads them as the
// remote computer does and prints what it finds
class VirtualMediaTest {

    static StandInSwitch sw;
    static ViewerController session;
    static ViewerWindow window;

    @TempDir
    static Path dir;

    @BeforeAll
    static void connect() throws Exception {
        sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        AppContext.initialize();
        session = StandInSession.connect(sw);
        window = session.viewerWindow;
        assertNotNull(nextEvent("vmedia hello"));
        // the switch offers virtual media with writes allowed: the toolbar's button is enabled
        waitFor(() -> window.getVirtualMedia() != null && window.getVirtualMedia().group == 2 ? Boolean.TRUE : null);
        assertTrue(vmediaButton().isEnabled());
    }

    @Test
    void anIsoIsMountedAndTheSwitchReadsItsVolumeName() throws Exception {
        File iso = dir.resolve("disc.iso").toFile();
        String volume = "RUN_" + System.nanoTime() % 100000;
        Files.write(iso.toPath(), isoImage(volume));

        VirtualMediaDialog dialog = openDialog();
        List<String> offered = add(dialog, "ISO", iso);
        // no native media library here: only the image and the folder are offered, no drives
        assertEquals(java.util.Arrays.asList("ISO", "Folder"), offered);
        mount(dialog);

        assertEquals("vmedia iso volume: " + volume, nextEvent("vmedia iso"));
        unmount();
    }

    @Test
    void aMediaLibraryTheBuildLacksIsNotReportedCopied() {
        String lib = "/jni/" + System.mapLibraryName("iMediaLib64");
        assertFalse(AppUtils.copyResourcePrivileged(lib, dir.resolve("lib.so").toString()));
    }

    @Test
    void aRawCdImageIsMountedAsItsDataSectors() throws Exception {
        // mode 1 raw sectors: 12 sync bytes, a 4-byte header, 2048 bytes of data, 288 bytes of error codes
        byte[] iso = isoImage("RAW_IMAGE");
        byte[] bin = new byte[20 * 2352];
        for (int s = 0; s < 20; s++) {
            java.util.Arrays.fill(bin, s * 2352 + 1, s * 2352 + 11, (byte) 0xFF);
            bin[s * 2352 + 15] = 1;
            System.arraycopy(iso, s * 2048, bin, s * 2352 + 16, 2048);
        }
        File file = dir.resolve("disc.bin").toFile();
        Files.write(file.toPath(), bin);

        VirtualMediaDialog dialog = openDialog();
        add(dialog, "ISO", file);
        mount(dialog);

        assertEquals("vmedia iso volume: RAW_IMAGE", nextEvent("vmedia iso"));
        unmount();
    }

    @Test
    void aFolderIsMountedReadOnlyAndTheSwitchsWriteIsDropped() throws Exception {
        File folder = folder("ro", "alpha.txt", "first file of the folder\n", "beta.txt", "the second one\n");

        VirtualMediaDialog dialog = openDialog();
        add(dialog, "Folder", folder);
        assertTrue(dialog.tableModel.isCellEditable(0, 0), "Enable Write is offered for a writable folder");
        mount(dialog);

        String content = filesAndContent(folder);
        String name = content.substring(0, content.indexOf(':'));
        String text = content.substring(content.indexOf(": ") + 2);
        assertTrue(nextEvent("vmedia fat wrote").startsWith("vmedia fat wrote"));
        assertEquals("vmedia fat reread " + name + ": " + text, nextEvent("vmedia fat reread"));
        unmount();
        assertEquals(text, new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.ISO_8859_1));
    }

    @Test
    void withEnableWriteTheSwitchsWriteLandsInTheFolder() throws Exception {
        File folder = folder("rw", "gamma.txt", "a file to be written\n", "delta.txt", "another file\n");

        VirtualMediaDialog dialog = openDialog();
        add(dialog, "Folder", folder);
        dialog.tableModel.setValueAt(Boolean.TRUE, 0, 0);
        assertEquals(Integer.valueOf(1), dialog.tableModel.getValueAt(0, 0));
        mount(dialog);

        String content = filesAndContent(folder);
        String name = content.substring(0, content.indexOf(':'));
        String upper = content.substring(content.indexOf(": ") + 2).toUpperCase();
        assertEquals("vmedia fat reread " + name + ": " + upper, nextEvent("vmedia fat reread"));
        unmount();
        final File written = new File(folder, name);
        waitFor(() -> upper.equals(new String(Files.readAllBytes(written.toPath()), StandardCharsets.ISO_8859_1)) ? Boolean.TRUE : null);
    }

    @Test
    void aFolderDroppedOnTheViewerIsMounted() throws Exception {
        final File folder = folder("drop", "one.txt", "dropped\n", "two.txt", "also dropped\n");
        final DropTarget target = window.getDropTarget();
        assertNotNull(target);
        SwingUtilities.invokeAndWait(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(10, 10),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() {
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] { DataFlavor.javaFileListFlavor };
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return DataFlavor.javaFileListFlavor.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor) {
                        return Collections.singletonList(folder);
                    }
                };
            }
        }));
        filesAndContent(folder);
        unmount();
    }

    // ---- the steps, as a user takes them --------------------------------------------------------------

    static VirtualMediaDialog openDialog() throws Exception {
        final JButton button = vmediaButton();
        SwingUtilities.invokeLater(() -> button.doClick());
        return waitFor(() -> (VirtualMediaDialog) showing(VirtualMediaDialog.class));
    }

    // Add, the menu entry of the command, and the file chooser's choice; returns the commands offered
    static List<String> add(final VirtualMediaDialog dialog, String command, File file) throws Exception {
        final int rows = dialog.vmList.size();
        SwingUtilities.invokeLater(() -> button(dialog, "Add").doClick());
        JPopupMenu menu = waitFor(() -> (JPopupMenu) showing(JPopupMenu.class));
        List<String> offered = new ArrayList<String>();
        JMenuItem chosen = null;
        for (MenuElement e : menu.getSubElements()) {
            JMenuItem item = (JMenuItem) e.getComponent();
            offered.add(item.getActionCommand());
            if (item.getActionCommand().equals(command))
                chosen = item;
        }
        final JMenuItem click = chosen;
        SwingUtilities.invokeLater(() -> {
            menu.setVisible(false);
            click.doClick();
        });
        final JFileChooser chooser = waitFor(() -> (JFileChooser) showing(JFileChooser.class));
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        waitFor(() -> dialog.vmList.size() > rows ? Boolean.TRUE : null);
        return offered;
    }

    static void mount(final VirtualMediaDialog dialog) throws Exception {
        SwingUtilities.invokeLater(() -> button(dialog, "Mount").doClick());
        assertTrue(nextEvent("vmedia mounted").startsWith("vmedia mounted"));
        waitFor(() -> !dialog.isShowing() ? Boolean.TRUE : null);
        // the toolbar follows: the switch reports the media in use
        waitFor(() -> window.getVirtualMedia().level == 1 && window.getVirtualMedia().state == 1 ? Boolean.TRUE : null);
    }

    // the Virtual Media button again: the media in use is unmounted
    static void unmount() throws Exception {
        final JButton button = vmediaButton();
        SwingUtilities.invokeLater(() -> button.doClick());
        assertEquals("vmedia unmounted", nextEvent("vmedia unmounted"));
        waitFor(() -> window.getVirtualMedia().level == 0 && window.getVirtualMedia().state == 0 ? Boolean.TRUE : null);
    }

    // the two file names the switch lists, and the content it reads of one: "NAME: TEXT"
    static String filesAndContent(File folder) throws Exception {
        List<String> names = new ArrayList<String>();
        names.add(nextEvent("vmedia fat file: "));
        names.add(nextEvent("vmedia fat file: "));
        Collections.sort(names);
        List<String> expected = new ArrayList<String>();
        for (File f : folder.listFiles())
            expected.add("vmedia fat file: " + f.getName() + " (" + f.length() + " bytes)");
        Collections.sort(expected);
        assertEquals(expected, names);
        String content = nextEvent("vmedia fat content ");
        assertNotNull(content);
        content = content.substring("vmedia fat content ".length());
        String name = content.substring(0, content.indexOf(':'));
        String text = new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(name + ": " + text, content);
        return content;
    }

    // ---- helpers --------------------------------------------------------------------------------------

    static File folder(String name, String file1, String text1, String file2, String text2) throws Exception {
        File folder = dir.resolve(name).toFile();
        folder.mkdir();
        Files.write(new File(folder, file1).toPath(), text1.getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(folder, file2).toPath(), text2.getBytes(StandardCharsets.ISO_8859_1));
        return folder;
    }

    // an ISO 9660 image: 16 empty system sectors, the primary volume descriptor and the terminator
    static byte[] isoImage(String volume) {
        byte[] img = new byte[20 * 2048];
        int pvd = 16 * 2048;
        img[pvd] = 1;
        System.arraycopy("CD001".getBytes(StandardCharsets.ISO_8859_1), 0, img, pvd + 1, 5);
        img[pvd + 6] = 1;
        byte[] name = String.format("%-32s", volume).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(name, 0, img, pvd + 40, 32);
        int term = 17 * 2048;
        img[term] = (byte) 255;
        System.arraycopy("CD001".getBytes(StandardCharsets.ISO_8859_1), 0, img, term + 1, 5);
        img[term + 6] = 1;
        return img;
    }

    // the toolbar's Virtual Media button (the dock holds it only while it is expanded)
    static JButton vmediaButton() {
        for (DockItem item : window.getToolbar().mainItems) {
            if ("VMEDIA".equals(item.command))
                return item.button;
        }
        return null;
    }

    static JButton button(Container in, String text) {
        return (JButton) find(in, JButton.class, text);
    }

    // a component of the kind (with the action command or text given) in the tree
    static Component find(Component c, Class<?> kind, String name) {
        if (kind.isInstance(c) && (name == null || name.equals(((AbstractButton) c).getActionCommand())
                || name.equals(((AbstractButton) c).getText())))
            return c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, kind, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static Component showing(Class<?> kind) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing())
                continue;
            if (kind.isInstance(w))
                return w;
            Component found = findShowing(w, kind);
            if (found != null)
                return found;
        }
        return null;
    }

    static Component findShowing(Component c, Class<?> kind) {
        if (kind.isInstance(c) && c.isShowing())
            return c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = findShowing(child, kind);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static <T> T waitFor(Callable<T> what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T value = what.call();
            if (value != null)
                return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static String nextEvent(String prefix) throws InterruptedException {
        return StandInSession.nextEvent(sw, e -> e.startsWith(prefix), 15000);
    }
}
