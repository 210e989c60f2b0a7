/*
 * Builds and drives a modal Swing dialog that edits video settings held in a ClientSettings
 * object: quality, tolerance, refresh, transparency, colour depth, RGB gains and a gamma curve.
 * The constructor builds every widget, hides panels the connection cannot use, copies the stored
 * values into the widgets and then starts in the collapsed layout. Listener classes route user
 * actions to the package-private handle methods. Most changes stay in the widgets and the
 * `presets` table until OK copies them into the settings. RGB gains are different: they go to the
 * colour adjuster as soon as a slider is released, so Cancel and window close reload the stored
 * gains to undo them.
 */
package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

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

import org.jdesktop.layout.GroupLayout;

/**
 * Every position in the main panel is absolute, so hiding or showing the advanced panels is done
 * by hand: `settingsPanel`, `rgbPanel` and `gammaPanel` are toggled and `buttonPanel` is moved
 * with setLocation.
 */
public class VideoSettingsDialog extends JDialog {
	/**
	 * Dialog sizes for the two layouts; handleAdvanced picks one pair each time it toggles.
	 */
	private int collapsedWidth, collapsedHeight, expandedWidth,
			expandedHeight;
	/**
	 * Starts false, but the constructor sets it to true just before calling handleAdvanced, so
	 * that first toggle leaves the dialog collapsed.
	 */
	private boolean expanded = false;

	ClientSettings config;
	CurvePanel preview;
	/**
	 * Working copy of the gamma curve tables, indexed like `presetCombo`; Save As writes into it,
	 * and OK hands it to the settings with setPointTable.
	 */
	int[][][] presets;
	private ColorAdjustable colorAdjuster = null;

	/**
	 * Read by the caller through isAccepted after the modal dialog returns; only handleOk sets it
	 * to true.
	 */
	boolean accepted;
	private AlphaImagePanel transparencyImage;

	/**
	 * Y position of `buttonPanel` in the expanded layout; the collapsed layout puts it higher by
	 * the height of `settingsPanel`.
	 */
	int advancedY;

	/**
	 * Maps the tolerance slider position (0 to 10, eleven positions) to the tolerance value that
	 * is stored; for example position 6 is stored as 16.
	 */
	int frameSteps[] = { 1, 2, 3, 4, 8, 12, 16, 20, 24, 28, 32 };

	/**
	 * Set by applyPreset while it moves sliders, so that selectCustom does not switch the radio to
	 * Custom because of a preset's own changes.
	 */
	private boolean updatingSliders = false;

	/**
	 * Indexed by the performance slider value (0 to 4), the same indexes that fillPresetValues
	 * handles.
	 */
	String[] bandNames = { "56K Modem", "512K ADSL", "10M Ethernet",
			"100M Ethernet", "1G Ethernet" };

	private JButton cancelButton;
	private JButton okButton;
	private JButton advancedButton;
	private JButton gammaResetButton;
	private JButton rgbResetButton;
	private JButton saveAsButton;
	private ButtonGroup presetGroup;
	private JComboBox presetCombo;
	private JComboBox userdefCombo;
	private JCheckBox autoBalanceBox;
	private JCheckBox colorDepthBox;
	private JCheckBox grayscaleBox;
	private JPanel previewPanel;
	private JCheckBox refreshBox;

	private JLabel qualityLabel;
	private JLabel greenGainLabel;
	private JLabel blueGainLabel;
	private JLabel performanceLabel;
	private JLabel colorDepthLowLabel;
	private JLabel colorDepthHighLabel;
	private JLabel toleranceHighLabel;
	private JLabel transparencyHighLabel;
	private JLabel excellentLabel;
	private JLabel fairLabel;
	private JLabel lowLabel;
	private JLabel redGainLabel;
	private JLabel highLabel;
	private JLabel qualityHeaderLabel;
	private JLabel minLabel;
	private JLabel maxLabel;
	private JLabel toleranceLabel;
	private JLabel toleranceLowLabel;
	private JLabel transparencyLowLabel;
	private JLabel refreshLabel;
	private JLabel secondsLabel;
	private JPanel screenPositionPanel;
	private JPanel gammaButtonsPanel;
	private JPanel qualityPanel;
	private JPanel mainPanel;
	private JPanel tolerancePanel;
	private JPanel refreshPanel;
	private JTextField refreshField;
	private JLabel bandLabel;
	private JButton autoSyncButton;
	private JButton downButton;
	private JButton leftButton;
	private JButton rightButton;
	private JButton upButton;
	private JPanel transparencyImagePanel;
	private JPanel gammaPanel;
	private JPanel rgbPanel;
	private JPanel transparencyGroupPanel;
	private JPanel colorDepthPanel;
	private JPanel settingsPanel;
	private JPanel buttonPanel;
	private JRadioButton customRadio;
	private JRadioButton presetRadio;
	private JSlider blueGainSlider;
	private JSlider colorDepthSlider;
	private JSlider toleranceSlider;
	private JSlider greenGainSlider;
	private JSlider qualitySlider;
	private JSlider redGainSlider;
	private JSlider transparencySlider;
	private JSlider performanceSlider;
	private ViewerWindow mainWindow;

	/**
	 * Stays false while the constructor loads values into the widgets, so handlePerformanceChanged
	 * ignores those programmatic changes and does not overwrite the loaded quality and tolerance
	 * with a preset.
	 */
	boolean initialized = false;

