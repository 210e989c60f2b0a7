/*
 * Serializable holder for one macro: its name, playback mode, hotkey list, recorded events and two
 * integer status fields. state is private and is changed only through setState or setStateFlagged,
 * which can also ask the shared HotkeyManager to refresh. matchState is written directly by
 * MacroTableModel's search to mark filter hits.
 */
package com.jalvoro.javaclient;

import java.io.Serializable;
import java.util.Vector;

public class Macro implements Serializable
{
    String name;
    int playbackMode;
    Vector hotkeys;
    Vector macroEvents;

    /**
     * The table treats 0 as disabled and any other value as enabled.
     */
    private int state;
    /**
     * 0 means the macro passes the current table filter and 1 means it is hidden.
     */
    int matchState;

    int interval;
    int repeatCount;

    boolean flagged = false;

    /**
     * This constructor leaves name null and playbackMode 0 until they are set by other code.
     */
    public Macro() {
        hotkeys = new Vector();
        macroEvents = new Vector();
        interval = 12;
        repeatCount = 0;
        matchState = 0;
        state = 0;


    }

    public Macro(String name) {
        this.name = name;
        playbackMode = 0;
        hotkeys = new Vector();
        macroEvents = new Vector();

        matchState = 0;
        state = 0;
        interval = 12;
        repeatCount = 0;
    }

    String getHotkeyText() {
        return HotkeyManager.joinKeyNames(hotkeys, ",", "");
    }

    String getMacroText() {
        return HotkeyManager.joinKeyNames(macroEvents, "", "");
    }

    public String getName() {
        return name;
    }

    Vector getHotkeys() {
        return hotkeys;
    }

    void setHotkeys(Vector hotkeys) {
        this.hotkeys = hotkeys;
    }

    public Vector getMacroEvents() {
        return macroEvents;
    }

    void setMacroEvents(Vector macroEvents) {
        this.macroEvents = macroEvents;
    }

    /**
     * Passing apply as true makes HotkeyManager refresh at once; passing false lets a caller
     * change several macros and refresh once at the end.
     */
    void setState(int state, boolean apply) {
        this.state = state;
        if (apply)
            HotkeyManager.getInstance().refresh();
    }

    void setStateFlagged(int state, boolean apply, boolean flagged) {
        // The flag is stored before setState so that a refresh started there already sees the new
        // value.
        this.flagged = flagged;
        setState(state, apply);
    }
    
    int getState() {
        return state;
    }

    boolean isFlagged() {
        return flagged;
    }
}
