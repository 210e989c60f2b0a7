/*
 * Mouse handler for the macro table that sends each click to MacroDialog.toggleSelectAll together
 * with the owner's table.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MacroTableMouseListener extends MouseAdapter
{
    final MacroDialog owner;

    MacroTableMouseListener(MacroDialog owner) {
        this.owner = owner;
    }

    public void mouseClicked(MouseEvent e) {
        MacroDialog.toggleSelectAll(owner.macroTable, e);
    }
}
