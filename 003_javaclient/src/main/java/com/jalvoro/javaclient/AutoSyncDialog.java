/*
 * Shows a small modal, borderless "Please wait ..." box over a dialog or frame owner. Both
 * constructors share initDialog, which sizes the window and registers it with the window manager,
 * and then center the dialog on its owner.
 */
package com.jalvoro.javaclient;

public class AutoSyncDialog extends javax.swing.JDialog {
    
    /** Creates new form AutoSyncDialog */
    public AutoSyncDialog(java.awt.Dialog owner) {
        super(owner, "Auto Sync", true);
        initDialog();
        setLocationRelativeTo(owner);
    }
    
    public AutoSyncDialog(java.awt.Frame owner, int reserved) {
        super(owner, "Auto Sync", true);
        initDialog();
        setLocationRelativeTo(owner);
    }
    
    private void initDialog() {
        // setUndecorated must come before buildContent. Its pack call makes the window
        // displayable, and setUndecorated throws IllegalComponentStateException on a displayable
        // window.
        setUndecorated(true);
        buildContent();
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // This fixed 180x48 size replaces the packed size. The constructors center the window
        // afterwards, so the final size is used.
        setSize(180, 48);
        com.jalvoro.javaclient.AppContext.getInstance().getWindowManager().register(this);
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void buildContent() {
        panel = new javax.swing.JPanel();
        messageLabel = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Auto Sync");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.LINE_AXIS));

        panel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        messageLabel.setText("Please wait ...");
        panel.add(messageLabel);

        getContentPane().add(panel);

        pack();
    }
    
    
    private javax.swing.JLabel messageLabel;
    private javax.swing.JPanel panel;
    
}
