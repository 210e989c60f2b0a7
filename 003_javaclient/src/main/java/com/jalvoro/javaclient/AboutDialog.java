package com.jalvoro.javaclient;

public class AboutDialog extends javax.swing.JDialog {
    
    /** Creates new form AboutDialog */
    public AboutDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // initComponents must run first: the labels stay null until it creates them, and the next
        // lines write into them.
        initComponents();
        com.jalvoro.javaclient.ProductInfo productInfo = com.jalvoro.javaclient.AppContext.getInstance().getProductInfo();
        versionLabel.setText(productInfo.getProductName() + " JavaClient Version " + productInfo.getVersion());
        javax.swing.ImageIcon icon = new javax.swing.ImageIcon(getClass().getResource(productInfo.getIconPath()));
        this.iconLabel.setIcon(icon);
        copyrightLabel.setText(productInfo.getCopyright());
        
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Because setBounds comes after pack, it replaces the packed size with a fixed 420x140 box
        // centered on screen. On a 1920x1080 screen that gives x=(1920-420)/2=750 and
        // y=(1080-140)/2=470.
        setBounds((screenSize.width-420)/2, (screenSize.height-140)/2, 420, 140);
        
        com.jalvoro.javaclient.AppContext.getInstance().getWindowManager().register(this);
        
        com.jalvoro.javaclient.ByteUtil.setDialogButtons(this.getRootPane(), okButton, okButton);
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        dummyPanel = new javax.swing.JPanel();
        dummyLabel = new javax.swing.JLabel();
        versionLabel = new javax.swing.JLabel();
        copyrightLabel = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();
        iconLabel = new javax.swing.JLabel();

        dummyPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        dummyLabel.setText("jLabel3");
        dummyPanel.add(dummyLabel);

        setTitle("About");
        setResizable(false);
        addWindowListener(new com.jalvoro.javaclient.TvWallHandler(this));
        // With a null layout, only the setBounds call below places each child, so moving or
        // resizing a widget means editing those coordinates.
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
        okButton.addActionListener(new com.jalvoro.javaclient.ActiveViewer(this));
        getContentPane().add(okButton);
        okButton.setBounds(320, 20, 70, 28);

        getContentPane().add(iconLabel);
        iconLabel.setBounds(20, 20, 50, 50);

        pack();
    }
    
    private void onOkAction(java.awt.event.ActionEvent event) {
        // Hides and then disposes, which releases the dialog's native resources; onWindowClosing
        // below does the same.
        setVisible(false);
        dispose();
    }
    
    private void onWindowClosing(java.awt.event.WindowEvent event) {
        setVisible(false);
        dispose();
    }
    
    
    private javax.swing.JLabel copyrightLabel;
    private javax.swing.JLabel dummyLabel;
    private javax.swing.JPanel dummyPanel;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel versionLabel;
    
}
