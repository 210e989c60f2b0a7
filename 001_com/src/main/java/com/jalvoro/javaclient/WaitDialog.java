package com.jalvoro.javaclient;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import a.a.a.e;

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

        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        progressBar.setIndeterminate(true);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new WaitDialogCancelListener(this));

        messageLabel.setText("Please wait...");

        e layout = new e(getContentPane());
        getContentPane().setLayout(layout);
        layout.a(layout.a(1)
            .a(layout.d().f().a(layout.a(1)
                .a(messageLabel, -2, 175, -2)
                .a(progressBar, -1, 265, Short.MAX_VALUE)
                .a(2, cancelButton, -2, 79, -2))
            .f()));

        layout.b(layout.a(1)
            .a(2, layout.d().f()
                .a(messageLabel, -1, 23, Short.MAX_VALUE)
                .f(1)
                .a(progressBar, -2, -1, -2)
                .f(1)
                .a(cancelButton, -2, 23, -2)
                .b(11, 11, 11))
            );

        pack();
    }

    final void onCancel(ActionEvent actionEvent)
    {
        cancelled = true;
        dispose();
    }
}
