package com.jalvoro.javaclient;

/**
 * Runnable that makes the wait dialog visible.
 */
class WaitDialogRunnable
    implements Runnable
{
    final WaitDialog dialog; // Back-reference to the wait dialog

    WaitDialogRunnable(WaitDialog dialog)
    {
        this.dialog = dialog;
    }

    /**
     * If the dialog is modal, setVisible blocks until it closes.
     */
    public void run()
    {
        dialog.setVisible(true);
    }
}
