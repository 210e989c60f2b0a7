/*
 * Key listener for the macro table that passes presses and releases to MacroDialog.recordKeyEvent
 * only while recordState is 3, and ignores typed events.
 */
package com.jalvoro.javaclient;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

// Forwards key events to the dialog while a hotkey is being recorded.
class MacroTableKeyListener implements KeyListener
{
    final MacroDialog owner;

    MacroTableKeyListener(MacroDialog owner) {
        this.owner = owner;
    }

    public void keyPressed(KeyEvent e) {
        if (e.getSource() == this)
            return;

        if (owner.recordState == 3) {
            owner.recordKeyEvent(e);
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        if (e.getSource() == this)
            return;

        if (owner.recordState == 3) {
            owner.recordKeyEvent(e);

            // After a release the selected row is announced as updated so its hotkey text is
            // redrawn; with no selection (-1) nothing is fired.
            int i = owner.macroTable.getSelectedRow();
            if ( i>=0 )
                owner.macroTableModel.fireTableRowsUpdated(i, i);
        }
    }
}
