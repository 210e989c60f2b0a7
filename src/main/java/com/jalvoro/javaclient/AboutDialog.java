package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.Toolkit;

/**
 * Popup dialog to display java application client build information
 */
public class AboutDialog extends javax.swing.JDialog {

    /**
     * Creates the About dialog
     */
    public AboutDialog(java.awt.Frame parent, boolean modal) {

        super(parent, modal);

        initComponents();
        // Product data is read only after initComponents, because the labels it fills do not exist
        // until that method has run.
        ProductConfig productInfo = AppContext.getInstance().getDeviceTag();
        versionLabel.setText(productInfo.getProductName() + " JavaClient Version " + productInfo.getVersion());
        // Class.getResource resolves the logo path relative to this class's package unless the
        // path starts with a slash.
        javax.swing.ImageIcon icon = new javax.swing.ImageIcon(getClass().getResource(productInfo.getLogoPath()));
        this.iconLabel.setIcon(icon);
        copyrightLabel.setText(productInfo.getCopyright());

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The 420 x 140 size replaces whatever pack() produced. On a 1920 x 1080 screen the
        // centred origin would be (750, 470), but setLocationRelativeTo below moves the window
        // again, so only the size is kept.
        Dimension size = new Dimension(420, 140);
        this.setBounds((screenSize.width - size.width) / 2,
                (screenSize.height - size.height) / 2, size.width, size.height);

        AppContext.getInstance().getStore().register(this);
        AppUtils.bindEscapeToButton(this.getRootPane(), okButton, okButton);
        // This runs last so the centring uses the final size; with a null parent the window is
        // centred on the screen.
        this.setLocationRelativeTo(parent);
    }

    /**
     * Initialize GUI visual components
     */
    private void initComponents() {


        labelPanel = new javax.swing.JPanel();
        placeholderLabel = new javax.swing.JLabel();
        versionLabel = new javax.swing.JLabel();
        copyrightLabel = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();
        iconLabel = new javax.swing.JLabel();

        labelPanel.setLayout(new java.awt.FlowLayout(0));
        placeholderLabel.setText("jLabel3");
        labelPanel.add(placeholderLabel);

        setTitle("About");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // With a null layout, each component is placed only by its own setBounds call below, so
        // moving or resizing one means editing those coordinates.
        getContentPane().setLayout(null);

        versionLabel.setFont(new java.awt.Font("Tahoma", 0, 12));
        versionLabel.setText("JavaClient Version V1.0.082");
        getContentPane().add(versionLabel);
        versionLabel.setBounds(80, 20, 240, 30);
        versionLabel.getAccessibleContext().setAccessibleName("JavaClient Version V1.0.083");

        copyrightLabel.setFont(new java.awt.Font("Tahoma", 0, 12));
        copyrightLabel.setText("Copyright (C) 2008 Sample Vendor Inc.");
        getContentPane().add(copyrightLabel);
        copyrightLabel.setBounds(80, 50, 340, 30);

        okButton.setText("Ok");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeDialog(evt);
            }
        });

        getContentPane().add(okButton);
        okButton.setBounds(320, 20, 70, 23);

        getContentPane().add(iconLabel);
        iconLabel.setBounds(20, 20, 50, 50);

        pack();
    }

    /**
     * Close dialog
     * @param evt Action event
     */
    private void closeDialog(java.awt.event.ActionEvent evt) {
        // Hiding comes first and dispose then releases the window's native resources; both
        // closeDialog overloads do the same.
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Close dialog
     * @param evt Window event
     */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        this.setVisible(false);
        this.dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JLabel copyrightLabel;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel placeholderLabel;
    private javax.swing.JPanel labelPanel;
    private javax.swing.JLabel versionLabel;
    // End of variables declaration
}
