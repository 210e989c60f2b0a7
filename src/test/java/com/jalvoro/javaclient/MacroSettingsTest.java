package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the user's macros are kept in javaclient<id>.dat with the settings, and are there after a restart
class MacroSettingsTest {

    @BeforeAll
    static void start() {
        AppContext.initialize();
    }

    static CellKey key(int keyCode, int location, int flags, int delay) {
        CellKey key = new CellKey();
        key.row = keyCode;
        key.column = location;
        key.flags = flags;
        key.code = delay;
        return key;
    }

    @Test
    void aMacroSurvivesASettingsSaveAndReload() throws Exception {
        ProductConfig product = AppContext.getInstance().getDeviceTag();
        String name = "javaclient" + product.getType() + ".dat";
        String path = Files.createTempDirectory("settings").toString() + File.separator + name;
        ClientSettings settings = new ClientSettings();
        settings.load(path, name, product);

        // a macro as the macro dialog leaves it after recording: right Ctrl+C, with its delays, hotkey F9
        Macro macro = new Macro("Copy");
        macro.playbackMode = 1;
        macro.getHotkeys().add(key(KeyEvent.VK_F9, KeyEvent.KEY_LOCATION_STANDARD, 0x8001, 0));
        macro.getHotkeys().add(key(KeyEvent.VK_F9, KeyEvent.KEY_LOCATION_STANDARD, 0x8002, 80));
        macro.getMacroEvents().add(key(KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT, 0x8001, 1200));
        macro.getMacroEvents().add(key(KeyEvent.VK_C, KeyEvent.KEY_LOCATION_STANDARD, 0x8001, 150));
        macro.getMacroEvents().add(key(KeyEvent.VK_C, KeyEvent.KEY_LOCATION_STANDARD, 0x8002, 90));
        macro.getMacroEvents().add(key(KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT, 0x8002, 60));
        HotkeyManager.getInstance().getSecondaryEntries().add(macro);
        HotkeyManager.getInstance().refresh();
        settings.save();

        HotkeyManager.getInstance().getSecondaryEntries().clear();
        new ClientSettings().load(path, name, product);

        Vector macros = HotkeyManager.getInstance().getSecondaryEntries();
        assertEquals(1, macros.size());
        Macro kept = (Macro) macros.get(0);
        assertEquals("Copy", kept.getName());
        assertEquals(1, kept.playbackMode);
        assertEquals("F9", kept.getHotkeyText());
        assertEquals(4, kept.getMacroEvents().size());
        for (int i = 0; i < 4; i++) {
            CellKey a = (CellKey) macro.getMacroEvents().get(i);
            CellKey b = (CellKey) kept.getMacroEvents().get(i);
            assertEquals(a.row + "/" + a.column + "/" + a.flags + "@" + a.code, b.row + "/" + b.column + "/" + b.flags + "@" + b.code);
        }
    }
}
