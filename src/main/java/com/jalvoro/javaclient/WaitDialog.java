/*
 * Shows a borderless dialog with a message, an indeterminate progress bar and a Cancel button.
 * showDialog makes it visible on a new thread, so when the dialog is modal, only that thread waits
 * in setVisible. Callers poll isCancelled, which Cancel sets before disposing the dialog.
 */
package com.jalvoro.javaclient;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.jdesktop.layout.GroupLayout;

/**
 * Indeterminate progress dialog used for short blocking operations.
 * It also exposes a cancel flag so callers can respond to user abort.
 */
public class WaitDialog
    extends JDialog
{
    boolean cancelled; // True when the user cancelled the wait
    private JButton cancelButton;
    private JLabel messageLabel;
    private JProgressBar progressBar;
    
    public WaitDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
        
        setUndecorated(true);
        buildUi();
        // The flag starts false for each new dialog; only onCancel sets it.
        cancelled = false;
        setLocationRelativeTo(parent);
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void showDialog()
    {
        (new Thread(new WaitDialogRunnable(this))).start();
    }

    private void buildUi()
    {
        progressBar = new JProgressBar();
        cancelButton = new JButton();
        messageLabel = new JLabel();

        // Window close requests do nothing, so Cancel or the caller has to dispose the dialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        progressBar.setIndeterminate(true);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new WaitDialogCancelListener(this));

        messageLabel.setText("Please wait...");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The progress bar's maximum of Short.MAX_VALUE lets it stretch with the dialog width,
        // while the label and button keep their given sizes.
        layout.setHorizontalGroup(layout.createParallelGroup(1)
            .add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(1)
                .add(messageLabel, -2, 175, -2)
                .add(progressBar, -1, 265, Short.MAX_VALUE)
                .add(2, cancelButton, -2, 79, -2))
            .addContainerGap()));

        layout.setVerticalGroup(layout.createParallelGroup(1)
            .add(2, layout.createSequentialGroup().addContainerGap()
                .add(messageLabel, -1, 23, Short.MAX_VALUE)
                .addPreferredGap(1)
                .add(progressBar, -2, -1, -2)
                .addPreferredGap(1)
                .add(cancelButton, -2, 23, -2)
                .add(11, 11, 11))
            );

        // Sizes the dialog to its layout before the constructor centres it on the parent.
        pack();
    }

    final void onCancel(ActionEvent actionEvent)
    {
        // The flag is set first, then the window is released.
        cancelled = true;
        dispose();
    }
}
