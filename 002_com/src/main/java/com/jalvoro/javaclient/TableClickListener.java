package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Sends each mouse click to MacroDialog.handleTableClick along with the macro dialog's main macro
 * table.
 */
class TableClickListener
    extends MouseAdapter
{
    final MacroDialog frame;
    TableClickListener(MacroDialog frame)
    {
        this.frame = frame;
    }

    public void mouseClicked(MouseEvent e)
    {
        MacroDialog.handleTableClick(frame.macroTable, e);
    }
}
