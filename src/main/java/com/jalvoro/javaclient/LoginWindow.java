package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

/**
 * Provides remote access to a specified server.
 */
public class LoginWindow extends BaseFrame {
    /** Column headers for the server table. */
    final String columnNames[] = {"Name", "IP", " "};

    private JButton adminButton;
    private JButton passwordButton;
    private JButton exitMacroButton;
    private JLabel ipLabel;
    JButton loginButton;
    private JLabel portLabel;
    private JLabel serverListLabel;
    private JPanel serverPanel;
    private JScrollPane tableScrollPane;
    private JButton logoutButton;
    JTextField portField2;
    JTextField ipField;
    private JButton remoteViewButton;
    private JTable serverTable;

    boolean loggedIn;

    public void init() {
        super.initialize(columnNames);
        buildLayout();
        loggedIn = false;
        tableScrollPane.getViewport().setBackground(Color.white);
        serverTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serverTable.setColumnSelectionAllowed(false);
        serverTable.getSelectionModel().addListSelectionListener(new ServerSelectionListener(this));
        ipField.setDocument(new FilteredDocument(64, 0));
        portField2.setDocument(new FilteredDocument(5, 2));
        String peer = context.getPreferences().getServer();
        String port = context.getPreferences().getPort();
        if (port == null || port.length() == 0) {
            port = "9000";
        }
        ipField.setText(peer);
        portField2.setText(port);

        getRootPane().setDefaultButton(loginButton);
        loginButton.requestFocus();
        LoginAction loginAction = new LoginAction(this);
        setUpTable(serverTable, loginAction, portField2, true);

        context.getStore().register(getContentPane());
        context.getStore().translateAll();
        setLoggedIn(false);
    }

    // Creates and lays out the window's components.
    private void buildLayout() {
        serverListLabel = new JLabel();
        tableScrollPane = new JScrollPane();
        serverTable = new JTable();
        serverPanel = new JPanel();
        loginButton = new JButton();
        ipLabel = new JLabel();
        logoutButton = new JButton();
        ipField = new JTextField();
        portLabel = new JLabel();
        portField2 = new JTextField();
        remoteViewButton = new JButton();
        exitMacroButton = new JButton();
        adminButton = new JButton();
        passwordButton = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);
        setResizable(false);
        getContentPane().setLayout(null);

        serverListLabel.setText("Server List:");
        getContentPane().add(serverListLabel);
        serverListLabel.setBounds(20, 10, 210, 18);

        tableScrollPane.setBorder(BorderFactory.createEtchedBorder());
        tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        serverTable.setModel(tableModel);
        serverTable.setShowHorizontalLines(false);
        serverTable.setShowVerticalLines(false);
        serverTable.getTableHeader().setReorderingAllowed(false);
        tableScrollPane.setViewportView(serverTable);

        getContentPane().add(tableScrollPane);
        tableScrollPane.setBounds(20, 30, 440, 130);

        serverPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Server"));
        serverPanel.setLayout(null);

        loginButton.setFont(loginButton.getFont());
        loginButton.setText("Login");
        getRootPane().setDefaultButton(loginButton);
        loginButton.addActionListener(new LoginButtonListener(this));

        serverPanel.add(loginButton);
        loginButton.setBounds(10, 90, 100, 28);

        ipLabel.setText("IP:");
        serverPanel.add(ipLabel);
        ipLabel.setBounds(20, 20, 60, 18);

        logoutButton.setFont(logoutButton.getFont());
        logoutButton.setText("Logout");
        logoutButton.setEnabled(false);
        logoutButton.addActionListener(new LogoutButtonListener(this));

        serverPanel.add(logoutButton);
        logoutButton.setBounds(120, 90, 100, 28);
        serverPanel.add(ipField);
        ipField.setBounds(90, 20, 130, 22);

        portLabel.setText("Port:");
        serverPanel.add(portLabel);
        portLabel.setBounds(20, 50, 70, 18);
        serverPanel.add(portField2);
        portField2.setBounds(90, 50, 130, 22);

        getContentPane().add(serverPanel);
        serverPanel.setBounds(20, 170, 240, 130);

