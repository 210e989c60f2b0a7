/*
 * Holds the settings for one dock button: its position, enabled, visible and hover flags, the
 * button itself, tooltip, action command, icon path and width. DockPanel.addDockItem reads these
 * to style the button once and then marks the item done. The four-argument constructor marks the
 * item done from the start, so addDockItem leaves that button untouched.
 */
package com.jalvoro.javaclient;

import javax.swing.JButton;

/**
 * Describes one button item shown on the floating dock.
 */
public class DockItem
{
    private boolean done;
    int             position;
    public JButton  button;
    String          tooltip;
    public String   command;
    String          iconPath;
    /**
     * Used by the eight-argument constructor path when no width is passed; styleButton uses it as
     * the preferred width, with the height fixed at 32.
     */
    int             width = 27;
    /**
     * When true, addDockItem attaches the dock's mouse adapter, so hovering this button counts as
     * hovering the dock.
     */
    boolean         hoverable = false;
    public boolean  enabled;
    public boolean  visible;

    DockItem(int position, boolean enabled, boolean hoverable, boolean visible,
             JButton button, String iconPath, String tooltip, String command,
             int width)
    {
        this.position = position;
        this.enabled = enabled;

        this.button = button;
        this.tooltip = tooltip;
        this.command = command;
        this.iconPath = iconPath;
        this.hoverable = hoverable;
        this.visible = visible;
        this.done = false;
        this.width = width;
    }

    /**
     * Marks the item done, so addDockItem skips it; tooltip, command and iconPath stay null and
     * width stays 27.
     */
    DockItem(int position, boolean enabled, boolean visible, JButton button)
    {
        this.position = position;
        this.enabled = enabled;
        this.visible = visible;
        this.button = button;
        done = true;
    }

    /**
     * Leaves width at its default of 27.
     */
    DockItem(int position, boolean enabled, boolean hoverable, boolean visible,
             JButton button, String iconPath, String tooltip, String command)
    {
        this.position = position;
        this.enabled = enabled;

        this.button = button;
        this.tooltip = tooltip;
        this.command = command;
        this.iconPath = iconPath;
        this.hoverable = hoverable;
        this.visible = visible;

        done = false;
    }

    boolean isDone()
    {
        return done;
    }

    void setDone(boolean done)
    {
        this.done = done;
    }
}
