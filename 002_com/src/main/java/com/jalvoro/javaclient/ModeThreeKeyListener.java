package com.jalvoro.javaclient;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Forwards key presses and releases to the macro dialog's handleKeyEvent while its editMode is 3.
 * After a release it also tells the table model to redraw the selected row, if one is selected, so
 * the recorded keys appear.
 */
class ModeThreeKeyListener
    implements KeyListener
{
    final MacroDialog frame;
    ModeThreeKeyListener(MacroDialog frame)
    {
        this.frame = frame;
    }

    public void keyPressed(KeyEvent e)
    {
        if (e.getSource() != this && frame.editMode==3 )
        {
            frame.handleKeyEvent(e);
        }
    }

    public void keyReleased(KeyEvent e)
    {
        if (e.getSource() != this && frame.editMode==3 )
        {
            frame.handleKeyEvent(e);
            int row = frame.macroTable.getSelectedRow();
            if (row >= 0)
            {
				frame.tableModel.fireTableRowsUpdated(row, row);
            }
        }
    }

    public void keyTyped(KeyEvent e)
    {
    }
}
