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

    ClientSettings settings;
    private boolean selection[];
    private byte[] selectionData;
    boolean confirmed = false;
    ViewerWindow parentFrame;
    private ButtonGroup formatGroup;
    private ButtonGroup scrollGroup;

    public ControlPanelCustomizeDialog(ViewerWindow parent, boolean modal, ClientSettings settings) {
        super(parent, modal);
        formatGroup = new ButtonGroup();
        parentFrame = parent;
        this.settings = settings;
        initComponents();
        DeviceEntryInfo entry = AppContext.getInstance().getDeviceEntry();
        showUserNumbersCheck.setText(Localizer.getInstance().translate(entry.getLabels().getUserNumbersLabel()));
        loadSettings();
        setLocationRelativeTo(parent);
        ByteCodec.bindEscapeToButton(this.getRootPane(), okButton, cancelButton);
        AppContext.getInstance().getStore().applyTheme(mainPanel);
        okButton.setText(Localizer.getInstance().translate(okButton.getText()));
        cancelButton.setText(Localizer.getInstance().translate(cancelButton.getText()));
        listScrollPane.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), Localizer.getInstance().translate("Customize Control Panel")));
        this.setTitle(Localizer.getInstance().translate("Customize Control Panel"));
    }

    // Adds the extra dock items; the first four share one permission, the rest have one each.
    private void addPermittedItems(Vector permittedItems) {
        if (!parentFrame.getCommandSender().hasPermission(100)) {
            return;
        }
        DockItem[] dockItems = parentFrame.getToolbar().getExtraItems();
        int dockIndex = dockItems.length;
        int itemIndex = 4;

        for (int i = 0; i < itemIndex; i++) {
            if (dockItems[i].enabled && parentFrame.getCommandSender().hasPermission(18)) {
                permittedItems.add(dockItems[i]);
            }
        }

        if (dockItems[itemIndex].enabled && parentFrame.getCommandSender().hasPermission(19)) {
            permittedItems.add(dockItems[itemIndex]);
        }

        if (dockItems[++itemIndex].enabled && parentFrame.getCommandSender().hasPermission(20)) {
            permittedItems.add(dockItems[itemIndex]);
        }

        if (dockItems[++itemIndex].enabled && parentFrame.getCommandSender().hasPermission(21)) {
            permittedItems.add(dockItems[itemIndex]);
        }

        if (dockItems[++itemIndex].enabled && parentFrame.getCommandSender().hasPermission(22)) {
            permittedItems.add(dockItems[itemIndex]);
        }
    }

    void loadSettings() {
        this.selectionData = this.settings.getButtonVisibles();
        this.selection = new boolean[this.selectionData.length];

        for (int i = 0; i < this.selectionData.length; ++i) {
            if (this.selectionData[i] != 0) {
                this.selection[i] = true;
            } else {
                this.selection[i] = false;
            }
        }

        Vector permittedItems = new Vector();
        DockItem[] dockItems = parentFrame.getToolbar().getItems();

        for (int i = 0; i < dockItems.length; ++i) {
            if (dockItems[i].enabled) {
                if (dockItems[i].command != null && dockItems[i].command.equalsIgnoreCase("About")) {
                    if (parentFrame.getConnectionInfo().getPrivileges().has(2010)) {
                        permittedItems.add(dockItems[i]);
                    }
                } else if (parentFrame.getToolbar().isPermitted(dockItems[i])) {
                    permittedItems.add(dockItems[i]);
                }
            }

            if (dockItems[i].command != null && dockItems[i].command.equalsIgnoreCase(parentFrame.getToolbar().extraItemsCommand)) {
                addPermittedItems(permittedItems);
            }
        }

        ItemCellRenderer cellRender = new ItemCellRenderer(this.selection);
        ItemMouseKeyHandler mouseHandler = new ItemMouseKeyHandler(itemList, this.selection);
        itemList.addMouseListener(mouseHandler);
        itemList.addKeyListener(mouseHandler);
        itemList.setListData(permittedItems);
        itemList.setCellRenderer(cellRender);
        itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        iconCheck.setSelected(settings.getIconMode());
        transparentCheck.setSelected(settings.getTransparentMode());
        mouseMovementRadio.setSelected(settings.readRoamVideo());
        scrollBarRadio.setSelected(!settings.readRoamVideo());
        fullScreenCheck.setSelected(settings.readFullScreen());
        keyboardEnableCheck.setSelected(settings.getPassThrough());
        confirmed = false;
        if (!settings.getSnapshotPath().equals(".")) {
            pathField.setText(settings.getSnapshotPath());
        }
        if (settings.getSnapFormat() == 1) {
            pngRadio.setSelected(true);
            qualitySlider.setEnabled(false);
        } else if (settings.getSnapFormat() == 0) {
            jpegRadio.setSelected(true);
            qualitySlider.setEnabled(true);
        }
        qualitySlider.setValue(settings.getTvWallIndex());
        qualityValueLabel.setText("" + qualitySlider.getValue());
        if (settings.getShowUserInfo()) {
            showUserNumbersCheck.setSelected(true);
        } else {
            showUserNumbersCheck.setSelected(false);
        }
        int windowTitleMode = settings.getWindowTitleMode();
        if (windowTitleMode > 2) {
            windowTitleMode = 2; // clamp to the last combo entry
        }
        windowTitleCombo.setSelectedIndex(windowTitleMode);

        DeviceTag deviceTag = AppContext.getInstance().getDeviceTag();
        if (!deviceTag.isWindowTitleEnabled()) {
            windowTitlePanel.setVisible(false);
        }
    }

    // Validates the snapshot directory and stores the dialog values; returns false if the directory is invalid.
    boolean applySettings() {
        String path = pathField.getText();
        if (path.equals("")) {
            path = ".";
        }

        File dir = new File(path);
        if (!dir.isDirectory()) {
            JOptionPane.showMessageDialog(this, "Invalid directory");
            return false;
        }
        settings.setSnapshotPath(pathField.getText());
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

    public boolean isConfirmed() {
        return confirmed;
    }
    private javax.swing.JCheckBox iconCheck;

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

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Control Panel");

        listScrollPane.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Control Panel"));

        itemList.setModel(new PlaceholderListModel(this));
        listScrollPane.setViewportView(itemList);

        controlStylePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Control Panel Style"));

        transparentCheck.setText("Transparent");

        iconCheck.setText("Icon");

        a.a.a.e controlStylePanelLayout = new a.a.a.e(controlStylePanel);
        controlStylePanel.setLayout(controlStylePanelLayout);
        controlStylePanelLayout.a(controlStylePanelLayout.a(1).a(2, controlStylePanelLayout.d().b(14, 14, 14).a(transparentCheck).c(0, 89, Short.MAX_VALUE).a(iconCheck).b(133, 133, 133)));
        controlStylePanelLayout.b(controlStylePanelLayout.a(1).a(controlStylePanelLayout.d().a(controlStylePanelLayout.a(3).a(iconCheck).a(transparentCheck)).c(-1, Short.MAX_VALUE)));

        screenOptionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Screen Options"));

        fullScreenCheck.setText("Full Screen Mode");

        a.a.a.e screenOptionsPanelLayout = new a.a.a.e(screenOptionsPanel);
        screenOptionsPanel.setLayout(screenOptionsPanelLayout);
        screenOptionsPanelLayout.a(screenOptionsPanelLayout.a(1).a(screenOptionsPanelLayout.d().b(15, 15, 15).a(fullScreenCheck, -2, 135, -2).c(218, Short.MAX_VALUE)));
        screenOptionsPanelLayout.b(screenOptionsPanelLayout.a(1).a(screenOptionsPanelLayout.d().a(fullScreenCheck).c(-1, Short.MAX_VALUE)));

        scrollingPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Scrolling Method"));

        scrollGroup.add(mouseMovementRadio);
        mouseMovementRadio.setText("Mouse Movement");

        scrollGroup.add(scrollBarRadio);
        scrollBarRadio.setText("Scroll Bar");

        a.a.a.e scrollingPanelLayout = new a.a.a.e(scrollingPanel);
        scrollingPanel.setLayout(scrollingPanelLayout);
        scrollingPanelLayout.a(scrollingPanelLayout.a(1).a(scrollingPanelLayout.d().b(15, 15, 15).a(mouseMovementRadio).b(62, 62, 62).a(scrollBarRadio).c(113, Short.MAX_VALUE)));
        scrollingPanelLayout.b(scrollingPanelLayout.a(1).a(scrollingPanelLayout.a(3).a(mouseMovementRadio).a(scrollBarRadio)));

        userInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "User Info"));

        showUserNumbersCheck.setText("Show User Numbers");

        a.a.a.e userInfoPanelLayout = new a.a.a.e(userInfoPanel);
        userInfoPanel.setLayout(userInfoPanelLayout);
        userInfoPanelLayout.a(userInfoPanelLayout.a(1).a(userInfoPanelLayout.d().b(18, 18, 18).a(showUserNumbersCheck).c(229, Short.MAX_VALUE)));
        userInfoPanelLayout.b(userInfoPanelLayout.a(1).a(showUserNumbersCheck));

        snapshotPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Snapshot"));

        pathLabel.setText("Path:");

        pathField.setText("jTextField1");

        browseButton.setText("Browse");
        browseButton.addActionListener(new BrowseButtonListener(this));

        formatPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Format"));

        formatGroup.add(pngRadio);
        pngRadio.setText("PNG");
        pngRadio.addChangeListener(new PngFormatListener(this));

        formatGroup.add(jpegRadio);
        jpegRadio.setText("JPEG");
        jpegRadio.addChangeListener(new JpegFormatListener(this));

        a.a.a.e formatPanelLayout = new a.a.a.e(formatPanel);
        formatPanel.setLayout(formatPanelLayout);
        formatPanelLayout.a(formatPanelLayout.a(1).a(formatPanelLayout.d().f().a(formatPanelLayout.a(1).a(pngRadio).a(jpegRadio)).c(14, Short.MAX_VALUE)));
        formatPanelLayout.b(formatPanelLayout.a(1).a(formatPanelLayout.d().f().a(pngRadio).f(0).a(jpegRadio).c(-1, Short.MAX_VALUE)));

        qualityPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "JPEG Quality "));

        qualitySlider.setMinimum(20);
        qualitySlider.setValue(75);
        qualitySlider.addChangeListener(new QualitySliderListener(this));

        lowestLabel.setText("Lowest");

        highestLabel.setText("Highest");

        qualityValueLabel.setText("75");

        a.a.a.e qualityPanelLayout = new a.a.a.e(qualityPanel);
        qualityPanel.setLayout(qualityPanelLayout);
        qualityPanelLayout.a(qualityPanelLayout.a(1).a(2, qualityPanelLayout.d().a(qualityPanelLayout.a(2).a(1, qualitySlider, -1, 235, Short.MAX_VALUE).a(qualityPanelLayout.d().b(16, 16, 16).a(lowestLabel, -2, 66, -2).c(0, 117, Short.MAX_VALUE).a(highestLabel)).a(1, qualityPanelLayout.d().b(72, 72, 72).a(qualityValueLabel))).f()));
        qualityPanelLayout.b(qualityPanelLayout.a(1).a(qualityPanelLayout.d().a(qualityValueLabel).f(0).a(qualitySlider, -2, 19, -2).f(1).a(qualityPanelLayout.a(3).a(lowestLabel).a(highestLabel)).c(-1, Short.MAX_VALUE)));

        a.a.a.e snapshotPanelLayout = new a.a.a.e(snapshotPanel);
        snapshotPanel.setLayout(snapshotPanelLayout);
        snapshotPanelLayout.a(snapshotPanelLayout.a(1).a(snapshotPanelLayout.d().f().a(snapshotPanelLayout.a(1).a(snapshotPanelLayout.d().a(formatPanel, -2, -1, -2).f(1).a(qualityPanel, -1, -1, Short.MAX_VALUE)).a(snapshotPanelLayout.d().a(pathLabel, -2, 34, -2).f(0).a(pathField, -2, 181, -2).f(1).a(browseButton))).f()));
        snapshotPanelLayout.b(snapshotPanelLayout.a(1).a(snapshotPanelLayout.d().a(snapshotPanelLayout.a(3).a(pathField, -2, -1, -2).a(browseButton).a(pathLabel)).f(0).a(snapshotPanelLayout.a(1, false).a(formatPanel, -1, -1, Short.MAX_VALUE).a(qualityPanel, -1, -1, Short.MAX_VALUE)).c(-1, Short.MAX_VALUE)));

        keyboardPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Keyboard Pass Through"));

        keyboardEnableCheck.setText("Enable");

        a.a.a.e keyboardPanelLayout = new a.a.a.e(keyboardPanel);
        keyboardPanel.setLayout(keyboardPanelLayout);
        keyboardPanelLayout.a(keyboardPanelLayout.a(1).a(keyboardPanelLayout.d().b(14, 14, 14).a(keyboardEnableCheck).c(297, Short.MAX_VALUE)));
        keyboardPanelLayout.b(keyboardPanelLayout.a(1).a(keyboardEnableCheck));

        okButton.setText("OK");
        okButton.addActionListener(new OkButtonListener(this));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new CancelButtonListener(this));

        windowTitlePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Window Title"));

        windowTitleCombo.setModel(new DefaultComboBoxModel<>(new String[]{"Device Name (IP)", "Resolution/Frame Rate/Bandwidth", "Device Name (IP)/Resolution/Frame Rate/Bandwidth"}));

        a.a.a.e windowTitlePanelLayout = new a.a.a.e(windowTitlePanel);
        windowTitlePanel.setLayout(windowTitlePanelLayout);
        windowTitlePanelLayout.a(windowTitlePanelLayout.a(1).a(windowTitlePanelLayout.d().f().a(windowTitleCombo, 0, -1, Short.MAX_VALUE).f()));
        windowTitlePanelLayout.b(windowTitlePanelLayout.a(1).a(windowTitlePanelLayout.d().a(windowTitleCombo, -2, -1, -2).b(0, 11, Short.MAX_VALUE)));

        a.a.a.e mainPanelLayout = new a.a.a.e(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.a(mainPanelLayout.a(1).a(mainPanelLayout.d().f().a(mainPanelLayout.a(1).a(keyboardPanel, -1, -1, Short.MAX_VALUE).a(screenOptionsPanel, -1, -1, Short.MAX_VALUE).a(controlStylePanel, -1, -1, Short.MAX_VALUE).a(scrollingPanel, -1, -1, Short.MAX_VALUE).a(userInfoPanel, -1, -1, Short.MAX_VALUE).a(snapshotPanel, -1, -1, Short.MAX_VALUE).a(mainPanelLayout.d().a(okButton, -2, 113, -2).b(47, 47, 47).a(cancelButton, -2, 102, -2)).a(windowTitlePanel, -1, -1, Short.MAX_VALUE)).f()));
        mainPanelLayout.b(mainPanelLayout.a(1).a(2, mainPanelLayout.d().a(controlStylePanel, -2, -1, -2).f(0).a(screenOptionsPanel, -2, 48, -2).f(0).a(scrollingPanel, -2, -1, -2).f(0).a(userInfoPanel, -2, -1, -2).f(0).a(snapshotPanel, -2, -1, -2).f(0).a(keyboardPanel, -2, -1, -2).c(0, -1, Short.MAX_VALUE).a(windowTitlePanel, -2, -1, -2).f(0).a(mainPanelLayout.a(3).a(okButton).a(cancelButton)).f()));

        a.a.a.e layout = new a.a.a.e(getContentPane());
        getContentPane().setLayout(layout);
        layout.a(layout.a(1).a(layout.d().f().a(listScrollPane, -2, 253, -2).f(0).a(mainPanel, -1, -1, Short.MAX_VALUE).f()));
        layout.b(layout.a(1).a(layout.d().f().a(layout.a(1).a(mainPanel, -1, -1, Short.MAX_VALUE).a(listScrollPane)).f()));

        pack();
    }

    private void updateQualityLabel(ChangeEvent e) {
        qualityValueLabel.setText("" + qualitySlider.getValue());
    }

    private void onOk(ActionEvent e) {
        if (applySettings()) {
            dispose();
        }
    }

    private void onCancel(ActionEvent e) {
        dispose();
    }

    private void updateQualityEnabled(ChangeEvent e) {
        if (pngRadio.isSelected()) {
            qualitySlider.setEnabled(false);
        } else {
            qualitySlider.setEnabled(true);
        }
    }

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
        dialog.updateQualityEnabled(e);
    }

    static void notifyQualityChanged(ControlPanelCustomizeDialog dialog, ChangeEvent e) {
        dialog.updateQualityLabel(e);
    }

    static void notifyOk(ControlPanelCustomizeDialog dialog, ActionEvent e) {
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
