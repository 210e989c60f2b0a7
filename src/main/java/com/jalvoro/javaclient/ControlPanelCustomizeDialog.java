/*
 * Lets the user edit the viewer's ClientSettings: which control panel dock items are checked,
 * panel style, full screen, scrolling method, user numbers, snapshot path, format and quality,
 * keyboard pass-through and window title mode. The constructor builds the widgets, then
 * loadSettings copies the settings into them and fills the item list with the dock items that the
 * toolbar, the connection features and the command sender allow. Check state lives in a boolean
 * array shared by reference with the list's renderer and its mouse/key handler. applySettings
 * copies that array back into the visibility bytes only after the snapshot directory passes
 * validation. The small listener classes reach the private handlers through static notify methods,
 * and isConfirmed reports whether OK succeeded.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;

public class ControlPanelCustomizeDialog extends JDialog {

    /**
     * Read by loadSettings and written by applySettings; no setter runs until the snapshot
     * directory has been validated.
     */
    ClientSettings settings;
    /**
     * One flag per visibility byte, true where the byte is non-zero; the renderer and the
     * mouse/key handler receive this same array object, not a copy.
     */
    private boolean selection[];
    /**
     * The array returned by getButtonVisibles; applySettings overwrites its entries in place from
     * selection, so both arrays must keep the same length.
     */
    private byte[] selectionData;
    /**
     * Reset to false on every load and set true only at the end of a successful applySettings, so
     * Cancel, closing the window or an invalid directory all leave it false.
     */
    boolean confirmed = false;
    /**
     * Supplies the toolbar items, the command sender and the connection features that decide which
     * dock items are listed.
     */
    ViewerWindow parentFrame;
    private ButtonGroup formatGroup;
    private ButtonGroup scrollGroup;

    public ControlPanelCustomizeDialog(ViewerWindow parent, boolean modal, ClientSettings settings) {
        super(parent, modal);
        // Must exist before initComponents adds pngRadio and jpegRadio to it; created afterwards,
        // those add calls would throw a NullPointerException.
        formatGroup = new ButtonGroup();
        parentFrame = parent;
        this.settings = settings;
        initComponents();
        ConnectRequest entry = AppContext.getInstance().getDeviceEntry();
        // Replaces the fixed "Show User Numbers" text from initComponents with a translated label
        // taken from the connected device's features.
        showUserNumbersCheck.setText(Localizer.getInstance().translate(entry.getFeatures().getNumberLabel()));
        // Runs only after parentFrame and settings are assigned and every widget exists, because
        // it reads all of them.
        loadSettings();
        setLocationRelativeTo(parent);
        AppUtils.bindEscapeToButton(this.getRootPane(), okButton, cancelButton);
        AppContext.getInstance().getStore().refresh(mainPanel);
        // The English texts set in initComponents serve as the lookup keys here, so these
        // translations have to follow initComponents.
        okButton.setText(Localizer.getInstance().translate(okButton.getText()));
        cancelButton.setText(Localizer.getInstance().translate(cancelButton.getText()));
        // Replaces the untranslated "Control Panel" border from initComponents with a translated
        // "Customize Control Panel" title.
        listScrollPane.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), Localizer.getInstance().translate("Customize Control Panel")));
        this.setTitle(Localizer.getInstance().translate("Customize Control Panel"));
    }

    // Adds the extra dock items; the first four share one permission, the rest have one each.
    private void addPermittedItems(Vector permittedItems) {
        // Capability 100 gates the whole group; after it, each port item must be enabled and pass
        // its own check: code 18 for indexes 0 to 3, then codes 19, 20, 21 and 22 for indexes 4 to
        // 7.
        if (!parentFrame.getCommandSender().isSupported(100)) {
            return;
        }
        // Indexes 0 through 7 are read directly, so getPortItems must return at least eight
        // entries once capability 100 is supported.
        DockItem[] dockItems = parentFrame.getToolbar().getPortItems();
        int dockIndex = dockItems.length;
        int itemIndex = 4;

        for (int i = 0; i < itemIndex; i++) {
            if (dockItems[i].enabled && parentFrame.getCommandSender().isSupported(18)) {
                permittedItems.add(dockItems[i]);
            }
        }

        if (dockItems[itemIndex].enabled && parentFrame.getCommandSender().isSupported(19)) {
            permittedItems.add(dockItems[itemIndex]);
        }

        // The pre-increment moves itemIndex to 5, then 6, then 7 in the next three checks, so the
        // items are appended in index order.
        if (dockItems[++itemIndex].enabled && parentFrame.getCommandSender().isSupported(20)) {
            permittedItems.add(dockItems[itemIndex]);
        }

        if (dockItems[++itemIndex].enabled && parentFrame.getCommandSender().isSupported(21)) {
            permittedItems.add(dockItems[itemIndex]);
        }

        if (dockItems[++itemIndex].enabled && parentFrame.getCommandSender().isSupported(22)) {
            permittedItems.add(dockItems[itemIndex]);
        }
    }

    /**
     * Also called from the constructor; it rebuilds selection, re-registers the list's listeners
     * and sets every widget from the current settings.
     */
    void loadSettings() {
        this.selectionData = this.settings.getButtonVisibles();
        this.selection = new boolean[this.selectionData.length];

        // Any non-zero byte counts as visible, so a stored 2 or -1 gives true just as 1 does.
        for (int i = 0; i < this.selectionData.length; ++i) {
            if (this.selectionData[i] != 0) {
                this.selection[i] = true;
            } else {
                this.selection[i] = false;
            }
        }

        Vector permittedItems = new Vector();
        DockItem[] dockItems = parentFrame.getToolbar().getMainItems();

        for (int i = 0; i < dockItems.length; ++i) {
            if (dockItems[i].enabled) {
                // An enabled About item is listed only when the connection features enable flag
                // 2010, and the toolbar's visibility check is not used for it. Other enabled items
                // are listed only when the toolbar reports them visible.
                if (dockItems[i].command != null && dockItems[i].command.equalsIgnoreCase("About")) {
                    if (parentFrame.getConnectionInfo().getFeatures().isFeatureEnabled(2010)) {
                        permittedItems.add(dockItems[i]);
                    }
                } else if (parentFrame.getToolbar().isItemVisible(dockItems[i])) {
                    permittedItems.add(dockItems[i]);
                }
            }

            // This test runs whether or not the item itself was listed, so the port items are
            // inserted right after the matching command's position even when that item is hidden.
            // The comparison ignores case, and a null selectedCommand matches nothing.
            if (dockItems[i].command != null && dockItems[i].command.equalsIgnoreCase(parentFrame.getToolbar().selectedCommand)) {
                addPermittedItems(permittedItems);
            }
        }

        // Both the renderer and the handler get the selection array itself, so any change made
        // through either one is what applySettings later reads.
        ItemCellRenderer cellRender = new ItemCellRenderer(this.selection);
        ItemMouseKeyHandler mouseHandler = new ItemMouseKeyHandler(itemList, this.selection);
        itemList.addMouseListener(mouseHandler);
        itemList.addKeyListener(mouseHandler);
        // Replaces the placeholder model installed by initComponents with the permitted DockItem
        // objects, in the order they were added.
        itemList.setListData(permittedItems);
        itemList.setCellRenderer(cellRender);
        itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        iconCheck.setSelected(settings.getIconMode());
        transparentCheck.setSelected(settings.getTransparentMode());
        // Both radios are set from the same flag, so exactly one of them ends up selected.
        mouseMovementRadio.setSelected(settings.readRoamVideo());
        scrollBarRadio.setSelected(!settings.readRoamVideo());
        fullScreenCheck.setSelected(settings.readFullScreen());
        keyboardEnableCheck.setSelected(settings.getPassThrough());
        confirmed = false;
        // A stored "." is shown as an empty field; applySettings turns an empty field back into
        // "." when it validates the path.
        if (!settings.getSnapshotPath().equals(".")) {
            pathField.setText(settings.getSnapshotPath());
        } else {
            pathField.setText("");
        }
        // Format 1 selects PNG and disables the slider, and 0 selects JPEG and enables it. Any
        // other value selects neither radio and leaves the slider's enabled state as it was.
        if (settings.getSnapFormat() == 1) {
            pngRadio.setSelected(true);
            qualitySlider.setEnabled(false);
        } else if (settings.getSnapFormat() == 0) {
            jpegRadio.setSelected(true);
            qualitySlider.setEnabled(true);
        }
        // The label is also set directly, because the slider notifies its listener only when the
        // value actually changes; for example, a stored 75 equals the initial value and fires
        // nothing. The slider's model keeps the value within 20 to 100, so a stored 10 shows as
        // 20.
        qualitySlider.setValue(settings.getSnapQuality());
        qualityValueLabel.setText("" + qualitySlider.getValue());
        if (settings.getShowUserInfo()) {
            showUserNumbersCheck.setSelected(true);
        } else {
            showUserNumbersCheck.setSelected(false);
        }
        // Values 0 to 2 index the combo directly, and a larger value such as 5 becomes 2. Negative
        // values are passed through unchanged.
        int windowTitleMode = settings.getWindowTitleMode();
        if (windowTitleMode > 2) {
            windowTitleMode = 2; // clamp to the last combo entry
        }
        windowTitleCombo.setSelectedIndex(windowTitleMode);

        ProductConfig deviceTag = AppContext.getInstance().getDeviceTag();
        // Hiding the panel does not stop applySettings from saving the combo index, which then is
        // simply the value loaded above.
        if (!deviceTag.isEnabled()) {
            windowTitlePanel.setVisible(false);
        }
    }

    // Validates the snapshot directory and stores the dialog values; returns false if the directory is invalid.
    boolean applySettings() {
        // The check runs before any setter, so a rejected path leaves the settings untouched and
        // the dialog open.
        String path = pathField.getText();
        if (path.equals("")) {
            path = ".";
        }

        File dir = new File(path);
        // isDirectory is false both for a path that does not exist and for a regular file.
        if (!dir.isDirectory()) {
            JOptionPane.showMessageDialog(this, "Invalid directory");
            return false;
        }
        // Stores the field's raw text, not the substituted path, so an empty field is saved as an
        // empty string even though it was checked as ".".
        settings.setSnapshotPath(pathField.getText());
        // If neither radio is selected, for example after loading a format other than 0 or 1, the
        // stored format stays as it was.
        if (pngRadio.isSelected()) {
            this.settings.setSnapFormat(1);
        } else if (jpegRadio.isSelected()) {
            this.settings.setSnapFormat(0);
        }

        settings.setSnapQuality(qualitySlider.getValue());
        settings.setIconMode(iconCheck.isSelected());
        settings.setTransparentMode(transparentCheck.isSelected());
        settings.setRoamVideo(mouseMovementRadio.isSelected());
        settings.setFullScreen(fullScreenCheck.isSelected());
        settings.setShowUserInfo(showUserNumbersCheck.isSelected());
        settings.setPassThrough(keyboardEnableCheck.isSelected());
        settings.setWindowTitleMode(windowTitleCombo.getSelectedIndex());

        // Writes the check states back into the array from getButtonVisibles, true as 1 and false
        // as 0; this is the only place those bytes are written.
        for (int i = 0; i < this.selection.length; ++i) {
            if (this.selection[i]) {
                this.selectionData[i] = 1;
            } else {
                this.selectionData[i] = 0;
            }
        }

        confirmed = true;
        return true;
    }

    /**
     * True only when OK applied the settings successfully after the most recent loadSettings.
     */
    public boolean isConfirmed() {
        return confirmed;
    }
    private javax.swing.JCheckBox iconCheck;

    /**
     * Creates and lays out every widget with default English texts, which the constructor and
     * loadSettings later translate or overwrite. It must run before any other code touches a
     * widget field.
     */
    private void initComponents() {
        scrollGroup = new ButtonGroup();

        listScrollPane = new javax.swing.JScrollPane();
        itemList = new javax.swing.JList();
        mainPanel = new javax.swing.JPanel();
        controlStylePanel = new javax.swing.JPanel();
        transparentCheck = new javax.swing.JCheckBox();
        iconCheck = new javax.swing.JCheckBox();
        screenOptionsPanel = new javax.swing.JPanel();
        fullScreenCheck = new javax.swing.JCheckBox();
        scrollingPanel = new javax.swing.JPanel();
        mouseMovementRadio = new javax.swing.JRadioButton();
        scrollBarRadio = new javax.swing.JRadioButton();
        userInfoPanel = new javax.swing.JPanel();
        showUserNumbersCheck = new javax.swing.JCheckBox();
        snapshotPanel = new javax.swing.JPanel();
        pathLabel = new javax.swing.JLabel();
        pathField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        formatPanel = new javax.swing.JPanel();
        pngRadio = new javax.swing.JRadioButton();
        jpegRadio = new javax.swing.JRadioButton();
        qualityPanel = new javax.swing.JPanel();
        qualitySlider = new javax.swing.JSlider();
        lowestLabel = new javax.swing.JLabel();
        highestLabel = new javax.swing.JLabel();
        qualityValueLabel = new javax.swing.JLabel();
        keyboardPanel = new javax.swing.JPanel();
        keyboardEnableCheck = new javax.swing.JCheckBox();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        windowTitlePanel = new javax.swing.JPanel();
        windowTitleCombo = new javax.swing.JComboBox<>();

        // Closing the window disposes the dialog without calling applySettings, which has the same
        // effect as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Control Panel");

        listScrollPane.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Control Panel"));

        // A temporary model that loadSettings replaces with the permitted dock items before the
        // dialog is shown.
        itemList.setModel(new PlaceholderListModel(this));
        listScrollPane.setViewportView(itemList);

        controlStylePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Control Panel Style"));

        transparentCheck.setText("Transparent");

        iconCheck.setText("Icon");

        org.jdesktop.layout.GroupLayout controlStylePanelLayout = new org.jdesktop.layout.GroupLayout(controlStylePanel);
        controlStylePanel.setLayout(controlStylePanelLayout);
        controlStylePanelLayout.setHorizontalGroup(controlStylePanelLayout.createParallelGroup(1).add(2, controlStylePanelLayout.createSequentialGroup().add(14, 14, 14).add(transparentCheck).addPreferredGap(0, 89, Short.MAX_VALUE).add(iconCheck).add(133, 133, 133)));
        controlStylePanelLayout.setVerticalGroup(controlStylePanelLayout.createParallelGroup(1).add(controlStylePanelLayout.createSequentialGroup().add(controlStylePanelLayout.createParallelGroup(3).add(iconCheck).add(transparentCheck)).addContainerGap(-1, Short.MAX_VALUE)));

        screenOptionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Screen Options"));

        fullScreenCheck.setText("Full Screen Mode");

        org.jdesktop.layout.GroupLayout screenOptionsPanelLayout = new org.jdesktop.layout.GroupLayout(screenOptionsPanel);
        screenOptionsPanel.setLayout(screenOptionsPanelLayout);
        screenOptionsPanelLayout.setHorizontalGroup(screenOptionsPanelLayout.createParallelGroup(1).add(screenOptionsPanelLayout.createSequentialGroup().add(15, 15, 15).add(fullScreenCheck, -2, 135, -2).addContainerGap(218, Short.MAX_VALUE)));
        screenOptionsPanelLayout.setVerticalGroup(screenOptionsPanelLayout.createParallelGroup(1).add(screenOptionsPanelLayout.createSequentialGroup().add(fullScreenCheck).addContainerGap(-1, Short.MAX_VALUE)));

        scrollingPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Scrolling Method"));

        // Grouping the two scrolling radios makes them mutually exclusive, which matches
        // loadSettings setting them from one flag.
        scrollGroup.add(mouseMovementRadio);
        mouseMovementRadio.setText("Mouse Movement");

        scrollGroup.add(scrollBarRadio);
        scrollBarRadio.setText("Scroll Bar");

        org.jdesktop.layout.GroupLayout scrollingPanelLayout = new org.jdesktop.layout.GroupLayout(scrollingPanel);
        scrollingPanel.setLayout(scrollingPanelLayout);
        scrollingPanelLayout.setHorizontalGroup(scrollingPanelLayout.createParallelGroup(1).add(scrollingPanelLayout.createSequentialGroup().add(15, 15, 15).add(mouseMovementRadio).add(62, 62, 62).add(scrollBarRadio).addContainerGap(113, Short.MAX_VALUE)));
        scrollingPanelLayout.setVerticalGroup(scrollingPanelLayout.createParallelGroup(1).add(scrollingPanelLayout.createParallelGroup(3).add(mouseMovementRadio).add(scrollBarRadio)));

        userInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "User Info"));

        showUserNumbersCheck.setText("Show User Numbers");

        org.jdesktop.layout.GroupLayout userInfoPanelLayout = new org.jdesktop.layout.GroupLayout(userInfoPanel);
        userInfoPanel.setLayout(userInfoPanelLayout);
        userInfoPanelLayout.setHorizontalGroup(userInfoPanelLayout.createParallelGroup(1).add(userInfoPanelLayout.createSequentialGroup().add(18, 18, 18).add(showUserNumbersCheck).addContainerGap(229, Short.MAX_VALUE)));
        userInfoPanelLayout.setVerticalGroup(userInfoPanelLayout.createParallelGroup(1).add(showUserNumbersCheck));

        snapshotPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Snapshot"));

        pathLabel.setText("Path:");

        // Placeholder text that loadSettings always overwrites.
        pathField.setText("jTextField1");

        browseButton.setText("Browse");
        browseButton.addActionListener(new BrowseButtonListener(this));

        formatPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Format"));

        formatGroup.add(pngRadio);
        pngRadio.setText("PNG");
        // Both format radios share one handler. A ChangeListener also fires on arming and
        // rollover, but the handler only re-reads pngRadio, so the extra events change nothing.
        pngRadio.addChangeListener(new PngFormatListener(this));

        formatGroup.add(jpegRadio);
        jpegRadio.setText("JPEG");
        jpegRadio.addChangeListener(new JpegFormatListener(this));

        org.jdesktop.layout.GroupLayout formatPanelLayout = new org.jdesktop.layout.GroupLayout(formatPanel);
        formatPanel.setLayout(formatPanelLayout);
        formatPanelLayout.setHorizontalGroup(formatPanelLayout.createParallelGroup(1).add(formatPanelLayout.createSequentialGroup().addContainerGap().add(formatPanelLayout.createParallelGroup(1).add(pngRadio).add(jpegRadio)).addContainerGap(14, Short.MAX_VALUE)));
        formatPanelLayout.setVerticalGroup(formatPanelLayout.createParallelGroup(1).add(formatPanelLayout.createSequentialGroup().addContainerGap().add(pngRadio).addPreferredGap(0).add(jpegRadio).addContainerGap(-1, Short.MAX_VALUE)));

        qualityPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "JPEG Quality "));

        // With JSlider's default maximum of 100, the quality range is 20 to 100; 75 stays until
        // loadSettings applies the stored quality.
        qualitySlider.setMinimum(20);
        qualitySlider.setValue(75);
        qualitySlider.addChangeListener(new QualitySliderListener(this));

        lowestLabel.setText("Lowest");

        highestLabel.setText("Highest");

        // Matches the slider's initial value of 75, so the label is correct before the first
        // change event.
        qualityValueLabel.setText("75");

        org.jdesktop.layout.GroupLayout qualityPanelLayout = new org.jdesktop.layout.GroupLayout(qualityPanel);
        qualityPanel.setLayout(qualityPanelLayout);
        qualityPanelLayout.setHorizontalGroup(qualityPanelLayout.createParallelGroup(1).add(2, qualityPanelLayout.createSequentialGroup().add(qualityPanelLayout.createParallelGroup(2).add(1, qualitySlider, -1, 235, Short.MAX_VALUE).add(qualityPanelLayout.createSequentialGroup().add(16, 16, 16).add(lowestLabel, -2, 66, -2).addPreferredGap(0, 117, Short.MAX_VALUE).add(highestLabel)).add(1, qualityPanelLayout.createSequentialGroup().add(72, 72, 72).add(qualityValueLabel))).addContainerGap()));
        qualityPanelLayout.setVerticalGroup(qualityPanelLayout.createParallelGroup(1).add(qualityPanelLayout.createSequentialGroup().add(qualityValueLabel).addPreferredGap(0).add(qualitySlider, -2, 19, -2).addPreferredGap(1).add(qualityPanelLayout.createParallelGroup(3).add(lowestLabel).add(highestLabel)).addContainerGap(-1, Short.MAX_VALUE)));

        org.jdesktop.layout.GroupLayout snapshotPanelLayout = new org.jdesktop.layout.GroupLayout(snapshotPanel);
        snapshotPanel.setLayout(snapshotPanelLayout);
        snapshotPanelLayout.setHorizontalGroup(snapshotPanelLayout.createParallelGroup(1).add(snapshotPanelLayout.createSequentialGroup().addContainerGap().add(snapshotPanelLayout.createParallelGroup(1).add(snapshotPanelLayout.createSequentialGroup().add(formatPanel, -2, -1, -2).addPreferredGap(1).add(qualityPanel, -1, -1, Short.MAX_VALUE)).add(snapshotPanelLayout.createSequentialGroup().add(pathLabel, -2, 34, -2).addPreferredGap(0).add(pathField, -2, 181, -2).addPreferredGap(1).add(browseButton))).addContainerGap()));
        snapshotPanelLayout.setVerticalGroup(snapshotPanelLayout.createParallelGroup(1).add(snapshotPanelLayout.createSequentialGroup().add(snapshotPanelLayout.createParallelGroup(3).add(pathField, -2, -1, -2).add(browseButton).add(pathLabel)).addPreferredGap(0).add(snapshotPanelLayout.createParallelGroup(1, false).add(formatPanel, -1, -1, Short.MAX_VALUE).add(qualityPanel, -1, -1, Short.MAX_VALUE)).addContainerGap(-1, Short.MAX_VALUE)));

        keyboardPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Keyboard Pass Through"));

        keyboardEnableCheck.setText("Enable");

        org.jdesktop.layout.GroupLayout keyboardPanelLayout = new org.jdesktop.layout.GroupLayout(keyboardPanel);
        keyboardPanel.setLayout(keyboardPanelLayout);
        keyboardPanelLayout.setHorizontalGroup(keyboardPanelLayout.createParallelGroup(1).add(keyboardPanelLayout.createSequentialGroup().add(14, 14, 14).add(keyboardEnableCheck).addContainerGap(297, Short.MAX_VALUE)));
        keyboardPanelLayout.setVerticalGroup(keyboardPanelLayout.createParallelGroup(1).add(keyboardEnableCheck));

        okButton.setText("OK");
        okButton.addActionListener(new OkButtonListener(this));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new CancelButtonListener(this));

        windowTitlePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Window Title"));

        // The selected index is what gets stored as the window title mode, so these entries must
        // stay in this order: 0, 1, 2.
        windowTitleCombo.setModel(new DefaultComboBoxModel<>(new String[]{"Device Name (IP)", "Resolution/Frame Rate/Bandwidth", "Device Name (IP)/Resolution/Frame Rate/Bandwidth"}));

        org.jdesktop.layout.GroupLayout windowTitlePanelLayout = new org.jdesktop.layout.GroupLayout(windowTitlePanel);
        windowTitlePanel.setLayout(windowTitlePanelLayout);
        windowTitlePanelLayout.setHorizontalGroup(windowTitlePanelLayout.createParallelGroup(1).add(windowTitlePanelLayout.createSequentialGroup().addContainerGap().add(windowTitleCombo, 0, -1, Short.MAX_VALUE).addContainerGap()));
        windowTitlePanelLayout.setVerticalGroup(windowTitlePanelLayout.createParallelGroup(1).add(windowTitlePanelLayout.createSequentialGroup().add(windowTitleCombo, -2, -1, -2).add(0, 11, Short.MAX_VALUE)));

        org.jdesktop.layout.GroupLayout mainPanelLayout = new org.jdesktop.layout.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(mainPanelLayout.createParallelGroup(1).add(mainPanelLayout.createSequentialGroup().addContainerGap().add(mainPanelLayout.createParallelGroup(1).add(keyboardPanel, -1, -1, Short.MAX_VALUE).add(screenOptionsPanel, -1, -1, Short.MAX_VALUE).add(controlStylePanel, -1, -1, Short.MAX_VALUE).add(scrollingPanel, -1, -1, Short.MAX_VALUE).add(userInfoPanel, -1, -1, Short.MAX_VALUE).add(snapshotPanel, -1, -1, Short.MAX_VALUE).add(mainPanelLayout.createSequentialGroup().add(okButton, -2, 113, -2).add(47, 47, 47).add(cancelButton, -2, 102, -2)).add(windowTitlePanel, -1, -1, Short.MAX_VALUE)).addContainerGap()));
        // Top to bottom: style, screen options, scrolling, user info, snapshot, keyboard, then
        // window title and the OK/Cancel row at the bottom after a stretchable gap.
        mainPanelLayout.setVerticalGroup(mainPanelLayout.createParallelGroup(1).add(2, mainPanelLayout.createSequentialGroup().add(controlStylePanel, -2, -1, -2).addPreferredGap(0).add(screenOptionsPanel, -2, 48, -2).addPreferredGap(0).add(scrollingPanel, -2, -1, -2).addPreferredGap(0).add(userInfoPanel, -2, -1, -2).addPreferredGap(0).add(snapshotPanel, -2, -1, -2).addPreferredGap(0).add(keyboardPanel, -2, -1, -2).addPreferredGap(0, -1, Short.MAX_VALUE).add(windowTitlePanel, -2, -1, -2).addPreferredGap(0).add(mainPanelLayout.createParallelGroup(3).add(okButton).add(cancelButton)).addContainerGap()));

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The content pane places the item list to the left of mainPanel, and mainPanel takes the
        // remaining width.
        layout.setHorizontalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().addContainerGap().add(listScrollPane, -2, 253, -2).addPreferredGap(0).add(mainPanel, -1, -1, Short.MAX_VALUE).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(1).add(mainPanel, -1, -1, Short.MAX_VALUE).add(listScrollPane)).addContainerGap()));

        // pack sizes the dialog so that the constructor's setLocationRelativeTo can centre it with
        // its final size.
        pack();
    }

    /**
     * Runs through QualitySliderListener on every slider change, including each step while the
     * knob is dragged.
     */
    private void updateQualityLabel(ChangeEvent e) {
        qualityValueLabel.setText("" + qualitySlider.getValue());
    }

    /**
     * On an invalid directory, applySettings has already shown its message; the dialog stays open
     * so the path can be corrected.
     */
    private void onOk(ActionEvent e) {
        if (applySettings()) {
            dispose();
        }
    }

    /**
     * Closes without applying anything, so confirmed keeps the false set by loadSettings and any
     * check changes remain only in selection.
     */
    private void onCancel(ActionEvent e) {
        dispose();
    }

    /**
     * Only a selected PNG radio disables the slider, so JPEG, or neither radio being selected,
     * leaves it enabled.
     */
    private void updateQualityEnabled(ChangeEvent e) {
        if (pngRadio.isSelected()) {
            qualitySlider.setEnabled(false);
        } else {
            qualitySlider.setEnabled(true);
        }
    }

    /**
     * The chooser opens at the saved snapshot path rather than at the text currently in the field,
     * and only directories can be picked. Cancelling the chooser leaves the field unchanged.
     */
    final void browse(ActionEvent e) {
        JFileChooser f = new JFileChooser();
        f.setCurrentDirectory(new File(settings.getSnapshotPath()));
        f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (f.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            pathField.setText(f.getSelectedFile().getPath());
        }
    }

    // Bridges from the listener classes to the private handlers.
    static void notifyFormatChanged(ControlPanelCustomizeDialog dialog, ChangeEvent e) {
        // Shared by PngFormatListener and JpegFormatListener, so a change on either radio
        // re-evaluates the slider.
        dialog.updateQualityEnabled(e);
    }

    static void notifyQualityChanged(ControlPanelCustomizeDialog dialog, ChangeEvent e) {
        dialog.updateQualityLabel(e);
    }

    static void notifyOk(ControlPanelCustomizeDialog dialog, ActionEvent e) {
        // Callers do not learn here whether the dialog closed; that depends on applySettings, and
        // isConfirmed reflects the outcome.
        dialog.onOk(e);
    }

    static void notifyCancel(ControlPanelCustomizeDialog dialog, ActionEvent e) {
        dialog.onCancel(e);
    }
    private javax.swing.JButton browseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JComboBox windowTitleCombo;
    private javax.swing.JCheckBox fullScreenCheck;
    private javax.swing.JCheckBox keyboardEnableCheck;
    private javax.swing.JCheckBox showUserNumbersCheck;
    private javax.swing.JCheckBox transparentCheck;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel pathLabel;
    private javax.swing.JLabel lowestLabel;
    private javax.swing.JLabel highestLabel;
    private javax.swing.JPanel controlStylePanel;
    private javax.swing.JPanel userInfoPanel;
    private javax.swing.JPanel snapshotPanel;
    private javax.swing.JPanel formatPanel;
    private javax.swing.JPanel qualityPanel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel screenOptionsPanel;
    private javax.swing.JPanel scrollingPanel;
    private javax.swing.JPanel keyboardPanel;
    private javax.swing.JScrollPane listScrollPane;
    private javax.swing.JLabel qualityValueLabel;
    private javax.swing.JList itemList;
    private javax.swing.JPanel windowTitlePanel;
    private javax.swing.JRadioButton jpegRadio;
    private javax.swing.JRadioButton pngRadio;
    private javax.swing.JRadioButton mouseMovementRadio;
    private javax.swing.JRadioButton scrollBarRadio;
    private javax.swing.JSlider qualitySlider;
    private javax.swing.JTextField pathField;
}
