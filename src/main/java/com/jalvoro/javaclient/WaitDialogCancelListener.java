package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the wait-dialog Cancel button.
 * It forwards the cancel event back to the dialog so its state can be updated
 * consistently.
 */
class WaitDialogCancelListener
        implements ActionListener
{
    final WaitDialog dialog;

    WaitDialogCancelListener(WaitDialog dialog)
    {
        this.dialog = dialog;
    }

    /**
     * No state changes here; onCancel receives the original event and handles it.
     */
    public void actionPerformed(ActionEvent actionEvent)
    {
        dialog.onCancel(actionEvent);
    }
}