	/**
	 * The dialog is modal on the viewer window. The order of steps matters: widgets are built
	 * first, then parts are hidden based on what the connection supports, then stored values are
	 * loaded, then the curve preview is created, and last the dialog is collapsed.
	 */
	public VideoSettingsDialog(ViewerWindow mainWindow,
			ClientSettings settings, ColorAdjustable colorAdjuster) {
		super(mainWindow, "Video Settings", true);

		this.colorAdjuster = colorAdjuster;
		this.mainWindow = mainWindow;
		this.config = settings;

		// Every widget field is created here; all later steps assume they are not null.
		initComponents();

		if (Localizer.getInstance().getLanguage() != 3)
			AppContext.getInstance().getStore().refresh(this);

		collapsedWidth = 325;
		collapsedHeight = 275;
		expandedWidth = 640;
		expandedHeight = 635;

		// Without command 1006 the transparency group is hidden and the buttons move up 70 pixels
		// to close the gap; `transparencyImage` then stays null, which handleOk checks before
		// saving the level.
		if (!mainWindow.getCommandSender().isSupported(1006)) {
			transparencyGroupPanel.setVisible(false);
			buttonPanel.setLocation(buttonPanel.getX(),
					buttonPanel.getY() - 70);
		} else {
			// The preview image is the device logo, shown with alpha blending so that moving the
			// slider shows the chosen transparency.
			Image i = new ImageIcon(getClass().getResource(
					AppContext.getInstance().getDeviceTag().getLogoPath())).getImage();
			
			if(i!=null){
				this.transparencyImage = new AlphaImagePanel(i);
				Dimension d = new Dimension(i.getWidth(null) + 2, i
						.getHeight(null));
				this.transparencyImage.setSize(d);
				this.transparencyImage.setPreferredSize(d);
				transparencyImagePanel.add(transparencyImage);

				// `transparencyImage` is assigned before this setValue because the slider's change
				// listener calls handleTransparencyChanged, which uses it. A stored level of 3
				// gives res 7 and alpha 0.7.
				transparencySlider.setValue(config.getOsdTransLevel());
				int res = 10 - transparencySlider.getValue();
				this.transparencyImage.setAlpha(res / 10f);
			}
		}

		// Features 2015 and 2021 are checked on the connection's feature set; the first hides
		// colour depth, the second disables every screen position control and the auto balance
		// box.
		if (mainWindow.getConnectionInfo().getFeatures().isFeatureEnabled(2015)) {
			colorDepthPanel.setVisible(false);
		}

		if (mainWindow.getConnectionInfo().getFeatures().isFeatureEnabled(2021)) {
			autoSyncButton.setEnabled(false);
			upButton.setEnabled(false);
			leftButton.setEnabled(false);
			downButton.setEnabled(false);
			rightButton.setEnabled(false);
			autoBalanceBox.setEnabled(false);
		}

		// Hidden in all cases; its state is still loaded and saved.
		autoBalanceBox.setVisible(false);

		// Must run before initPreview and before `initialized` is set, so the listeners fired by
		// these setValue calls do not apply presets.
		loadSettings();

		initPreview(colorAdjuster);
		
		AppUtils.bindEscapeToButton(getRootPane(), okButton, cancelButton);

		setSize(collapsedWidth, collapsedHeight);
		setResizable(false);
		setLocationRelativeTo(this.mainWindow);

		accepted = false;

		// The grayscale option is hidden whenever the virtual media status is not 0.
		if (mainWindow.getVirtualMedia().status != 0)
			this.grayscaleBox.setVisible(false);

		// these components only appear when advanced mode is on
		this.settingsPanel.setVisible(false);
		// With the default button bounds at y 560, advancedY is 570 and the collapsed position is
		// 570 - 370 = 200; when the transparency group is hidden, the start is 490, giving 500 and
		// 130.
		advancedY = buttonPanel.getY() + 10;
		buttonPanel.setLocation(buttonPanel.getX(), this.advancedY
				- settingsPanel.getHeight());

		// Shows the band name for the loaded performance value; values of 5 or more leave the
		// label empty.
		String bandLabelTxt = "";
		if (performanceSlider.getValue() < bandNames.length)
			bandLabelTxt = bandNames[performanceSlider.getValue()];

		bandLabel.setText(bandLabelTxt);

		// `expanded` is forced to true so that the toggle in handleAdvanced sets it to false,
		// resizes to the collapsed size and sets the button text to the Advanced form.
		initialized = true;
		expanded = true;
		handleAdvanced(null);
	}

