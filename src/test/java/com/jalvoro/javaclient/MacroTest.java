package com.jalvoro.javaclient;

import static com.jalvoro.javaclient.StandInSession.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.StandInSwitch;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the macro jobs of the viewer against the stand-in switch: the dialog, record and edit, play, export and import
class MacroTest {

    static StandInSwitch sw;
    static ViewerController session;
    static ViewerWindow window;

    @BeforeAll
    static void connect() throws Exception {
        sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        AppContext.initialize();
        session = StandInSession.connect(sw);
        window = session.viewerWindow;
    }

    static String nextEvent(String prefix) throws InterruptedException {
        return StandInSession.nextEvent(sw, e -> e.startsWith(prefix), 5000);
    }

    // forgets what the switch got so far (the keys typed while recording also went to it)
    static void drainEvents() throws InterruptedException {
        while (sw.events().poll(700, TimeUnit.MILLISECONDS) != null)
            ;
    }

    static void type(int keyCode) {
        long now = System.currentTimeMillis();
        window.keyPressed(new KeyEvent(window, KeyEvent.KEY_PRESSED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD));
        window.keyReleased(new KeyEvent(window, KeyEvent.KEY_RELEASED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD));
    }

    // the toolbar's Macro button opens the dialog; its User Macros list is shown
    static MacroDialog openUserMacros() throws Exception {
        onEdt(() -> window.getToolbar().getMainItems()[2].button.doClick());
        final MacroDialog dialog = window.getMacroWindow();
        assertNotNull(dialog);
        onEdt(() -> dialog.userMacrosRadio.doClick());
        return dialog;
    }

    // a new macro: Record, the keys typed on the viewer, Done on the record bar
    static Macro record(final MacroDialog dialog, final int... keyCodes) throws Exception {
        onEdt(() -> {
            dialog.macroTable.clearSelection();
            dialog.recordButton.doClick();
        });
        onEdt(() -> {
            for (int k : keyCodes)
                type(k);
        });
        onEdt(() -> dialog.recordWindow.doneButton.doClick());
        drainEvents();
        return (Macro) dialog.macroList.lastElement();
    }

    static void select(final MacroDialog dialog, Macro macro) throws Exception {
        final int row = dialog.macroList.indexOf(macro);
        onEdt(() -> dialog.macroTable.setRowSelectionInterval(row, row));
    }

