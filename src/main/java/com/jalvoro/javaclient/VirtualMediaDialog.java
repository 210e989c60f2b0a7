/*
 * Lets the user build a list of up to three virtual media (image files, folders, drives, removable
 * disks and extra devices from the manager's device list) and mount them. The Add popup is rebuilt
 * on every click, refreshing the used drive letters and the device list that later removal and
 * selection read. Each menu choice becomes a VMData row in vmList, shown through VMTableModel;
 * extra-device rows mark their device entries as changed so the menu disables them. Mount checks
 * the rows and passes the list to VirtualMediaManager; exit, close and a successful mount release
 * the marked entries.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.table.AbstractTableModel;

public class VirtualMediaDialog extends javax.swing.JDialog implements ActionListener{

    /**
     * VMData rows in table order; the up and down buttons reorder this list and the model reads it
     * by index.
     */
    List vmList;
    AbstractTableModel tableModel;
    ViewerWindow owner;
    /**
     * Column headers, also used by initTable to look up the write-mode column by name.
     */
    final String[] columnNames = {
        "Write Mode",
        "Device Type",
        "Device Name/Path",
    };
    final String[] accessModes = {
        "Read Only",
        "Read/Write",
    };
    /**
     * Set each time the Add menu is built; while null, the extra-device helpers return at once.
     */
    ResourceList deviceList;



public VirtualMediaDialog(ViewerWindow parent, boolean modal) {
    super(parent, modal);
    this.owner = parent;
    // The manager must be bound to the parent before supportsHighSpeed, which reads the stored
    // frame.
    VirtualMediaManager.getInstance().init(parent);
    // initComponents creates vmTable, which initTable then configures.
    initComponents();
    initTable();
    vmList = new ArrayList();

    // The checkbox is shown only when the connection reports the high-speed feature.
    if(VirtualMediaManager.getInstance().supportsHighSpeed())
        highSpeedCheckBox.setVisible(true);
    else
        highSpeedCheckBox.setVisible(false);

    deviceList = null;
    setLocationRelativeTo(parent);

}

