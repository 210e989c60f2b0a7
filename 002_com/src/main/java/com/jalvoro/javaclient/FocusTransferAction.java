/*
 * Table key action that moves keyboard focus out of the table, to the next component when forward
 * is true and to the previous one otherwise, instead of moving between cells.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class FocusTransferAction extends AbstractAction
{
	final ClientFrame frame;
    private boolean forward;

    public FocusTransferAction(ClientFrame frame, boolean focus_type)
    {
        super();
        this.frame = frame;
        forward = focus_type;
    }

    public void actionPerformed(ActionEvent evt)
    {
        // setupTable puts this in a JTable's action map, so the source cast holds there.
        JTable table = (JTable) evt.getSource();
        if (forward)
            table.transferFocus();
        else
            table.transferFocusBackward();
    }

 
}
