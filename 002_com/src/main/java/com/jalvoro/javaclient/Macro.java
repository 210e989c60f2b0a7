/*
 * Serializable record of one macro: its name, playback mode, hotkey and macro-key Vectors, state,
 * table-filter flag, delay and flags. Both constructors start with empty key lists, delay 12,
 * flags 0 and state 0. setState with notify set makes HotkeyManager refresh all hotkeys, and
 * setStateEnabled records the enabled flag before that.
 */
package com.jalvoro.javaclient;

import java.io.Serializable;
import java.util.Vector;

/**
 * <p>Description: 宏指令的数据类</p>
 */

public class Macro
    implements Serializable
{
    String name;
    int playbackMode;
    Vector hotkeys;
    Vector macroKeys;

    private int state;
    /**
     * MacroTableModel sets this to 0 when the macro passes the current filter and to 1 when it is
     * hidden.
     */
    int filterState;
    
    int delay;
    int flags;
    
    boolean enabled = false;

    public Macro()
    {
        hotkeys = new Vector();
        macroKeys = new Vector();
        delay = 12;
        flags = 0;
        filterState = 0;
        state = 0;
    }

    public Macro(String name)
    {
        this.name = name;
        playbackMode = 0;
        hotkeys = new Vector();
        macroKeys = new Vector();
        filterState = 0;
        state = 0;
        delay = 12;
        flags = 0;
    }

    /**
     * Hotkeys are joined with commas; macro keys are joined with no separator.
     */
    String getHotkeyText()
    {
        return HotkeyManager.buildKeyText(hotkeys, ",", "");
    }

    String getMacroText()
    {
        return HotkeyManager.buildKeyText(macroKeys, "", "");
    }

    public String getName()
    {
        return name;
    }

    Vector getHotkeys()
    {
        return hotkeys;
    }

    void setHotkeys(Vector hotkeys)
    {
        this.hotkeys = hotkeys;
    }

    public Vector getMacroKeys()
    {
        return macroKeys;
    }

    void setMacroKeys(Vector macroKeys)
    {
        this.macroKeys = macroKeys;
    }

    void setState(int state, boolean notify)
    {
        this.state = state;
        if (notify)
        {
            HotkeyManager.getInstance().refreshAll();
        }
    }
    
    void setStateEnabled(int state, boolean notify, boolean enable)
    {
    	this.enabled = enable;
    	setState(state, notify);
    }

    int getState()
    {
        return state;
    }
    
    boolean isEnabled()
    {
    	return this.enabled;
    }

}