	/**
	 * Creates all widgets, sets their ranges and texts, attaches a listener object for each user
	 * action, and places them. In the GroupLayout calls, -1 and -2 are the default-size and
	 * preferred-size markers, and 32767 as a maximum lets a part stretch.
	 */
	private void initComponents() {
		presetGroup = new ButtonGroup();
		mainPanel = new JPanel();
		autoSyncButton = new JButton();
		screenPositionPanel = new JPanel();
		upButton = new JButton();
		downButton = new JButton();
		rightButton = new JButton();
		leftButton = new JButton();
		presetRadio = new JRadioButton();
		customRadio = new JRadioButton();
		performanceLabel = new JLabel();
		excellentLabel = new JLabel();
		fairLabel = new JLabel();
		performanceSlider = new JSlider();
		settingsPanel = new JPanel();
		qualityPanel = new JPanel();
		qualityLabel = new JLabel();
		minLabel = new JLabel();
		qualitySlider = new JSlider();
		maxLabel = new JLabel();
		refreshPanel = new JPanel();
		refreshBox = new JCheckBox();
		refreshLabel = new JLabel();
		refreshField = new JTextField();
		secondsLabel = new JLabel();
		transparencyGroupPanel = new JPanel();
		transparencySlider = new JSlider();
		transparencyLowLabel = new JLabel();
		transparencyHighLabel = new JLabel();
		transparencyImagePanel = new JPanel();
		colorDepthPanel = new JPanel();
		colorDepthBox = new JCheckBox();
		colorDepthSlider = new JSlider();
		colorDepthLowLabel = new JLabel();
		colorDepthHighLabel = new JLabel();
		tolerancePanel = new JPanel();
		toleranceLabel = new JLabel();
		toleranceSlider = new JSlider();
		toleranceHighLabel = new JLabel();
		autoBalanceBox = new JCheckBox();
		toleranceLowLabel = new JLabel();
		rgbPanel = new JPanel();
		redGainLabel = new JLabel();
		greenGainLabel = new JLabel();
		blueGainLabel = new JLabel();
		redGainSlider = new JSlider();
		greenGainSlider = new JSlider();
		blueGainSlider = new JSlider();
		grayscaleBox = new JCheckBox();
		rgbResetButton = new JButton();
		gammaPanel = new JPanel();
		presetCombo = new JComboBox<String>();
		previewPanel = new JPanel();
		gammaButtonsPanel = new JPanel();
		userdefCombo = new JComboBox<String>();
		saveAsButton = new JButton();
		gammaResetButton = new JButton();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		advancedButton = new JButton();
		lowLabel = new JLabel();
		highLabel = new JLabel();
		qualityHeaderLabel = new JLabel();
		bandLabel = new JLabel();

		// Closing the window goes through handleWindowClosing, which undoes preview changes the
		// same way Cancel does.
		addWindowListener(new VideoSettingsDialogWindowCloseAdapter(this));
		getContentPane().setLayout(
				new BoxLayout(getContentPane(), BoxLayout.LINE_AXIS));

		// Null layout: each child below needs setBounds, or it has zero size and stays invisible.
		mainPanel.setLayout(null);

		autoSyncButton.setText("Auto Sync");
		autoSyncButton.addActionListener(new VideoSettingsAutoSyncListener(this));
		mainPanel.add(autoSyncButton);
		autoSyncButton.setBounds(40, 60, 98, 23);

		screenPositionPanel
				.setBorder(BorderFactory.createTitledBorder(BorderFactory
						.createEtchedBorder(), "Screen Position"));

		upButton.setIcon(new ImageIcon(getClass().getResource(
				"/res/UpArrow.jpg")));
		upButton.addActionListener(new VideoSettingsUpListener(this));

		leftButton.setIcon(new ImageIcon(getClass().getResource(
				"/res/LeftArrow.jpg")));
		leftButton.addActionListener(new VideoSettingsLeftListener(this));

		rightButton.setIcon(new ImageIcon(getClass().getResource(
				"/res/RightArrow.jpg")));
		rightButton.addActionListener(new VideoSettingsRightListener(this));

		downButton.setIcon(new ImageIcon(getClass().getResource(
				"/res/DownArrow.jpg")));
		downButton.addActionListener(new VideoSettingsDownListener(this));

		// Places the four arrow buttons in a cross: up on top, left and right side by side, down
		// below.
		GroupLayout scpLayout = new GroupLayout(screenPositionPanel);
		screenPositionPanel.setLayout(scpLayout);
		scpLayout.setHorizontalGroup(scpLayout.createParallelGroup(1)
				.add(2, scpLayout.createSequentialGroup()
						.addContainerGap(21, 32767)
						.add(scpLayout.createParallelGroup(1)
								.add(scpLayout.createSequentialGroup()
										.add(18, 18, 18)
										.add(upButton, -2, 20, -2))
								.add(scpLayout.createSequentialGroup()
										.add(leftButton, -2, 20, -2)
										.add(18, 18, 18)
										.add(rightButton, -2, 20, -2))
								.add(scpLayout.createSequentialGroup()
										.add(19, 19, 19)
										.add(downButton, -2, 20, -2)))
						.add(19, 19, 19)));
		scpLayout.setVerticalGroup(scpLayout.createParallelGroup(1)
				.add(scpLayout.createSequentialGroup()
						.add(upButton, -2, 20, -2)
						.addPreferredGap(0, -1, 32767)
						.add(scpLayout.createParallelGroup(1)
								.add(rightButton, -2, 20, -2)
								.add(leftButton, -2, 20, -2))
						.addPreferredGap(0)
						.add(downButton)
						.add(38, 38, 38)));

		mainPanel.add(screenPositionPanel);
		screenPositionPanel.setBounds(190, 10, 110, 110);

		presetGroup.add(presetRadio);
		presetRadio.setText("Preset");
		presetRadio.addActionListener(new VideoSettingsPresetListener(this));
		mainPanel.add(presetRadio);
		presetRadio.setBounds(10, 100, 70, 23);

		presetGroup.add(customRadio);
		customRadio.setText("Custom");
		mainPanel.add(customRadio);
		customRadio.setBounds(80, 100, 80, 23);

		performanceLabel.setText("Performance:");
		mainPanel.add(performanceLabel);
		performanceLabel.setBounds(20, 150, 80, 14);

		excellentLabel.setText("Excellent");
		mainPanel.add(excellentLabel);
		excellentLabel.setBounds(260, 130, 60, 14);

		fairLabel.setText("Fair");
		mainPanel.add(fairLabel);
		fairLabel.setBounds(100, 130, 30, 14);

		// Five snapped positions, 0 to 4, one for each entry in `bandNames` and each case in
		// fillPresetValues.
		performanceSlider.setMajorTickSpacing(1);
		performanceSlider.setMaximum(4);
		performanceSlider.setMinorTickSpacing(1);
		performanceSlider.setSnapToTicks(true);
		performanceSlider.addChangeListener(new VideoSettingsPerformanceListener(this));
		mainPanel.add(performanceSlider);
		performanceSlider.setBounds(100, 143, 190, 20);
		performanceSlider.getAccessibleContext().setAccessibleName("");

		qualityLabel.setText("Video Quality:");

		minLabel.setText("Min");

		// Range 25 to 95 snapped to ticks every 5, which covers every quality value that
		// fillPresetValues sets.
		qualitySlider.setMajorTickSpacing(10);
		qualitySlider.setMaximum(95);
		qualitySlider.setMinimum(25);
		qualitySlider.setMinorTickSpacing(5);
		qualitySlider.setSnapToTicks(true);
		qualitySlider.addChangeListener(new VideoSettingsQualityListener(this));

		maxLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		maxLabel.setText("Max");

		GroupLayout qualityPanelLayout = new GroupLayout(qualityPanel);
		qualityPanel.setLayout(qualityPanelLayout);
		qualityPanelLayout.setHorizontalGroup(qualityPanelLayout.createParallelGroup(1)
				.add(qualityPanelLayout.createSequentialGroup()
						.add(qualityLabel, -2, 114, -2)
						.addPreferredGap(0)
						.add(qualitySlider, -2, 0, 32767)
						.addContainerGap())
				.add(qualityPanelLayout.createSequentialGroup()
						.add(120, 120, 120)
						.add(minLabel, -2, 70, -2)
						.add(26, 26, 26)
						.add(maxLabel, -1, -1, 32767)
						.add(18, 18, 18)));
		qualityPanelLayout.setVerticalGroup(qualityPanelLayout.createParallelGroup(1)
				.add(qualityPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(qualityPanelLayout.createParallelGroup(3)
								.add(minLabel)
								.add(maxLabel, -2, 14, -2))
						.addPreferredGap(0)
						.add(qualityPanelLayout.createParallelGroup(1)
								.add(qualitySlider, -2, 20, -2)
								.add(qualityLabel))
						.addContainerGap(-1, 32767)));

		refreshBox.setText("Enable Refresh");
		refreshBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		refreshBox.setMargin(new Insets(0, 0, 0, 0));
		refreshBox.addActionListener(new VideoSettingsRefreshListener(this));

		refreshLabel.setText("Refresh every");

		// Placeholder only; loadSettings replaces the document and then sets the stored interval.
		refreshField.setText("2");

		secondsLabel.setText("seconds");

		GroupLayout refreshPanelLayout = new GroupLayout(refreshPanel);
		refreshPanel.setLayout(refreshPanelLayout);
		refreshPanelLayout.setHorizontalGroup(refreshPanelLayout.createParallelGroup(1)
				.add(refreshPanelLayout.createSequentialGroup()
						.add(refreshBox)
						.add(9, 9, 9)
						.add(refreshLabel, -2, 91, -2)
						.add(10, 10, 10)
						.add(refreshField, -2, 22, -2)
						.addPreferredGap(0)
						.add(secondsLabel)
						.addContainerGap(23, 32767)));
		refreshPanelLayout.setVerticalGroup(refreshPanelLayout.createParallelGroup(1)
				.add(refreshPanelLayout.createSequentialGroup()
						.addContainerGap(-1, 32767)
						.add(refreshPanelLayout.createParallelGroup(3)
								.add(refreshBox, -2, 20, -2)
								.add(refreshLabel, -2, 20, -2)
								.add(secondsLabel, -2, 20, -2)
								.add(refreshField, -2, -1, -2))));

		transparencyGroupPanel
				.setBorder(BorderFactory.createTitledBorder(BorderFactory
						.createEtchedBorder(), "Transparency"));

		// Range 0 to 9, so the preview alpha (10 - value) / 10 runs from 1.0 down to 0.1.
		transparencySlider.setMajorTickSpacing(1);
		transparencySlider.setMaximum(9);
		transparencySlider.addChangeListener(new VideoSettingsTransparencyListener(this));

		transparencyLowLabel.setLabelFor(transparencySlider);
		transparencyLowLabel.setText("Low");

		transparencyHighLabel.setLabelFor(transparencySlider);
		transparencyHighLabel.setText("High");

		GroupLayout transparencyImagePanelLayout = new GroupLayout(
				transparencyImagePanel);
		transparencyImagePanel.setLayout(transparencyImagePanelLayout);
		transparencyImagePanelLayout.setHorizontalGroup(transparencyImagePanelLayout
				.createParallelGroup(1).add(0, 53, 32767));
		transparencyImagePanelLayout.setVerticalGroup(transparencyImagePanelLayout
				.createParallelGroup(1).add(0, 0, 32767));

		GroupLayout transparencyGroupPanelLayout = new GroupLayout(
				transparencyGroupPanel);
		transparencyGroupPanel.setLayout(transparencyGroupPanelLayout);
		transparencyGroupPanelLayout.setHorizontalGroup(transparencyGroupPanelLayout.createParallelGroup(1)
				.add(transparencyGroupPanelLayout.createSequentialGroup()
						.add(transparencyGroupPanelLayout.createParallelGroup(1, false)
								.add(transparencySlider, -2, 154, -2)
								.add(transparencyGroupPanelLayout.createSequentialGroup()
										.addContainerGap()
										.add(transparencyLowLabel)
										.addPreferredGap(0, -1, 32767)
										.add(transparencyHighLabel)))
						.add(26, 26, 26)
						.add(transparencyImagePanel, -2, -1, -2)
						.add(44, 44, 44)));
		transparencyGroupPanelLayout.setVerticalGroup(transparencyGroupPanelLayout.createParallelGroup(1)
				.add(transparencyGroupPanelLayout.createSequentialGroup()
						.add(transparencyGroupPanelLayout.createParallelGroup(1)
								.add(transparencyGroupPanelLayout.createSequentialGroup()
										.add(transparencySlider, -2, -1, -2)
										.addPreferredGap(0, -1, 32767)
										.add(transparencyGroupPanelLayout.createParallelGroup(3)
												.add(transparencyLowLabel)
												.add(transparencyHighLabel)))
								.add(transparencyImagePanel, -1, -1, 32767))
						.addContainerGap()));

		colorDepthPanel
				.setBorder(BorderFactory.createTitledBorder(BorderFactory
						.createEtchedBorder(), "Color depth control"));

		colorDepthBox.setText("Enabled");

		colorDepthSlider.setMajorTickSpacing(1);
		colorDepthSlider.setMaximum(10);
		colorDepthSlider.setMinorTickSpacing(1);

		colorDepthLowLabel.setText("Low");

		colorDepthHighLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		colorDepthHighLabel.setText("High");

		GroupLayout colorDepthPanelLayout = new GroupLayout(colorDepthPanel);
		colorDepthPanel.setLayout(colorDepthPanelLayout);
		colorDepthPanelLayout.setHorizontalGroup(colorDepthPanelLayout.createParallelGroup(1)
				.add(colorDepthPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(colorDepthPanelLayout.createParallelGroup(1)
								.add(colorDepthPanelLayout.createSequentialGroup()
										.add(colorDepthBox, -2, 98, -2)
										.add(16, 16, 16)
										.add(colorDepthLowLabel, -2, 66, -2)
										.add(43, 43, 43)
										.add(colorDepthHighLabel, -1, -1, 32767))
								.add(2, colorDepthSlider, -2, 145, -2))
						.addContainerGap()));
		colorDepthPanelLayout.setVerticalGroup(colorDepthPanelLayout.createParallelGroup(1)
				.add(colorDepthPanelLayout.createSequentialGroup()
						.add(colorDepthPanelLayout.createParallelGroup(1)
								.add(colorDepthSlider, 0, 0, 32767)
								.add(colorDepthBox))
						.addPreferredGap(0, -1, 32767)
						.add(colorDepthPanelLayout.createParallelGroup(3)
								.add(colorDepthLowLabel)
								.add(colorDepthHighLabel, -2, 14, -2))));

		tolerancePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "Tolerance"));

		toleranceLabel.setText("Detect Tolerance:");

		// Range 0 to 10 matches the eleven entries of `frameSteps`; the slider holds an index, not
		// the stored tolerance.
		toleranceSlider.setMajorTickSpacing(1);
		toleranceSlider.setMaximum(10);
		toleranceSlider.setMinorTickSpacing(1);
		toleranceSlider.addChangeListener(new VideoSettingsToleranceListener(this));

		toleranceHighLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		toleranceHighLabel.setText("High");

		autoBalanceBox.setText("Auto Balance Tolerance");

		toleranceLowLabel.setText("Low");

		GroupLayout toleranceLayout = new GroupLayout(tolerancePanel);
		tolerancePanel.setLayout(toleranceLayout);
		toleranceLayout.setHorizontalGroup(toleranceLayout.createParallelGroup(1)
				.add(toleranceLayout.createSequentialGroup()
						.add(toleranceLayout.createParallelGroup(1)
								.add(toleranceLayout.createSequentialGroup()
										.add(toleranceLayout.createParallelGroup(1)
												.add(toleranceLayout.createSequentialGroup()
														.add(4, 4, 4)
														.add(toleranceLabel))
												.add(toleranceLayout.createSequentialGroup()
														.add(136, 136, 136)
														.add(toleranceLowLabel, -2, 55, -2)))
										.addPreferredGap(0, -1, 32767)
										.add(toleranceHighLabel, -2, 31, -2)
										.add(5, 5, 5))
								.add(autoBalanceBox)
								.add(toleranceLayout.createSequentialGroup()
										.add(116, 116, 116)
										.add(toleranceSlider, -2, 0, 32767)))
						.addContainerGap()));
		toleranceLayout.setVerticalGroup(toleranceLayout.createParallelGroup(1)
				.add(toleranceLayout.createSequentialGroup()
						.addContainerGap(-1, 32767)
						.add(toleranceLayout.createParallelGroup(1)
								.add(toleranceLabel)
								.add(toleranceSlider, -2, 20, -2))
						.addPreferredGap(0)
						.add(toleranceLayout.createParallelGroup(1)
								.add(toleranceLayout.createSequentialGroup()
										.add(toleranceLowLabel)
										.addPreferredGap(1)
										.add(autoBalanceBox))
								.add(toleranceHighLabel))));

		GroupLayout settingsPanelLayout = new GroupLayout(settingsPanel);
		settingsPanel.setLayout(settingsPanelLayout);
		settingsPanelLayout.setHorizontalGroup(settingsPanelLayout.createParallelGroup(1)
				.add(settingsPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(settingsPanelLayout.createParallelGroup(2)
								.add(refreshPanel, -2, -1, -2)
								.add(1, settingsPanelLayout.createParallelGroup(2, false)
										.add(1, qualityPanel, -1, -1, 32767)
										.add(1, colorDepthPanel, -1, -1, 32767)
										.add(1, transparencyGroupPanel, -1, -1, 32767)
										.add(1, tolerancePanel, -1, -1, 32767)))
						.addContainerGap(21, 32767)));
		settingsPanelLayout.setVerticalGroup(settingsPanelLayout.createParallelGroup(1)
				.add(settingsPanelLayout.createSequentialGroup()
						.add(qualityPanel, -2, 56, -2)
						.addPreferredGap(0)
						.add(refreshPanel, -2, -1, -2)
						.addPreferredGap(0)
						.add(transparencyGroupPanel, -2, 68, -2)
						.addPreferredGap(0)
						.add(colorDepthPanel, -2, -1, -2)
						.addPreferredGap(0)
						.add(tolerancePanel, -2, -1, -2)
						.addContainerGap(23, 32767)));

		mainPanel.add(settingsPanel);
		settingsPanel.setBounds(0, 190, 320, 370);

		rgbPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "RGB"));

		redGainLabel.setText("Red Gain:");

		greenGainLabel.setText("Green Gain:");

		blueGainLabel.setText("Blue Gain:");

		// Each gain runs from -128 to 128 and snaps to the minor ticks every 32, giving nine
		// positions. Mouse listeners push the new gain to the colour adjuster when the mouse is
		// released.
		redGainSlider.setMajorTickSpacing(64);
		redGainSlider.setMaximum(128);
		redGainSlider.setMinimum(-128);
		redGainSlider.setMinorTickSpacing(32);
		redGainSlider.setPaintTicks(true);
		redGainSlider.setSnapToTicks(true);
		redGainSlider.addMouseListener(new VideoSettingsRedGainAdapter(this));

		greenGainSlider.setMajorTickSpacing(64);
		greenGainSlider.setMaximum(128);
		greenGainSlider.setMinimum(-128);
		greenGainSlider.setMinorTickSpacing(32);
		greenGainSlider.setPaintTicks(true);
		greenGainSlider.setSnapToTicks(true);
		greenGainSlider.addMouseListener(new VideoSettingsGreenGainAdapter(this));

		blueGainSlider.setMajorTickSpacing(64);
		blueGainSlider.setMaximum(128);
		blueGainSlider.setMinimum(-128);
		blueGainSlider.setMinorTickSpacing(32);
		blueGainSlider.setPaintTicks(true);
		blueGainSlider.setSnapToTicks(true);
		blueGainSlider.addMouseListener(new VideoSettingsBlueGainAdapter(this));

		grayscaleBox.setText("Set To Grayscale");
		grayscaleBox.addItemListener(new VideoSettingsGrayscaleListener(this));

		rgbResetButton.setText("Reset");
		rgbResetButton.addActionListener(new VideoSettingsRgbResetListener(this));

		GroupLayout rgbPanelLayout = new GroupLayout(rgbPanel);
		rgbPanel.setLayout(rgbPanelLayout);
		rgbPanelLayout.setHorizontalGroup(rgbPanelLayout.createParallelGroup(1)
				.add(rgbPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(rgbPanelLayout.createParallelGroup(1)
								.add(rgbPanelLayout.createSequentialGroup()
										.add(rgbPanelLayout.createParallelGroup(1, false)
												.add(greenGainLabel, -1, -1, 32767)
												.add(blueGainLabel)
												.add(redGainLabel, -1, -1, 32767))
										.addPreferredGap(0)
										.add(rgbPanelLayout.createParallelGroup(1)
												.add(blueGainSlider, 0, 0, 32767)
												.add(redGainSlider, -1, 207, 32767)
												.add(greenGainSlider, -1, 207, 32767)))
								.add(rgbPanelLayout.createSequentialGroup()
										.add(grayscaleBox)
										.add(30, 30, 30)
										.add(rgbResetButton, -2, 91, -2)))
						.addContainerGap()));
		rgbPanelLayout.setVerticalGroup(rgbPanelLayout.createParallelGroup(1)
				.add(rgbPanelLayout.createSequentialGroup()
						.add(rgbPanelLayout.createParallelGroup(1)
								.add(redGainLabel)
								.add(redGainSlider, -2, 20, -2))
						.addPreferredGap(0)
						.add(rgbPanelLayout.createParallelGroup(1)
								.add(greenGainLabel)
								.add(greenGainSlider, -2, 20, -2))
						.addPreferredGap(0)
						.add(rgbPanelLayout.createParallelGroup(1)
								.add(blueGainLabel)
								.add(blueGainSlider, -2, 20, -2))
						.add(18, 18, 18)
						.add(rgbPanelLayout.createParallelGroup(3)
								.add(grayscaleBox)
								.add(rgbResetButton))
						.add(21, 21, 21)));

		mainPanel.add(rgbPanel);
		rgbPanel.setBounds(330, 10, 300, 160);

		gammaPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "Gamma"));

		// Combo index doubles as the index into `presets`: 0 is Default, 1 to 10 are Preset 1 to
		// 10, 11 to 14 are Userdef 1 to 4, and 15 is Userset.
		presetCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Default",
				"Preset 1", "Preset 2", "Preset 3", "Preset 4", "Preset 5",
				"Preset 6", "Preset 7", "Preset 8", "Preset 9", "Preset 10",
				"Userdef 1", "Userdef 2", "Userdef 3", "Userdef 4", "Userset" }));
		presetCombo.addItemListener(new VideoSettingsPresetComboListener(this));

		previewPanel.setLayout(new BoxLayout(previewPanel,
				BoxLayout.LINE_AXIS));

		// Its indexes 0 to 3 map to slots 11 to 14 in handleSaveAs.
		userdefCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Userdef 1",
				"Userdef 2", "Userdef 3", "Userdef 4" }));

		saveAsButton.setText("Save As");
		saveAsButton.addActionListener(new VideoSettingsSaveAsListener(this));

		gammaResetButton.setText("Reset");
		gammaResetButton.addActionListener(new VideoSettingsGammaResetListener(this));

		GroupLayout gammaButtonsPanelLayout = new GroupLayout(gammaButtonsPanel);
		gammaButtonsPanel.setLayout(gammaButtonsPanelLayout);
		gammaButtonsPanelLayout.setHorizontalGroup(gammaButtonsPanelLayout.createParallelGroup(1)
				.add(gammaButtonsPanelLayout.createSequentialGroup()
						.add(userdefCombo, -2, 80, -2)
						.addPreferredGap(0, -1, 32767)
						.add(saveAsButton, -2, 84, -2)
						.addPreferredGap(1)
						.add(gammaResetButton, -2, 80, -2)
						.addContainerGap()));
		gammaButtonsPanelLayout.setVerticalGroup(gammaButtonsPanelLayout.createParallelGroup(1)
				.add(gammaButtonsPanelLayout.createSequentialGroup()
						.add(gammaButtonsPanelLayout.createParallelGroup(3)
								.add(userdefCombo, -2, -1, -2)
								.add(saveAsButton)
								.add(gammaResetButton))
						.addContainerGap(-1, 32767)));

		GroupLayout gammaPanelLayout = new GroupLayout(gammaPanel);
		gammaPanel.setLayout(gammaPanelLayout);
		gammaPanelLayout.setHorizontalGroup(gammaPanelLayout.createParallelGroup(1)
				.add(gammaPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(gammaPanelLayout.createParallelGroup(1)
								.add(presetCombo, -2, 145, -2)
								.add(gammaButtonsPanel, 0, 268, 32767)
								.add(previewPanel, -1, -1, 32767))
						.addContainerGap()));
		gammaPanelLayout.setVerticalGroup(gammaPanelLayout.createParallelGroup(1)
				.add(gammaPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(presetCombo, -2, -1, -2)
						.add(11, 11, 11)
						.add(previewPanel, -2, 268, -2)
						.addPreferredGap(0, 27, 32767)
						.add(gammaButtonsPanel, -2, 30, -2)
						.addContainerGap()));

		mainPanel.add(gammaPanel);
		gammaPanel.setBounds(330, 180, 300, 400);

		okButton.setText("OK");
		okButton.addActionListener(new VideoSettingsOkListener(this));

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new VideoSettingsCancelListener(this));

		advancedButton.setText("Advanced >>");
		advancedButton.addActionListener(new VideoSettingsAdvancedListener(this));

		GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanelLayout.setHorizontalGroup(buttonPanelLayout.createParallelGroup(1)
				.add(buttonPanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(okButton, -2, 76, -2)
						.addPreferredGap(1)
						.add(cancelButton, -2, 77, -2)
						.addPreferredGap(1)
						.add(advancedButton, -1, -1, 32767)
						.add(18, 18, 18)));
		buttonPanelLayout.setVerticalGroup(buttonPanelLayout.createParallelGroup(1)
				.add(buttonPanelLayout.createSequentialGroup()
						.add(buttonPanelLayout.createParallelGroup(3)
								.add(okButton)
								.add(cancelButton)
								.add(advancedButton))
						.addContainerGap(-1, 32767)));

		mainPanel.add(buttonPanel);
		buttonPanel.setBounds(10, 560, 300, 30);

		lowLabel.setText("Low");
		mainPanel.add(lowLabel);
		lowLabel.setBounds(100, 170, 30, 14);

		highLabel.setText("High");
		mainPanel.add(highLabel);
		highLabel.setBounds(260, 170, 30, 14);

		qualityHeaderLabel.setHorizontalAlignment(SwingConstants.CENTER);
		qualityHeaderLabel.setText("< Video Quality >");
		mainPanel.add(qualityHeaderLabel);
		qualityHeaderLabel.setBounds(140, 120, 110, 14);

		bandLabel.setHorizontalAlignment(SwingConstants.CENTER);
		bandLabel.setText("< Network Band >");
		mainPanel.add(bandLabel);
		bandLabel.setBounds(140, 170, 110, 14);

		getContentPane().add(mainPanel);

	}

	/**
	 * The interval field can only be edited while refresh is enabled; loadSettings applies the
	 * same rule to the loaded state.
	 */
	void handleRefreshBox(ActionEvent evt) {
		if (refreshBox.isSelected()) {
			refreshField.setEditable(true);
		} else {
			refreshField.setEditable(false);
		}
	}

	/**
	 * Reacts only when dragging ends, so one drag switches the radio once, at release.
	 */
	void handleToleranceChanged(ChangeEvent evt) {
		// switch to "Custom" once the user has finished moving the slider
		if (!this.toleranceSlider.getValueIsAdjusting())
			selectCustom();
	}

	/**
	 * Has no effect while applyPreset is moving sliders, so a preset keeps the Preset radio
	 * selected.
	 */
	private void selectCustom() {
		if (updatingSliders)
			return;

		this.customRadio.setSelected(true);
	}

	/**
	 * Builds the gamma curve editor in a 256 by 256 range with levels up to 255, and tells the
	 * given listener about curve edits.
	 */
	private void initPreview(CurveListener listener) {
		// `presets` must be set before setSelectedIndex below, because that call can fire
		// handlePresetComboChanged, which reads `presets[index]`.
		presets = config.getPointTable();

		preview = new CurvePanel();
		preview.setListener(listener);
		preview.setRange(256, 256);
		preview.drawGrid();
		preview.redraw();
		preview.setMaxLevel(255);

		previewPanel.add(preview);

		// Selects the stored curve; through the combo's item listener this loads that curve into
		// the preview.
		presetCombo.setSelectedIndex(config.getCurveIndex());
	}

	/**
	 * Copies stored settings into the widgets without writing anything back. Slider and checkbox
	 * changes here fire listeners; the Custom selection they may cause is overwritten by the
	 * preset radio step below.
	 */
	private void loadSettings() {
		// The new document is set before setText so the stored interval goes through it.
		refreshField.setDocument(new FilteredDocument(2, 2));
		qualitySlider.setValue(config.getVideoQuality());
		// The stored tolerance is a frame step value and the slider holds its index; a stored 12
		// becomes position 5, and a value not in the table becomes position 0.
		toleranceSlider.setValue(findStepIndex(config.getVideoTolerance()));
		refreshBox.setSelected(config.getEnableRefresh());
		refreshField.setText("" + config.getRefreshInterval());
		if (refreshBox.isSelected()) {
			refreshField.setEditable(true);
		} else {
			refreshField.setEditable(false);
		}
		// Setting the sliders only updates them; the gains go to the adjuster later, on release,
		// reset or cancel.
		redGainSlider.setValue(config.getRedGain());
		greenGainSlider.setValue(config.getGreenGain());
		blueGainSlider.setValue(config.getBlueGain());
		grayscaleBox.setSelected(config.getGrayScale());
		colorDepthBox.setSelected(config.getColorDepthEnable());

		colorDepthSlider.setValue(config.getColorDepthValue());

		performanceSlider.setValue(config.getNetworkType());
		autoBalanceBox.setSelected(config.getAutoBalanceEnable());

		// update radio button state
		presetRadio.setSelected(config.getPresetEnable());
		// Both radios stay disabled in the collapsed layout; handleAdvanced enables them when
		// expanding.
		presetRadio.setEnabled(false);
		customRadio.setEnabled(false);

		AppUtils.sleepMillis(100);
		setSize(collapsedWidth, collapsedHeight);
	}

	/**
	 * Linear search for the first entry equal to `value`; returns 0 when none matches, so unknown
	 * values fall back to the first step, 1.
	 */
	public int findStepIndex(int value) {
		for (int i = 0; i < frameSteps.length; i++)
			if (frameSteps[i] == value)
				return i;

		return 0;
	}

	/**
	 * Fills `res[0]` with the grayscale flag (1 or 0), `res[1]` with quality and `res[2]` with
	 * tolerance for performance levels 0 to 4. Any other level leaves `res` untouched, so `res`
	 * must already hold at least three entries. Each tolerance here is present in `frameSteps`, so
	 * findStepIndex finds it exactly.
	 */
	static void fillPresetValues(int preset, int[] res) {
		switch (preset) {
		// grayscale, quality, tolerance
		case 0:
			res[0] = 1;
			res[1] = 25;
			res[2] = 32; // 56K modem
			break;
		case 1:
			res[0] = 0;
			res[1] = 45;
			res[2] = 28; // 512K ADSL
			break;
		case 2:
			res[0] = 0;
			res[1] = 55;
			res[2] = 16; // 10M ethernet
			break;
		case 3:
			res[0] = 0;
			res[1] = 75;
			res[2] = 12; // 100M ethernet
			break;
		case 4:
			res[0] = 0;
			res[1] = 95;
			res[2] = 2; // 1G ethernet
			break;
		default:
			break;
		}
	}

	// Updates the UI, doesn't write to the settings until user closes the
	// dialog.
	void applyPreset(int presetID) {
		// Level 2, for example, gives grayscale off, quality 55 and tolerance 16, which
		// findStepIndex turns into slider position 6. The values read from the sliders here are
		// always replaced by the preset's values below.
		int quality = qualitySlider.getValue();
		int tolerance = frameSteps[toleranceSlider.getValue()];

		int grayscale = -1;
		int[] res = new int[3];
		// `res` is a new zeroed array, so a level outside 0 to 4 yields grayscale off, quality 0
		// (which the slider raises to its minimum, 25) and tolerance position 0.
		fillPresetValues(presetID, res);

		grayscale = res[0];
		quality = res[1];
		tolerance = res[2];

		// The slider and grayscale listeners fire during these updates; the flag makes their
		// selectCustom calls return early.
		updatingSliders = true;
		if (grayscale != -1)
			if (grayscale == 1)
				grayscaleBox.setSelected(true);
			else
				grayscaleBox.setSelected(false);
		qualitySlider.setValue(quality);
		toleranceSlider.setValue(findStepIndex(tolerance));
		updatingSliders = false;
	}

	/**
	 * Same pattern as the tolerance handler: only the end of a drag switches to Custom.
	 */
	void handleQualityChanged(ChangeEvent evt) {
		// switch to "Custom" once the user has finished moving the slider
		if (!this.qualitySlider.getValueIsAdjusting())
			selectCustom();
	}

	/**
	 * Each arrow moves the viewer by one unit in the given direction through the main window.
	 */
	void handleUp(ActionEvent evt) {
		mainWindow.scrollBy(0, -1);
	}

	void handleLeft(ActionEvent evt) {
		mainWindow.scrollBy(-1, 0);
	}

	void handleRight(ActionEvent evt) {
		mainWindow.scrollBy(1, 0);
	}

	final void handleDown(ActionEvent evt) {
		mainWindow.scrollBy(0, 1);
	}

	/**
	 * Opens the main window's sync dialog with this dialog as owner.
	 */
	final void handleAutoSync(ActionEvent evt) {
		mainWindow.showSyncDialog(this);
	}

	/**
	 * Finishes the gamma preview. On OK it compares the edited curve with the stored curve at the
	 * current curve index, and if they differ it copies the edit into the last slot of both the
	 * stored table and `presets` and makes that slot current. In both cases the preview is then
	 * reset to `presets` at the resulting index.
	 */
	void commitPreview(boolean cancel) {
		int[][][] origTable = config.getPointTable();

		int selected = config.getCurveIndex();

		// On cancel, the comparison is skipped and the preview simply goes back to the stored
		// selection.
		if (!cancel) {
			// check if the presets are the same as in app config
			boolean same = true;
			// Curve 0 of the preview model is the one edited; the loops assume every row has as
			// many columns as the first.
			int[][] previewPoints = preview.getModel().getPoints(0);

			// The break leaves only the inner loop; the outer loop keeps comparing, and `same`
			// stays false once any cell differs.
			for (int x = 0; x < previewPoints.length; x++)
				for (int y = 0; y < previewPoints[0].length; y++)
					if (previewPoints[x][y] != origTable[selected][x][y]) {
						same = false;
						break;
					}

			// user has modified the curve in some way, make a new table
			if (!same) {
				// overwrite userset param in destination table
				for (int x = 0; x < previewPoints.length; x++)
					for (int y = 0; y < previewPoints[0].length; y++) {
						// The last slot is written in both tables so the settings and the dialog's
						// working copy agree on the user curve.
						origTable[origTable.length - 1][x][y] = previewPoints[x][y];
						presets[origTable.length - 1][x][y] = previewPoints[x][y];
					}

				// With a table of 16 curves this is index 15, which matches the combo's final
				// "Userset" entry.
				selected = origTable.length - 1;
				config.setCurveIndex(selected);
				config.setPointTable(origTable);
			}
		}

		// Keeps the preview showing the curve that is now selected in the settings.
		preview.setPoints(0, presets[selected]);
	}

	/**
	 * Puts the stored RGB gains back in the sliders and sends them to the adjuster, undoing gains
	 * that were previewed since the dialog opened.
	 */
	void refreshSliders() {
		redGainSlider.setValue(config.getRedGain());
		greenGainSlider.setValue(config.getGreenGain());
		blueGainSlider.setValue(config.getBlueGain());
		notifyColorChanged();
	}

	/**
	 * Meaningful after the dialog is closed: true only after a successful OK.
	 */
	public boolean isAccepted() {
		return accepted;
	}

	/**
	 * Checks the refresh interval, then writes every widget value into the settings, commits the
	 * gamma preview, updates the overlay scale and closes. When validation fails it returns early
	 * with the dialog still open and nothing saved.
	 */
	final void handleOk(ActionEvent evt) {
		// When refresh is disabled, the field is not read and 2 is saved as the interval.
		int refresh = 2;
		if (refreshBox.isSelected()) {
			if (refreshField.getText().length() == 0) {
				AppUtils.showMessage(VideoSettingsDialog.this,
						"Please enter an integer between 1 and 99.",
						"Message",
						javax.swing.JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Only runs for a non-empty field; the value must then be in 1 to 99, so "0" or "150"
			// shows the message and keeps the dialog open.
			refresh = Integer.parseInt(refreshField.getText());
		}

		if ((refresh <= 0) || (refresh > 99)) {
			AppUtils.showMessage(VideoSettingsDialog.this,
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

		// The table and index are saved before commitPreview, so its comparison uses the curve
		// selected in the combo.
		config.setPointTable(presets);
		config.setCurveIndex(presetCombo.getSelectedIndex());

		config.setGrayScale(grayscaleBox.isSelected());

		config.setNetworkType(performanceSlider.getValue());
		config.setPresetEnable(presetRadio.isSelected());

		int quality = qualitySlider.getValue();
		// Turns the slider position back into the stored value, the reverse of findStepIndex;
		// position 3 saves 4.
		int tolerance = frameSteps[toleranceSlider.getValue()];
		config.setVideoQuality(quality);
		config.setVideoTolerance(tolerance);

		boolean colorDepthEnable = false;
		if (colorDepthBox.isSelected()) {
			colorDepthEnable = true;
		}

		int colorDepth = colorDepthSlider.getValue();
		config.setColorDepthEnable(colorDepthEnable);
		config.setColorDepthValue(colorDepth);
		// Without a transparency preview, the stored level is kept as it was.
		if (this.transparencyImage != null) {
			config.setOsdTransLevel(this.transparencySlider.getValue());
		}
		
		config.setAutoBalanceEnable(this.autoBalanceBox.isSelected());

		// May replace the saved index and table with the "Userset" slot if the curve was edited.
		commitPreview(false);

		// The scale uses the stored level, so a level of 4 gives (10 - 4) / 10 = 0.6 whether or
		// not the slider was shown.
		LayerManager client = LayerManager.getInstance();
		client.setScale((10 - config.getOsdTransLevel())/10f);

		// `accepted` is set after dispose; a caller that checks isAccepted after the modal call
		// returns sees true.
		dispose();
		accepted = true;
	}

	/**
	 * Switches between the collapsed and expanded layouts: flips `expanded`, shows or hides the
	 * advanced panels, moves the button row, resizes, and centres the dialog on the main window
	 * again. The button text is used as is for language 3 and passed through the localizer for any
	 * other language.
	 */
	final void handleAdvanced(ActionEvent evt) {
		this.expanded = !this.expanded;
		int width = collapsedWidth;
		int height = collapsedHeight;
		if (this.expanded) {
			width = expandedWidth;
			height = expandedHeight;
			// The label shows the action the next click performs, so the expanded state offers
			// "Basic <<".
			if (Localizer.getInstance().getLanguage() == 3) {
				advancedButton.setText("Basic <<");
			} else {
				advancedButton.setText(Localizer.getInstance().translate("Basic <<"));
			}

			// `buttonPanel` goes to advancedY below the settings panel; the collapsed branch moves
			// it up by the panel's height, as the constructor does.
			settingsPanel.setVisible(true);
			buttonPanel.setLocation(buttonPanel.getX(), advancedY);

			presetRadio.setEnabled(true);
			customRadio.setEnabled(true);
			rgbPanel.setVisible(true);
			gammaPanel.setVisible(true);
		} else {
			if (Localizer.getInstance().getLanguage() == 3) {
				advancedButton.setText("Advanced >>");
			} else {
				advancedButton.setText(Localizer.getInstance().translate("Advanced >>"));
			}

			settingsPanel.setVisible(false);
			rgbPanel.setVisible(false);
			gammaPanel.setVisible(false);
			buttonPanel.setLocation(buttonPanel.getX(), this.advancedY
					- settingsPanel.getHeight());

			presetRadio.setEnabled(false);
			customRadio.setEnabled(false);
		}

		// Resizing is required because the panels sit at absolute positions outside the collapsed
		// size, and a size that is too small would cut them off.
		setSize(width, height);
		this.setLocationRelativeTo(mainWindow);
	}

	/**
	 * Discards the session: resets the gamma preview to the stored curve and undoes previewed
	 * gains before closing, without writing any settings.
	 */
	final void handleCancel(ActionEvent evt) {
		// Runs before dispose so the colour adjuster and frame buffer go back to the stored gains.
		commitPreview(true);
		// populate settings dialogue with real values
		refreshSliders();

		dispose();
		accepted = false;
	}

	/**
	 * Any grayscale change outside applyPreset switches to Custom; during applyPreset,
	 * selectCustom returns early.
	 */
	void handleGrayscaleChanged(ItemEvent evt) {
		selectCustom();
	}

	/**
	 * Sends the three current gains to the colour adjuster and redraws the frame buffer. Does
	 * nothing when the dialog was created with no adjuster.
	 */
	void notifyColorChanged() {
		if (colorAdjuster != null) {
			colorAdjuster.setLevels(redGainSlider.getValue(),
					greenGainSlider.getValue(), blueGainSlider.getValue());
			mainWindow.getFrameBuffer().refresh();
		}
	}

	/**
	 * Only the preview curve is reset; the saved table changes only through OK.
	 */
	final void handleGammaReset(ActionEvent evt) {
		preview.resetCurve();
	}

	/**
	 * The combo fires both DESELECTED and SELECTED on a change; only SELECTED loads the newly
	 * chosen curve from `presets` into the preview.
	 */
	void handlePresetComboChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			int presetIndex = presetCombo.getSelectedIndex();

			// Make this the active preset in the panel.
			preview.setPoints(0, presets[presetIndex]);
		}

	}

	/**
	 * Copies the edited preview curve into the working table at the slot picked in the user combo;
	 * the settings receive it only when OK saves `presets`.
	 */
	final void handleSaveAs(ActionEvent evt) {
		int userIndex = userdefCombo.getSelectedIndex();

		ClientSettings config = this.config;
		// User combo indexes 0 to 3 map to 11 to 14, the "Userdef" entries of `presetCombo`; for
		// example "Userdef 2" is index 1, which becomes slot 12.
		int userdestIndex = userIndex + 11;

		// copy the preview curve into the selected user slot
		int[][] userCurve = preview.getModel().getPoints(0);
		// Copies cell by cell into the existing rows, so the slot must already have at least the
		// preview curve's dimensions.
		for (int x = 0; x < userCurve.length; x++)
			for (int y = 0; y < userCurve[0].length; y++)
				presets[userdestIndex][x][y] = userCurve[x][y];
	}

	/**
	 * The gain adapters are mouse listeners, so each drag sends one update when the mouse is
	 * released.
	 */
	void handleRedGainReleased(MouseEvent evt) {
		notifyColorChanged();
	}

	void handleGreenGainReleased(MouseEvent evt) {
		notifyColorChanged();
	}

	void handleBlueGainReleased(MouseEvent evt) {
		notifyColorChanged();
	}

	/**
	 * Previews the slider position as image opacity: value 0 gives 1.0 and value 9 gives 0.1. Uses
	 * `transparencyImage`, which the constructor creates only when command 1006 is supported.
	 */
	void handleTransparencyChanged(ChangeEvent evt) {
		int res = 10 - transparencySlider.getValue();
		transparencyImage.setAlpha(res / 10f);
	}

	/**
	 * Closing the window is treated like Cancel: preview undone, stored gains restored, and
	 * `accepted` left false.
	 */
	void handleWindowClosing(WindowEvent evt) {
		commitPreview(true);
		// populate settings dialogue with real values
		refreshSliders();

		dispose();
		accepted = false;
	}

	/**
	 * Sets all gains to zero and pushes them straight to the adjuster; the settings keep the old
	 * values unless OK is pressed.
	 */
	final void handleRgbReset(ActionEvent evt) {
		redGainSlider.setValue(0);
		greenGainSlider.setValue(0);
		blueGainSlider.setValue(0);
		notifyColorChanged();
	}

	/**
	 * Applies the matching preset when a drag on the performance slider ends, and keeps the band
	 * label in step on every change, including during a drag.
	 */
	void handlePerformanceChanged(ChangeEvent evt) {
		// ignore changes made while the dialog is being built
		if (!initialized)
			return;

		// applyPreset runs first, so the Preset radio is selected after its slider changes and
		// stays selected.
		if (!performanceSlider.getValueIsAdjusting()) {
			applyPreset(performanceSlider.getValue());
			presetRadio.setSelected(true);
		}

		// A value of 5 or more has no band name and clears the label.
		String bandLabelTxt = "";
		if (performanceSlider.getValue() < bandNames.length)
			bandLabelTxt = bandNames[performanceSlider.getValue()];

		bandLabel.setText(bandLabelTxt);
	}

	/**
	 * Clicking the Preset radio applies the preset for the current performance position again,
	 * restoring its quality, tolerance and grayscale values.
	 */
	final void handlePreset(ActionEvent evt) {
		int preset = performanceSlider.getValue();
		applyPreset(preset);
	}
	
}
