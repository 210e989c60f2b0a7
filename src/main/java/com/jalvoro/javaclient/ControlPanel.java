package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

// The video settings dialog for products without feature 2018: one page,
// no advanced mode, no OSD transparency and no colour depth.
public class ControlPanel extends JDialog {
	ClientSettings config;
	CurvePanel preview;
	int[][][] presets;
	private ColorAdjustable colorAdjuster = null;
	private ViewerWindow mainWindow;

	boolean accepted;
	boolean initialized = false;
	private boolean updatingSliders = false;

	int frameSteps[] = { 1, 2, 3, 4, 8, 12, 16, 20, 24, 28, 32 };

	String[] bandNames = { "56K Modem", "512K ADSL", "10M Ethernet",
			"100M Ethernet", "1G Ethernet" };

	private JPanel mainPanel;
	private JPanel screenPositionPanel;
	private JPanel qualityPanel;
	private JPanel tolerancePanel;
	private JPanel rgbPanel;
	private JPanel gammaPanel;
	private JPanel previewPanel;
	private JButton autoSyncButton;
	private JButton upButton;
	private JButton leftButton;
	private JButton rightButton;
	private JButton downButton;
	private ButtonGroup presetGroup;
	private JRadioButton presetRadio;
	private JRadioButton customRadio;
	private JSlider performanceSlider;
	private JLabel bandLabel;
	private JSlider qualitySlider;
	private JSlider toleranceSlider;
	private JCheckBox refreshBox;
	private JTextField refreshField;
	private JSlider redGainSlider;
	private JSlider greenGainSlider;
	private JSlider blueGainSlider;
	private JCheckBox grayscaleBox;
	private JButton rgbResetButton;
	private JComboBox<String> presetCombo;
	private JComboBox<String> userdefCombo;
	private JButton saveAsButton;
	private JButton gammaResetButton;
	private JButton okButton;
	private JButton cancelButton;

	public ControlPanel(ViewerWindow mainWindow, ClientSettings settings,
			ColorAdjustable colorAdjuster) {
		super(mainWindow, "Video Settings", true);

		this.colorAdjuster = colorAdjuster;
		this.mainWindow = mainWindow;
		this.config = settings;

		initComponents();

		if (Localizer.getInstance().getLanguage() != 3)
			AppContext.getInstance().getStore().refresh(this);

		if (mainWindow.getConnectionInfo().getFeatures().isFeatureEnabled(2021)) {
			autoSyncButton.setEnabled(false);
			upButton.setEnabled(false);
			leftButton.setEnabled(false);
			downButton.setEnabled(false);
			rightButton.setEnabled(false);
		}

		if (mainWindow.getVirtualMedia().status != 0)
			grayscaleBox.setVisible(false);

		loadSettings();

		presets = config.getPointTable();
		preview = new CurvePanel();
		preview.setListener(colorAdjuster);
		preview.setRange(256, 256);
		preview.drawGrid();
		preview.redraw();
		preview.setMaxLevel(255);
		previewPanel.add(preview);
		presetCombo.setSelectedIndex(config.getCurveIndex());
		preview.setPoints(0, presets[config.getCurveIndex()]);

		AppUtils.bindEscapeToButton(getRootPane(), okButton, cancelButton);

		// closing goes through OK or Cancel (Escape), which restore the preview
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(645, 575);
		setResizable(false);
		setLocationRelativeTo(mainWindow);

		accepted = false;
		initialized = true;
	}