private void initTable(){
    tableModel = new VMTableModel(this);
    vmTable.setModel(tableModel);
    vmTable.getColumnModel().getColumn(0).setMinWidth(47);
    vmTable.getColumnModel().getColumn(0).setPreferredWidth(47);
    vmTable.getColumnModel().getColumn(1).setMinWidth(40);
    vmTable.getColumnModel().getColumn(1).setPreferredWidth(40);

    // Column 0 is edited and drawn with checkboxes; editing toggles the write bit through
    // VMTableModel.setValueAt.
    DefaultCellEditor comboBoxEditor = new DefaultCellEditor(new JCheckBox());
    CheckBoxCellRenderer comboBoxRenderer = new CheckBoxCellRenderer("Enable Write");

    vmTable.getColumn(columnNames[0]).setCellEditor(comboBoxEditor);
    vmTable.getColumn(columnNames[0]).setCellRenderer(comboBoxRenderer);



    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    AppContext.getInstance().getStore().register(this);
}
private void initComponents() {

    tableScrollPane = new javax.swing.JScrollPane();
    vmTable = new javax.swing.JTable();
    upButton = new javax.swing.JButton();
    downButton = new javax.swing.JButton();
    addButton = new javax.swing.JButton();
    removeButton = new javax.swing.JButton();
    mountButton = new javax.swing.JButton();
    exitButton = new javax.swing.JButton();
    highSpeedCheckBox = new javax.swing.JCheckBox();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Virtual Media Control");
    addWindowListener(new DialogCloseAdapter(this));

    tableScrollPane.setBackground(new java.awt.Color(255, 255, 255));

    // An empty placeholder model; initTable replaces it with VMTableModel.
    vmTable.setModel(new javax.swing.table.DefaultTableModel(
        new Object [][] {

        },
        new String [] {

        }
    ));
    vmTable.getTableHeader().setReorderingAllowed(false);
    tableScrollPane.setViewportView(vmTable);
    vmTable.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

    upButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UpArrow.jpg")));
    upButton.addActionListener(new MoveUpListener(this));

    downButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/DownArrow.jpg")));
    downButton.addActionListener(new MoveDownListener(this));

    addButton.setText("Add");
    addButton.addActionListener(new AddButtonListener(this));

    removeButton.setText("Remove");
    removeButton.addActionListener(new RemoveButtonListener(this));

    mountButton.setText("Mount");
    mountButton.addActionListener(new MountButtonListener(this));

    exitButton.setText("Exit");
    exitButton.addActionListener(new ExitButtonListener(this));

    highSpeedCheckBox.setText("Disable High Speed USB Operation Mode");

    org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);

    layout.setHorizontalGroup(layout.createParallelGroup(1)
        .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(layout.createParallelGroup(1)
        .add(layout.createSequentialGroup()
        .add(highSpeedCheckBox, -2, 407, -2)
        .addContainerGap())
        .add(layout.createParallelGroup(1)
        .add(layout.createSequentialGroup()
        .add(tableScrollPane, -2, 415, -2)
        .addPreferredGap(1)
        .add(layout.createParallelGroup(1, false)
        .add(upButton, 0, 0, 32767)
        .add(downButton, -2, 27, -2))
        .addContainerGap(-1, 32767))
        .add(layout.createSequentialGroup()
        .add(addButton, -2, 98, -2)
        .addPreferredGap(0)
        .add(removeButton, -2, 101, -2)
        .addPreferredGap(1)
        .add(mountButton, -1, -1, 32767)
        .addPreferredGap(1)
        .add(exitButton, -2, 103, -2)
        .add(33, 33, 33))))));


    layout.linkSize(new java.awt.Component[] {downButton, upButton}, 1);

    layout.setVerticalGroup(layout.createParallelGroup(1)
        .add(layout.createSequentialGroup()
        .add(layout.createParallelGroup(1)
        .add(layout.createSequentialGroup()
        .add(30, 30, 30)
        .add(upButton, -2, 27, -2)
        .addPreferredGap(0)
        .add(downButton))
        .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(tableScrollPane, -2, 121, -2)))
        .addPreferredGap(1)
        .add(highSpeedCheckBox)
        .add(18, 18, 18)
        .add(layout.createParallelGroup(1)
        .add(layout.createParallelGroup(3)
        .add(removeButton)
        .add(mountButton)
        .add(exitButton))
        .add(addButton))
        .addContainerGap(61, 32767)));


    layout.linkSize(new java.awt.Component[] {downButton, upButton}, 2);

    pack();
}

/**
 * Because the menu is rebuilt here, the drive letters and device list are queried again on each
 * click. With the Add button at x 20, width 98 and y 200, the popup opens at (118, 150): right of
 * the button and 50 pixels above its top.
 */
private void showAddMenu(java.awt.event.ActionEvent evt) {
    JPopupMenu menu = buildAddMenu();

    int x, y;
    x = this.addButton.getX() + this.addButton.getWidth();
    y = this.addButton.getY();
    y -= 50;
    menu.show(this, x, y);
}


/**
 * With no selection only the table is refreshed. An extra-device row frees its entry: image or
 * folder entries are all released together, other entries one at a time. The Add button is
 * re-enabled because the list now holds fewer than three rows.
 */
final void removeSelected(ActionEvent e) {
    int curRow = vmTable.getSelectedRow();
    if(curRow >= 0){
        VMData vmData = (VMData)vmList.get(curRow);
        if(vmData.type == 2 && vmData.index >= 0){
            ResourceEntry entry = (ResourceEntry)deviceList.entries.get(vmData.index);
            if(entry.isImageOrFolder())
                setExtraDevicesActive(false);
            else
                entry.setChanged(false);
        }
        vmList.remove(curRow);
        addButton.setEnabled(true);
    }
    refreshTable();
}        

