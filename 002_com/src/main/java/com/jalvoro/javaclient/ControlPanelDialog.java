/*
 * Lets the user edit a ClientConfig through a Swing dialog: which toolbar buttons are visible,
 * control panel style, screen, scrolling, keyboard pass-through, user-number display, snapshot
 * path, format and quality, and window-title mode. The constructor builds the widgets, then
 * loadSettings copies the config into them and fills the button list from the owner's toolbar,
 * filtered by the server's capabilities. Small listener classes forward widget events to the
 * package-private on* methods. OK runs saveSettings, which checks the snapshot directory before
 * writing anything and disposes the dialog only on success; Cancel and closing the window dispose
 * without writing. Callers read isApplied afterwards to learn whether the edits were committed.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

/**
 * Dialog for control panel
 */
public class ControlPanelDialog extends JDialog {

    /**
     * Set true only at the end of a successful saveSettings and reset to false by loadSettings, so
     * it tells the caller whether OK actually committed the edits.
     */
    boolean applied = false;

    /**
     * The config being edited: loadSettings reads from it and saveSettings writes back into this
     * same object that the caller passed in.
     */
    ClientConfig settings;
    /**
     * One flag per entry of selectionData, rebuilt by loadSettings; the same array is handed to
     * the list's renderer and input handler, and saveSettings reads it back.
     */
    private boolean[] selectedFlags;
    private byte[] selectionData;    // index is ordinal

    RemoteViewerFrame owner;    // owner - used to verify available options

    /**
     * Order matters here: initComponents must create the widgets before the label text,
     * loadSettings and the button binding touch them, and pack inside initComponents fixes the
     * size before setLocationRelativeTo centres the dialog on the parent.
     */
    public ControlPanelDialog(RemoteViewerFrame parent, boolean modal, ClientConfig settings) {
        super(parent, modal);
        this.owner = parent;
        this.settings = settings;

        initComponents();

        // The user-number checkbox label comes from the configured option labels, translated, and
        // replaces the fixed English text set in initComponents.
        String userNumberDisplay = Translator.getInstance().translate(AppRegistry.getInstance().getOptions().getLabels().getUserNumbersLabel());
        showUserNumbersCheck.setText(userNumberDisplay);

        loadSettings();

        setLocationRelativeTo(parent);

        ThreadUtil.bindButtons(getRootPane(), okButton, cancelButton);

        // Button texts and the dialog title are translated after initComponents has set their
        // English defaults; the "Control Panel" title set there is replaced here.
        okButton.setText(Translator.getInstance().translate(okButton.getText()));
        cancelButton.setText(Translator.getInstance().translate(cancelButton.getText()));
        this.setTitle(Translator.getInstance().translate("Customize Control Panel"));

        // The border title refresh waits until the dialog is shown, because updateBorderTitle
        // compares against the scroll pane's laid-out width.
        this.addComponentListener(new TitleRefreshListener(this));
    }

