/*
 * Small undecorated, non-modal dialog holding one progress bar, 150 by 25 pixels and centred on
 * its owner frame; setProgress sets the bar, which runs from 0 to 100.
 */
package com.jalvoro.javaclient;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog {

    JProgressBar progressBar;

    public ProgressDialog(JFrame container) {
        super(container, false);
        this.setUndecorated(true);
        progressBar = new JProgressBar();
        progressBar.setMaximum(100);
        progressBar.setMinimum(0);
        this.getContentPane().add(progressBar);
        setProgress(0);
        this.setSize(150, 25);
        this.setLocationRelativeTo(container);
    }

    public void setProgress(int percent) {
        progressBar.setValue(percent);
    }
}