final void onMount(ActionEvent evt) {
    startVirtualMedia();
}

/**
 * Entries are released before disposing so no device stays marked as claimed.
 */
final void onExit(ActionEvent evt) {
    releaseExtraDevices(null);
    this.dispose();
}

/**
 * Selected row 2 swaps with row 1 and row 1 is then selected; the top row or no selection (-1)
 * leaves the list unchanged. The refresh clears the table selection, so it has to be restored
 * afterwards.
 */
final void moveUp(java.awt.event.ActionEvent evt) {                                         
    int curRow = vmTable.getSelectedRow();
    int idx = curRow - 1;
    if(curRow > 0){
        Object obj1 = vmList.get(curRow);
        Object obj2 = vmList.get(idx);
        vmList.set(idx, obj1);
        vmList.set(curRow, obj2);
        refreshTable();
        vmTable.setRowSelectionInterval(idx, idx);
    }
}                                        

/**
 * Needs a selection and a row below it; with three rows, a selected row 2 gives idx 3 and nothing
 * moves.
 */
final void moveDown(java.awt.event.ActionEvent evt) {                                           
    int curRow = vmTable.getSelectedRow();
    int idx = curRow + 1;
    if(curRow >= 0 && idx < vmList.size()){
        Object obj1 = vmList.get(curRow);
        Object obj2 = vmList.get(idx);
        vmList.set(idx, obj1);
        vmList.set(curRow, obj2);
        refreshTable();
        vmTable.setRowSelectionInterval(idx, idx);
    }

}   

/**
 * Only image or folder entries are touched; they are claimed and released as one group, unlike
 * single device entries.
 */
private void setExtraDevicesActive(boolean actived){
    if(this.deviceList == null)
        return;
    int count = deviceList.entries.size();
    for(int i = 0; i < count; ++i) {
        ResourceEntry entry = (ResourceEntry)this.deviceList.entries.get(i);
        if(entry.isImageOrFolder())
            entry.setChanged(actived);
    }
}

/**
 * Unmarks every entry of the current device list, whatever its kind.
 */
private void releaseExtraDevices(WindowEvent evt){
    if(this.deviceList == null)
        return;
    int count = deviceList.entries.size();
    for(int i = 0; i < count; ++i) {
        ResourceEntry entry = (ResourceEntry)this.deviceList.entries.get(i);
        entry.setChanged(false);
    }
}

private void refreshTable(){
    this.tableModel.fireTableDataChanged();
}

// Drive letters already in use; drives ending with one of them are left out of the add menu
String[] usedDriveLetters;
/**
 * Collects the drive indices of the USB services plus the drive letter of the current connection
 * and turns each into a letter; index 4 becomes "E". Returns null when the drive manager is not
 * ready or nothing is found.
 */
String[] availableDriveLetters(){
    if(!VirtualDriveManager.getInstance().isReady())
        return null;
    int[] theList = new int[32];
    String names[] = new String[32];
    VirtualDriveManager.getInstance().initUSBService();
    // Waits 200 ms after starting the USB service before reading its list.
    AppUtils.sleepMillis(200);
    int numUSBServices = VirtualDriveManager.getInstance().getUSBServiceList(theList, names);
    String ipaddr = AppContext.getInstance().getDeviceEntry().getValue("connected_info_ipaddr");
    int connected = -1;
    if(ipaddr != null){
        // The character before the first ':' of the connection value is taken as a drive letter;
        // for a value starting "D:" idx is 0 and 'D' - 'A' gives 3.
        int idx = ipaddr.indexOf(':') - 1;
        if(idx >= 0)
            connected = ipaddr.charAt(idx) - 'A';
        theList[numUSBServices] = connected;
        numUSBServices++;
    }
    if(numUSBServices <= 0)
        return null;

    String result[] = new String[numUSBServices];
    for(int drive = 0; drive < numUSBServices; ++drive) {
        char result2 = (char) ('A' + ((char)theList[drive]));
        result[drive] = "" + result2;
    }
    return result;
}


