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
import javax.swing.WindowConstants;

/**
 * Provides common server connect and disconnect logic for use by derived remote
 * access frames.
 */
public class BaseFrame extends JFrame {
    boolean active;
    ServerTableModel tableModel;
    Vector<FileInfo> entries;
    JFrame frame;
    Object lock = new Object();
    int lastPort = -1;

    AppContext context;
    ViewerController connection;
    ViewerFrame permissions;
    public String host;
    public int port;
    JTextField portField;
    DeviceSearcher scanner;

    boolean featureEnabled = false;
    boolean pendingReset = false;

    BaseFrame() {
    }

    void initialize(String[] columnNames) {
        frame = this;
        entries = new Vector<FileInfo>();
        tableModel = new ServerTableModel(this, entries, columnNames);
        active = true;
        context = AppContext.getInstance();
        permissions = context.getDeviceRegistry().getSecondary();
        connection = new ViewerController(permissions, this);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.frame.addWindowListener(new WindowCloseListener(this));
        setResizable(false);
        setTitle("JavaClient");
    }

    /**
     * Sets up an Enter key action handler and focus traversal action handlers
     * for the server table.
     */
    void setUpTable(JTable table, Action action, JTextField portField, boolean scan) {
        InputMap map = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        KeyStroke shiftTab = KeyStroke.getKeyStroke("shift TAB");
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        FocusTransferAction forward = new FocusTransferAction(this, true);
        FocusTransferAction backward = new FocusTransferAction(this, false);

        table.getActionMap().put(map.get(tab), forward);
        table.getActionMap().put(map.get(shiftTab), backward);
        table.getActionMap().put(map.get(enter), action);
        table.addMouseListener(new DoubleClickListener(this));
        table.getTableHeader().addMouseListener(new HeaderClickListener(this));
        if (this.tableModel.showStatusColumn) {
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            int columnWidth = table.getWidth();
            table.getColumnModel().getColumn(0).setPreferredWidth(columnWidth / 3);
            table.getColumnModel().getColumn(1).setPreferredWidth(columnWidth * 2 / 3 - 100);
            table.getColumnModel().getColumn(2).setPreferredWidth(100);
        }
        if (context.getDeviceTag().isFeatureEnabled(2101)) {
            featureEnabled = true;
            VirtualDriveManager.getInstance().initUSBService();
        }
        this.portField = portField;
        if (scan && permissions != null) { // no search where the product's class is absent (CN8000)
            scanner = new DeviceSearcher(this, permissions.getStatus(), featureEnabled);
            scanner.start();
        }
        Point point = AppUtils.centerPointOnScreen(context.getPreferences().getServerListScreen(), getWidth(), getHeight());

        if (point == null) {
            setLocationRelativeTo(null);
        } else {
            setLocation(point);
        }
    }

    /**
     * Gets the server port.
     */
    int getPort() {
        int port = 0;
        String p = portField.getText();

        if (p.length() > 0) {
            port = Integer.parseInt(p);
        }
        if (port < 1 || port > 65535) {
            port = 9000;
        }
        return port;
    }

    /**
     * Validates the server port and warns the user if invalid.
     */
    boolean validatePort(boolean showWarning) {
        boolean valid = true;
        String p = portField.getText();
        int port = 0;

        if (p.length() > 0) {
            port = Integer.parseInt(p);
        }
        if (port < 1 || port > 65535) {
            valid = false;
        }
        if ((port != lastPort || showWarning) && !valid) {
            AppUtils.showMessage(this, "Please enter an integer between 1 and 65535.", "Message",
                    JOptionPane.INFORMATION_MESSAGE);
            portField.selectAll();
            portField.requestFocus();
        }
        lastPort = port;
        return valid;
    }

    /**
     * Clears the list of discovered servers
     */
    void clearEntries() {
        this.entries.clear();
        this.tableModel.fireTableDataChanged();
    }

