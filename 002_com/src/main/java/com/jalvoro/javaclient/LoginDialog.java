package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal login dialog. Once setVisible returns, cancelled is false and username, password and mode
 * are filled only if OK was pressed.
 */
public class LoginDialog extends JDialog {

    ClientConfig settings = AppRegistry.getInstance().getStore();
    private JComboBox modeBox;
    private JLabel userLabel;
    private JLabel passLabel;
    private JLabel modeLabel;
    private JButton cancelButton;
    private JButton okButton;
    private JCheckBox rememberBox;
    private JPasswordField passwordField;
    private JTextField userField;
    private JPanel modePanel;
    /**
     * Stays true when the dialog is closed by Cancel, Escape or the window frame.
     */
    public boolean cancelled = true;
    public String username;
    public String password;
    public int mode;

    public LoginDialog(Frame parent, boolean allowSave, int maxUserLen, int maxPassLen, boolean showMode) {
        super(parent, "Login", true);
        this.buildUi();
        // The documents are replaced after buildUi, so the length limits also apply to the saved
        // user name set below.
        this.userField
                .setDocument(new LengthLimitedDocument(maxUserLen, 0));
        this.passwordField
                .setDocument(new LengthLimitedDocument(maxPassLen, 0));
        // When saving is not allowed nothing is prefilled and the checkbox is hidden. onOk still
        // stores the user name, and the unchecked box clears savePass.
        if (allowSave) {
            this.userField.setText(this.settings.getUser());
            if (this.settings.isSavePass()) {
                this.passwordField.setText(this.settings.getPassword());
                this.rememberBox.setSelected(true);
            }
        } else {
            this.rememberBox.setVisible(false);
        }
        this.modePanel.setVisible(showMode);
        this.setLocationRelativeTo(parent);
        // 2 is WindowConstants.DISPOSE_ON_CLOSE.
        this.setDefaultCloseOperation(2);
        ThreadUtil.bindEscapeButton(this.getRootPane(), this.okButton,
                this.cancelButton);
        AppRegistry.getInstance().getManager()
                .register(this, true);
    }

    private void buildUi() {
        this.userLabel = new JLabel();
        this.passLabel = new JLabel();
        this.userField = new JTextField();
        this.passwordField = new JPasswordField();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        this.rememberBox = new JCheckBox();
        this.modePanel = new JPanel();
        this.modeLabel = new JLabel();
        this.modeBox = new JComboBox();
        this.setDefaultCloseOperation(2);
        this.setResizable(false);
        // Null layout: every component is placed by setBounds, so the fixed 307x193 size and
        // setResizable(false) keep the layout intact.
        this.getContentPane().setLayout(null);
        this.userLabel.setText("Username:");
        this.getContentPane().add(this.userLabel);
        this.userLabel.setBounds(20, 20, 120, 14);
        this.passLabel.setText("Password:");
        this.getContentPane().add(this.passLabel);
        this.passLabel.setBounds(20, 50, 120, 14);
        this.getContentPane().add(this.userField);
        this.userField.setBounds(150, 20, 110, 20);
        this.getContentPane().add(this.passwordField);
        this.passwordField.setBounds(150, 50, 110, 20);
        this.okButton.setText("OK");
        this.getRootPane().setDefaultButton(this.okButton);
        this.okButton.addActionListener(new OkListener(this));
        this.getContentPane().add(this.okButton);
        this.okButton.setBounds(30, 110, 100, 23);
        this.cancelButton.setText("Cancel");
        this.cancelButton.addActionListener(new CancelListener(this));
        this.getContentPane().add(this.cancelButton);
        this.cancelButton.setBounds(140, 110, 110, 23);
        this.rememberBox.setText("Remember password");
        this.rememberBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.rememberBox.setMargin(new Insets(0, 0, 0, 0));
        this.getContentPane().add(this.rememberBox);
        this.rememberBox.setBounds(70, 140, 190, 15);
        this.modePanel.setLayout(null);
        this.modeLabel.setText("Mode:");
        this.modePanel.add(this.modeLabel);
        this.modeLabel.setBounds(0, 0, 100, 14);
        // The selected index is what is stored as mode and saved by setLoginShareMode, so
        // reordering these entries changes the meaning of saved values. Index 1 is the default.
        this.modeBox.setModel(new DefaultComboBoxModel<>(
                new String[] { "Exclusive", "Share", "Occupy", "View Only" }));
        this.modeBox.setSelectedIndex(1);
        this.modeBox.setToolTipText("");
        this.modePanel.add(this.modeBox);
        this.modeBox.setBounds(130, 0, 110, 20);
        this.getContentPane().add(this.modePanel);
        this.modePanel.setBounds(20, 80, 240, 30);
        this.setSize(new Dimension(307, 193));
        this.setLocationRelativeTo(null);
    }

    final void onCancel(ActionEvent evt) {
        this.setVisible(false);
    }

    final void onOk(ActionEvent evt) {
        this.cancelled = false;
        this.username = this.userField.getText();
        this.password = new String(this.passwordField.getPassword());
        this.mode = this.modeBox.getSelectedIndex();
        this.settings.setUser(this.username);
        // When unchecked, the stored password is not overwritten but savePass is cleared, so the
        // next dialog does not prefill it.
        if (this.rememberBox.isSelected()) {
            this.settings.setPassword(this.password);
            this.settings.setSavePass(true);
        } else {
            this.settings.setSavePass(false);
        }
        this.settings.setLoginShareMode(this.mode);
        this.setVisible(false);
    }
}