/**
 * Compares the trimmed name with each used letter followed by ":" or ":\"; with used letters
 * {"E"}, "E:" and "E:\" are not free, while "F:" is. No used letters means every name is free.
 */
boolean isDrivePathFree(String name){
    String[] driveLetters = this.usedDriveLetters;
    name = name.trim();
    if(driveLetters == null || driveLetters.length == 0)
        return true;
    for(int i = 0; i < driveLetters.length; ++i) {
        String letter = driveLetters[i] + ":";
        String letter2 = letter + "\\";
        if(name.endsWith(letter) || name.endsWith(letter2))
            return false;
    }
    return true;
}

/**
 * Sorts drives into a storage submenu and removable disks into a removable submenu, puts other
 * items except smart cards at the top level, and appends a submenu of extra devices from the
 * manager. Every item sends its action command back to this dialog's actionPerformed.
 */
private JPopupMenu buildAddMenu() {
    JPopupMenu menu = new JPopupMenu();
    ArrayList list = new ArrayList();

    VirtualDriveManager.getInstance().listDrives(list);
    int count = list.size();

    boolean driveMenuItemAdded = false;
    boolean removeableMenuItemAdded = false;


    JMenu storageJMenu = new JMenu(VirtualDriveManager.getTypeName(3));
    JMenu removeableJMenu = new JMenu(VirtualDriveManager.getTypeName(4));

    new JMenu(VirtualDriveManager.getTypeName(5));

    // Must be set before the loop, since isDrivePathFree reads this field.
    this.usedDriveLetters = availableDriveLetters();
    for(int i = 0; i < count; i++) {
        VMNameData d = (VMNameData)list.get(i);
        JMenuItem mi = new JMenuItem(d.name);
        mi.setActionCommand(d.cmd);
        mi.addActionListener(this);

        if(d.cmd.startsWith("Drive"))
        {
            if(isDrivePathFree(d.name) == false)
                continue;
            storageJMenu.add(mi);
            // The submenu is added to the popup only with its first item, so an empty submenu
            // never appears.
            if(driveMenuItemAdded == false)
                menu.add(storageJMenu);
            driveMenuItemAdded = true;
        }
        else if(d.cmd.startsWith("Removable"))
        {
            if(isDrivePathFree(d.name) == false)
                continue;
            // A removable disk whose letter matches the connection's drive letter is listed but
            // disabled.
            String ipAddr = AppContext.getInstance().getDeviceEntry().getValue("connected_info_ipaddr");
            if(ipAddr != null)
            {
                int clientInfoDriveDescTranslate = ipAddr.indexOf(':') - 1;
                int androidDriveDesc = d.name.indexOf(':') - 1;
                if(clientInfoDriveDescTranslate >= 0 && androidDriveDesc >= 0 && ipAddr.charAt(clientInfoDriveDescTranslate) == d.name.charAt(androidDriveDesc))
                {
                    mi.setEnabled(false);
                }
            }
            removeableJMenu.add(mi);
            if(removeableMenuItemAdded == false)
                menu.add(removeableJMenu);
            removeableMenuItemAdded = true;
        }
        else
        if(!d.cmd.startsWith("SmartCard"))
            menu.add(mi);
    }

    // The list stored here is what removeSelected and the EXTRA commands index into later.
    this.deviceList = VirtualMediaManager.getInstance().getDevices();
    // Extra devices are offered only when the list is marked dirty and has entries.
    if(this.deviceList != null && this.deviceList.dirty && this.deviceList.entries.size() > 0) {
        JMenu extraJMenu = new JMenu(deviceList.name);
        count = deviceList.entries.size();
        boolean extraItemAdded = false;
        for(int i = 0; i < count; i++) {
            ResourceEntry entry = (ResourceEntry)deviceList.entries.get(i);
            JMenuItem mi = new JMenuItem(entry.name);
            mi.addActionListener(this);
            // The suffix is the entry's index in deviceList.entries; "EXTRA2" is parsed back to
            // index 2 in actionPerformed.
            mi.setActionCommand("EXTRA" + i);
            // An entry can be picked only when it is writable and not already marked as changed.
            mi.setEnabled(entry.isWritable() && !entry.isChanged());
            if(entry.isImageOrFolder()) {
                // Image or folder entries are listed only when the device list's generation is
                // above 1; otherwise they are skipped.
                if(deviceList.generation > 1) {
                    extraJMenu.add(mi);
                    extraItemAdded = true;
                }
                continue;
            }
            extraJMenu.add(mi);
            extraItemAdded = true;
        }

        if(extraItemAdded)
            menu.add(extraJMenu);
    }
    return menu;

}

