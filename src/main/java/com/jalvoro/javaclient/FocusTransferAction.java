package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class FocusTransferAction extends AbstractAction {
    final BaseFrame frame;

    private boolean forward;

    public FocusTransferAction(BaseFrame frame, boolean forward) {
        this.frame = frame;
        this.forward = forward;
    }

    public void actionPerformed(ActionEvent e) {
        JTable table = (JTable) e.getSource();

        if (forward)
            table.transferFocus();
        else
            table.transferFocusBackward();
    }
}
