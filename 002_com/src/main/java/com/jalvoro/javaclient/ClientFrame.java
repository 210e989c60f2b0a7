/*
 * Base frame for the server list. It keeps a Vector of discovered ServerEntry rows that a
 * ServerTableModel shows, wires the table's keys and mouse clicks, and starts a UdpBroadcastThread
 * built from this frame and the permissions' discovery config. initialize must run before
 * setupTable, because setupTable reads tableModel, permissions and context, which initialize
 * creates. login checks the port text, shows a LoginDialog, copies its answers into the context's
 * shared InputConfig and passes that to SessionController.connect. A window-closing event goes
 * through WindowCloseListener2 to shutdown, which saves the window location, shuts the controller
 * down and exits.
 */
package com.jalvoro.javaclient;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class ClientFrame extends JFrame
{
    public String serverName;
    public int port;
    /**
     * Rows for the server table. The same Vector is handed to ServerTableModel, so a change here
     * reaches the table once a table-changed event is fired.
     */
    Vector servers;

	ClientFrame()
	{
	}
	
	/**
	 * Must run before setupTable, addOrUpdateServer, login or shutdown, because it creates the
	 * servers, tableModel, context, permissions and controller they use. columnNames decides
	 * whether the model enables its status column.
	 */
	void initialize(String[] columnNames)
	{
		self = this;
		servers = new Vector();
		tableModel = new ServerTableModel(this, servers, columnNames);
		isVisible = true;
		    
		context = AppContext.getInstance();
		permissions = context.getRegistry().getPermissions();
		controller = new SessionController(permissions, this);
		// The default close does nothing, so the WindowCloseListener2 added next is what acts on a
		// close, by calling shutdown.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	    self.addWindowListener(new WindowCloseListener2(this));
		setResizable(false);
		setTitle("JavaClient");
	}	
	
    
    /**
     * Replaces the actions under the table's existing Tab, Shift+Tab and Enter bindings. Tab and
     * Shift+Tab move focus out of the table instead of between cells, and Enter runs the given
     * action. After that it stores the port field, starts discovery and places the frame.
     */
    void setupTable(JTable table, Action action, JTextField portField)
    {
        InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        KeyStroke shiftTab = KeyStroke.getKeyStroke("shift TAB");
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        FocusTransferAction fta = new FocusTransferAction(this, true);
        FocusTransferAction backTab = new FocusTransferAction(this, false);

        table.getActionMap().put(im.get(tab), fta);
        table.getActionMap().put(im.get(shiftTab), backTab);
        table.getActionMap().put(im.get(enter), action);
        table.addMouseListener(new DoubleClickListener(this));
        table.getTableHeader().addMouseListener(
            new HeaderClickListener(this));
        
        // With a status column, the first column gets a third of the table width, the second two
        // thirds minus 100, and the status column a fixed 100. For a table 440 pixels wide that is
        // 146, 193 and 100.
        if(tableModel.hasStatusColumn)
        {
	        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	        int gw = table.getWidth();
	        table.getColumnModel().getColumn(0).setPreferredWidth(gw / 3);
	        table.getColumnModel().getColumn(1).setPreferredWidth(gw * 2 / 3 - 100);
	        table.getColumnModel().getColumn(2).setPreferredWidth(100);        
	    }
        // portInput must be set before parsePort or validatePort run, because neither checks it
        // for null. addOrUpdateServer does check it and falls back to an empty target port.
        this.portInput = portField;
        refresher = new UdpBroadcastThread(this, permissions.getDiscoveryConfig());
        refresher.start();
       
        // A null point from ThreadUtil.centerPointOnScreen means the saved location is not used,
        // and the frame is centred on the screen instead.
        Point pp = ThreadUtil.centerPointOnScreen(context.getStore().getWindowLocation(), getWidth(), getHeight());
        if(pp == null)
        	setLocationRelativeTo(null);
        else
        	setLocation(pp);
    }

    /**
     * Empty text counts as 0, and anything outside 1..65535 falls back to 9000. For example, "0"
     * and "70000" both give 9000. Non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    int parsePort()
    {
        String ps = portInput.getText();
        int x = 0;
        if(ps.length() > 0)
            x = Integer.parseInt(ps);
        if(x < 1 || x > 65535)
            x = 9000;
        return x;
    }

    /**
     * Empty text counts as port 0, which is invalid. The message is shown only when the value
     * differs from the previous call or mark is true, so repeating the same bad value stays silent
     * unless forced. lastPort is updated either way.
     */
    boolean validatePort(boolean mark)
    {
        boolean valid = true;
        int port;
        String ps = portInput.getText();
        port = 0;
        if(ps.length() > 0)
            port = Integer.parseInt(ps);
        if(port < 1 || port > 65535)
            valid = false;
        if(port != lastPort || mark)
            if(!valid)
            {
                ThreadUtil.showMessage(this, 
                		"Please enter an integer between 1 and 65535.",
                        "Message", JOptionPane.INFORMATION_MESSAGE);
                portInput.selectAll();
                portInput.requestFocus();
            }
        lastPort = port;
        return valid;
    }

    void clearServers()
    {
        servers.clear();
        tableModel.fireTableDataChanged();
    }

    /**
     * Merges one discovery reply into servers and drops rows not seen for more than 6000 ms. The
     * reply counts only if its port equals targetPort. targetPort is its own port when flag bit
     * 0x8000 is set, otherwise the port field text, or an empty string before the field exists.
     */
    void addOrUpdateServer(ServerEntry entry)
    {
        boolean updated_entry = false;
        int n = servers.size();
        long now = System.currentTimeMillis();
        Vector expired = new Vector();
        boolean changed = false;        
        String targetPort = "";
        if((entry.flags & 0x8000) != 0)
            targetPort = entry.port;
        else
        if(portInput != null)
            targetPort = portInput.getText();
        for(int i = 0; i < n; i++)
        {
            ServerEntry e = (ServerEntry)servers.get(i);
            // A row with the incoming IP only has its lastSeen refreshed. The port test here is on
            // the incoming entry, so the stored row's port is not compared. Every other row is
            // checked for expiry against the same now.
            if(e.ip.equals(entry.ip) && entry.port.equals(targetPort))
            {
                updated_entry = true;
                e.lastSeen = System.currentTimeMillis();
            } else
            if(now - e.lastSeen > 6000L)
                expired.add(e);
        }

        // Removal happens after the scan, so servers is never shrunk while it is being indexed.
        int s = expired.size();
        for(int i = 0; i < s; i++)
        {
            ServerEntry e = (ServerEntry)expired.get(i);
            servers.remove(e);
            changed = true;
        }

        // Example: the port field reads 9000 and a reply with port 9000 from an unknown IP
        // arrives. No row matched, so it is stamped and appended. A reply with port 8000 and no
        // 0x8000 flag is dropped.
        if(!updated_entry && entry.port.equals(targetPort))
        {
            entry.lastSeen = System.currentTimeMillis();            
            servers.add(entry);            
            changed = true;
        }
        
		if (changed)
			tableModel.fireTableDataChanged();
        
		tableModel.fireTableDataChanged();
		expired.clear();
    }

    /**
     * Saves the location as converted by ThreadUtil.screenIndexOrZero, marks the frame hidden,
     * shuts the controller down, disposes the frame and exits with status 0.
     */
    void shutdown()
    {
        context.getStore().setWindowLocation(ThreadUtil.screenIndexOrZero(getLocation()));
        
        isVisible = false;
        controller.shutdown();
        dispose();
        ThreadUtil.exitApp(0);
    }

    /**
     * The confirmation is asked only while the controller reports enabled, and a dialog result of
     * 1 cancels the logout. Otherwise the controller's resources are released.
     */
    public void logout()
    {
        if(controller.isEnabled() && ThreadUtil.showOptionDialog(this, "Server will be reset if you logout, are you sure to reset at this time?",
                "Message", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == 1)
            return; 
        controller.releaseResources();
    }

    /**
     * Empty hook for a double click on a table row; ServerListWindow overrides it.
     */
    void onTableDoubleClick()
    {
    }

    /**
     * Returns -1 for an empty server name, an invalid port field or a cancelled dialog, -2 when
     * connect returns a negative value, and 0 on success. The "Login failed." message appears only
     * for a connect result of exactly -1; other negative codes return -2 silently.
     */
    int login(String server, String port, boolean updatePortField, String identifier)
    {
        if(server == null || server.length() < 1)
            return -1;
        if(!validatePort(true))
            return -1;
        serverName = server;
        // validatePort checked the port field, not this argument, so callers pass the field text
        // to keep them equal. Non-numeric text throws NumberFormatException.
        this.port = Integer.parseInt(port);
        boolean allowHttpEncodings = false;
        if(context.getConfig().hasOption(2026))
            allowHttpEncodings = true;
        LoginDialog dlg = new LoginDialog(this, updatePortField, context.getConfig().getLoginDefaults(), context.getConfig().getLoginOptions(), allowHttpEncodings);
        dlg.setVisible(true);

        if(dlg.cancelled)
            return -1;

        // The context's InputConfig is filled in place before connect, so later readers of the
        // context options see this login's values.
        InputConfig opts = context.getOptions();
        opts.setServer(serverName);
        opts.setPort(port);
        opts.setUsername(dlg.username);
        opts.setPassword(dlg.password);
        opts.setConfig(context.getConfig());
        opts.setMode(dlg.mode);

        opts.setIdentifier(identifier);
        int ret = controller.connect(opts);
        if(ret < 0)
        {
            if(ret == -1)
                ThreadUtil.showMessage(this, "Login failed.", "Message", JOptionPane.ERROR_MESSAGE);
            return -2;
        } else
        {
            // The username and password are stored only after connect returned a non-negative
            // result.
            context.getStore().setUsername(dlg.username);
            context.getStore().setPassword(dlg.password);
            return 0;
        }
    }
    
    void startRemoteView()
    {
        controller.restoreSession();
        setVisible(false);        
    }
    
	public void setConnected(boolean connected)
    {    	
    }	

    Object lock = new Object();
    /**
     * Port seen by the previous validatePort call, -1 before the first call. It decides whether a
     * repeated invalid value shows the message again.
     */
    int lastPort = -1;
    AppContext context;
    Permissions permissions;
    UdpBroadcastThread refresher;
    SessionController controller;
    ServerTableModel tableModel;
    /**
     * True from initialize until shutdown starts.
     */
    boolean isVisible;
    JFrame self;
    private JTextField portInput;
}