/**
 * Only ISO images (type 0) and folders (type 1) are checked on disk; the first missing path shows
 * a message and stops the check.
 */
boolean validateImageFiles(){
    int count = vmList.size();
    for(int i = 0; i < count; i++) {
        VMData d = (VMData)vmList.get(i);
        if((d.type == 0 || d.type == 1)){
            File file = new File(d.path);
            if(!file.exists()){
                AppUtils.showMessage(this, "Can't open the image file.", "Message", 1);
                return false;
            }
        }
    }
    return true;
}

/**
 * Looks only at rows with write bit 0 set and reports a clash when one path is a prefix of
 * another, such as "D:\" and "D:\data". A row is never compared with itself.
 */
boolean hasDuplicatePaths(){
    int count = vmList.size();
    for(int i = 0; i < count; i++) {
        VMData d = (VMData)vmList.get(i);
        if((d.mode & 1) != 0)
        for(int t = 0; t < count; t++){
            VMData n = (VMData)vmList.get(t);
            if(t != i && (n.mode & 1) != 0 && (d.path.startsWith(n.path) || n.path.startsWith(d.path)))
                return true;
        }
    }
    return false;
}

/**
 * Steps run in order: a non-empty list, existing image files, no overlapping writable paths, then
 * the manager start. Any failure leaves the dialog open with the list intact.
 */
private boolean startVirtualMedia(){
    if(vmList.size() <= 0)
        return false;

    if(!validateImageFiles())
        return false;

    if(hasDuplicatePaths())
    {
        JOptionPane.showMessageDialog(this, "Driver or path duplicate!");
        return false;
    }

    // A checked box means high-speed operation is disabled, as its label says.
    int result = VirtualMediaManager.getInstance().start(vmList, this.highSpeedCheckBox.isSelected());
    if(result == 1)
    {
        AppUtils.showMessage(this, "Virtual device is in use.", "Message", 1);
        return false;
    }

    if(result != 0)
    {
        AppUtils.showMessage(this, "Virtual device start failed.", "Message", 1);
        return false;
    }

    // On success the image or folder entries are unmarked before the dialog closes.
    setExtraDevicesActive(false);
    this.dispose();

    return true;
}

/**
 * Turns the chosen Add menu item into a VMData row. Writing is allowed only when the owner's
 * virtual media group is 2. Types: 0 ISO image, 1 folder, 2 extra device, 3 drive, 4 removable
 * disk, 5 smart card.
 */
