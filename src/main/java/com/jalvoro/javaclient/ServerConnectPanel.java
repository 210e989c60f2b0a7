/*
 * Builds the server-connect window and drives connecting and disconnecting. shutdown() creates the
 * widgets, loads the recent hosts and port from preferences, and wires the table, buttons and
 * ConnectAction back to this panel. doConnect then matches the typed host against the entries
 * list, may set up a local loopback port for it, calls connect, and saves hosts it reached
 * directly. The connected flag is shared state: setLoggedIn, disconnectByUser and logout all
 * change it and read it to decide which log lines appear and what the login button says.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

public class ServerConnectPanel extends BaseFrame
{
    private JButton remoteViewButton;
    private JScrollPane tableScroll;
    /**
     * Read by ConnectAction, which only connects while this button is enabled; setLoggedIn
     * switches its label between Connect and Disconnect.
     */
    JButton loginButton; // connect button
    JComboBox hostCombo;
    /**
     * True while a session is up; doConnect tests it to choose between connecting and
     * disconnecting.
     */
    boolean connected;
    /**
     * Set in doConnect when the connection goes through a loopback port; such hosts are not saved
     * to history, and their USB service is closed again if connect fails.
     */
    boolean proxied = false;
    private JLabel ipLabel;
    private JLabel portLabel;
    private JList logList;
    private JScrollPane logScroll;
    private JPanel serverPanel;
    /**
     * ConnectAction requires this field to be non-empty; shutdown() fills it from preferences.
     */
    JTextField portField3;
    private JTable serverTable;
    private JLabel serverListLabel;
    private DefaultListModel logModel;
    /**
     * Oldest host at index 0, newest at the end; replaced by the preferences list in shutdown().
     */
    Vector recentHosts = new Vector();
    /**
     * Column titles passed to super.initialize before the table is built.
     */
    final String[] columnNames = { "Name", "IP", "Status" };

    /**
     * Sets up the whole window; initComponents must run before logList, serverTable and portField3
     * are touched here, because it creates them.
     */
    public void shutdown() {
    	 super.initialize(columnNames);
       initComponents();
        logModel = new DefaultListModel();
        logList.setModel(logModel);
        tableScroll.getViewport().setBackground(Color.white);
        serverTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serverTable.setColumnSelectionAllowed(false);
        serverTable.getSelectionModel().addListSelectionListener(new ServerListSelectionListener(this));
        portField3.setDocument(new FilteredDocument(5, 2));
        
        recentHosts = context.getPreferences().getServerList();        
        for(int i = recentHosts.size() - 1; i >= 0; --i) //请注意这里是从大到小遍历 ，反向的，倒序的
            hostCombo.addItem(recentHosts.get(i)); //把历史记录 放入下拉列表中
        // Since the combo is filled in reverse, index 0 is the most recently used host; the guard
        // skips an empty history, where setSelectedIndex(0) would throw IllegalArgumentException.
        if(recentHosts.size() > 0)
            hostCombo.setSelectedIndex(0); //下拉框选择第一个
        hostCombo.setFont(portField3.getFont());
        
        String s1 = context.getPreferences().getPort(); //获得用户设置中的  最近使用的port配置
        // Falls back to port 9000 when no port was saved or the saved one is empty.
        if(s1 == null || s1.length() == 0)
            s1 = "9000";
        portField3.setText(s1);
        
        getRootPane().setDefaultButton(loginButton);
        loginButton.requestFocus();

        // The same gate as the Enter key path (enabled button, non-empty host and port) is what
        // the table setup receives.
        ConnectAction abstractaction = new ConnectAction(this);
        setUpTable(serverTable, abstractaction, portField3, true);
        // Starts logged out: Connect label and Remote View disabled; connected is still false, so
        // no disconnect line is logged.
        setLoggedIn(false);
    }
    
    /**
     * Creates every widget and lays them out: the server panel uses fixed bounds, while the
     * content pane uses a GroupLayout with the table on top and the server panel beside the log
     * list.
     */
    private void initComponents()
    {
        serverListLabel = new JLabel();
        tableScroll = new JScrollPane();
        serverTable = new JTable();
        serverPanel = new JPanel();
        loginButton = new JButton();
        ipLabel = new JLabel();
        portLabel = new JLabel();
        portField3 = new JTextField();
        remoteViewButton = new JButton();
        hostCombo = new JComboBox();
        logScroll = new JScrollPane();
        logList = new JList();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        serverListLabel.setText("Server List:");

        tableScroll.setBorder(BorderFactory.createEtchedBorder());
        tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        serverTable.setModel(tableModel);
        serverTable.setShowHorizontalLines(false);
        serverTable.setShowVerticalLines(false);
        serverTable.getTableHeader().setReorderingAllowed(false);
        tableScroll.setViewportView(serverTable);

        serverPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Server"));
        serverPanel.setLayout(null);

        loginButton.setFont(loginButton.getFont());
        loginButton.setText("Login");
        getRootPane().setDefaultButton(loginButton);
        // Clicking Login, or pressing Enter since it is the default button, reaches doConnect
        // through this listener.
        loginButton.addActionListener(new ConnectButtonListener(this));
        serverPanel.add(loginButton);
        loginButton.setBounds(20, 90, 130, 28);

        ipLabel.setText("IP:");
        serverPanel.add(ipLabel);
        ipLabel.setBounds(20, 20, 60, 18);

        portLabel.setText("Port:");
        serverPanel.add(portLabel);
        portLabel.setBounds(20, 50, 70, 18);
        
        serverPanel.add(portField3);
        portField3.setBounds(90, 50, 220, 22);

        remoteViewButton.setFont(remoteViewButton.getFont());
        remoteViewButton.setText("Remote View");
        // Stays disabled until setLoggedIn(true) finds the permission for it.
        remoteViewButton.setEnabled(false);
        remoteViewButton.addActionListener(new RemoteViewButtonListener(this));
        serverPanel.add(remoteViewButton);
        remoteViewButton.setBounds(160, 90, 140, 28);

        // Editable so a host not yet in history can be typed; doConnect reads the editor text, not
        // the selected item.
        hostCombo.setEditable(true);
        serverPanel.add(hostCombo);
        hostCombo.setBounds(90, 20, 220, 27);

        logScroll.setViewportView(logList);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(serverListLabel, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                            .addComponent(serverPanel, GroupLayout.PREFERRED_SIZE, 326, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(logScroll, 0, 0, Short.MAX_VALUE))
                        .addComponent(tableScroll, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 499, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(serverListLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tableScroll, GroupLayout.PREFERRED_SIZE, 166, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(serverPanel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(19, 19, 19)
                        .addComponent(logScroll, 0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Moves s to the newest end of recentHosts and rebuilds the combo newest first. The duplicate
     * check ignores case and stops at the first match, so typing Host replaces an older host.
     * Trimming runs after that removal: with 17 stored hosts and a new one, the oldest is dropped
     * and s appended, leaving 17.
     */
    private void addRecentHost(String s) //在历史记录vector中 寻找是否有这项，有就删除
    {
        int i = recentHosts.size();
        int k = 0;
        do
        {
            if(k >= i)
                break;
            String s1 = (String)recentHosts.get(k);
            if(s1.equalsIgnoreCase(s))
            {
                recentHosts.remove(k);
                break;
            }
            k++;
        } while(true);
        if(recentHosts.size() > 16)
            recentHosts.remove(0); //历史记录超过16个时删除最老的
        recentHosts.add(s); //添加新的

        hostCombo.removeAllItems(); //下拉框
        for(int j = recentHosts.size() - 1; j >= 0; --j)
            hostCombo.addItem(recentHosts.get(j));
        // The list cannot be empty here because s was just added, so index 0, the newest host, is
        // valid.
        hostCombo.setSelectedIndex(0);
    }

    /**
     * Selecting the last row keeps the newest message highlighted.
     */
    void appendLog(String s)
    {
        logModel.addElement(s);
        logList.setSelectedIndex(logModel.getSize() - 1);
    }

    /**
     * Sets connected to flag first, so setLoggedIn sees no change and skips the network-disconnect
     * line; only the user-close message is logged.
     */
    public void disconnectByUser(boolean flag)
    {
        connected = flag;
        setLoggedIn(flag);
        appendLog("Link closed by user.");
    }

    /**
     * A change from connected to not connected logs a network disconnect; disconnectByUser and
     * logout clear connected beforehand, so an unexpected drop is the only path that logs it.
     * Logging in enables Remote View only if permissions.isSupported(2) holds.
     */
    @Override
    public void setLoggedIn(boolean flag)
    {
        if(connected && !flag)
            appendLog("Network disconnect.");
        connected = flag;
        if(flag)
        {
            appendLog("Server is ready.");
            if(permissions.isSupported(2))
                remoteViewButton.setEnabled(true);
            else
            	remoteViewButton.setEnabled(false);
            loginButton.setText("Disconnect");
            // Passes both Remote View and the login button when connected, and only the login
            // button when not.
            AppUtils.bindEscapeToButton(getRootPane(), remoteViewButton, loginButton);
        } else
        {
            remoteViewButton.setEnabled(false);
            loginButton.setText("Connect");
            AppUtils.bindEscapeToButton(getRootPane(), loginButton, null);
        }
    }

    /**
     * Releases the USB service when featureEnabled, clears connected before setLoggedIn(false) so
     * no network-disconnect line appears, then runs the base logout.
     */
    @Override
    public void logout()
    {
        if(featureEnabled)
        	VirtualDriveManager.getInstance().closeUSBService(VirtualDriveManager.getInstance().usbHandle);
        connected = false;
        setLoggedIn(false);
        super.logout();
    }

    /**
     * A table double-click behaves like the Login button; doConnect never reads its event, so null
     * is fine, and when already connected it disconnects.
     */
    @Override
    void onDoubleClick()
    {
        doConnect(null);
    }

    /**
     * Toggles the session: when not connected it connects to the host in the combo editor and the
     * port field, otherwise it disconnects and logs out.
     */
    void doConnect(ActionEvent actionevent)
    {
    	//已连接时断开连接并退出
        if(!connected)
        {
        	String tmphost = (String)hostCombo.getEditor().getItem();
        	String tmpport =portField3.getText();
        	String username = null;
        	proxied = false;
        	
        	// i is the matching entry index or -1; k counts retries here and is reused below for
        	// the connect result.
        	int j, i = -1, k = 0;
        	FileInfo fileinfo ;
        	//USB 设备可能尚未出现在服务器列表中，最多重试 25 次，每次等待 200ms
        	for (;; ) {
        		// Exact, case-sensitive match of the typed host against each entry's extension
        		// field; the list is rescanned on every retry pass.
        		for (j = 0; j < entries.size(); j++)
                {
        			fileinfo = (FileInfo) entries.get(j);
        			if (fileinfo.extension.equals(tmphost))
                    {
                        i = j;
                        break;
                    }
                }
               // Only hosts starting with usb mass storage, in any case, wait: 25 retries after
               // the first scan, so up to 26 scans and about 5 seconds of sleep before going on
               // with i still -1.
               if (tmphost.toLowerCase().startsWith("usb mass storage") &&
                        i < 0)
                {
                    AppUtils.sleepMillis(200L);
                    k++;
                    if (k <= 25)
                        continue;
                }
                break;
            }
          	if (i >= 0) { //主机在服务器列表中
          		fileinfo =  (FileInfo) entries.get(i);
          		
          		// Cleared for any host found in the list, and set again below only when the
          		// connection is proxied.
          		context.getDeviceEntry().setValue("connected_info_ipaddr", null);
          		
          		// When bit 0x8000 of the entry's mode is set, the connection goes through a local
          		// port; Integer.parseInt(fileinfo.path) throws NumberFormatException if path is
          		// not a decimal integer.
          		if ((fileinfo.mode & 0x8000) != 0) {
          			int localPort = 9000;
          			if (featureEnabled) {
          				localPort = AppUtils.findFreePort();
          				VirtualDriveManager.getInstance().openUSBService(Integer.parseInt(fileinfo.path), localPort);
          				
          			}else {
          				// Without featureEnabled the local port comes from startUSBVNC; zero or
          				// less aborts with nothing logged and the window still logged out.
          				localPort = VirtualDriveManager.getInstance().startUSBVNC(fileinfo.extension, Integer.parseInt(fileinfo.path));
          				if (localPort <= 0)
                            return;
          			}
          			context.getDeviceEntry().setValue("connected_info_ipaddr", fileinfo.extension + ":");
          			proxied = true;
          			// Connect to the loopback port instead of the typed host, passing the entry's
          			// extension as the username.
          			tmphost = "127.0.0.1";
          			tmpport = ""+localPort;
          			username = fileinfo.extension;
          		}          		
          	}
            
          	// debugLog mirrors AppContext.isDebug() and is passed to connect.
          	boolean debugLog = false;
            if(AppContext.isDebug())
                debugLog = true;
            
            // Zero means success; -2 gets a log line below, and other nonzero results are not
            // logged here.
            k = connect(tmphost, tmpport, debugLog, username, null, null);
            
            if(k == 0)
            {
                // Only direct hosts are saved, so the loopback address never enters the history or
                // the stored port.
                if(!proxied) //USB 代理连接时 proxied 为 true
                {
                    addRecentHost(tmphost); //放入到combobox里
                    context.getPreferences().setServerList(recentHosts);
                    context.getPreferences().setPort(tmpport);
                }
                setLoggedIn(true);
            } else
            {
                // Closes the proxy opened above through the matching call, using usbHandle, before
                // reporting the failure.
                if(proxied)
                {
                    if(featureEnabled)
                        VirtualDriveManager.getInstance().closeUSBService(VirtualDriveManager.getInstance().usbHandle);
                    else
                        VirtualDriveManager.getInstance().stopUSBVNC(VirtualDriveManager.getInstance().usbHandle);
                }
                if(k == -2)
                    appendLog("Cannot connect to server!");
            }
        } else
        {
            // disconnectByUser(false) logs the user close and clears connected before logout runs
            // its own cleanup.
            disconnectByUser(false);
            logout();
        }
    }

    /**
     * Remote View only calls hideWindow; connected is left unchanged.
     */
    void doRemoteView(ActionEvent actionevent)
    {
        hideWindow();
    }
}