    /**
     * Uses the translated border title only if it fits inside the list's scroll pane, otherwise
     * keeps the English text. Example: a scroll pane 253 pixels wide gives a limit of 229; a
     * translation measuring 240 falls back to "Customize Control Panel", while one measuring 200
     * is used.
     */
    void updateBorderTitle() {
        AppRegistry.getInstance().getManager().updateComponent(contentPanel);

        String source = "Customize Control Panel";

        String translatedTitle = Translator.getInstance().translate(source);

        int maxWidthLimit = listScroll.getWidth() - 24; // allow for some normal title space
        int measuredWidth = ComponentTranslator.measureText(listScroll, "TitledBorder.font", translatedTitle);

        if (measuredWidth < maxWidthLimit) {
            source = translatedTitle;
        }

        listScroll.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), source));
        // Re-applies the look and feel to every component in the dialog so the replaced border is
        // laid out and painted.
        SwingUtilities.updateComponentTreeUI(this);
    }

    /**
     * Copies the config into the widgets and builds the button list. It rebuilds selectedFlags and
     * resets applied on each call, and each call also registers one more input handler on
     * deviceList alongside any registered earlier.
     */
    void loadSettings() {
        selectionData = settings.getButtonVisibles();
        selectedFlags = new boolean[selectionData.length];

        // Any non-zero byte counts as visible. Example: data {1, 0, 2} gives flags {true, false,
        // true}.
        for (int i = 0; i < selectionData.length; i++) {
            if (selectionData[i] != 0) {
                selectedFlags[i] = true;
            } else {
                selectedFlags[i] = false;
            }
        }

        // Only active buttons are listed. Among them, PON appears only when the server lacks
        // capability 2008, About only when it has capability 2010, and every other button,
        // including one whose command is null, only when the toolbar reports it available. Command
        // names are matched ignoring case.
        Vector items = new Vector<>();
        ToolButton btns[] = owner.getToolbar().getButtons();

        for (int j = 0; j < btns.length; j++) {
            if (btns[j].active) {
                if (btns[j].command != null && btns[j].command.equalsIgnoreCase("PON")) {
                    if (!owner.getConnection().getServerOptions().hasCapability(2008)) {
                        items.add(btns[j]);
                    }
                } else if (btns[j].command != null && btns[j].command.equalsIgnoreCase("About")) {
                    if (owner.getConnection().getServerOptions().hasCapability(2010)) {
                        items.add(btns[j]);
                    }
                } else {
                    if (owner.getToolbar().isAvailable(btns[j])) {
                        items.add(btns[j]);
                    }
                }
            }
        }

        // The renderer and the input handler both receive the same selectedFlags array that
        // saveSettings later reads.
        DeviceCellRenderer renderer = new DeviceCellRenderer(selectedFlags);
        DeviceListInputHandler mouseInput = new DeviceListInputHandler(deviceList, selectedFlags);
        deviceList.addMouseListener(mouseInput);
        deviceList.addKeyListener(mouseInput);
        // setListData replaces the five-string model that initComponents installed with the
        // filtered buttons.
        deviceList.setListData(items);
        deviceList.setCellRenderer(renderer);
        deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        iconCheck.setSelected(settings.isIconMode());
        transparentCheck.setSelected(settings.isTransparentMode());

        mouseMovementRadio.setSelected(settings.isStoredRoamVideo());
        scrollBarRadio.setSelected(!settings.isStoredRoamVideo());

        fullScreenCheck.setSelected(settings.isStoredFullScreen());
        keyboardCheck.setSelected(settings.isPassThrough());

        applied = false;

        // A stored path of "." is shown as an empty field; saveSettings in turn checks an empty
        // field as ".".
        if (!settings.getSnapshotPath().equals(".")) {
            pathField.setText(settings.getSnapshotPath());
        } else {
            pathField.setText("");
        }

        // snapshot format: 1 = PNG, 0 = JPEG
        if (settings.getSnapFormat() == 1) {
            // Selecting a radio fires its ChangeListener, so onFormatChanged also sets the slider
            // state. A stored format other than 0 or 1 selects neither radio and leaves the slider
            // enabled, as it was created.
            pngRadio.setSelected(true);
            qualitySlider.setEnabled(false);
        } else if (settings.getSnapFormat() == 0) {
            jpegRadio.setSelected(true);
            qualitySlider.setEnabled(true);
        }

        // JSlider clamps the value into its 20..100 range (the minimum is set in initComponents,
        // the maximum is the JSlider default). A stored 10 therefore shows as 20, the label below
        // shows the clamped number, and saveSettings will store 20.
        qualitySlider.setValue(settings.getSnapQuality());
        qualityValueLabel.setText("" + qualitySlider.getValue());

        if (settings.isShowUserInfo()) {
            showUserNumbersCheck.setSelected(true);
        } else {
            showUserNumbersCheck.setSelected(false);
        }

        // restore index, clamped when the shorter title list is used
        int index = settings.getWindowTitleMode();

        // With capability 2023 the combo gets a three-entry list without port names, so a stored
        // index of 3 is clamped to 2. saveSettings stores the index as selected, so the same
        // number names different entries in the two lists: 0 is "Port Name" in the four-entry list
        // and "Device Name (IP)" in the three-entry one.
        if (owner.getConnection().getServerOptions().hasCapability(2023)) {
            windowTitleCombo.setModel(new DefaultComboBoxModel<>(new String[]{"Device Name (IP)", "Resolution/Frame Rate/Bandwidth", "Device Name (IP)/Resolution/Frame Rate/Bandwidth"}));
            if (index > 2) {
                index = 2;  // this list has no port name entries
            }
        }

        // setSelectedIndex accepts -1, meaning no selection, up to size minus one, and throws
        // IllegalArgumentException for any other value, so an out-of-range stored mode fails here.
        windowTitleCombo.setSelectedIndex(index);
    }

    /**
     * Returns false and writes nothing when the path is not an existing directory, which keeps the
     * dialog open. Otherwise it copies every widget back into settings, sets applied and returns
     * true.
     */
    boolean saveSettings() {
        // Snapshot options: path + format + quality
        String path = pathField.getText();

        // An empty field is checked as ".", the working directory, while the setter below receives
        // the field text as typed.
        if (path.equals("")) {
            path = ".";
        }

        File dir = new File(path);

        // isDirectory is false both for a path that does not exist and for one naming a regular
        // file.
        if (!dir.isDirectory()) {
            JOptionPane.showMessageDialog(this, "Invalid directory");
            return false;
        }

        settings.setSnapshotPath(pathField.getText());

        // If neither radio is selected, the stored format is left as it was.
        if (pngRadio.isSelected())
        {
            settings.setSnapFormat(1);
        } else if (jpegRadio.isSelected()) {
            settings.setSnapFormat(0);
        }

        // Quality is saved even when PNG is chosen and the slider is disabled.
        settings.setSnapQuality(qualitySlider.getValue());

        // settings: icon, transparency
        settings.setIconMode(iconCheck.isSelected());
        settings.setTransparentMode(transparentCheck.isSelected());

        settings.setStoredRoamVideo(mouseMovementRadio.isSelected());
        settings.setStoredFullScreen(fullScreenCheck.isSelected());

        settings.setShowUserInfo(showUserNumbersCheck.isSelected());

        settings.setPassThrough(keyboardCheck.isSelected());

        // save window title behavior
        settings.setWindowTitleMode(windowTitleCombo.getSelectedIndex());

        // Writes the flags back as 1 or 0 into selectionData, the array obtained from
        // getButtonVisibles; no setter is called for it. Example: flags {true, false, true} become
        // bytes {1, 0, 1}.
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i]) {
                selectionData[i] = (byte) 1;
            } else {
                selectionData[i] = (byte) 0;
            }
        }

        applied = true;
        return true;
    }

    public boolean isApplied() {
        return applied;
    }

    /**
     * Creates the widgets with English default texts and wires each listener. Several texts and
     * models set here are later replaced by the constructor, loadSettings or updateBorderTitle.
     * formatGroup is not created here: its field initializer runs before the constructor body, so
     * it already exists when the radios are added to it.
     */
    private void initComponents() {
        scrollGroup = new javax.swing.ButtonGroup();
        listScroll = new javax.swing.JScrollPane();
        deviceList = new javax.swing.JList<Object>();
        contentPanel = new javax.swing.JPanel();
        stylePanel = new javax.swing.JPanel();
        iconCheck = new javax.swing.JCheckBox();
        transparentCheck = new javax.swing.JCheckBox();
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
        screenPanel = new javax.swing.JPanel();
        fullScreenCheck = new javax.swing.JCheckBox();
        scrollingPanel = new javax.swing.JPanel();
        mouseMovementRadio = new javax.swing.JRadioButton();
        scrollBarRadio = new javax.swing.JRadioButton();
        keyboardPanel = new javax.swing.JPanel();
        keyboardCheck = new javax.swing.JCheckBox();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        windowTitlePanel = new javax.swing.JPanel();
        windowTitleCombo = new javax.swing.JComboBox<Object>();

        // Closing the window disposes the dialog without calling saveSettings, so applied stays
        // false just as it does with Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Control Panel");
        listScroll.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Control Panel"));
        // This model is only in place until loadSettings calls setListData with the filtered
        // toolbar buttons.
        deviceList.setModel(new DevicePlaceholderModel(this));

        listScroll.setViewportView(deviceList);

        stylePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Control Panel Style"));
        iconCheck.setText("Icon");

        transparentCheck.setText("Transparent");

        a.a.a.e stylePanelLayout = new a.a.a.e(stylePanel);

        stylePanel.setLayout(stylePanelLayout);
        stylePanelLayout.a(stylePanelLayout.a(1).a(2, stylePanelLayout.d().b(14, 14, 14).a(transparentCheck, -1, -1, 32767).b(18, 18, 18).a(iconCheck, -2, 161, -2).b(19, 19, 19)));
        stylePanelLayout.b(stylePanelLayout.a(1).a(stylePanelLayout.a(3).a(iconCheck).a(transparentCheck)));

        userInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "User Info"));
        showUserNumbersCheck.setText("Show User Numbers");

        a.a.a.e userInfoPanelLayout = new a.a.a.e(userInfoPanel);

        userInfoPanel.setLayout(userInfoPanelLayout);
        userInfoPanelLayout.a(userInfoPanelLayout.a(1).a(userInfoPanelLayout.d().b(18, 18, 18).a(showUserNumbersCheck, -2, 311, -2).c(-1, 32767)));
        userInfoPanelLayout.b(userInfoPanelLayout.a(1).a(showUserNumbersCheck));

        snapshotPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Snapshot"));
        pathLabel.setText("Path:");

        // This sample text is overwritten by loadSettings with the stored snapshot path.
        pathField.setText("jTextField1");

        browseButton.setText("Browse");
        browseButton.addActionListener(new BrowseActionListener(this));

        formatPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Format"));
        // The group keeps PNG and JPEG mutually exclusive, and both radios report their changes to
        // onFormatChanged.
        formatGroup.add(pngRadio);
        pngRadio.setText("PNG");
        pngRadio.addChangeListener(new PngChangeListener(this));

        formatGroup.add(jpegRadio);
        jpegRadio.setText("JPEG");
        jpegRadio.addChangeListener(new JpegChangeListener(this));

        a.a.a.e formatPanelLayout = new a.a.a.e(formatPanel);

        formatPanel.setLayout(formatPanelLayout);
        formatPanelLayout.a(formatPanelLayout.a(1).a(formatPanelLayout.d().f().a(formatPanelLayout.a(1).a(pngRadio).a(jpegRadio)).c(14, 32767)));
        formatPanelLayout.b(formatPanelLayout.a(1).a(formatPanelLayout.d().f().a(pngRadio).f(0).a(jpegRadio).c(-1, 32767)));

        qualityPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "JPEG Quality "));
        // The range becomes 20..100 with the JSlider default maximum; 75 is only the value shown
        // before loadSettings applies the stored quality.
        qualitySlider.setMinimum(20);
        qualitySlider.setValue(75);
        qualitySlider.addChangeListener(new QualitySliderListener(this));

        lowestLabel.setText("Lowest");

        highestLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        highestLabel.setText("Highest");

        qualityValueLabel.setText("75");

        a.a.a.e qualityPanelLayout = new a.a.a.e(qualityPanel);

        qualityPanel.setLayout(qualityPanelLayout);
        qualityPanelLayout.a(qualityPanelLayout.a(1).a(2, qualityPanelLayout.d().a(qualityPanelLayout.a(2).a(1, qualitySlider, -1, 235, 32767).a(1, qualityPanelLayout.d().b(72, 72, 72).a(qualityValueLabel).b(0, 0, 32767)).a(1, qualityPanelLayout.d().b(16, 16, 16).a(lowestLabel, -2, 102, -2).b(18, 18, 18).a(highestLabel, -1, -1, 32767))).f()));
        qualityPanelLayout.b(qualityPanelLayout.a(1).a(qualityPanelLayout.d().a(qualityValueLabel).f(0).a(qualitySlider, -2, 19, -2).f(1).a(qualityPanelLayout.a(3).a(lowestLabel).a(highestLabel)).c(-1, 32767)));

        a.a.a.e snapshotPanelLayout = new a.a.a.e(snapshotPanel);

        snapshotPanel.setLayout(snapshotPanelLayout);
        snapshotPanelLayout.a(snapshotPanelLayout.a(1).a(snapshotPanelLayout.d().f().a(snapshotPanelLayout.a(1).a(snapshotPanelLayout.d().a(formatPanel, -2, -1, -2).f(1).a(qualityPanel, -1, -1, 32767)).a(snapshotPanelLayout.d().a(pathLabel, -1, -1, 32767).f(1).a(pathField, -2, 190, -2).b(18, 18, 18).a(browseButton))).f()));
        snapshotPanelLayout.b(snapshotPanelLayout.a(1).a(snapshotPanelLayout.d().a(snapshotPanelLayout.a(3).a(pathField, -2, -1, -2).a(browseButton).a(pathLabel)).f(0).a(snapshotPanelLayout.a(1, false).a(formatPanel, -1, -1, 32767).a(qualityPanel, -1, -1, 32767)).c(-1, 32767)));

        screenPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Screen Options"));
        fullScreenCheck.setText("Full Screen Mode");

        a.a.a.e screenPanelLayout = new a.a.a.e(screenPanel);

        screenPanel.setLayout(screenPanelLayout);
        screenPanelLayout.a(screenPanelLayout.a(1).a(screenPanelLayout.d().b(15, 15, 15).a(fullScreenCheck, -2, 291, -2).c(-1, 32767)));
        screenPanelLayout.b(screenPanelLayout.a(1).a(screenPanelLayout.d().a(fullScreenCheck).c(-1, 32767)));

        scrollingPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Scrolling Method"));
        // The group keeps the two scrolling radios exclusive; loadSettings selects exactly one of
        // them from isStoredRoamVideo.
        scrollGroup.add(mouseMovementRadio);
        mouseMovementRadio.setText("Mouse Movement");
        scrollGroup.add(scrollBarRadio);
        scrollBarRadio.setText("Scroll Bar");

        a.a.a.e scrollingPanelLayout = new a.a.a.e(scrollingPanel);

        scrollingPanel.setLayout(scrollingPanelLayout);
        scrollingPanelLayout.a(scrollingPanelLayout.a(1).a(scrollingPanelLayout.d().b(15, 15, 15).a(mouseMovementRadio, -2, 169, -2).f(1).a(scrollBarRadio, -2, 160, -2).c(-1, 32767)));
        scrollingPanelLayout.b(scrollingPanelLayout.a(1).a(scrollingPanelLayout.a(3).a(mouseMovementRadio).a(scrollBarRadio)));

        keyboardPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Keyboard Pass Through"));
        keyboardCheck.setText("Enable");
        // The checkbox state is what saveSettings stores as pass-through; this listener only
        // forwards the action.
        keyboardCheck.addActionListener(new KeyPassThroughListener(this));

        a.a.a.e keyboardPanelLayout = new a.a.a.e(keyboardPanel);

        keyboardPanel.setLayout(keyboardPanelLayout);
        keyboardPanelLayout.a(keyboardPanelLayout.a(1).a(keyboardPanelLayout.d().b(14, 14, 14).a(keyboardCheck, -2, 304, -2).c(-1, 32767)));
        keyboardPanelLayout.b(keyboardPanelLayout.a(1).a(keyboardCheck));

        okButton.setText("OK");
        okButton.addActionListener(new OkActionListener(this));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new CancelActionListener(this));

        windowTitlePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Window Title"));
        // This is the default four-entry title list; loadSettings swaps in a three-entry list when
        // the server has capability 2023.
        windowTitleCombo.setModel(new DefaultComboBoxModel<Object>(new String[]{"Port Name", "Port Name/Resolution/Frame Rate/Bandwidth", "Device Name (IP)/Port Name", "Device Name (IP)/Port Name/Resolution/Frame Rate/Bandwidth"}));

        a.a.a.e windowTitlePanelLayout = new a.a.a.e(windowTitlePanel);

        windowTitlePanel.setLayout(windowTitlePanelLayout);
        windowTitlePanelLayout.a(windowTitlePanelLayout.a(1).a(windowTitlePanelLayout.d().f().a(windowTitleCombo, 0, -1, 32767).f()));
        windowTitlePanelLayout.b(windowTitlePanelLayout.a(1).a(windowTitlePanelLayout.d().a(windowTitleCombo, -2, -1, -2).b(0, 11, 32767)));

        a.a.a.e contentPanelLayout = new a.a.a.e(contentPanel);

        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.a(contentPanelLayout.a(1).a(contentPanelLayout.d().f().a(contentPanelLayout.a(1).a(keyboardPanel, -1, -1, 32767).a(screenPanel, -1, -1, 32767).a(stylePanel, -1, -1, 32767).a(scrollingPanel, -1, -1, 32767).a(userInfoPanel, -1, -1, 32767).a(snapshotPanel, -1, -1, 32767).a(contentPanelLayout.d().a(okButton, -2, 113, -2).b(47, 47, 47).a(cancelButton, -2, 102, -2)).a(2, windowTitlePanel, -1, -1, 32767)).f()));
        contentPanelLayout.b(contentPanelLayout.a(1).a(2, contentPanelLayout.d().a(stylePanel, -2, -1, -2).f(0).a(screenPanel, -2, -1, -2).f(0).a(scrollingPanel, -2, -1, -2).f(1).a(userInfoPanel, -2, -1, -2).f(0).a(snapshotPanel, -2, -1, -2).f(0).a(keyboardPanel, -2, -1, -2).f(0).a(windowTitlePanel, -2, -1, -2).c(0, -1, 32767).a(contentPanelLayout.a(3).a(okButton).a(cancelButton)).f()));

        a.a.a.e layout = new a.a.a.e(getContentPane());
        getContentPane().setLayout(layout);
        layout.a(layout.a(1).a(layout.d().f().a(listScroll, -2, 253, -2).f(0).a(contentPanel, -1, -1, 32767).f()));
        layout.b(layout.a(1).a(layout.d().f().a(layout.a(1, false).a(contentPanel, -1, -1, 32767).a(listScroll)).c(-1, 32767)));

        // pack sizes the dialog from its preferred sizes before the constructor positions it.
        pack();
    }

    /**
     * Mirrors the slider value in the label on every change, including changes made by setValue in
     * loadSettings.
     */
    void onQualityChanged(ChangeEvent evt) {
        qualityValueLabel.setText("" + qualitySlider.getValue());
    }

    /**
     * The dialog is disposed only when saveSettings succeeds; after an invalid directory the
     * message is shown and the dialog stays open with the user's edits intact.
     */
    void onOk(ActionEvent evt) {
        if (saveSettings()) {
            this.dispose();
        }
    }

    void onCancel(ActionEvent evt) {
        this.dispose();
    }

    /**
     * ChangeEvents on buttons also fire for rollover and press state, so this rereads the current
     * selection instead of using the event: the slider is enabled unless PNG is selected.
     */
    void onFormatChanged(ChangeEvent evt) {
        boolean value = true;

        if (pngRadio.isSelected()) {
            value = false;
        }

        qualitySlider.setEnabled(value);
    }

    /**
     * Starts the chooser at the saved snapshot path, not at the text now in the field, and allows
     * only directories to be picked; cancelling leaves the field unchanged.
     */
    final void onBrowse(ActionEvent event) {
        JFileChooser chooser = new JFileChooser();

        chooser.setCurrentDirectory(new File(settings.getSnapshotPath()));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            pathField.setText(chooser.getSelectedFile().getPath());
        }
    }

    final void onKeyPassThroughToggled(ActionEvent e) {

    }

    // Variables declaration - do not modify
    private javax.swing.ButtonGroup formatGroup = new javax.swing.ButtonGroup();
    private javax.swing.JButton browseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel contentPanel;
    private javax.swing.ButtonGroup scrollGroup;
    private javax.swing.JList<Object> deviceList;
    private javax.swing.JComboBox<Object> windowTitleCombo;
    private javax.swing.JCheckBox fullScreenCheck;
    private javax.swing.JPanel formatPanel;
    private javax.swing.JCheckBox iconCheck;
    private javax.swing.JCheckBox keyboardCheck;
    private javax.swing.JRadioButton jpegRadio;
    private javax.swing.JScrollPane listScroll;
    private javax.swing.JLabel lowestLabel;
    private javax.swing.JPanel keyboardPanel;
    private javax.swing.JRadioButton mouseMovementRadio;
    private javax.swing.JCheckBox showUserNumbersCheck;
    private javax.swing.JTextField pathField;
    private javax.swing.JPanel windowTitlePanel;
    private javax.swing.JLabel pathLabel;
    private javax.swing.JRadioButton pngRadio;
    private javax.swing.JPanel qualityPanel;
    private javax.swing.JLabel qualityValueLabel;
    private javax.swing.JSlider qualitySlider;
    private javax.swing.JRadioButton scrollBarRadio;
    private javax.swing.JPanel screenPanel;
    private javax.swing.JPanel scrollingPanel;
    private javax.swing.JPanel userInfoPanel;
    private javax.swing.JCheckBox transparentCheck;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel highestLabel;
    private javax.swing.JPanel stylePanel;
    private javax.swing.JPanel snapshotPanel;
    // End of variables declaration
}
