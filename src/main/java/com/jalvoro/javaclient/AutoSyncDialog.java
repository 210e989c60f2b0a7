/*
 * Shows a small modal, borderless dialog holding a single "Please wait ..." label inside an etched
 * panel. Both constructors run the same initialize step and then centre the prompt over the
 * parent. Because the dialog is modal, showing it blocks the caller until it is closed or
 * disposed.
 */
package com.jalvoro.javaclient;

import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Undecorated "Please wait" prompt shown during auto sync.
 */
public class AutoSyncDialog extends javax.swing.JDialog {


    /**
     * Creates the auto sync prompt
     */
    public AutoSyncDialog(java.awt.Dialog parent) {
        super(parent, "Auto Sync", true);
        initialize();
        setLocationRelativeTo(parent);
    }

    public AutoSyncDialog(java.awt.Frame parent, int isAutoSync) {
        super(parent, "Auto Sync", true);
        initialize();
        setLocationRelativeTo(parent);
    }

    /**
     * Initialize GUI elements
     */
    private void initialize() {

        // This must come before buildContents, whose pack() makes the dialog displayable, after
        // which setUndecorated throws IllegalComponentStateException.
        this.setUndecorated(true);
        buildContents();

        Toolkit.getDefaultToolkit().getScreenSize();
        int owidth = 180;
        int oheight = 48;
        // The fixed 180 x 48 size overrides the packed size, and the constructor centres the
        // dialog only after this so that the final size is used.
        this.setSize(owidth, oheight);

        AppContext.getInstance().getStore().register(this);

    }

    private void buildContents() {

        contentPanel = new JPanel();
        messageLabel = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Auto Sync");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.LINE_AXIS));

        contentPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        messageLabel.setText("Please wait ...");
        contentPanel.add(messageLabel);

        getContentPane().add(contentPanel);

        pack();
    }
    private JLabel messageLabel;
    private JPanel contentPanel;
}
