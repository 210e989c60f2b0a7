/*
 * Lets the user build a list of up to three devices or image paths to mount as virtual media, then
 * starts them through VirtualMediaManager. The add button opens a popup built from local drives
 * and from the server's extra device list. Choosing an item comes back through actionPerformed,
 * which turns it into a VMData entry. The entries list is the shared state: DeviceTableModel reads
 * and edits it, the arrow buttons reorder it, and mount checks it and hands it to the manager.
 * Extra devices are marked in use when added and released on removal, mount or close.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.layout.GroupLayout;

public class VirtualMediaDialog extends JDialog implements ActionListener {

    /**
     * Mount entries as VMData, in table order. The add handler caps the list at three by disabling
     * the add button.
     */
    List entries;
    AbstractTableModel tableModel;
    RemoteViewerFrame mainFrame;
    final String columnNames[] = {
        "Write Mode", "Device Type", "Device Name/Path"
    };
    final String writeModes[] = {
        "Read Only", "Read/Write"
    };
    /**
     * Device list fetched the last time the popup was built. EXTRA entries store indexes into its
     * extras and type 2 rows show its title. It stays null until the popup has been opened.
     */
    DeviceList devices;

    public VirtualMediaDialog(RemoteViewerFrame mainFrame, boolean modal) {
        super(mainFrame, modal);
        this.mainFrame = mainFrame;
        // attach must run before isSupported below, which reads the frame's server options through
        // the manager.
        VirtualMediaManager.getInstance().attach(mainFrame);
        // initComponents creates the table and buttons that setupTable and the checkbox visibility
        // test then use.
        initComponents();
        setupTable();
        entries = new ArrayList();
        // The high-speed checkbox is shown only when the server reports the capability. Its state
        // is passed to start on mount.
        if (VirtualMediaManager.getInstance().isSupported()) {
            disableHighSpeedBox.setVisible(true);
        } else {
            disableHighSpeedBox.setVisible(false);
        }
        devices = null;
        addComponentListener(new DialogShownListener(this));
        setLocationRelativeTo(mainFrame);
    }

    void refreshUI() {
        // Runs every time the dialog is shown: it registers the dialog with the application's
        // manager and reapplies the current look and feel to all its components.
        AppContext.getInstance().getManager().addListener(this);
        SwingUtilities.updateComponentTreeUI(this);
    }

    private void setupTable() {
        tableModel = new DeviceTableModel(this);
        table.setModel(tableModel);

        // Column 0 holds the write checkbox and column 1 the type name; both get small minimum and
        // preferred widths.
        table.getColumnModel().getColumn(0).setMinWidth(47);
        table.getColumnModel().getColumn(0).setPreferredWidth(47);
        table.getColumnModel().getColumn(1).setMinWidth(40);
        table.getColumnModel().getColumn(1).setPreferredWidth(40);
        // The checkbox editor lets a click on the write cell reach DeviceTableModel.setValueAt.
        // The renderer draws the -1, 0 or 1 that getValueAt returns.
        TableCellEditor checkBoxEditor = new DefaultCellEditor(new JCheckBox());
        TableCellRenderer crend = new CheckBoxCellRenderer(Translator.getInstance().translate("Enable Write"));
        table.getColumn(columnNames[0]).setCellEditor(checkBoxEditor);
        table.getColumn(columnNames[0]).setCellRenderer(crend);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    private void initComponents() {
        scrollPane = new JScrollPane();
        table = new JTable();
        upButton = new JButton();
        downButton = new JButton();
        addButton = new JButton();
        removeButton = new JButton();
        mountButton = new JButton();
        exitButton = new JButton();
        disableHighSpeedBox = new JCheckBox();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Virtual Media Control");
        addWindowListener(new DialogWindowListener(this));

        scrollPane.setBackground(new Color(255, 255, 255));

        // Empty placeholder model; setupTable replaces it with DeviceTableModel after this method
        // returns.
        table.setModel(new DefaultTableModel(
                new Object[][]{
                },
                new String[]{
                }));
        table.getTableHeader().setReorderingAllowed(false);
        scrollPane.setViewportView(table);
        table.getColumnModel().getSelectionModel().setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

        upButton.setIcon(new ImageIcon(getClass().getResource("/res/UpArrow.jpg"))); // NOI18N
        upButton.addActionListener(new UpButtonListener(this));

        downButton.setIcon(new ImageIcon(getClass().getResource("/res/DownArrow.jpg"))); // NOI18N
        downButton.addActionListener(new DownButtonListener(this));

        addButton.setText("Add");
        addButton.addActionListener(new AddButtonListener(this));

        removeButton.setText("Remove");
        removeButton.addActionListener(new RemoveButtonListener(this));

        mountButton.setText("Mount");
        mountButton.addActionListener(new MountButtonListener(this));

        exitButton.setText("Exit");
        exitButton.addActionListener(new ExitButtonListener(this));
        disableHighSpeedBox.setText("Disable High Speed USB Operation Mode");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(1)
                .add(layout.createSequentialGroup().addContainerGap()
                .add(layout.createParallelGroup(1)
                .add(layout.createSequentialGroup().add(disableHighSpeedBox, GroupLayout.PREFERRED_SIZE, 407, GroupLayout.PREFERRED_SIZE).addContainerGap())
                .add(layout.createParallelGroup(1)
                .add(layout.createSequentialGroup()
                .add(scrollPane, GroupLayout.PREFERRED_SIZE, 415, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(1)
                .add(layout.createParallelGroup(1, false)
                .add(upButton, 0, 0, 32767)
                .add(downButton, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(15, 32767))
                .add(layout.createSequentialGroup()
                .add(addButton, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE).addPreferredGap(0)
                .add(removeButton, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE).addPreferredGap(1)
                .add(mountButton, GroupLayout.DEFAULT_SIZE, 106, 32767).addPreferredGap(1)
                .add(exitButton, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
                .add(33, 33, 33))))));
        // Makes the two arrow buttons the same size along one axis; the second linkSize call below
        // does the other axis.
        layout.linkSize(new Component[]{
            downButton, upButton
        }, 1);
        layout.setVerticalGroup(layout.createParallelGroup(1)
                .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(1)
                .add(layout.createSequentialGroup()
                .add(30, 30, 30)
                .add(upButton, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE).addPreferredGap(0)
                .add(downButton))
                .add(layout.createSequentialGroup().addContainerGap()
                .add(scrollPane, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(1)
                .add(disableHighSpeedBox)
                .addPreferredGap(0, GroupLayout.DEFAULT_SIZE, 32767)
                .add(layout.createParallelGroup(1)
                .add(layout.createParallelGroup(3)
                .add(removeButton)
                .add(mountButton)
                .add(exitButton))
                .add(addButton))
                .addContainerGap()));
        layout.linkSize(new Component[]{
            downButton, upButton
        }, 2);

        // pack sizes the dialog from the layout's preferred sizes before the constructor centres
        // it on the main frame.
        pack();
    }

    void showAddMenu(ActionEvent evt) {
        // The menu is rebuilt on every click, so it shows the current drives and refreshes the
        // devices field. It opens at the add button's right edge.
        JPopupMenu popMenu = buildPopupMenu();
        int w = addButton.getWidth();
        popMenu.show(addButton, w, 0);
    }

    final void removeSelected(ActionEvent evt) {
        // getSelectedRow gives -1 when nothing is selected, and then only the table is refreshed.
        int idx = table.getSelectedRow();
        if (idx >= 0) {
            VMData data = (VMData) entries.get(idx);
            // Type 2 entries with an index came from the extra device list. Removing a grouped
            // device releases every grouped device at once; any other device releases only itself.
            if (data.type == 2 && data.index >= 0) {
                ExtraDevice dev = (ExtraDevice) devices.extras.get(data.index);
                if (dev.isGrouped()) {
                    applyWriteMode(false);
                } else {
                    dev.setInUse(false);
                }
            }
            entries.remove(idx);
            // Removing an entry takes the list below the three-entry cap, so adding is allowed
            // again.
            addButton.setEnabled(true);
        }
        refreshTable();
    }

    final void onMountClicked(ActionEvent evt) {
        mount();
    }

    final void exitDialog(ActionEvent evt) {
        // Releases every extra device, not only the ones in the entry list, before the dialog goes
        // away.
        releaseExtraDevices(null);
        dispose();
    }

    final void moveUp(ActionEvent evt) {
        int idx = table.getSelectedRow();
        int idx2 = idx - 1;
        // idx > 0 rules out both no selection (-1) and the top row. With idx 2, rows 2 and 1 swap
        // and the selection moves to row 1.
        if (idx > 0) {
            Object obj = entries.get(idx);
            Object obj2 = entries.get(idx2);
            entries.set(idx2, obj);
            entries.set(idx, obj2);
            refreshTable();
            table.setRowSelectionInterval(idx2, idx2);
        }
    }

    final void moveDown(ActionEvent evt) {
        int idx = table.getSelectedRow();
        int idx2 = idx + 1;
        // Needs a selection that is not the last row: with three entries and idx 2, idx2 is 3 and
        // nothing moves.
        if (idx >= 0 && idx2 < entries.size()) {
            Object obj = entries.get(idx);
            Object obj2 = entries.get(idx2);
            entries.set(idx2, obj);
            entries.set(idx, obj2);
            refreshTable();
            table.setRowSelectionInterval(idx2, idx2);
        }
    }

    /**
     * Grouped devices are taken and released together. This sets the in-use flag on each grouped
     * extra device, and does nothing before any list has been fetched.
     */
    private void applyWriteMode(boolean p) {
        if (devices != null) {
            int count = devices.extras.size();
            for (int i = 0; i < count; i++) {
                ExtraDevice dev = (ExtraDevice) devices.extras.get(i);
                if (dev.isGrouped()) {
                    dev.setInUse(p);
                }
            }
        }
    }

    /**
     * Clears the in-use flag on every extra device, grouped or not. exitDialog calls this with a
     * null event.
     */
    void releaseExtraDevices(WindowEvent evt) {
        if (devices != null) {
            int count = devices.extras.size();
            for (int i = 0; i < count; i++) {
                ExtraDevice dev = (ExtraDevice) devices.extras.get(i);
                dev.setInUse(false);
            }
        }
    }

    /**
     * Makes the table read the row count and every cell again, because entries is changed directly
     * rather than through the model.
     */
    private void refreshTable() {
        tableModel.fireTableDataChanged();
    }

    private JPopupMenu buildPopupMenu() {
        JPopupMenu popMenu = new JPopupMenu();
        // DeviceManager fills the list with VMNameData items. Each item's cmd decides where it
        // goes: the Drive submenu, the Removable submenu, skipped for SmartCard, or the top level.
        ArrayList list = new ArrayList();
        DeviceManager.getInstance().collectDevices(list);
        // Each submenu is attached to the popup when its first item arrives, so empty categories
        // never appear.
        JMenu submenu = new JMenu(DeviceManager.typeName(3));
        JMenu submenu2 = new JMenu(DeviceManager.typeName(4));
        JMenu submenu3 = new JMenu(DeviceManager.typeName(5));
        boolean added = false;
        boolean added2 = false;
        boolean added3 = false;
        for (int i = 0; i < list.size(); i++) {
            VMNameData vdata = (VMNameData) list.get(i);
            JMenuItem item = new JMenuItem(vdata.name);
            item.setActionCommand(vdata.cmd);
            item.addActionListener(this);
            if (vdata.cmd.startsWith("Drive")) {
                submenu.add(item);
                if (!added) {
                    popMenu.add(submenu);
                }
                added = true;
                continue;
            }
            if (vdata.cmd.startsWith("Removable")) {
                String ip = AppContext.getInstance().getOptions().getString("connected_info_ipaddr");
                if (ip != null) {
                    // disable the removable drive whose letter matches the connected one
                    int p1 = ip.indexOf(':') - 1;
                    int p2 = vdata.name.indexOf(':') - 1;
                    // indexOf returns -1 when there is no colon, making p -2, and a colon at
                    // position 0 makes p -1; both cases skip the comparison. With F: in both
                    // strings the F characters match and the item is greyed out.
                    if (p1 >= 0 && p2 >= 0) {
                        if (ip.charAt(p1) == vdata.name.charAt(p2)) {
                            item.setEnabled(false);
                        }
                    }
                }
                submenu2.add(item);
                if (!added2) {
                    popMenu.add(submenu2);
                }
                added2 = true;
                continue;
            }

            if (vdata.cmd.startsWith("SmartCard")) {
                continue;
            }

            popMenu.add(item);
        }
        // The list fetched here is what later EXTRA commands and removeSelected index into, so the
        // item numbers below match its positions.
        devices = VirtualMediaManager.getInstance().getDevices();
        if (devices != null && devices.present && devices.extras.size() > 0) {
            // The submenu takes the device list's title, replacing the placeholder made above.
            submenu3 = new JMenu(devices.title);
            boolean added4 = false;
            int count = devices.extras.size();
            for (int i = 0; i < count; i++) {
                ExtraDevice dev = (ExtraDevice) devices.extras.get(i);
                JMenuItem item = new JMenuItem(dev.label);
                item.addActionListener(this);
                item.setActionCommand("EXTRA" + i);
                // An extra device can be picked only while it is available and not already in use.
                item.setEnabled(!dev.isAvailable() || dev.isInUse() ? false : true);
                if (dev.isGrouped()) {
                    // Grouped devices are offered only when the list reports more than one slot;
                    // ungrouped devices are always offered.
                    if (devices.slots > 1) {
                        submenu3.add(item);
                        added4 = true;
                    }
                } else {
                    submenu3.add(item);
                    added4 = true;
                }
            }
            if (added4) {
                popMenu.add(submenu3);
            }
        }
        return popMenu;
    }

    boolean checkImageFiles() {
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            VMData data = (VMData) entries.get(i);
            // Types 0 and 1 are the ISO and folder entries made in actionPerformed, the only ones
            // backed by a local path. The first missing one shows a message and ends the check.
            if (data.type == 0 || data.type == 1) {
                File theFile = new File(data.path);
                if (!theFile.exists()) {
                    ClientUtils.showMessage(this, "Can't open the image file.", "Message", JOptionPane.INFORMATION_MESSAGE);
                    return false;
                }
            }
        }
        return true;
    }

    boolean checkDuplicatePaths() {
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            VMData data = (VMData) entries.get(i);
            // Only entries with the write bit set are compared, each against every other writable
            // entry. A prefix match in either direction counts, so C:\data clashes with
            // C:\data\sub, and so does C:\d with C:\data. Read-only entries may overlap freely.
            if ((data.mode & 1) != 0) {
                for (int j = 0; j < count; j++) {
                    VMData data2 = (VMData) entries.get(j);
                    if (j == i || (data2.mode & 1) == 0) {
                        continue;
                    }
                    if (data.path.startsWith(data2.path) || data2.path.startsWith(data.path)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean mount() {
        // Checks run in order: empty list (no message), missing image files, then overlapping
        // writable paths. The first failure ends the mount.
        if (entries.size() <= 0) {
            return false;
        }
        if (!checkImageFiles()) {
            return false;
        }
        if (checkDuplicatePaths()) {
            JOptionPane.showMessageDialog(this, "Driver or path duplicate!");
            return false;
        }
        // On 0 the manager marks itself connected. A result of 1 and any other non-zero code each
        // show their own message and leave the dialog open.
        int res = VirtualMediaManager.getInstance().start(entries, disableHighSpeedBox.isSelected());
        if (res == 1) {
            ClientUtils.showMessage(this, "Virtual device is in use.", "Message", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        if (res != 0) {
            ClientUtils.showMessage(this, "Virtual device start failed.", "Message", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        // After a successful start, the grouped extra devices are released before the dialog
        // closes.
        applyWriteMode(false);
        dispose();
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        VMData data = null;
        boolean write = false;
        // Write access needs the main frame's virtual media privilege to equal 2; with no info it
        // stays false.
        if (mainFrame.getVmediaInfo() != null) {
            write = mainFrame.getVmediaInfo().privilege == 2;
        }
        // Each branch builds one VMData from the chosen command. A branch that leaves data null,
        // such as a cancelled file chooser, adds nothing.
        if (evt.getActionCommand().equalsIgnoreCase("ISO")) {
            String des = ClientUtils.chooseFilePath(this, 2, 1);
            if (des != null) {
                data = new VMData();
                data.type = 0;
                data.path = des;
                data.mode = 0;
            }
        } else if (evt.getActionCommand().startsWith("Drive")) {
            data = new VMData();
            data.type = 3;
            data.path = DeviceManager.getDrivePath("Drive", evt.getActionCommand());
            data.mode = 0;
            // A drive index above 0 allows writing, but only when the privilege check above also
            // passed.
            if (DeviceManager.getDriveIndex("Drive", evt.getActionCommand()) > 0) {
                data.able2Write = true;
            }
            if (!write) {
                data.able2Write = false;
            }
        } else if (evt.getActionCommand().startsWith("Removable")) {
            data = new VMData();
            data.type = 4;
            data.path = ((JMenuItem) evt.getSource()).getText();
            String cmd = evt.getActionCommand();
            // Strips the 9-character Removable prefix, so Removable2 gives index 2. A non-numeric
            // remainder throws NumberFormatException.
            cmd = cmd.substring(9, cmd.length());
            data.index = Integer.parseInt(cmd);
            // Mode 2 leaves the write bit clear, so the entry starts read-only until the table
            // toggles it.
            data.mode = 2;
            data.able2Write = true;
            if (!write) {
                data.able2Write = false;
            }
        } else if (evt.getActionCommand().startsWith("SmartCard")) {
            data = new VMData();
            data.type = 5;
            data.path = ((JMenuItem) evt.getSource()).getText();
            String cmd = evt.getActionCommand();
            // The SmartCard prefix is also 9 characters long.
            cmd = cmd.substring(9, cmd.length());
            data.index = Integer.parseInt(cmd);
            data.mode = 0;
        } else if (evt.getActionCommand().equalsIgnoreCase("Folder")) {
            File des = ClientUtils.chooseFile(this, 2, 2);
            if (des != null) {
                if (DeviceManager.getInstance().isValidFolder(des)) {
                    data = new VMData();
                    data.type = 1;
                    data.path = des.getPath();
                    data.mode = 0;
                    // The folder is writable only when the file system allows writing and the
                    // privilege, read again here, is 2.
                    boolean w = des.canWrite();
                    if (mainFrame.getVmediaInfo() != null) {
                        write = mainFrame.getVmediaInfo().privilege == 2;
                    }
                    if (w && write) {
                        data.able2Write = true;
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "Invalid Driver or path.");
                }
            }
        } else if (evt.getActionCommand().startsWith("EXTRA")) {
            String cmd = evt.getActionCommand();
            // Drops the 5-character EXTRA prefix, so EXTRA3 picks entry 3 of the list fetched by
            // buildPopupMenu.
            cmd = cmd.substring(5, cmd.length());
            data = new VMData();
            data.type = 2;
            data.mode = 0;
            data.index = Integer.parseInt(cmd);
            ExtraDevice dev = (ExtraDevice) devices.extras.get(data.index);
            // Taking a grouped device marks every grouped device in use; otherwise only this
            // device is marked.
            if (dev.isGrouped()) {
                applyWriteMode(true);
            } else {
                dev.setInUse(true);
            }
            data.path = dev.label;
        } else {
            // Any other command becomes a type 2 entry labelled Host.
            data = new VMData();
            data.type = 2;
            data.path = "Host";
            data.mode = 0;
        }
        if (data != null) {
            entries.add(data);
            refreshTable();
            // Reaching three entries disables adding; removeSelected enables it again.
            if (entries.size() == 3) {
                addButton.setEnabled(false);
            }
        }
    }
    // Variables declaration - do not modify
    private JButton addButton;
    private JButton downButton;
    private JButton exitButton;
    private JButton mountButton;
    private JButton removeButton;
    private JButton upButton;
    private JCheckBox disableHighSpeedBox;
    private JScrollPane scrollPane;
    private JTable table;
    // End of variables declaration
}
