package com.jalvoro.javaclient;

import static com.jalvoro.javaclient.StandInSession.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.StandInSwitch;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the keyboard, the hotkeys, the mouse and the on-screen keyboard of a viewer logged in to the stand-in switch
class InputTest {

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
        Thread.sleep(1000);
    }

    static void key(int id, int code, int location, int modifiers) throws Exception {
        onEdt(() -> {
            KeyEvent e = new KeyEvent(window, id, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED, location);
            if (id == KeyEvent.KEY_PRESSED)
                window.keyPressed(e);
            else
                window.keyReleased(e);
        });
    }

    static void type(int code) throws Exception {
        key(KeyEvent.KEY_PRESSED, code, KeyEvent.KEY_LOCATION_STANDARD, 0);
        key(KeyEvent.KEY_RELEASED, code, KeyEvent.KEY_LOCATION_STANDARD, 0);
    }

    static void mouse(int id, int x, int y, int modifiers) throws Exception {
        onEdt(() -> {
            MouseEvent e = new MouseEvent(window.getScreenCanvas(), id, System.currentTimeMillis(), modifiers, x, y, 1, false,
                    id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1);
            if (id == MouseEvent.MOUSE_MOVED)
                window.mouseMoved(e);
            else if (id == MouseEvent.MOUSE_PRESSED)
                window.mousePressed(e);
            else
                window.mouseReleased(e);
        });
    }

    static void toolbar(String command) throws Exception {
        onEdt(() -> window.getToolbar().dispatchAction(new ActionEvent(window.getToolbar(), 0, command)));
    }

    static String nextEvent(String prefix) throws InterruptedException {
        return nextEvent(prefix, 10000);
    }

    static String nextEvent(String prefix, long millis) throws InterruptedException {
        return StandInSession.nextEvent(sw, e -> e.startsWith(prefix), millis);
    }

    // the events with this prefix up to `last`, a held key's repeats taken once
    static List<String> eventsUntil(String prefix, String last) throws InterruptedException {
        List<String> seen = new ArrayList<String>();
        String event;
        do {
            event = nextEvent(prefix);
            if (event != null && (seen.isEmpty() || !event.equals(seen.get(seen.size() - 1))))
                seen.add(event);
        } while (event != null && !event.equals(last));
        return seen;
    }

    static void drain() throws InterruptedException {
        Thread.sleep(700);
        sw.events().clear();
    }

    @Test
    void aLetterTypedWithShiftReachesTheSwitch() throws Exception {
        assertFalse(window.hasHook(), "no native hook library here: keys take the Java path");
        drain();
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_LEFT, InputEvent.SHIFT_DOWN_MASK);
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A, KeyEvent.KEY_LOCATION_STANDARD, InputEvent.SHIFT_DOWN_MASK);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_A, KeyEvent.KEY_LOCATION_STANDARD, InputEvent.SHIFT_DOWN_MASK);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_LEFT, 0);
        assertEquals(Arrays.asList("key 2a", "key 1e", "key 9e", "key aa"), eventsUntil("key ", "key aa"));
    }

    @Test
    void aKeyHeldWhenTheViewerLosesTheFocusIsReleased() throws Exception {
        drain();
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_LEFT, InputEvent.CTRL_DOWN_MASK);
        assertEquals("key 1d", nextEvent("key "));
        // what the viewer sends when it gets the focus back after losing it (ViewerWindow.restoreFocus)
        window.getCommandSender().sendCommand(2, null);
        assertEquals("key 9d", nextEvent("key "));
    }

    @Test
    void keysAreRemapped() throws Exception {
        HotkeyManager hotkeys = HotkeyManager.getInstance();
        MacroTableModel table = new MacroTableModel(null);
        table.setMacros(hotkeys.getPrimaryEntries());
        onEdt(() -> {
            hotkeys.resetEntries(6);
            table.setValueAt(Boolean.TRUE, 6, 1);
        });
        drain();
        // an arrow of the numeric keypad goes as the keypad's key (KeyRemapper)
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.KEY_LOCATION_NUMPAD, 0);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT, KeyEvent.KEY_LOCATION_NUMPAD, 0);
        assertEquals(Arrays.asList("key 4b", "key cb"), eventsUntil("key ", "key cb"));
        // F12 stands for Alt while the hotkey "Substitute Alt Key" is on
        type(KeyEvent.VK_F12);
        assertEquals(Arrays.asList("key 38", "key b8"), eventsUntil("key ", "key b8"));
    }

    @Test
    void aLockKeyFollowsTheSwitchLeds() throws Exception {
        drain();
        toolbar("NumLock");
        List<String> seen = eventsUntil("", "key e0 c5");
        assertTrue(seen.containsAll(Arrays.asList("key e0 45", "leds num", "key e0 c5")), seen.toString());
        SoftKeyboard keyboard = window.getKeyboardHandler().getOverlay().keyboardPanel;
        for (int tries = 0; tries < 50 && !keyboard.numLedLabel.isVisible(); tries++)
            Thread.sleep(100);
        assertTrue(keyboard.numLedLabel.isVisible(), "the Num Lock LED is lit");
        assertTrue(session.flagA, "the viewer keeps the switch's Num Lock state");
        for (DockItem item : window.getToolbar().getMainItems()) {
            if ("NumLock".equals(item.command)) {
                assertEquals(Localizer.getInstance().getString("NumLock On"), item.button.getToolTipText());
                assertEquals(16, item.button.getIcon().getIconWidth(), "the toolbar's own size of icon");
            }
        }
    }

    @Test
    void aHotkeyActs() throws Exception {
        HotkeyManager hotkeys = HotkeyManager.getInstance();
        MacroTableModel table = new MacroTableModel(null);
        table.setMacros(hotkeys.getPrimaryEntries());
        // "Adjust Mouse" (F8, F7, F6) switched on in the hotkey table
        onEdt(() -> {
            hotkeys.resetEntries(3);
            table.setValueAt(Boolean.TRUE, 3, 1);
        });
        drain();
        type(KeyEvent.VK_F8);
        type(KeyEvent.VK_F7);
        type(KeyEvent.VK_F6);
        List<String> seen = eventsUntil("", "mouse reset");
        assertTrue(seen.contains("mouse reset"), seen.toString());
        for (String e : seen)
            assertFalse(e.startsWith("key "), "the hotkey's keys stay at the client: " + seen);
        onEdt(() -> table.setValueAt(Boolean.FALSE, 3, 1));
    }

    @Test
    void theKeysOfAnUnfinishedHotkeyStillReachTheSwitch() throws Exception {
        HotkeyManager hotkeys = HotkeyManager.getInstance();
        hotkeys.resetEntries(0);
        hotkeys.refresh();
        drain();
        // F2 begins "Exit Remote Location" (F2, F3, F4): held back, and sent when no F3 follows in 2 s
        type(KeyEvent.VK_F2);
        assertNull(nextEvent("key ", 1000));
        assertEquals(Arrays.asList("key 3c", "key bc"), eventsUntil("key ", "key bc"));
    }

    @Test
    void theHotkeyTableIsKeptWithTheSettings() throws Exception {
        HotkeyManager hotkeys = HotkeyManager.getInstance();
        MacroTableModel table = new MacroTableModel(null);
        table.setMacros(hotkeys.getPrimaryEntries());
        Macro adjust = (Macro) hotkeys.getPrimaryEntries().get(3);
        CellKey down = new CellKey();
        down.row = KeyEvent.VK_F9;
        down.column = KeyEvent.KEY_LOCATION_STANDARD;
        down.flags = 32769;
        CellKey up = new CellKey(down);
        up.flags = 32770;
        adjust.setHotkeys(new Vector(Arrays.asList(down, up)));
        table.setValueAt(Boolean.TRUE, 3, 1);
        AppContext.getInstance().getPreferences().save();

        ProductConfig product = AppContext.getInstance().getDeviceTag();
        String name = "javaclient" + product.getType() + ".dat";
        new ClientSettings().load(AppUtils.getTempDirPath() + name, name, product);
        Macro kept = (Macro) hotkeys.getPrimaryEntries().get(3);
        assertNotSame(adjust, kept);
        assertEquals(1, kept.getState());
        assertEquals("F9", kept.getHotkeyText());

        // back to the default entry
        hotkeys.resetEntries(3);
        hotkeys.refresh();
        AppContext.getInstance().getPreferences().save();
    }

    @Test
    void aMouseClickAndMoveReachTheSwitchInTwoSyncModes() throws Exception {
        // automatic sync, dual pointer: the pointer's position
        toolbar(ControlToolBar.cursorNames[0]);
        toolbar("AutomaticMS");
        assertEquals("mouse sync mode 1", nextEvent("mouse sync"));
        drain();
        mouse(MouseEvent.MOUSE_MOVED, 120, 80, 0);
        assertEquals("mouse abs 120,80", nextEvent("mouse abs"));
        mouse(MouseEvent.MOUSE_PRESSED, 120, 80, InputEvent.BUTTON1_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, 120, 80, 0);
        assertEquals("mouse buttons left", nextEvent("mouse buttons"));
        assertEquals("mouse buttons none", nextEvent("mouse buttons"));

        // manual sync, single pointer: the moves
        toolbar("ManualMS");
        assertEquals("mouse sync mode 2", nextEvent("mouse sync"));
        toolbar(ControlToolBar.cursorNames[2]);
        drain();
        mouse(MouseEvent.MOUSE_MOVED, 300, 240, 0);
        assertTrue(nextEvent("mouse rel").startsWith("mouse rel"));
        mouse(MouseEvent.MOUSE_MOVED, 310, 235, 0);
        assertEquals("mouse rel 10,-5", nextEvent("mouse rel"));
        mouse(MouseEvent.MOUSE_PRESSED, 310, 235, InputEvent.BUTTON1_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, 310, 235, 0);
        assertEquals("mouse buttons left", nextEvent("mouse buttons"));
        assertEquals("mouse buttons none", nextEvent("mouse buttons"));

        toolbar(ControlToolBar.cursorNames[0]);
        toolbar("AutomaticMS");
    }

    static void click(SoftKeyboard keyboard, int x, int y) throws Exception {
        onEdt(() -> {
            keyboard.dispatchEvent(new MouseEvent(keyboard, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            keyboard.dispatchEvent(new MouseEvent(keyboard, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                    0, x, y, 1, false, MouseEvent.BUTTON1));
        });
    }

    @Test
    void anOnScreenKeyboardClickReachesTheSwitch() throws Exception {
        onEdt(() -> window.actionPerformed(new ActionEvent(window, 0, "SoftkeyCmd")));
        SoftKeyboard keyboard = window.getKeyboardHandler().getOverlay().keyboardPanel;
        assertTrue(window.getKeyboardHandler().getOverlay().isVisible());
        onEdt(() -> keyboard.layoutCombo.setSelectedIndex(2));
        assertSame(keyboard.usKeyboardIcon, keyboard.keyboardBackground.getIcon());
        drain();
        // Shift stays down until it is clicked again
        click(keyboard, 15, 148);
        click(keyboard, 61, 121);
        click(keyboard, 15, 148);
        assertEquals(Arrays.asList("key 2a", "key 1e", "key 9e", "key aa"), eventsUntil("key ", "key aa"));

        // the UK layout has a short left Shift and the key of the 102-key keyboard beside it
        onEdt(() -> keyboard.layoutCombo.setSelectedIndex(1));
        assertSame(keyboard.ukKeyboardIcon, keyboard.keyboardBackground.getIcon());
        drain();
        click(keyboard, 45, 148);
        assertEquals(Arrays.asList("key 56", "key d6"), eventsUntil("key ", "key d6"));
    }
}