public void actionPerformed(ActionEvent e) {
    VMData data = null;
    boolean writeAllowed = false;
    if(this.owner.getVirtualMedia() != null)
        writeAllowed = this.owner.getVirtualMedia().group == 2;
    if(e.getActionCommand().equalsIgnoreCase("ISO")) {
        // Cancelling the file chooser returns before any row is added.
        String path = AppUtils.chooseFilePath(this, 2, 1);
        if(path == null)
            return;
        data = new VMData();
        data.type = 0;
        data.path = path;
        data.mode = 0;
    }

    else if(e.getActionCommand().startsWith("Drive"))
    {
        data = new VMData();
        data.type = 3;
        data.path = VirtualDriveManager.stripDrivePrefix("Drive", e.getActionCommand());
        data.mode = 0;
        // A drive is writable only when the drive manager reports so and the group allows writing.
        if(VirtualDriveManager.isWritableDrive("Drive", e.getActionCommand()) > 0)
            data.able2Write = true;
        if(writeAllowed == false)
            data.able2Write = false;
    }
    else if(e.getActionCommand().startsWith("Removable"))
    {
        data = new VMData();
        data.type = 4;
        data.path = ((JMenuItem)e.getSource()).getText();
        // The command's suffix is the device index, so "Removable3" gives index 3.
        data.index = Integer.parseInt(e.getActionCommand().substring("Removable".length()));
        // Mode 2 leaves write bit 0 clear, so the row starts read-only until the checkbox sets the
        // bit.
        data.mode = 2;
        data.able2Write = true;
        if(writeAllowed == false)
            data.able2Write = false;
    }
    else if(e.getActionCommand().startsWith("SmartCard"))
    {
        data = new VMData();
        data.type = 5;
        data.path = ((JMenuItem)e.getSource()).getText();
        data.index = Integer.parseInt(e.getActionCommand().substring("SmartCard".length()));

        data.mode = 0;
    }
    else if(e.getActionCommand().equalsIgnoreCase("Folder")) {
        File folder = AppUtils.chooseFile(this, 2, 2);
        if(folder == null)
            return;
        // A folder the drive manager rejects shows a message and adds no row.
        if(!VirtualDriveManager.getInstance().isDriveAccessAllowed(folder)) {
            JOptionPane.showMessageDialog(this, "Invalid Driver or path.");
            return;
        }
        data = new VMData();
        data.type = 1;
        data.path = folder.getPath();
        data.mode = 0;
        if(this.owner.getVirtualMedia() != null)
            writeAllowed = this.owner.getVirtualMedia().group == 2;
        if(folder.canWrite() && writeAllowed)
            data.able2Write = true;
    }
    else if(e.getActionCommand().startsWith("EXTRA")) {
        String sid = e.getActionCommand().substring("EXTRA".length());
        data = new VMData();
        data.type = 2;
        data.mode = 0;
        data.index = Integer.parseInt(sid);
        // Choosing an extra device claims it so the next menu disables it; image or folder entries
        // are claimed as a group.
        ResourceEntry entry = (ResourceEntry)this.deviceList.entries.get(data.index);
        if(entry.isImageOrFolder())
            setExtraDevicesActive(true);
        else
            entry.setChanged(true);
        data.path = entry.name;
    }
    else {
        // Any other command adds an extra-device row with the path "Host".
        data = new VMData();
        data.type = 2; 
        data.path = "Host";
        data.mode = 0;
    }
    if(data != null) {
        vmList.add(data);
        refreshTable();
        // At three rows Add is disabled; removeSelected enables it again.
        if(this.vmList.size() == 3)
            this.addButton.setEnabled(false);
    }
}

/**
 * Called by DialogCloseAdapter; only frees claimed entries, while DISPOSE_ON_CLOSE closes the
 * window.
 */
static void onWindowClosing(VirtualMediaDialog dialog, WindowEvent evt) {
    dialog.releaseExtraDevices(evt);
}

/**
 * Called by AddButtonListener to open the popup for the button's click.
 */
static void onAddButton(VirtualMediaDialog dialog, ActionEvent evt) {
    dialog.showAddMenu(evt);
}

private javax.swing.JButton addButton;
private javax.swing.JButton downButton;
private javax.swing.JButton exitButton;
private javax.swing.JCheckBox highSpeedCheckBox;
private javax.swing.JButton mountButton;
private javax.swing.JButton removeButton;
private javax.swing.JScrollPane tableScrollPane;
private javax.swing.JButton upButton;
private javax.swing.JTable vmTable;

}
