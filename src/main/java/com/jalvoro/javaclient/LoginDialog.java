package com.jalvoro.javaclient;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

// Authentication dialog
public class LoginDialog extends javax.swing.JDialog
{
    public boolean cancelled = true;
    public String username;
    public String password;
    ClientSettings settings = AppContext.getInstance().getPreferences();

    public LoginDialog(java.awt.Frame parent, boolean savePassEna, int maxLen)
    {
        super(parent, "Login", true);
        initComponents();
        userField.setDocument(new FilteredDocument(maxLen, 0));
        passwordField.setDocument(new FilteredDocument(maxLen, 0));

        if (savePassEna)
        {
            userField.setText(settings.getUser());
            if (settings.getSavePass())
            {
                passwordField.setText(settings.getPassword());
                rememberBox.setSelected(true);
            }
        }
        else
            rememberBox.setVisible(false);

        setLocationRelativeTo(parent);
        setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        AppUtils.bindEscapeToButton(getRootPane(), okButton, cancelButton);
        AppContext.getInstance().getStore().register(this);
    }

    private void initComponents()
    {
        userLabel = new JLabel();
        passLabel = new JLabel();
        userField = new JTextField();
        passwordField = new JPasswordField();
        okButton = new JButton();
        cancelButton = new JButton();
        rememberBox = new JCheckBox();
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);
        setResizable(false);
        getContentPane().setLayout(null);
        userLabel.setText("Username:");
        getContentPane().add(userLabel);
        userLabel.setBounds(20, 20, 120, 18);
        passLabel.setText("Password:");
        getContentPane().add(passLabel);
        passLabel.setBounds(20, 50, 120, 18);
        getContentPane().add(userField);
        userField.setBounds(150, 20, 110, 22);
        getContentPane().add(passwordField);
        passwordField.setBounds(150, 50, 110, 22);

        okButton.setText("OK");
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new LoginOkListener(this));
        getContentPane().add(okButton);
        okButton.setBounds(30, 110, 100, 28);
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new LoginCancelListener(this));
        getContentPane().add(cancelButton);
        cancelButton.setBounds(140, 110, 110, 28);

        rememberBox.setText("Remember password");
        rememberBox.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        rememberBox.setMargin(new java.awt.Insets(0,0,0,0));
        getContentPane().add(rememberBox);
        rememberBox.setBounds(70, 80, 190, 18);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit()
            .getScreenSize();
        setBounds((screenSize.width - 318) / 2, (screenSize.height - 182) / 2, 318, 182);
    }

    final void onCancel(java.awt.event.ActionEvent evt)
    {
        setVisible(false);
    }

    final void onOk(java.awt.event.ActionEvent evt)
    {
        cancelled = false;
        username = userField.getText();
        password = new String(passwordField.getPassword());
        settings.setUser(username);
        if (rememberBox.isSelected())
        {
            settings.setPassword(password);
            settings.setSavePass(true);
        }
        else
            settings.setSavePass(false);

        setVisible(false);
    }

    private JButton cancelButton;
    private JButton okButton;
    private JLabel passLabel, userLabel;
    private JPasswordField passwordField;
    private JTextField userField;
    private JCheckBox rememberBox;
}