	private void initComponents() {
		mainPanel = new JPanel(null);
		screenPositionPanel = new JPanel(null);
		qualityPanel = new JPanel(null);
		tolerancePanel = new JPanel(null);
		rgbPanel = new JPanel(null);
		gammaPanel = new JPanel(null);
		previewPanel = new JPanel();
		autoSyncButton = new JButton("Auto Sync");
		upButton = new JButton();
		leftButton = new JButton();
		rightButton = new JButton();
		downButton = new JButton();
		presetGroup = new ButtonGroup();
		presetRadio = new JRadioButton("Preset");
		customRadio = new JRadioButton("Custom");
		performanceSlider = new JSlider(0, 4, 0);
		bandLabel = new JLabel("< Network Band >", SwingConstants.CENTER);
		qualitySlider = new JSlider(25, 95, 25);
		toleranceSlider = new JSlider(0, 10, 0);
		refreshBox = new JCheckBox("Enable Refresh");
		refreshField = new JTextField();
		redGainSlider = new JSlider(-128, 128, 0);
		greenGainSlider = new JSlider(-128, 128, 0);
		blueGainSlider = new JSlider(-128, 128, 0);
		grayscaleBox = new JCheckBox("Set To Grayscale");
		rgbResetButton = new JButton("Reset");
		presetCombo = new JComboBox<String>();
		userdefCombo = new JComboBox<String>();
		saveAsButton = new JButton("Save As");
		gammaResetButton = new JButton("Reset");
		okButton = new JButton("OK");
		cancelButton = new JButton("Cancel");

		getContentPane().setLayout(
				new BoxLayout(getContentPane(), BoxLayout.LINE_AXIS));

		// screen position
		addTo(mainPanel, autoSyncButton, 40, 60, 98, 23);
		autoSyncButton.addActionListener(new ControlPanelAutoSyncListener(this));
		upButton.setIcon(new ImageIcon(getClass().getResource("/res/UpArrow.jpg")));
		upButton.addActionListener(new ControlPanelUpListener(this));
		leftButton.setIcon(new ImageIcon(getClass().getResource("/res/LeftArrow.jpg")));
		leftButton.addActionListener(new ControlPanelLeftListener(this));
		rightButton.setIcon(new ImageIcon(getClass().getResource("/res/RightArrow.jpg")));
		rightButton.addActionListener(new ControlPanelRightListener(this));
		downButton.setIcon(new ImageIcon(getClass().getResource("/res/DownArrow.jpg")));
		downButton.addActionListener(new ControlPanelDownListener(this));
		addTo(screenPositionPanel, upButton, 40, 10, 20, 20);
		addTo(screenPositionPanel, leftButton, 10, 40, 20, 20);
		addTo(screenPositionPanel, rightButton, 70, 40, 20, 20);
		addTo(screenPositionPanel, downButton, 40, 70, 20, 20);
		addTo(mainPanel, screenPositionPanel, 190, 10, 110, 100);

		// network band presets
		presetGroup.add(presetRadio);
		presetGroup.add(customRadio);
		presetRadio.addActionListener(new ControlPanelPresetListener(this));
		addTo(mainPanel, presetRadio, 10, 100, 70, 23);
		addTo(mainPanel, customRadio, 80, 100, 80, 23);
		addTo(mainPanel, new JLabel("< Video Quality >", SwingConstants.CENTER), 140, 120, 110, 14);
		addTo(mainPanel, new JLabel("Fair"), 100, 130, 30, 14);
		addTo(mainPanel, new JLabel("Excellent"), 250, 130, 60, 14);
		addTo(mainPanel, new JLabel("Performance:"), 20, 150, 80, 14);
		performanceSlider.setMajorTickSpacing(1);
		performanceSlider.setSnapToTicks(true);
		performanceSlider.addChangeListener(new ControlPanelPerformanceListener(this));
		addTo(mainPanel, performanceSlider, 100, 143, 190, 20);
		addTo(mainPanel, new JLabel("Low"), 100, 170, 30, 14);
		addTo(mainPanel, bandLabel, 140, 170, 110, 14);
		addTo(mainPanel, new JLabel("High"), 260, 170, 30, 14);

		// quality, tolerance and refresh
		qualityPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "Video Quality"));
		qualitySlider.setMajorTickSpacing(10);
		qualitySlider.setMinorTickSpacing(5);
		qualitySlider.setSnapToTicks(true);
		qualitySlider.addChangeListener(new ControlPanelQualityListener(this));
		addTo(qualityPanel, new JLabel("Min"), 20, 20, 40, 14);
		addTo(qualityPanel, new JLabel("Max", SwingConstants.TRAILING), 240, 20, 40, 14);
		addTo(qualityPanel, qualitySlider, 15, 36, 270, 20);
		addTo(mainPanel, qualityPanel, 10, 195, 300, 65);

		tolerancePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "Tolerance"));
		toleranceSlider.setMajorTickSpacing(1);
		toleranceSlider.setSnapToTicks(true);
		toleranceSlider.addChangeListener(new ControlPanelToleranceListener(this));
		addTo(tolerancePanel, new JLabel("Low"), 20, 20, 40, 14);
		addTo(tolerancePanel, new JLabel("High", SwingConstants.TRAILING), 240, 20, 40, 14);
		addTo(tolerancePanel, toleranceSlider, 15, 36, 270, 20);
		addTo(mainPanel, tolerancePanel, 10, 265, 300, 65);

		refreshBox.addItemListener(new ControlPanelRefreshListener(this));
		addTo(mainPanel, refreshBox, 15, 340, 120, 20);
		addTo(mainPanel, new JLabel("Refresh every"), 140, 340, 85, 20);
		addTo(mainPanel, refreshField, 225, 340, 22, 20);
		addTo(mainPanel, new JLabel("seconds"), 252, 340, 55, 20);

		// RGB gain
		rgbPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "RGB"));
		JSlider[] gainSliders = { redGainSlider, greenGainSlider, blueGainSlider };
		String[] gainNames = { "Red Gain:", "Green Gain:", "Blue Gain:" };
		for (int i = 0; i < gainSliders.length; i++) {
			gainSliders[i].setMajorTickSpacing(64);
			gainSliders[i].setMinorTickSpacing(32);
			gainSliders[i].setPaintTicks(true);
			gainSliders[i].setSnapToTicks(true);
			addTo(rgbPanel, new JLabel(gainNames[i]), 15, 25 + i * 35, 75, 14);
			addTo(rgbPanel, gainSliders[i], 90, 20 + i * 35, 195, 30);
		}
		redGainSlider.addMouseListener(new ControlPanelRedGainAdapter(this));
		greenGainSlider.addMouseListener(new ControlPanelGreenGainAdapter(this));
		blueGainSlider.addMouseListener(new ControlPanelBlueGainAdapter(this));
		grayscaleBox.addItemListener(new ControlPanelGrayscaleListener(this));
		addTo(rgbPanel, grayscaleBox, 15, 125, 150, 23);
		rgbResetButton.addActionListener(new ControlPanelRgbResetListener(this));
		addTo(rgbPanel, rgbResetButton, 205, 125, 80, 23);
		addTo(mainPanel, rgbPanel, 330, 10, 300, 160);

		// gamma curve
		gammaPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "Gamma"));
		presetCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Default",
				"Preset 1", "Preset 2", "Preset 3", "Preset 4", "Preset 5",
				"Preset 6", "Preset 7", "Preset 8", "Preset 9", "Preset 10",
				"Userdef 1", "Userdef 2", "Userdef 3", "Userdef 4", "Userset" }));
		presetCombo.addItemListener(new ControlPanelPresetComboListener(this));
		addTo(gammaPanel, presetCombo, 15, 20, 145, 22);
		previewPanel.setLayout(new BoxLayout(previewPanel, BoxLayout.LINE_AXIS));
		addTo(gammaPanel, previewPanel, 15, 47, 270, 268);
		userdefCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Userdef 1",
				"Userdef 2", "Userdef 3", "Userdef 4" }));
		addTo(gammaPanel, userdefCombo, 15, 320, 90, 22);
		saveAsButton.addActionListener(new ControlPanelSaveAsListener(this));
		addTo(gammaPanel, saveAsButton, 110, 320, 85, 23);
		gammaResetButton.addActionListener(new ControlPanelGammaResetListener(this));
		addTo(gammaPanel, gammaResetButton, 200, 320, 85, 23);
		addTo(mainPanel, gammaPanel, 330, 180, 300, 355);

		okButton.addActionListener(new ControlPanelOkListener(this));
		addTo(mainPanel, okButton, 120, 505, 85, 23);
		cancelButton.addActionListener(new ControlPanelCancelListener(this));
		addTo(mainPanel, cancelButton, 215, 505, 85, 23);

		getContentPane().add(mainPanel);
	}

	private static void addTo(JPanel panel, java.awt.Component c, int x, int y,
			int width, int height) {
		panel.add(c);
		c.setBounds(x, y, width, height);
	}

	private void loadSettings() {
		refreshField.setDocument(new FilteredDocument(2, 2));
		qualitySlider.setValue(config.getVideoQuality());
		toleranceSlider.setValue(findStepIndex(config.getVideoTolerance()));
		refreshBox.setSelected(config.getEnableRefresh());
		refreshField.setText("" + config.getRefreshInterval());
		refreshField.setEditable(refreshBox.isSelected());
		redGainSlider.setValue(config.getRedGain());
		greenGainSlider.setValue(config.getGreenGain());
		blueGainSlider.setValue(config.getBlueGain());
		grayscaleBox.setSelected(config.getGrayScale());
		performanceSlider.setValue(config.getNetworkType());
		if (performanceSlider.getValue() < bandNames.length)
			bandLabel.setText(bandNames[performanceSlider.getValue()]);
		if (config.getPresetEnable())
			presetRadio.setSelected(true);
		else
			customRadio.setSelected(true);
	}

	public int findStepIndex(int value) {
		for (int i = 0; i < frameSteps.length; i++)
			if (frameSteps[i] == value)
				return i;

		return 0;
	}

	// Updates the UI, doesn't write to the settings until user presses OK.
	void applyPreset(int presetID) {
		int[] res = new int[3];
		VideoSettingsDialog.fillPresetValues(presetID, res);

		updatingSliders = true;
		grayscaleBox.setSelected(res[0] == 1);
		qualitySlider.setValue(res[1]);
		toleranceSlider.setValue(findStepIndex(res[2]));
		updatingSliders = false;
	}

	private void selectCustom() {
		if (updatingSliders)
			return;

		customRadio.setSelected(true);
	}

	void notifyColorChanged() {
		if (colorAdjuster != null) {
			colorAdjuster.setLevels(redGainSlider.getValue(),
					greenGainSlider.getValue(), blueGainSlider.getValue());
			mainWindow.getFrameBuffer().refresh();
		}
	}

	public boolean isAccepted() {
		return accepted;
	}

	// rgb reset
	void handleRgbReset(ActionEvent evt) {
		redGainSlider.setValue(0);
		greenGainSlider.setValue(0);
		blueGainSlider.setValue(0);
		notifyColorChanged();
	}

	// save the edited curve into the chosen user slot
	void handleSaveAs(ActionEvent evt) {
		int userdestIndex = userdefCombo.getSelectedIndex() + 11;
		int[][] userCurve = preview.getModel().getPoints(0);
		for (int x = 0; x < userCurve.length; x++)
			for (int y = 0; y < userCurve[0].length; y++)
				presets[userdestIndex][x][y] = userCurve[x][y];
	}

	void handleAutoSync(ActionEvent evt) {
		mainWindow.showSyncDialog(this);
	}

	// gamma reset
	void handleGammaReset(ActionEvent evt) {
		preview.resetCurve();
	}

	// OK
	void handleOk(ActionEvent evt) {
		int refresh = 2;
		if (refreshBox.isSelected()) {
			if (refreshField.getText().length() == 0) {
				AppUtils.showMessage(this,
						"Please enter an integer between 1 and 99.",
						"Message",
						javax.swing.JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			refresh = Integer.parseInt(refreshField.getText());
		}

		if ((refresh <= 0) || (refresh > 99)) {
			AppUtils.showMessage(this,
					"Please enter an integer between 1 and 99.",
					"Message",
					javax.swing.JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		config.setEnableRefresh(refreshBox.isSelected());
		config.setRefreshInterval(refresh);
		config.setRedGain(redGainSlider.getValue());
		config.setGreenGain(greenGainSlider.getValue());
		config.setBlueGain(blueGainSlider.getValue());
		config.setGrayScale(grayscaleBox.isSelected());
		config.setNetworkType(performanceSlider.getValue());
		config.setPresetEnable(presetRadio.isSelected());
		config.setVideoQuality(qualitySlider.getValue());
		config.setVideoTolerance(frameSteps[toleranceSlider.getValue()]);

		// an edited curve becomes the "Userset" entry
		int selected = presetCombo.getSelectedIndex();
		boolean same = true;
		int[][] previewPoints = preview.getModel().getPoints(0);
		for (int x = 0; x < previewPoints.length; x++)
			for (int y = 0; y < previewPoints[0].length; y++)
				if (previewPoints[x][y] != presets[selected][x][y])
					same = false;
		if (!same) {
			selected = presets.length - 1;
			for (int x = 0; x < previewPoints.length; x++)
				System.arraycopy(previewPoints[x], 0, presets[selected][x], 0,
						previewPoints[x].length);
		}
		config.setPointTable(presets);
		config.setCurveIndex(selected);

		dispose();
		accepted = true;
	}

	// Cancel
	void handleCancel(ActionEvent evt) {
		preview.setPoints(0, config.getPointTable()[config.getCurveIndex()]);
		redGainSlider.setValue(config.getRedGain());
		greenGainSlider.setValue(config.getGreenGain());
		blueGainSlider.setValue(config.getBlueGain());
		notifyColorChanged();

		dispose();
		accepted = false;
	}

	void handleUp(ActionEvent evt) {
		mainWindow.scrollBy(0, -1);
	}

	void handleLeft(ActionEvent evt) {
		mainWindow.scrollBy(-1, 0);
	}

	void handleRight(ActionEvent evt) {
		mainWindow.scrollBy(1, 0);
	}

	void handleDown(ActionEvent evt) {
		mainWindow.scrollBy(0, 1);
	}

	// preset radio
	void handlePreset(ActionEvent evt) {
		applyPreset(performanceSlider.getValue());
	}

	// tolerance: switch to "Custom" once the user has finished moving the slider
	void handleToleranceChanged(ChangeEvent evt) {
		if (!toleranceSlider.getValueIsAdjusting())
			selectCustom();
	}

	// network band
	void handlePerformanceChanged(ChangeEvent evt) {
		// ignore changes made while the dialog is being built
		if (!initialized)
			return;

		if (!performanceSlider.getValueIsAdjusting()) {
			applyPreset(performanceSlider.getValue());
			presetRadio.setSelected(true);
		}

		if (performanceSlider.getValue() < bandNames.length)
			bandLabel.setText(bandNames[performanceSlider.getValue()]);
	}

	// quality: switch to "Custom" once the user has finished moving the slider
	void handleQualityChanged(ChangeEvent evt) {
		if (!qualitySlider.getValueIsAdjusting())
			selectCustom();
	}

	// grayscale
	void handleGrayscaleChanged(ItemEvent evt) {
		selectCustom();
	}

	// gamma preset
	void handlePresetComboChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED)
			preview.setPoints(0, presets[presetCombo.getSelectedIndex()]);
	}

	// enable refresh
	void handleRefreshChanged(ItemEvent evt) {
		refreshField.setEditable(refreshBox.isSelected());
	}

	void handleRedGainReleased(MouseEvent evt) {
		notifyColorChanged();
	}

	void handleGreenGainReleased(MouseEvent evt) {
		notifyColorChanged();
	}

	void handleBlueGainReleased(MouseEvent evt) {
		notifyColorChanged();
	}
}