    /**
     * Adds a discovered server entry and updates the entry timestamp.
     */
    void updateEntry(FileInfo d) {
        boolean found = false;
        boolean changed = false;
        int i;
        int size = entries.size();
        long cur = System.currentTimeMillis();
        long timeout = 6 * 1000;
        FileInfo dev;
        Vector<FileInfo> removedList = new Vector<FileInfo>();
        String netTag = "";

        if ((d.mode & 0x8000) != 0) {
            if ((d.mode & 0xc000) != 0) {
                if (!AppContext.isDebug() ) {
                    // A non debug client only accepts entries from tag source 1367
                    if (d.index != 1367) {
                    	return;
                    }
                    // The entry must carry this client's server tag.
                    int serverTag = AppContext.getInstance().getDeviceTag().getServerId();
                    if (d.width != serverTag) {
                    	return;
                    }
                }
            }
            netTag = d.path;
        } else if (portField != null) {
            netTag = portField.getText();
        }

        for (i = 0; i < size; i++) {
            dev = (FileInfo) entries.get(i);
            if (dev.extension.equals(d.extension) && d.path.equals(netTag)) {
                dev.length = System.currentTimeMillis();
                found = true;
            } else {
                if (cur - dev.length > timeout) {
                    removedList.add(dev);
                }
            }
        }
        for (i = 0, size = removedList.size(); i < size; i++) {
            dev = (FileInfo) removedList.get(i);
            entries.remove(dev);
            changed = true;
        }
        if (!found && d.path.equals(netTag)) {
            d.length = System.currentTimeMillis();
            entries.add(d);
            changed = true;
        }
        if (changed) {
            this.tableModel.fireTableDataChanged();
        }
        this.tableModel.fireTableDataChanged();
        removedList.clear();
    }

    void shutdown() {
        context.getPreferences().setServerListScreen(AppUtils.getScreenIndexOrZero(getLocation()));
        active = false;
        connection.shutdown();
        if (featureEnabled) {
            VirtualDriveManager.getInstance().freeUSBService();
        }
        dispose();
        AppUtils.exitProcess(0);
    }

    /**
     * Disconnects from the server.
     */
    public void logout() {
        int ret[] = new int[1];
        boolean reset = connection.isSyncing();

        if (reset) {
            ret[0] = AppUtils.showOptionDialog(this, "Server will be reset if you logout, are you sure to reset at this time?", "Message",
                                               JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            if (ret[0] == 1) {
                return;
            }
        }

        connection.releaseResources();
    }

    void onDoubleClick() {
    }

    /**
     * Connects to the given host, asking for credentials when no user is given.
     * Returns 0 on success, -1 when aborted and -2 when the login fails.
     */
    int connect(String host, String p, boolean authenticate, String keyPath, String user, String pass) {
        int result;
        if (host == null || host.length() < 1) {
            return -1;
        }
        if (!validatePort(true)) {
            return -1;
        }
        this.host = host;
        this.port = Integer.parseInt(p);
        String password = pass;
        String username = user;
        if (username == null) {
            LoginDialog dialog = new LoginDialog(this, authenticate, context.getDeviceTag().getBufferLimit());
            dialog.setVisible(true);
            if (dialog.cancelled) {
                return -1;
            }
            username = dialog.username;
            password = dialog.password;
        }

        ConnectRequest entry = context.getDeviceEntry();
        entry.setHost(host);
        entry.setPort(p);
        entry.setUsername(username);
        entry.setPassword(password);
        entry.setDeviceTag(context.getDeviceTag());
        entry.setKeyPath((String) null);
        if (keyPath != null) {
            entry.setKeyPath(keyPath);
        }
        result = connection.connect(entry);
        if (result < 0) {
            if (result == -1) {
                AppUtils.showMessage(this, "Login failed.", "Message", JOptionPane.ERROR_MESSAGE);
            }
            return -2;
        } else {
            context.getPreferences().setUser(username);
            context.getPreferences().setPassword(password);
        }
        return 0;
    }

    public void hideWindow() {
        connection.startSession();
        this.setVisible(false);
    }

    public void setLoggedIn(boolean logged) {
    }
    
    void displayWindow() {
        this.setVisible(true);
    }

}
