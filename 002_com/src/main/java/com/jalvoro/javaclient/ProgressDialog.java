/*
 * Shows a small borderless, non-modal 150 by 25 dialog centred on its parent frame. It holds one
 * progress bar running from 0 to 100, which starts at 0 and is moved by setProgress.
 */
package com.jalvoro.javaclient;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog
{

    JProgressBar progressBar;

    public ProgressDialog(JFrame jframe)
    {
        super(jframe, false);
        setUndecorated(true);
        progressBar = new JProgressBar();
        progressBar.setMaximum(100);
        progressBar.setMinimum(0);
        getContentPane().add(progressBar);
        setProgress(0);
        setSize(150, 25);
        setLocationRelativeTo(jframe);
    }

    public void setProgress(int i)
    {
        progressBar.setValue(i);
    }
}
