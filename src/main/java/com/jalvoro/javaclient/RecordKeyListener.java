/*
 * Key listener that calls MacroDialog.recordKeyEvent for presses and releases only while
 * recordState is 1, and ignores typed events. Unlike the table key listener, it does not repaint
 * any table row afterwards.
 */
package com.jalvoro.javaclient;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

// Forwards key events to the dialog while a macro is being recorded.
class RecordKeyListener implements KeyListener
{
    final MacroDialog owner;

    RecordKeyListener(MacroDialog owner) {
        this.owner = owner;
    }

    public void keyPressed(KeyEvent e) {
        if (e.getSource() == this)
            return;

        if (owner.recordState == 1) {
            owner.recordKeyEvent(e);
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        if (e.getSource() == this)
            return;

        // Presses and releases both go through, so each recorded key normally produces two events.
        if (owner.recordState == 1) {
            owner.recordKeyEvent(e);
        }
    }
}
