/*
 * Rebuilds the macro list each time the menu is selected, by calling fillMacroList with the menu
 * given at construction. Deselection and cancellation do nothing.
 */
package com.jalvoro.javaclient;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class ControlToolBarMenuListener implements MenuListener
{
    final JMenu menu;
    final ControlToolBar owner;

    ControlToolBarMenuListener(ControlToolBar owner, JMenu menu)
    {
        this.owner = owner;
        this.menu = menu;
    }

    public void menuSelected(MenuEvent e)
    {
        owner.fillMacroList(menu);
    }

    public void menuDeselected(MenuEvent e)
    {
    }

    public void menuCanceled(MenuEvent e)
    {
    }
}
