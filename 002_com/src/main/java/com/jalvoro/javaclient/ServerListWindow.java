/*
 * Builds and drives a Swing window with a server table, IP and port fields, and session buttons
 * whose state follows login results and permission checks. initWindow must run first: it calls
 * super.initialize, has buildLayout create every component, then restores the last IP and port
 * from the context store. A Login click or table double-click passes the fields to login; only a
 * result of 0 saves them back to the store and marks the window connected. setConnected is the
 * single place that shows, hides, enables and disables the buttons, and it uses the loggedIn flag
 * to detect a dropped session.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ServerListWindow extends ClientFrame
{
	public void initWindow()
	{
		// Runs before buildLayout; every component field stays null until buildLayout assigns it,
		// so all statements below depend on this order.
		super.initialize(columnNames);
        buildLayout();

        // Starting from false keeps the setConnected(false) at the end of this method from
        // reporting a lost connection.
        loggedIn = false;
        tableScroll.getViewport().setBackground(Color.white);
        serverTable.getSelectionModel().setSelectionMode(
                javax.swing.ListSelectionModel.SINGLE_SELECTION);
        serverTable.setColumnSelectionAllowed(false);
        serverTable.getSelectionModel().addListSelectionListener(
                new ServerSelectionListener(this));
        // Replacing a field's document discards its text, so both documents are installed before
        // setText fills the fields below.
        ipField.setDocument(new LengthLimitedDocument(64, 0));
        portField.setDocument(new LengthLimitedDocument(5, 2));

        String ip = context.getStore().getLastServer();
        String port = context.getStore().getLastPort();
        // Only the port gets a default: a null or empty stored port becomes "9000", while the IP
        // is shown as stored.
        if (port==null || port.length()==0)
            port = "9000";
        ipField.setText(ip);
        portField.setText(port);

        getRootPane().setDefaultButton(loginButton);
        loginButton.requestFocus();
        LoginAction loginAction = new LoginAction(this);
        setupTable(serverTable, loginAction, portField);
        context.getManager().register(this.getContentPane());
        context.getManager().refresh();
        // Applies permission-based button visibility and leaves every session button disabled
        // except Login.
        setConnected(false);
	}
	
    @Override
    void onTableDoubleClick()
    {
        // Double-clicking a row acts exactly like pressing Login; the null event is never read by
        // onLoginClicked.
        onLoginClicked(null);
    }
	
    void onLoginClicked(ActionEvent evt)
    {
        String ip = ipField.getText();
        String port = portField.getText();

        // A result of 0 is treated as success; any other value leaves the store, loggedIn and all
        // buttons unchanged.
        int ret = login(ip, port, true, null);
        if(ret == 0)
        {
            // The values are saved exactly as typed, so the next initWindow shows this server and
            // port.
            context.getStore().setLastServer(ip);
            context.getStore().setLastPort(port);
            setConnected(true);
        }
    }

    @Override
    public void setConnected(boolean connected)
    {
        // Visibility depends only on isSupported codes and is refreshed on every call, connected
        // or not; the Remote View button is never hidden here.
        if(permissions.isSupported(1001))
            adminButton.setVisible(true);
        else
            adminButton.setVisible(false);

        if(permissions.isSupported(1002))
            exitMacroButton.setVisible(true);
        else
            exitMacroButton.setVisible(false);

        if(permissions.isSupported(1003))
            passwordButton.setVisible(true);
        else
            passwordButton.setVisible(false);

        // Fires only on a change from logged in to disconnected, e.g. loggedIn true and connected
        // false; calling with false again shows nothing.
        if(loggedIn && !connected)
			ThreadUtil.showMessage(this, "Lost server connection.", "Message", JOptionPane.DEFAULT_OPTION);
        loggedIn = connected;
        // When connected, each action button is enabled only if its permission is granted: 1 for
        // Admin Utility, 8 for Exit Macro, 2 for Remote View, 4 for Change Password.
        if(connected)
        {
            if(permissions.isGranted(1))
                adminButton.setEnabled(true);
            else
                adminButton.setEnabled(false);

            if(permissions.isGranted(8))
                exitMacroButton.setEnabled(true);
            else
                exitMacroButton.setEnabled(false);

            if(permissions.isGranted(2))
                remoteViewButton.setEnabled(true);
            else
                remoteViewButton.setEnabled(false);

            logoutButton.setEnabled(true);
            loginButton.setEnabled(false);

            if(permissions.isGranted(4))
                passwordButton.setEnabled(true);
            else
                passwordButton.setEnabled(false);

        } else
        {
            // Disconnected: every session button is off and only Login can be pressed.
            adminButton.setEnabled(false);
            exitMacroButton.setEnabled(false);
            remoteViewButton.setEnabled(false);
            logoutButton.setEnabled(false);
            loginButton.setEnabled(true);

            exitMacroButton.setEnabled(false);
            passwordButton.setEnabled(false);
        }
    }

    void onLogoutClicked(ActionEvent evt)
    {
        logout();
    }

    final void onRemoteViewClicked(ActionEvent evt)
    {
        startRemoteView();
    }

    final void onExitMacroClicked(ActionEvent evt)
    {
        // Exit Macro, Admin Utility and Change Password each open a dialog through the controller;
        // these handlers do nothing else.
        controller.showDialogType1();
    }

    final void onAdminUtilityClicked(ActionEvent evt)
    {
        controller.showDialogType2();
    }

    final void onChangePasswordClicked(ActionEvent evt)
    {
        controller.showDialogType3();
    }

    @Override
    public void logout()
    {
        // loggedIn is cleared before setConnected(false), so a user-requested logout does not
        // raise the lost-connection message; the superclass logout runs last.
        loggedIn = false;
        setConnected(false);        
        super.logout();
    }

    private void buildLayout()
    {
        serverListLabel = new javax.swing.JLabel();
        tableScroll = new javax.swing.JScrollPane();
        serverTable = new javax.swing.JTable();
        serverPanel = new javax.swing.JPanel();
        loginButton = new javax.swing.JButton();
        ipLabel = new javax.swing.JLabel();
        logoutButton = new javax.swing.JButton();
        ipField = new javax.swing.JTextField();
        portLabel = new javax.swing.JLabel();
        portField = new javax.swing.JTextField();
        remoteViewButton = new javax.swing.JButton();
        exitMacroButton = new javax.swing.JButton();
        adminButton = new javax.swing.JButton();
        passwordButton = new javax.swing.JButton();

        // Closing disposes only this window instead of exiting the application.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);
        setResizable(false);
        // With a null layout every component needs explicit bounds, which is why each add below is
        // followed by setBounds.
        getContentPane().setLayout(null);

        serverListLabel.setText("Server List:");
        getContentPane().add(serverListLabel);
        serverListLabel.setBounds(20, 10, 210, 14);

        tableScroll.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // The table is fixed at 440 pixels wide inside a non-resizable window, so columns must fit
        // without horizontal scrolling.
        tableScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // tableModel is not created in this method, so it has to exist before buildLayout runs.
        serverTable.setModel(tableModel);
        serverTable.setShowHorizontalLines(false);
        serverTable.setShowVerticalLines(false);
        serverTable.getTableHeader().setReorderingAllowed(false);
        tableScroll.setViewportView(serverTable);
        getContentPane().add(tableScroll);
        tableScroll.setBounds(20, 30, 440, 130);

        serverPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Server"));
        serverPanel.setLayout(null);

        loginButton.setFont(loginButton.getFont());
        loginButton.setText("Login");
        // The default button is set here and again in initWindow, so Enter triggers Login in both
        // cases.
        getRootPane().setDefaultButton(loginButton);
        loginButton.addActionListener(new LoginListener(this));
        serverPanel.add(loginButton);
        loginButton.setBounds(10, 90, 100, 23);

        ipLabel.setText("IP:");
        serverPanel.add(ipLabel);
        ipLabel.setBounds(20, 20, 60, 14);

        logoutButton.setFont(logoutButton.getFont());
        logoutButton.setText("Logout");
        // Logout, Remote View, Exit Macro, Admin Utility and Change Password all start disabled
        // until setConnected(true) enables them.
        logoutButton.setEnabled(false);
        logoutButton.addActionListener(new LogoutListener(this));
        serverPanel.add(logoutButton);
        logoutButton.setBounds(120, 90, 100, 23);
        serverPanel.add(ipField);
        ipField.setBounds(90, 20, 130, 20);

        portLabel.setText("Port:");
        serverPanel.add(portLabel);
        portLabel.setBounds(20, 50, 70, 14);
        serverPanel.add(portField);
        portField.setBounds(90, 50, 130, 20);

        getContentPane().add(serverPanel);
        serverPanel.setBounds(20, 170, 240, 130);

        remoteViewButton.setFont(remoteViewButton.getFont());
        remoteViewButton.setText("Remote View");
        remoteViewButton.setEnabled(false);
        remoteViewButton.addActionListener(new RemoteViewListener(this));
        getContentPane().add(remoteViewButton);
        remoteViewButton.setBounds(280, 180, 180, 23);

        exitMacroButton.setFont(exitMacroButton.getFont());
        exitMacroButton.setText("Exit Macro");
        exitMacroButton.setEnabled(false);
        exitMacroButton.addActionListener(new ExitMacroListener(this));
        getContentPane().add(exitMacroButton);
        exitMacroButton.setBounds(280, 240, 180, 23);

        adminButton.setFont(adminButton.getFont());
        adminButton.setText("Admin Utility");
        adminButton.setEnabled(false);
        adminButton.addActionListener(new AdminUtilityListener(this));
        getContentPane().add(adminButton);
        adminButton.setBounds(280, 270, 180, 23);

        passwordButton.setFont(passwordButton.getFont());
        passwordButton.setText("Change Password");
        passwordButton.setEnabled(false);
        passwordButton.addActionListener(new ChangePasswordListener(this));
        getContentPane().add(passwordButton);
        passwordButton.setBounds(280, 210, 180, 23);

        java.awt.Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the fixed 482 by 337 window; on a 1920 by 1080 screen x = (1920-482)/2 = 719 and
        // y = (1080-337)/2 = 371. Setting the bounds also turns off the platform placement
        // requested earlier.
        setBounds((screenSize.width-482)/2, (screenSize.height-337)/2, 482, 337);
    }

    /**
     * Holds the last value given to setConnected and lets it spot a transition from connected to
     * disconnected.
     */
    boolean loggedIn;
    /**
     * Headers passed to super.initialize; the third column's header is a single space.
     */
    final String[] columnNames = {"Name","IP"," "};

    private javax.swing.JButton adminButton;
    private javax.swing.JButton passwordButton;
    private javax.swing.JButton exitMacroButton;
    private javax.swing.JButton remoteViewButton;
    javax.swing.JTextField ipField;
    private javax.swing.JLabel ipLabel;
    private javax.swing.JLabel portLabel;
    private javax.swing.JPanel serverPanel;
    private javax.swing.JLabel serverListLabel;
    private javax.swing.JTable serverTable;
    private javax.swing.JButton logoutButton;
    private javax.swing.JScrollPane tableScroll;
    JButton loginButton;
    JTextField portField;
}