        remoteViewButton.setFont(remoteViewButton.getFont());
        remoteViewButton.setText("Remote View");
        remoteViewButton.setEnabled(false);
        remoteViewButton.addActionListener(new RemoteViewListener(this));

        getContentPane().add(remoteViewButton);
        remoteViewButton.setBounds(280, 180, 180, 28);

        exitMacroButton.setFont(exitMacroButton.getFont());
        exitMacroButton.setText("Exit Macro");
        exitMacroButton.setEnabled(false);
        exitMacroButton.addActionListener(new ExitMacroListener(this));

        getContentPane().add(exitMacroButton);
        exitMacroButton.setBounds(280, 240, 180, 28);

        adminButton.setFont(adminButton.getFont());
        adminButton.setText("Admin Utility");
        adminButton.setEnabled(false);
        adminButton.addActionListener(new AdminUtilityListener(this));

        getContentPane().add(adminButton);
        adminButton.setBounds(280, 270, 180, 28);

        passwordButton.setFont(passwordButton.getFont());
        passwordButton.setText("Change Password");
        passwordButton.setEnabled(false);
        passwordButton.addActionListener(new ChangePasswordListener(this));

        getContentPane().add(passwordButton);
        passwordButton.setBounds(280, 210, 180, 28);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width - 482) / 2, (screenSize.height - 337) / 2, 482, 337);
    }

    void handleLogout(ActionEvent event) {
        logout();
    }

    /**
     * Disconnects from the server.
     */
    @Override
    public void logout() {
        loggedIn = false;
        setLoggedIn(false);
        super.logout();
    }

    @Override
    void onDoubleClick() {
        login(null);
    }

    void login(ActionEvent event) {
        String peer = ipField.getText();
        String port = portField2.getText();
        int result = this.connect(peer, port, true, null, null, null);

        if (result == 0) {
            context.getPreferences().setServer(peer);
            context.getPreferences().setPort(port);
            setLoggedIn(true);
        }
    }

    @Override
    public void setLoggedIn(boolean logged) {
        if (permissions == null) // the product's class is absent (CN8000): no login
            return;
        if (permissions.isSupported(1001)) {
            adminButton.setVisible(true);
        } else {
            adminButton.setVisible(false);
        }
        if (permissions.isSupported(1002)) {
            exitMacroButton.setVisible(true);
        } else {
            exitMacroButton.setVisible(false);
        }
        if (permissions.isSupported(1003)) {
            passwordButton.setVisible(true);
        } else {
            passwordButton.setVisible(false);
        }
        if (loggedIn && !logged) {
            AppUtils.showMessage(this, "Lost server connection.", "Message", JOptionPane.PLAIN_MESSAGE);
        }
        loggedIn = logged;
        if (logged) {
            if (permissions.hasFeature(1)) {
                adminButton.setEnabled(true);
            } else {
                adminButton.setEnabled(false);
            }
            if (permissions.hasFeature(8)) {
                exitMacroButton.setEnabled(true);
            } else {
                exitMacroButton.setEnabled(false);
            }
            if (permissions.hasFeature(2)) {
                remoteViewButton.setEnabled(true);
            } else {
                remoteViewButton.setEnabled(false);
            }
            logoutButton.setEnabled(true);
            loginButton.setEnabled(false);
            if (permissions.hasFeature(4)) {
                passwordButton.setEnabled(true);
            } else {
                passwordButton.setEnabled(false);
            }
        } else {
            adminButton.setEnabled(false);
            exitMacroButton.setEnabled(false);
            remoteViewButton.setEnabled(false);
            logoutButton.setEnabled(false);
            loginButton.setEnabled(true);
            exitMacroButton.setEnabled(false);
            passwordButton.setEnabled(false);
        }
    }
    
    final void onRemoteView(ActionEvent event) {
        hideWindow();
    }
    
    final void onExitMacro(ActionEvent event) {
        connection.openDialogOne();
    }
    
    final void onAdminUtility(ActionEvent event) {
        connection.openDialogTwo();
    }
    
    final void onChangePassword(ActionEvent event) {
        connection.openDialogThree();
    }

}