    // a component of this type in a window on the screen (a modal dialog the program opened)
    static <T> T waitFor(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    Component c = find(w, type);
                    if (c != null)
                        return type.cast(c);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    static Component find(Component c, Class<?> type) {
        if (type.isInstance(c))
            return c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // clicks a button that opens a file chooser, and picks the file in it
    static void clickAndChoose(final JButton button, final File file) throws Exception {
        SwingUtilities.invokeLater(() -> button.doClick());
        final JFileChooser chooser = waitFor(JFileChooser.class);
        assertNotNull(chooser);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    static String describe(Vector macros) {
        StringBuilder s = new StringBuilder();
        for (Object o : macros) {
            Macro m = (Macro) o;
            s.append(m.getName()).append(" mode ").append(m.playbackMode).append(" hotkey");
            for (Object k : m.getHotkeys())
                s.append(' ').append(((CellKey) k).row).append('/').append(((CellKey) k).column).append('/').append(((CellKey) k).flags);
            s.append(" keys");
            for (Object k : m.getMacroEvents())
                s.append(' ').append(((CellKey) k).row).append('/').append(((CellKey) k).column).append('/')
                        .append(((CellKey) k).flags).append('@').append(((CellKey) k).code);
            s.append('\n');
        }
        return s.toString();
    }

    @Test
    void aRecordedMacroPlaysItsKeysInOrder() throws Exception {
        final MacroDialog dialog = openUserMacros();
        Macro macro = record(dialog, KeyEvent.VK_A, KeyEvent.VK_B);
        assertEquals("AB", macro.getMacroText());
        select(dialog, macro);
        onEdt(() -> dialog.playButton.doClick());
        assertEquals("key 1e", nextEvent("key "));
        assertEquals("key 9e", nextEvent("key "));
        assertEquals("key 30", nextEvent("key "));
        assertEquals("key b0", nextEvent("key "));
    }

    @Test
    void theToolbarMenusMacroListPlaysTheChosenMacro() throws Exception {
        final MacroDialog dialog = openUserMacros();
        Macro macro = record(dialog, KeyEvent.VK_G);
        final String command = dialog.macroList.indexOf(macro) + "PlaySpecialMacro";
        final ControlToolBar toolbar = window.getToolbar();
        onEdt(() -> {
            // the Macro menu of the toolbar's menu bar, filled as it opens
            JMenu macroMenu = null;
            for (int i = 0; i < toolbar.menuBar.getMenuCount(); i++) {
                if ("Macro".equals(toolbar.menuBar.getMenu(i).getText()))
                    macroMenu = toolbar.menuBar.getMenu(i);
            }
            toolbar.fillMacroList(macroMenu);
            JMenu list = (JMenu) toolbar.findItem(macroMenu, "PlayMlist");
            JMenuItem item = null;
            for (int i = 0; i < list.getItemCount(); i++) {
                if (command.equals(list.getItem(i).getActionCommand()))
                    item = list.getItem(i);
            }
            item.doClick();
        });
        assertEquals("key 22", nextEvent("key "));
        assertEquals("key a2", nextEvent("key "));
    }

    @Test
    void theSystemMacroListComesFromTheSwitch() throws Exception {
        onEdt(() -> window.getToolbar().getMainItems()[2].button.doClick());
        final MacroDialog dialog = window.getMacroWindow();
        onEdt(() -> dialog.systemMacrosRadio.doClick());
        assertEquals("macro mode 2", nextEvent("macro "));
        assertEquals("system macros sent: 1", nextEvent("system "));
        for (int tries = 0; tries < 50 && dialog.macroTable.getRowCount() == 0; tries++)
            Thread.sleep(100);
        assertEquals(1, dialog.macroTable.getRowCount());
        assertEquals("CtrlAltDel", dialog.macroTable.getValueAt(0, 0));
        assertEquals("CtrlAltDelete", dialog.macroTable.getValueAt(0, 1));
    }

    @Test
    void aMacroHotkeyTypedOnTheViewerPlaysIt() throws Exception {
        final MacroDialog dialog = openUserMacros();
        Macro macro = record(dialog, KeyEvent.VK_C);
        select(dialog, macro);
        onEdt(() -> {
            dialog.setHotkeyButton.doClick();
            long now = System.currentTimeMillis();
            dialog.macroTable.dispatchEvent(new KeyEvent(dialog.macroTable, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_F9,
                    KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD));
            dialog.macroTable.dispatchEvent(new KeyEvent(dialog.macroTable, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_F9,
                    KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD));
            dialog.saveButton.doClick();
        });
        assertEquals("F9", macro.getHotkeyText());
        onEdt(() -> type(KeyEvent.VK_F9));
        assertEquals("key 2e", nextEvent("key "));
        assertEquals("key ae", nextEvent("key "));
    }

    @Test
    void aKeyReleaseIsNotMovedAboveItsPress() throws Exception {
        final MacroDialog dialog = openUserMacros();
        Macro macro = record(dialog, KeyEvent.VK_D, KeyEvent.VK_E);
        select(dialog, macro);
        onEdt(() -> {
            dialog.editButton.doClick();
            dialog.macroTable.setRowSelectionInterval(1, 1);
            dialog.moveUpButton.doClick();              // D released before D pressed: refused
        });
        assertEquals("Pressed D,Released D,Pressed E,Released E", keys(dialog));
        onEdt(() -> {
            dialog.macroTable.setRowSelectionInterval(2, 2);
            dialog.moveUpButton.doClick();              // E pressed while D is held: moved
            dialog.saveButton.doClick();
        });
        assertEquals("DE", macro.getMacroText());
        assertEquals(0x8001, ((CellKey) macro.getMacroEvents().get(1)).flags);
        assertEquals(KeyEvent.VK_E, ((CellKey) macro.getMacroEvents().get(1)).row);
    }

    static String keys(MacroDialog dialog) {
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < dialog.eventTableModel.getRowCount(); i++)
            keys.add((String) dialog.eventTableModel.getValueAt(i, 0));
        return String.join(",", keys);
    }

    @Test
    void exportedMacrosComeBackOnImport() throws Exception {
        final MacroDialog dialog = openUserMacros();
        record(dialog, KeyEvent.VK_X, KeyEvent.VK_Y);
        File file = new File(Files.createTempDirectory("macros").toFile(), "mine.mcr");
        clickAndChoose(dialog.exportButton, file);
        onEdt(() -> { });
        assertTrue(file.length() > 0);
        String exported = describe(dialog.macroList);

        onEdt(() -> {
            dialog.macroTable.setRowSelectionInterval(0, dialog.macroTable.getRowCount() - 1);
            dialog.deleteButton.doClick();
        });
        assertEquals(0, dialog.macroList.size());

        clickAndChoose(dialog.importButton, file);
        final MacroImportDialog chooser = waitFor(MacroImportDialog.class);
        assertNotNull(chooser);
        onEdt(() -> {
            for (int i = 0; i < chooser.model.getRowCount(); i++)
                chooser.model.setValueAt(Boolean.TRUE, i, 1);
            chooser.okButton.doClick();
        });
        onEdt(() -> { });
        assertEquals(exported, describe(dialog.macroList));
    }

    @Test
    void anUnreadableMacroFileIsRefused() throws Exception {
        final MacroDialog dialog = openUserMacros();
        File file = File.createTempFile("junk", ".mcr");
        Files.write(file.toPath(), "not a macro file".getBytes());
        String before = describe(dialog.macroList);
        clickAndChoose(dialog.importButton, file);
        final JOptionPane message = waitFor(JOptionPane.class);
        assertNotNull(message);
        assertEquals("File format error", message.getMessage());
        onEdt(() -> message.setValue(JOptionPane.OK_OPTION));
        onEdt(() -> { });
        for (Window w : Window.getWindows())
            assertFalse(w instanceof MacroImportDialog && w.isShowing());
        assertEquals(before, describe(dialog.macroList));
    }
}
