/*
 * Presents a modal dialog that edits a VideoSettings object for the owning ClientWindow: bandwidth
 * presets, video quality, detect tolerance, refresh interval, RGB gains, grey level, transparency
 * and gamma curves. The constructor builds the widgets, copies the settings into them while the
 * initialized flag is false, and then installs the gamma editor. Gain changes are pushed to the
 * DisplayController as each slider is released, and the gamma editor shows curves taken from a
 * working curve table. OK validates the refresh interval, writes every control back into the
 * settings and marks them dirty. Cancel and closing the window instead revert the live gains and
 * the editor curve, and the caller reads isConfirmed to learn which path was taken.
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
import javax.swing.event.ChangeEvent;

import org.jdesktop.layout.GroupLayout;

/**
 * Holds the working state of one settings session: the settings being edited, the gamma editor, a
 * working curve table, and flags that decide when change events may switch the dialog into custom
 * mode.
 */
public class VideoSettingsDialog extends JDialog {
   /**
    * Dialog sizes in pixels for basic mode (325 x 205) and advanced mode (640 x 570), assigned in
    * the constructor and chosen in advancedActionPerformed.
    */
   private int defaultDlgWidth;
   private int defaultDlgHeight;
   private int advanceDlgWidth;
   private int advanceDlgHeight;
   /**
    * Settings under edit; loadSettings copies them into the controls, and they are written back
    * only along the okActionPerformed path.
    */
   VideoSettings settings;
   GammaEditor gammaEditor;
   /**
    * Working gamma table indexed [preset][row][col], taken from the settings. The editor loads
    * rows from it, Save As writes into slots 11 to 14, and OK passes it back to the settings.
    */
   int[][][] userGammaCurve;
   private DisplayController displayController = null;
   /**
    * Becomes true only after OK passes validation; Cancel and closing the window set it to false.
    */
   boolean confirmed;
   private ImagePanel transparencyImage;
   /**
    * Y position of the button bar while the advanced panel is visible; in basic mode the bar sits
    * this far minus the advanced panel's height.
    */
   int advOpenY;
   /**
    * Captions indexed by the performance slider value 0 to 4 and shown in perfText.
    */
   String[] bandwidthDescriptions = {"56K Modem", "512K ADSL", "10M Ethernet", "100M Ethernet", "1G Ethernet"};
   /**
    * Stays false while the constructor fills the controls, so perfUserSliderStateChanged does not
    * apply a preset over the quality and tolerance just loaded from the settings.
    */
   boolean initialized;
   /**
    * Detect tolerance values addressed by the tolerance slider's position 0 to 10; for example,
    * position 6 means 16. indexOfValue maps a value back to its position.
    */
   int[] userDetectTolInts = {1, 2, 3, 4, 8, 12, 16, 20, 24, 28, 32};
   /**
    * Current mode, flipped by the Advanced button; the dialog starts in basic mode.
    */
   private boolean advancedShown = false;
   // Set while a bandwidth preset is applied, so the slider changes do not switch to custom mode
   private boolean applyingPreset = false;
   private JButton cancelButton;
   private JButton okButton;
   private JButton advancedButton;
   private JButton presetResetButton;
   private JButton gainResetButton;
   private JButton saveAsButton;
   private ButtonGroup modeGroup;
   private JComboBox gammaPresetCombo;
   private JComboBox userPresetCombo;
   private JCheckBox enhancedTextCheck;
   private JCheckBox autoBalanceCheck;
   private JCheckBox greyLevelCheck;
   private JCheckBox grayscaleCheck;
   private JPanel gammaEditorPanel;
   private JCheckBox refreshCheck;
   private JLabel videoQualityLabel;
   private JLabel greenLabel;
   private JLabel blueLabel;
   private JLabel performanceLabel;
   private JLabel greyLevelMinLabel;
   private JLabel greyLevelMaxLabel;
   private JLabel hTolLabel;
   private JLabel transparencyMaxLabel;
   private JLabel perfExcellent;
   private JLabel perfFair;
   private JLabel perfMinLabel;
   private JLabel redLabel;
   private JLabel perfMaxLabel;
   private JLabel vqPerf;
   private JLabel vqMinLabel;
   private JLabel vqMaxLabel;
   private JLabel lTolLabel;
   private JLabel tolLabel;
   private JLabel transparencyMin;
   private JLabel refreshEveryLabel;
   private JLabel secondsLabel;
   private JPanel rgbPanel;
   private JPanel gammaUserPanel;
   private JPanel gammaPanel;
   private JPanel lossyPanel;
   private JPanel basicPanel;
   private JPanel tolUserPanel;
   private JPanel recoveryPanel;
   private JTextField recoveryTime;
   private JLabel perfText;
   private JButton moveToCenterBtn;
   private JButton moveDownBtn;
   private JButton moveLeftBtn;
   private JButton moveRightBtn;
   private JButton moveUpBtn;
   private JPanel capCardPositioningPanel;
   private JPanel tranparencyInnerPanel;
   private JPanel tranparencyPanel;
   private JPanel greyLevelPanel;
   private JPanel advOpenPanel;
   private JPanel buttonPanel;
   private JRadioButton userBandwidthBtn;
   private JRadioButton presetBandwidthBtn;
   private JSlider blueSlider;
   private JSlider greyLevelSlider;
   private JSlider tolUserSlider;
   private JSlider greenSlider;
   private JSlider lossyGradientSlider;
   private JSlider redSlider;
   private JSlider transparencyValSlider;
   private JSlider perfUserSlider;
   private ClientWindow appWindow;

   /**
    * Order matters here: the widgets must exist before translation, the layout changes and
    * loadSettings. The gamma editor is built only after the controls are loaded, and initialized
    * is set last so that slider events raised during setup are ignored.
    */
   public VideoSettingsDialog(ClientWindow par, VideoSettings initSettings, DisplayController initDC) {
      // The third argument makes the dialog modal over the client window.
      super(par, "Video Settings", true);
      this.initialized = false;
      this.displayController = initDC;
      this.appWindow = par;
      this.settings = initSettings;
      this.initComponents();
      this.moveToCenterBtn.setVisible(false);
      this.capCardPositioningPanel.setVisible(false);
      // Translation is skipped when the language code is 3, so the texts set in initComponents
      // remain.
      if(Localizer.getInstance().getLanguage() != 3) {
         AppContext.getInstance().getComponentTranslator().translate(this);
      }

      this.defaultDlgWidth = 325;
      this.defaultDlgHeight = 205;
      this.advanceDlgWidth = 640;
      this.advanceDlgHeight = 570;
      // Without feature 1006 the transparency panel is hidden and the button bar is lifted 70
      // pixels, from y 490 to 420. transparencyImage then stays null, so OK does not store a
      // transparency value.
      if(!par.getFeatureSet().isSupported(1006)) {
         this.tranparencyPanel.setVisible(false);
         this.buttonPanel.setLocation(this.buttonPanel.getX(), this.buttonPanel.getY() - 70);
      } else {
         // The preview image shows the effect of the transparency slider. Its alpha is (10 -
         // slider value) / 10, so a stored transparency of 3 gives an alpha of 0.7.
         Image image = (new ImageIcon(this.getClass().getResource(AppContext.getInstance().getResourceConfig().getPreviewImagePath()))).getImage();
         if(image != null) {
            this.transparencyImage = new ImagePanel(image);
            // The panel is two pixels wider than the image.
            Dimension dim = new Dimension(image.getWidth(null) + 2, image.getHeight(null));
            this.transparencyImage.setSize(dim);
            this.transparencyImage.setPreferredSize(dim);
            this.tranparencyInnerPanel.add(this.transparencyImage);
            this.transparencyValSlider.setValue(this.settings.getTransparency());
            int opacity = 10 - this.transparencyValSlider.getValue();
            this.transparencyImage.setAlpha(opacity / 10.0F);
         }
      }

      this.enhancedTextCheck.setSelected(initSettings.isEnhancedTextMode());
      // Restriction 2015 hides the grey level controls. Restriction 2021 disables the screen
      // position buttons and the auto balance box.
      if(par.getSessionInfo().getRestrictions().contains(2015)) {
         this.greyLevelPanel.setVisible(false);
      }

      if(par.getSessionInfo().getRestrictions().contains(2021)) {
         this.moveToCenterBtn.setEnabled(false);
         this.moveUpBtn.setEnabled(false);
         this.moveLeftBtn.setEnabled(false);
         this.moveDownBtn.setEnabled(false);
         this.moveRightBtn.setEnabled(false);
         this.autoBalanceCheck.setEnabled(false);
      }

      // Slider, check box and radio states are set from the settings while initialized is still
      // false.
      this.loadSettings();
      // Placed after initComponents because the editor is added to gammaEditorPanel, which must
      // already exist.
      this.initGammaEditor(initDC);
      ByteUtil.setDefaultButtons(this.getRootPane(), this.okButton, this.cancelButton);
      // The dialog opens at basic size; advancedActionPerformed switches the size later.
      this.setSize(this.defaultDlgWidth, this.defaultDlgHeight);
      this.setResizable(false);
      this.setLocationRelativeTo(this.appWindow);
      this.confirmed = false;
      // The grayscale option is shown only when the window's video colorMode is 0.
      if(par.getVideoState().colorMode != 0) {
         this.grayscaleCheck.setVisible(false);
      }

      // Advanced mode starts hidden, and the auto balance box is never shown in this dialog.
      this.advOpenPanel.setVisible(false);
      this.autoBalanceCheck.setVisible(false);
      // Worked numbers: the button bar starts at y 490, so advOpenY is 500 and the basic position
      // is 500 - 360 = 140, which fits inside the 205-pixel basic height. If the transparency
      // feature is missing, the bar starts at 420, advOpenY is 430 and the basic position is 70.
      this.advOpenY = this.buttonPanel.getY() + 10;
      this.buttonPanel.setLocation(this.buttonPanel.getX(), this.advOpenY - this.advOpenPanel.getHeight());
      // The caption is set here because perfUserSliderStateChanged ignored the slider value loaded
      // during setup. The bounds check leaves the caption empty for any out-of-range value.
      String description = "";
      if(this.perfUserSlider.getValue() < this.bandwidthDescriptions.length) {
         description = this.bandwidthDescriptions[this.perfUserSlider.getValue()];
      }

      this.perfText.setText(description);
      // From this point on, performance slider changes apply presets.
      this.initialized = true;
   }

   /**
    * Creates every control, wires its listener object and arranges each sub-panel with
    * GroupLayout. All sub-panels are placed on basicPanel at absolute positions. Advanced-only
    * parts sit either at x 330 or beyond, where the 325-pixel basic width clips them, or inside
    * advOpenPanel, which is hidden in basic mode.
    */
   private void initComponents() {
      this.modeGroup = new ButtonGroup();
      this.basicPanel = new JPanel();
      this.capCardPositioningPanel = new JPanel();
      this.moveUpBtn = new JButton();
      this.moveLeftBtn = new JButton();
      this.moveRightBtn = new JButton();
      this.moveDownBtn = new JButton();
      this.rgbPanel = new JPanel();
      this.redLabel = new JLabel();
      this.greenLabel = new JLabel();
      this.blueLabel = new JLabel();
      this.greenSlider = new JSlider();
      this.blueSlider = new JSlider();
      this.grayscaleCheck = new JCheckBox();
      this.redSlider = new JSlider();
      this.gainResetButton = new JButton();
      this.moveToCenterBtn = new JButton();
      this.presetBandwidthBtn = new JRadioButton();
      this.userBandwidthBtn = new JRadioButton();
      this.performanceLabel = new JLabel();
      this.perfExcellent = new JLabel();
      this.perfFair = new JLabel();
      this.perfUserSlider = new JSlider();
      this.gammaPanel = new JPanel();
      this.gammaPresetCombo = new JComboBox();
      this.gammaEditorPanel = new JPanel();
      this.gammaUserPanel = new JPanel();
      this.userPresetCombo = new JComboBox();
      this.saveAsButton = new JButton();
      this.presetResetButton = new JButton();
      this.perfMinLabel = new JLabel();
      this.perfMaxLabel = new JLabel();
      this.vqPerf = new JLabel();
      this.perfText = new JLabel();
      this.advOpenPanel = new JPanel();
      this.tolUserPanel = new JPanel();
      this.lTolLabel = new JLabel();
      this.tolUserSlider = new JSlider();
      this.hTolLabel = new JLabel();
      this.tolLabel = new JLabel();
      this.greyLevelPanel = new JPanel();
      this.greyLevelCheck = new JCheckBox();
      this.greyLevelSlider = new JSlider();
      this.greyLevelMinLabel = new JLabel();
      this.greyLevelMaxLabel = new JLabel();
      this.tranparencyPanel = new JPanel();
      this.transparencyValSlider = new JSlider();
      this.transparencyMin = new JLabel();
      this.transparencyMaxLabel = new JLabel();
      this.tranparencyInnerPanel = new JPanel();
      this.lossyPanel = new JPanel();
      this.videoQualityLabel = new JLabel();
      this.vqMinLabel = new JLabel();
      this.lossyGradientSlider = new JSlider();
      this.vqMaxLabel = new JLabel();
      this.recoveryPanel = new JPanel();
      this.refreshCheck = new JCheckBox();
      this.refreshEveryLabel = new JLabel();
      this.recoveryTime = new JTextField();
      this.secondsLabel = new JLabel();
      this.enhancedTextCheck = new JCheckBox();
      this.buttonPanel = new JPanel();
      this.okButton = new JButton();
      this.cancelButton = new JButton();
      this.advancedButton = new JButton();
      this.autoBalanceCheck = new JCheckBox();
      this.addWindowListener(new VideoSettingsWindowListener(this));
      // BoxLayout axis 2 is LINE_AXIS, so the single basicPanel fills the row.
      this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), 2));
      // A null layout means each child shows only where its setBounds call places it, so every add
      // below is paired with setBounds.
      this.basicPanel.setLayout(null);
      this.capCardPositioningPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Screen Position"));
      this.moveUpBtn.setIcon(new ImageIcon(this.getClass().getResource("/res/UpArrow.jpg")));
      this.moveUpBtn.addActionListener(new UpArrowListener(this));
      this.moveLeftBtn.setIcon(new ImageIcon(this.getClass().getResource("/res/LeftArrow.jpg")));
      this.moveLeftBtn.addActionListener(new LeftArrowListener(this));
      this.moveRightBtn.setIcon(new ImageIcon(this.getClass().getResource("/res/RightArrow.jpg")));
      this.moveRightBtn.addActionListener(new RightArrowListener(this));
      this.moveDownBtn.setIcon(new ImageIcon(this.getClass().getResource("/res/DownArrow.jpg")));
      this.moveDownBtn.addActionListener(new DownArrowListener(this));
      // The swing-layout constants used below are alignment 1 LEADING, 2 TRAILING and 3 BASELINE.
      // The size values are -1 for default, -2 for preferred and 32767 for unbounded. Preferred
      // gap 0 is a related gap and 1 is an unrelated gap.
      GroupLayout positionLayout = new GroupLayout(this.capCardPositioningPanel);
      this.capCardPositioningPanel.setLayout(positionLayout);
      positionLayout.setHorizontalGroup(positionLayout.createParallelGroup(1).add(2, positionLayout.createSequentialGroup().addContainerGap(-1, 32767).add(positionLayout.createParallelGroup(1).add(positionLayout.createSequentialGroup().add(18, 18, 18).add(this.moveUpBtn, -2, 20, -2)).add(positionLayout.createSequentialGroup().add(this.moveLeftBtn, -2, 20, -2).add(18, 18, 18).add(this.moveRightBtn, -2, 20, -2)).add(positionLayout.createSequentialGroup().add(19, 19, 19).add(this.moveDownBtn, -2, 20, -2))).add(19, 19, 19)));
      positionLayout.setVerticalGroup(positionLayout.createParallelGroup(1).add(positionLayout.createSequentialGroup().add(this.moveUpBtn, -2, 20, -2).addPreferredGap(0, -1, 32767).add(positionLayout.createParallelGroup(1).add(this.moveRightBtn, -2, 20, -2).add(this.moveLeftBtn, -2, 20, -2)).addPreferredGap(0).add(this.moveDownBtn).add(38, 38, 38)));
      this.basicPanel.add(this.capCardPositioningPanel);
      // This panel is hidden by the constructor, so its position off to the bottom right never
      // shows.
      this.capCardPositioningPanel.setBounds(480, 510, 30, 30);
      this.rgbPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "RGB"));
      this.redLabel.setText("Red Gain:");
      this.greenLabel.setText("Green Gain:");
      this.blueLabel.setText("Blue Gain:");
      // The gain sliders run from -128 to 128 and snap to the 32-step ticks, which gives nine
      // values: -128, -96, up to 128.
      this.greenSlider.setMajorTickSpacing(64);
      this.greenSlider.setMaximum(128);
      this.greenSlider.setMinimum(-128);
      this.greenSlider.setMinorTickSpacing(32);
      this.greenSlider.setPaintTicks(true);
      this.greenSlider.setSnapToTicks(true);
      // Gains are applied on mouse release rather than on every change, so the display refreshes
      // once per drag.
      this.greenSlider.addMouseListener(new GreenGainMouseListener(this));
      this.blueSlider.setMajorTickSpacing(64);
      this.blueSlider.setMaximum(128);
      this.blueSlider.setMinimum(-128);
      this.blueSlider.setMinorTickSpacing(32);
      this.blueSlider.setPaintTicks(true);
      this.blueSlider.setSnapToTicks(true);
      this.blueSlider.addMouseListener(new BlueGainMouseListener(this));
      this.grayscaleCheck.setText("Set To Grayscale");
      this.grayscaleCheck.addItemListener(new GrayscaleItemListener(this));
      this.redSlider.setMajorTickSpacing(64);
      this.redSlider.setMaximum(128);
      this.redSlider.setMinimum(-128);
      this.redSlider.setMinorTickSpacing(32);
      this.redSlider.setPaintTicks(true);
      this.redSlider.setSnapToTicks(true);
      this.redSlider.addMouseListener(new RedGainMouseListener(this));
      this.gainResetButton.setText("Reset");
      this.gainResetButton.addActionListener(new GainResetListener(this));
      GroupLayout rgbLayout = new GroupLayout(this.rgbPanel);
      this.rgbPanel.setLayout(rgbLayout);
      rgbLayout.setHorizontalGroup(rgbLayout.createParallelGroup(1).add(rgbLayout.createSequentialGroup().addContainerGap().add(rgbLayout.createParallelGroup(1).add(rgbLayout.createSequentialGroup().add(rgbLayout.createParallelGroup(1, false).add(this.greenLabel, -1, -1, 32767).add(this.blueLabel).add(this.redLabel, -1, -1, 32767)).addPreferredGap(0).add(rgbLayout.createParallelGroup(1).add(this.blueSlider, 0, 187, 32767).add(this.redSlider, -1, 207, 32767).add(this.greenSlider, -1, 207, 32767))).add(rgbLayout.createSequentialGroup().add(this.grayscaleCheck).add(30, 30, 30).add(this.gainResetButton, -2, 91, -2))).addContainerGap()));
      rgbLayout.setVerticalGroup(rgbLayout.createParallelGroup(1).add(rgbLayout.createSequentialGroup().add(rgbLayout.createParallelGroup(1).add(this.redLabel).add(this.redSlider, -2, 20, -2)).addPreferredGap(0).add(rgbLayout.createParallelGroup(1).add(this.greenLabel).add(this.greenSlider, -2, 20, -2)).addPreferredGap(0).add(rgbLayout.createParallelGroup(1).add(this.blueLabel).add(this.blueSlider, -2, 20, -2)).addPreferredGap(1).add(rgbLayout.createParallelGroup(1).add(this.grayscaleCheck).add(this.gainResetButton)).add(21, 21, 21)));
      this.basicPanel.add(this.rgbPanel);
      // At x 330 this panel lies beyond the 325-pixel basic width and appears only in advanced
      // mode.
      this.rgbPanel.setBounds(330, 10, 300, 140);
      this.moveToCenterBtn.setText("Auto Sync");
      this.moveToCenterBtn.addActionListener(new AutoSyncListener(this));
      this.basicPanel.add(this.moveToCenterBtn);
      this.moveToCenterBtn.setBounds(350, 510, 98, 28);
      // Both radio buttons share modeGroup, so selecting Custom clears Preset. Only Preset has an
      // action listener, and it reapplies the current preset.
      this.modeGroup.add(this.presetBandwidthBtn);
      this.presetBandwidthBtn.setText("Preset");
      this.presetBandwidthBtn.addActionListener(new PresetRadioListener(this));
      this.basicPanel.add(this.presetBandwidthBtn);
      this.presetBandwidthBtn.setBounds(10, 10, 70, 26);
      this.modeGroup.add(this.userBandwidthBtn);
      this.userBandwidthBtn.setText("Custom");
      this.basicPanel.add(this.userBandwidthBtn);
      this.userBandwidthBtn.setBounds(80, 10, 80, 26);
      this.performanceLabel.setText("Performance:");
      this.basicPanel.add(this.performanceLabel);
      this.performanceLabel.setBounds(20, 60, 80, 18);
      this.perfExcellent.setText("Excellent");
      this.basicPanel.add(this.perfExcellent);
      this.perfExcellent.setBounds(260, 40, 60, 18);
      this.perfFair.setText("Fair");
      this.basicPanel.add(this.perfFair);
      this.perfFair.setBounds(100, 40, 30, 18);
      // With the default minimum of 0 and a maximum of 4, the five positions match the five
      // bandwidthDescriptions entries and the five getPresetValues cases.
      this.perfUserSlider.setMajorTickSpacing(1);
      this.perfUserSlider.setMaximum(4);
      this.perfUserSlider.setMinorTickSpacing(1);
      this.perfUserSlider.setSnapToTicks(true);
      this.perfUserSlider.addChangeListener(new PerformanceChangeListener(this));
      this.basicPanel.add(this.perfUserSlider);
      this.perfUserSlider.setBounds(100, 60, 190, 20);
      this.perfUserSlider.getAccessibleContext().setAccessibleName("");
      this.gammaPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Gamma"));
      // The combo index is used directly as the first index into the curve table. Entries 11 to 14
      // are the same slots that saveAsActionPerformed fills from userPresetCombo.
      this.gammaPresetCombo.setModel(new DefaultComboBoxModel(new String[]{"Default", "Preset 1", "Preset 2", "Preset 3", "Preset 4", "Preset 5", "Preset 6", "Preset 7", "Preset 8", "Preset 9", "Preset 10", "Userdef 1", "Userdef 2", "Userdef 3", "Userdef 4", "Userset"}));
      this.gammaPresetCombo.addItemListener(new GammaPresetItemListener(this));
      this.gammaEditorPanel.setLayout(new BoxLayout(this.gammaEditorPanel, 2));
      GroupLayout gammaUserLayout = new GroupLayout(this.gammaUserPanel);
      this.gammaUserPanel.setLayout(gammaUserLayout);
      gammaUserLayout.setHorizontalGroup(gammaUserLayout.createParallelGroup(1).add(0, 0, 32767));
      gammaUserLayout.setVerticalGroup(gammaUserLayout.createParallelGroup(1).add(0, 30, 32767));
      // Positions 0 to 3 map to table slots 11 to 14 through the offset in saveAsActionPerformed.
      this.userPresetCombo.setModel(new DefaultComboBoxModel(new String[]{"Userdef 1", "Userdef 2", "Userdef 3", "Userdef 4"}));
      this.saveAsButton.setText("Save As");
      this.saveAsButton.addActionListener(new SaveAsListener(this));
      this.presetResetButton.setText("Reset");
      this.presetResetButton.addActionListener(new PresetResetListener(this));
      GroupLayout gammaLayout = new GroupLayout(this.gammaPanel);
      this.gammaPanel.setLayout(gammaLayout);
      gammaLayout.setHorizontalGroup(gammaLayout.createParallelGroup(1).add(gammaLayout.createSequentialGroup().addContainerGap().add(gammaLayout.createParallelGroup(1).add(this.gammaPresetCombo, -2, 145, -2).add(gammaLayout.createSequentialGroup().add(this.userPresetCombo, -2, 80, -2).addPreferredGap(0, -1, 32767).add(this.saveAsButton, -2, 84, -2).addPreferredGap(1).add(this.presetResetButton, -2, 80, -2).addPreferredGap(0).add(this.gammaUserPanel, 0, -1, 32767)).add(this.gammaEditorPanel, -1, -1, 32767)).addContainerGap()));
      gammaLayout.setVerticalGroup(gammaLayout.createParallelGroup(1).add(gammaLayout.createSequentialGroup().add(4, 4, 4).add(this.gammaPresetCombo, -2, -1, -2).addPreferredGap(0).add(this.gammaEditorPanel, -2, 268, -2).add(gammaLayout.createParallelGroup(1).add(gammaLayout.createSequentialGroup().add(0, 0, 32767).add(this.gammaUserPanel, -2, -1, -2)).add(gammaLayout.createSequentialGroup().addPreferredGap(1).add(gammaLayout.createParallelGroup(3).add(this.userPresetCombo, -2, -1, -2).add(this.saveAsButton).add(this.presetResetButton)).add(0, 0, 32767))).addContainerGap()));
      this.basicPanel.add(this.gammaPanel);
      this.gammaPanel.setBounds(330, 150, 300, 370);
      this.perfMinLabel.setText("Low");
      this.basicPanel.add(this.perfMinLabel);
      this.perfMinLabel.setBounds(100, 80, 30, 18);
      this.perfMaxLabel.setText("High");
      this.basicPanel.add(this.perfMaxLabel);
      this.perfMaxLabel.setBounds(260, 80, 30, 18);
      this.vqPerf.setHorizontalAlignment(0);
      this.vqPerf.setText("< Video Quality >");
      this.basicPanel.add(this.vqPerf);
      this.vqPerf.setBounds(140, 30, 110, 18);
      this.perfText.setHorizontalAlignment(0);
      this.perfText.setText("< Network Band >");
      this.basicPanel.add(this.perfText);
      this.perfText.setBounds(140, 80, 110, 18);
      this.tolUserPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Tolerance"));
      this.lTolLabel.setText("Detect Tolerance:");
      // The range 0 to 10 gives eleven positions, one for each entry of userDetectTolInts.
      this.tolUserSlider.setMajorTickSpacing(1);
      this.tolUserSlider.setMaximum(10);
      this.tolUserSlider.setMinorTickSpacing(1);
      this.tolUserSlider.addChangeListener(new ToleranceChangeListener(this));
      this.hTolLabel.setHorizontalAlignment(11);
      this.hTolLabel.setText("High");
      this.tolLabel.setText("Low");
      GroupLayout toleranceLayout = new GroupLayout(this.tolUserPanel);
      this.tolUserPanel.setLayout(toleranceLayout);
      toleranceLayout.setHorizontalGroup(toleranceLayout.createParallelGroup(1).add(toleranceLayout.createSequentialGroup().add(toleranceLayout.createParallelGroup(1).add(toleranceLayout.createSequentialGroup().add(toleranceLayout.createParallelGroup(1).add(toleranceLayout.createSequentialGroup().add(4, 4, 4).add(this.lTolLabel)).add(toleranceLayout.createSequentialGroup().add(136, 136, 136).add(this.tolLabel, -2, 55, -2))).addPreferredGap(0, -1, 32767).add(this.hTolLabel, -2, 31, -2).add(5, 5, 5)).add(toleranceLayout.createSequentialGroup().add(116, 116, 116).add(this.tolUserSlider, -2, 0, 32767))).addContainerGap()));
      toleranceLayout.setVerticalGroup(toleranceLayout.createParallelGroup(1).add(toleranceLayout.createSequentialGroup().addContainerGap(-1, 32767).add(toleranceLayout.createParallelGroup(1).add(this.lTolLabel).add(this.tolUserSlider, -2, 20, -2)).addPreferredGap(0).add(toleranceLayout.createParallelGroup(1).add(this.tolLabel).add(this.hTolLabel)).add(30, 30, 30)));
      this.greyLevelPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Grey Level Control"));
      this.greyLevelCheck.setText("Enabled");
      this.greyLevelSlider.setMajorTickSpacing(1);
      this.greyLevelSlider.setMaximum(10);
      this.greyLevelSlider.setMinorTickSpacing(1);
      this.greyLevelMinLabel.setText("Low");
      this.greyLevelMaxLabel.setHorizontalAlignment(11);
      this.greyLevelMaxLabel.setText("High");
      GroupLayout greyLevelLayout = new GroupLayout(this.greyLevelPanel);
      this.greyLevelPanel.setLayout(greyLevelLayout);
      greyLevelLayout.setHorizontalGroup(greyLevelLayout.createParallelGroup(1).add(greyLevelLayout.createSequentialGroup().addContainerGap().add(greyLevelLayout.createParallelGroup(1).add(greyLevelLayout.createSequentialGroup().add(this.greyLevelCheck, -2, 98, -2).add(16, 16, 16).add(this.greyLevelMinLabel, -2, 66, -2).add(43, 43, 43).add(this.greyLevelMaxLabel, -1, -1, 32767)).add(2, this.greyLevelSlider, -2, 145, -2)).addContainerGap()));
      greyLevelLayout.setVerticalGroup(greyLevelLayout.createParallelGroup(1).add(greyLevelLayout.createSequentialGroup().add(greyLevelLayout.createParallelGroup(1).add(this.greyLevelSlider, 0, 0, 32767).add(this.greyLevelCheck)).addPreferredGap(0, -1, 32767).add(greyLevelLayout.createParallelGroup(3).add(this.greyLevelMinLabel).add(this.greyLevelMaxLabel, -2, 14, -2))));
      this.tranparencyPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Transparency"));
      // The maximum of 9 keeps the preview alpha (10 - value) / 10 at 0.1 or above.
      this.transparencyValSlider.setMajorTickSpacing(1);
      this.transparencyValSlider.setMaximum(9);
      this.transparencyValSlider.addChangeListener(new TransparencyChangeListener(this));
      this.transparencyMin.setLabelFor(this.transparencyValSlider);
      this.transparencyMin.setText("Low");
      this.transparencyMaxLabel.setLabelFor(this.transparencyValSlider);
      this.transparencyMaxLabel.setText("High");
      GroupLayout transparencyInnerLayout = new GroupLayout(this.tranparencyInnerPanel);
      this.tranparencyInnerPanel.setLayout(transparencyInnerLayout);
      transparencyInnerLayout.setHorizontalGroup(transparencyInnerLayout.createParallelGroup(1).add(0, 53, 32767));
      transparencyInnerLayout.setVerticalGroup(transparencyInnerLayout.createParallelGroup(1).add(0, 0, 32767));
      GroupLayout transparencyLayout = new GroupLayout(this.tranparencyPanel);
      this.tranparencyPanel.setLayout(transparencyLayout);
      transparencyLayout.setHorizontalGroup(transparencyLayout.createParallelGroup(1).add(transparencyLayout.createSequentialGroup().add(transparencyLayout.createParallelGroup(1, false).add(this.transparencyValSlider, -2, 154, -2).add(transparencyLayout.createSequentialGroup().addContainerGap().add(this.transparencyMin).addPreferredGap(0, -1, 32767).add(this.transparencyMaxLabel))).add(26, 26, 26).add(this.tranparencyInnerPanel, -2, -1, -2).add(44, 44, 44)));
      transparencyLayout.setVerticalGroup(transparencyLayout.createParallelGroup(1).add(transparencyLayout.createSequentialGroup().add(transparencyLayout.createParallelGroup(1).add(transparencyLayout.createSequentialGroup().add(this.transparencyValSlider, -2, -1, -2).addPreferredGap(0, -1, 32767).add(transparencyLayout.createParallelGroup(3).add(this.transparencyMin).add(this.transparencyMaxLabel))).add(this.tranparencyInnerPanel, -1, -1, 32767)).addContainerGap()));
      this.videoQualityLabel.setText("Video Quality:");
      this.vqMinLabel.setText("Min");
      // Quality runs from 25 to 95 and snaps to 5-step ticks. All five preset qualities (25, 45,
      // 55, 75, 95) lie on ticks.
      this.lossyGradientSlider.setMajorTickSpacing(10);
      this.lossyGradientSlider.setMaximum(95);
      this.lossyGradientSlider.setMinimum(25);
      this.lossyGradientSlider.setMinorTickSpacing(5);
      this.lossyGradientSlider.setSnapToTicks(true);
      this.lossyGradientSlider.addChangeListener(new VideoQualityChangeListener(this));
      this.vqMaxLabel.setHorizontalAlignment(11);
      this.vqMaxLabel.setText("Max");
      GroupLayout qualityLayout = new GroupLayout(this.lossyPanel);
      this.lossyPanel.setLayout(qualityLayout);
      qualityLayout.setHorizontalGroup(qualityLayout.createParallelGroup(1).add(qualityLayout.createSequentialGroup().add(this.videoQualityLabel, -2, 114, -2).addPreferredGap(0).add(this.lossyGradientSlider, -2, 0, 32767).addContainerGap()).add(qualityLayout.createSequentialGroup().add(120, 120, 120).add(this.vqMinLabel, -2, 70, -2).add(26, 26, 26).add(this.vqMaxLabel, -1, -1, 32767).add(18, 18, 18)));
      qualityLayout.setVerticalGroup(qualityLayout.createParallelGroup(1).add(qualityLayout.createSequentialGroup().addContainerGap().add(qualityLayout.createParallelGroup(3).add(this.vqMinLabel).add(this.vqMaxLabel, -2, 14, -2)).addPreferredGap(0).add(qualityLayout.createParallelGroup(1).add(this.lossyGradientSlider, -2, 20, -2).add(this.videoQualityLabel)).addContainerGap(-1, 32767)));
      this.refreshCheck.setText("Enable Refresh");
      this.refreshCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      this.refreshCheck.setMargin(new Insets(0, 0, 0, 0));
      this.refreshCheck.addActionListener(new RefreshToggleListener(this));
      this.refreshEveryLabel.setText("Refresh every");
      // This placeholder is replaced in loadSettings, which installs a new document and then
      // writes the stored interval.
      this.recoveryTime.setText("2");
      this.secondsLabel.setText("seconds");
      GroupLayout refreshLayout = new GroupLayout(this.recoveryPanel);
      this.recoveryPanel.setLayout(refreshLayout);
      refreshLayout.setHorizontalGroup(refreshLayout.createParallelGroup(1).add(refreshLayout.createSequentialGroup().add(this.refreshCheck).add(9, 9, 9).add(this.refreshEveryLabel, -2, 91, -2).add(10, 10, 10).add(this.recoveryTime, -2, 22, -2).addPreferredGap(0).add(this.secondsLabel).addContainerGap(23, 32767)));
      refreshLayout.setVerticalGroup(refreshLayout.createParallelGroup(1).add(refreshLayout.createSequentialGroup().addContainerGap(-1, 32767).add(refreshLayout.createParallelGroup(3).add(this.refreshCheck, -2, 20, -2).add(this.refreshEveryLabel, -2, 20, -2).add(this.secondsLabel, -2, 20, -2).add(this.recoveryTime, -2, -1, -2))));
      GroupLayout advancedLayout = new GroupLayout(this.advOpenPanel);
      this.advOpenPanel.setLayout(advancedLayout);
      advancedLayout.setHorizontalGroup(advancedLayout.createParallelGroup(1).add(advancedLayout.createSequentialGroup().addContainerGap().add(advancedLayout.createParallelGroup(2).add(this.recoveryPanel, -2, -1, -2).add(1, advancedLayout.createParallelGroup(2, false).add(1, this.lossyPanel, -1, -1, 32767).add(1, this.greyLevelPanel, -1, -1, 32767).add(1, this.tranparencyPanel, -1, -1, 32767).add(1, this.tolUserPanel, -1, -1, 32767))).addContainerGap(-1, 32767)));
      advancedLayout.setVerticalGroup(advancedLayout.createParallelGroup(1).add(advancedLayout.createSequentialGroup().add(this.lossyPanel, -2, 56, -2).addPreferredGap(0).add(this.recoveryPanel, -2, -1, -2).addPreferredGap(0).add(this.tranparencyPanel, -2, 68, -2).addPreferredGap(0).add(this.greyLevelPanel, -2, -1, -2).addPreferredGap(0).add(this.tolUserPanel, -2, 85, -2).addContainerGap(19, 32767)));
      this.basicPanel.add(this.advOpenPanel);
      // The advanced panel is 360 pixels tall. That height is the distance the button bar moves
      // between basic and advanced mode.
      this.advOpenPanel.setBounds(0, 120, 320, 360);
      this.enhancedTextCheck.setText("Enhanced Text Mode");
      this.basicPanel.add(this.enhancedTextCheck);
      this.enhancedTextCheck.setBounds(10, 100, 310, 26);
      this.okButton.setText("OK");
      this.okButton.addActionListener(new OkListener(this));
      this.cancelButton.setText("Cancel");
      this.cancelButton.addActionListener(new CancelListener(this));
      this.advancedButton.setText("Advanced >>");
      this.advancedButton.addActionListener(new AdvancedToggleListener(this));
      GroupLayout buttonLayout = new GroupLayout(this.buttonPanel);
      this.buttonPanel.setLayout(buttonLayout);
      buttonLayout.setHorizontalGroup(buttonLayout.createParallelGroup(1).add(buttonLayout.createSequentialGroup().addContainerGap().add(this.okButton, -2, 76, -2).addPreferredGap(1).add(this.cancelButton, -2, 77, -2).addPreferredGap(1).add(this.advancedButton, -1, -1, 32767).add(18, 18, 18)));
      buttonLayout.setVerticalGroup(buttonLayout.createParallelGroup(1).add(buttonLayout.createSequentialGroup().add(buttonLayout.createParallelGroup(3).add(this.okButton).add(this.cancelButton).add(this.advancedButton)).addContainerGap(-1, 32767)));
      this.basicPanel.add(this.buttonPanel);
      // The y of 490 is the base from which the constructor computes advOpenY.
      this.buttonPanel.setBounds(10, 490, 314, 30);
      this.autoBalanceCheck.setText("Auto Balance Tolerance");
      this.basicPanel.add(this.autoBalanceCheck);
      // Placed off to the side and then hidden by the constructor.
      this.autoBalanceCheck.setBounds(520, 510, 54, 16);
      this.getContentPane().add(this.basicPanel);
   }

   /**
    * The interval field is editable only while refresh is enabled. When refresh is off, OK ignores
    * the field and stores an interval of 2.
    */
   private void refreshCheckActionPerformed(ActionEvent event) {
      if(this.refreshCheck.isSelected()) {
         this.recoveryTime.setEditable(true);
      } else {
         this.recoveryTime.setEditable(false);
      }

   }

   /**
    * Acts only once the value settles. A setValue call from code also arrives with
    * getValueIsAdjusting false, which is why applyPreset raises applyingPreset around its own
    * slider updates.
    */
   private void tolUserSliderStateChanged(ChangeEvent event) {
      if(!this.tolUserSlider.getValueIsAdjusting()) {
         this.markCustomMode();
      }

   }

   /**
    * Selecting Custom through the button group deselects Preset. Nothing happens while a preset is
    * being applied.
    */
   private void markCustomMode() {
      if(!this.applyingPreset) {
         this.userBandwidthBtn.setSelected(true);
      }

   }

   /**
    * Builds a 256 x 256 editor with a maximum value of 255 for the frame source, adds it to its
    * panel, and selects the gamma preset index stored in the settings as the last step.
    */
   private void initGammaEditor(FrameSource frameSource) {
      this.userGammaCurve = this.settings.getGammaCurves();
      this.gammaEditor = new GammaEditor();
      this.gammaEditor.setFrameSource(frameSource);
      this.gammaEditor.setDimensions(256, 256);
      this.gammaEditor.initAxes();
      this.gammaEditor.initCurves();
      this.gammaEditor.setMaxValue(255);
      this.gammaEditorPanel.add(this.gammaEditor);
      this.gammaPresetCombo.setSelectedIndex(this.settings.getGammaPresetIndex());
   }

   /**
    * The document is replaced before the interval text is written, so that text goes into the
    * IntegerDocument. Out-of-range values are clamped by the sliders' bounds. A stored tolerance
    * missing from the table lands on position 0.
    */
   private void loadSettings() {
      this.recoveryTime.setDocument(new IntegerDocument(2, 2));
      this.lossyGradientSlider.setValue(this.settings.getVideoQuality());
      this.tolUserSlider.setValue(this.indexOfValue(this.settings.getDetectTolerance()));
      this.refreshCheck.setSelected(this.settings.isRefreshEnabled());
      this.recoveryTime.setText("" + this.settings.getRefreshInterval());
      if(this.refreshCheck.isSelected()) {
         this.recoveryTime.setEditable(true);
      } else {
         this.recoveryTime.setEditable(false);
      }

      this.redSlider.setValue(this.settings.getRedGain());
      this.greenSlider.setValue(this.settings.getGreenGain());
      this.blueSlider.setValue(this.settings.getBlueGain());
      this.grayscaleCheck.setSelected(this.settings.isGrayscale());
      this.greyLevelCheck.setSelected(this.settings.isGreyLevelEnabled());
      this.greyLevelSlider.setValue(this.settings.getGreyLevel());
      // Because initialized is still false, this change does not apply a preset over the quality
      // and tolerance loaded above.
      this.perfUserSlider.setValue(this.settings.getBandwidthPreset());
      this.autoBalanceCheck.setSelected(this.settings.isAutoBalanceTolerance());
      // The stored mode is set after the sliders and check boxes, so it overrides any custom-mode
      // marking caused by their change events. Both radio buttons stay disabled until advanced
      // mode is opened.
      this.presetBandwidthBtn.setSelected(this.settings.isPresetMode());
      this.presetBandwidthBtn.setEnabled(false);
      this.userBandwidthBtn.setEnabled(false);
      ByteUtil.sleep(100L);
      this.setSize(this.defaultDlgWidth, this.defaultDlgHeight);
   }

   /**
    * Linear search that returns the first matching position, or 0 when the value is absent. For
    * example, 16 gives 6, and 5 gives 0, which is read back as tolerance 1.
    */
   public int indexOfValue(int value) {
      for(int index = 0; index < this.userDetectTolInts.length; ++index) {
         if(this.userDetectTolInts[index] == value) {
            return index;
         }
      }

      return 0;
   }

   // Fills {grayscale flag, video quality, detect tolerance} for the given bandwidth preset
   static void getPresetValues(int preset, int[] values) {
      // The table runs from preset 0 (grayscale, quality 25, tolerance 32) to preset 4 (color,
      // quality 95, tolerance 2). Any other preset leaves the array exactly as the caller passed
      // it.
      switch (preset) {
         case 0:
            values[0] = 1;
            values[1] = 25;
            values[2] = 32;
            break;
         case 1:
            values[0] = 0;
            values[1] = 45;
            values[2] = 28;
            break;
         case 2:
            values[0] = 0;
            values[1] = 55;
            values[2] = 16;
            break;
         case 3:
            values[0] = 0;
            values[1] = 75;
            values[2] = 12;
            break;
         case 4:
            values[0] = 0;
            values[1] = 95;
            values[2] = 2;
            break;
         default:
            break;
      }

   }

   /**
    * Sets grayscale, quality and tolerance from the preset table. Worked example for preset 2:
    * grayscale is cleared, quality goes to 55, and tolerance 16 becomes slider position 6.
    * applyingPreset is held true across the control updates so their change events do not select
    * Custom.
    */
   void applyPreset(int preset) {
      int quality = this.lossyGradientSlider.getValue();
      int tolerance = this.userDetectTolInts[this.tolUserSlider.getValue()];
      int grayscale = -1;
      int[] values = new int[3];
      getPresetValues(preset, values);
      grayscale = values[0];
      quality = values[1];
      tolerance = values[2];
      this.applyingPreset = true;
      if(grayscale != -1) {
         if(grayscale == 1) {
            this.grayscaleCheck.setSelected(true);
         } else {
            this.grayscaleCheck.setSelected(false);
         }
      }

      this.lossyGradientSlider.setValue(quality);
      this.tolUserSlider.setValue(this.indexOfValue(tolerance));
      this.applyingPreset = false;
   }

   /**
    * Like the tolerance handler, this marks custom mode only when the value settles.
    */
   private void lossyGradientSliderStateChanged(ChangeEvent event) {
      if(!this.lossyGradientSlider.getValueIsAdjusting()) {
         this.markCustomMode();
      }

   }

   /**
    * Each arrow asks the client window to shift the screen by one unit; x grows to the right and y
    * grows downward. These buttons sit in the hidden positioning panel.
    */
   private void moveUpBtnActionPerformed(ActionEvent event) {
      this.appWindow.moveScreen(0, -1);
   }

   private void moveLeftBtnActionPerformed(ActionEvent event) {
      this.appWindow.moveScreen(-1, 0);
   }

   private void moveRightBtnActionPerformed(ActionEvent event) {
      this.appWindow.moveScreen(1, 0);
   }

   final void moveDownBtnActionPerformed(ActionEvent event) {
      this.appWindow.moveScreen(0, 1);
   }

   /**
    * Passes this dialog to the window's autoSync; the Auto Sync button is hidden by the
    * constructor.
    */
   final void autoSyncActionPerformed(ActionEvent event) {
      this.appWindow.autoSync(this);
   }

   // Unless restoring, stores an edited curve in the last gamma slot and selects it; then reloads the editor
   void updateGammaCurve(boolean restore) {
      // Compares the editor's curve 0 against the stored curve at the current preset index. The
      // break leaves only the column loop, but the result is the same: any differing cell marks
      // the curve as changed.
      int[][][] curves = this.settings.getGammaCurves();
      int presetIndex = this.settings.getGammaPresetIndex();
      if(!restore) {
         boolean unchanged = true;
         int[][] edited = this.gammaEditor.getCurveModel().getCurve(0);

         for(int row = 0; row < edited.length; ++row) {
            for(int col = 0; col < edited[0].length; ++col) {
               if(edited[row][col] != curves[presetIndex][row][col]) {
                  unchanged = false;
                  break;
               }
            }
         }

         // A changed curve is copied into the table's last slot in both the settings' table and
         // userGammaCurve, and that slot becomes the preset index. For example, editing one point
         // of preset 3 moves the selection to the last slot, and preset 3 keeps its stored values.
         if(!unchanged) {
            for(int row = 0; row < edited.length; ++row) {
               for(int col = 0; col < edited[0].length; ++col) {
                  curves[curves.length - 1][row][col] = edited[row][col];
                  this.userGammaCurve[curves.length - 1][row][col] = edited[row][col];
               }
            }

            presetIndex = curves.length - 1;
            this.settings.setGammaPresetIndex(presetIndex);
            this.settings.setGammaCurves(curves);
         }
      }

      // On the restore path this reloads the curve at the stored index, discarding any unsaved
      // edits in the editor.
      this.gammaEditor.setCurve(0, this.userGammaCurve[presetIndex]);
   }

   /**
    * Moves the gain sliders back to the stored gains and pushes them to the display, undoing any
    * previews made in this session.
    */
   void restoreGains() {
      this.redSlider.setValue(this.settings.getRedGain());
      this.greenSlider.setValue(this.settings.getGreenGain());
      this.blueSlider.setValue(this.settings.getBlueGain());
      this.applyGains();
   }

   public boolean isConfirmed() {
      return this.confirmed;
   }

   /**
    * Validates the refresh interval first. On failure a message is shown and the dialog stays open
    * with nothing written.
    */
   final void okActionPerformed(ActionEvent event) {
      // Stays 2 when refresh is disabled, so a disabled refresh always passes the range check.
      int interval = 2;
      if(this.refreshCheck.isSelected()) {
         // An empty field is reported here before parseInt is reached.
         if(this.recoveryTime.getText().length() == 0) {
            ByteUtil.showMessage(this, "Please enter an integer between 1 and 99.", "Message", 1);
            return;
         }

         interval = Integer.parseInt(this.recoveryTime.getText());
      }

      // Accepts 1 to 99; for example, 0 or 100 shows the message and leaves the dialog open.
      if(interval > 0 && interval <= 99) {
         this.settings.setRefreshEnabled(this.refreshCheck.isSelected());
         this.settings.setRefreshInterval(interval);
         this.settings.setRedGain(this.redSlider.getValue());
         this.settings.setGreenGain(this.greenSlider.getValue());
         this.settings.setBlueGain(this.blueSlider.getValue());
         // The curve table and the combo index are stored before updateGammaCurve(false) runs, so
         // the editor is compared against the preset the user selected.
         this.settings.setGammaCurves(this.userGammaCurve);
         this.settings.setGammaPresetIndex(this.gammaPresetCombo.getSelectedIndex());
         this.settings.setGrayscale(this.grayscaleCheck.isSelected());
         this.settings.setBandwidthPreset(this.perfUserSlider.getValue());
         this.settings.setPresetMode(this.presetBandwidthBtn.isSelected());
         int quality = this.lossyGradientSlider.getValue();
         // The tolerance slider position is converted to its table value before storing; position
         // 6 stores 16.
         int tolerance = this.userDetectTolInts[this.tolUserSlider.getValue()];
         this.settings.setVideoQuality(quality);
         this.settings.setDetectTolerance(tolerance);
         this.settings.setEnhancedTextMode(this.enhancedTextCheck.isSelected());
         boolean greyLevelEnabled = false;
         if(this.greyLevelCheck.isSelected()) {
            greyLevelEnabled = true;
         }

         int greyLevel = this.greyLevelSlider.getValue();
         this.settings.setGreyLevelEnabled(greyLevelEnabled);
         this.settings.setGreyLevel(greyLevel);
         // Transparency is saved only when the preview panel exists, meaning feature 1006 was
         // present and the image loaded.
         if(this.transparencyImage != null) {
            this.settings.setTransparency(this.transparencyValSlider.getValue());
         }
         this.settings.setAutoBalanceTolerance(this.autoBalanceCheck.isSelected());
         // Marks the settings as changed for whoever consumes them.
         this.settings.setDirty(1);
         this.updateGammaCurve(false);
         // Applies the saved transparency globally; a transparency of 4 gives an alpha of 0.6.
         TransparencyManager.getInstance().setAlpha((10 - this.settings.getTransparency()) / 10.0F);
         this.dispose();
         this.confirmed = true;
      } else {
         ByteUtil.showMessage(this, "Please enter an integer between 1 and 99.", "Message", 1);
      }
   }

   /**
    * Switches between basic mode (325 x 205) and advanced mode (640 x 570). It shows or hides the
    * advanced panel, moves the button bar between advOpenY and advOpenY minus the panel height,
    * and enables the Preset and Custom radio buttons only in advanced mode. The button label is
    * translated unless the language code is 3, and the dialog is re-centered on the window after
    * each resize.
    */
   final void advancedActionPerformed(ActionEvent event) {
      this.advancedShown = !this.advancedShown;
      int width = this.defaultDlgWidth;
      int height = this.defaultDlgHeight;
      if(this.advancedShown) {
         width = this.advanceDlgWidth;
         height = this.advanceDlgHeight;
         if(Localizer.getInstance().getLanguage() != 3) {
            this.advancedButton.setText(Localizer.getInstance().translate("Basic <<"));
         } else {
            this.advancedButton.setText("Basic <<");
         }

         this.advOpenPanel.setVisible(true);
         this.buttonPanel.setLocation(this.buttonPanel.getX(), this.advOpenY);
         this.presetBandwidthBtn.setEnabled(true);
         this.userBandwidthBtn.setEnabled(true);
      } else {
         if(Localizer.getInstance().getLanguage() != 3) {
            this.advancedButton.setText(Localizer.getInstance().translate("Advanced >>"));
         } else {
            this.advancedButton.setText("Advanced >>");
         }

         this.advOpenPanel.setVisible(false);
         this.buttonPanel.setLocation(this.buttonPanel.getX(), this.advOpenY - this.advOpenPanel.getHeight());
         this.presetBandwidthBtn.setEnabled(false);
         this.userBandwidthBtn.setEnabled(false);
      }

      this.setSize(width, height);
      this.setLocationRelativeTo(this.appWindow);
   }

   /**
    * Reloads the editor curve from the stored preset and reverts the live gains, then closes the
    * dialog. The settings fields are not written on this path.
    */
   final void cancelActionPerformed(ActionEvent event) {
      this.updateGammaCurve(true);
      this.restoreGains();
      this.dispose();
      this.confirmed = false;
   }

   /**
    * Changing the grayscale box counts as a custom setting unless a preset is being applied.
    */
   private void grayscaleCheckItemStateChanged(ItemEvent event) {
      this.markCustomMode();
   }

   /**
    * Sends the three slider values to the display controller and refreshes the screen view so the
    * change shows at once. It does nothing when there is no display controller.
    */
   void applyGains() {
      if(this.displayController != null) {
         this.displayController.setGains(this.redSlider.getValue(), this.greenSlider.getValue(), this.blueSlider.getValue());
         this.appWindow.getScreenView().refresh();
      }

   }

   /**
    * Delegates to the editor's own reset of its current curve; nothing in the table changes until
    * OK.
    */
   final void presetResetActionPerformed(ActionEvent event) {
      this.gammaEditor.resetCurve();
   }

   /**
    * Acts only on ItemEvent.SELECTED (state 1) and ignores the matching deselect event, so the
    * editor loads one curve per selection change, using the combo index as the table slot.
    */
   private void gammaPresetComboItemStateChanged(ItemEvent event) {
      if(event.getStateChange() == 1) {
         int selectedIndex = this.gammaPresetCombo.getSelectedIndex();
         this.gammaEditor.setCurve(0, this.userGammaCurve[selectedIndex]);
      }

   }

   /**
    * Writes the edited curve into a user slot of the working table only; it reaches the settings
    * when OK stores the table.
    */
   final void saveAsActionPerformed(ActionEvent event) {
      int slot = this.userPresetCombo.getSelectedIndex();
      VideoSettings currentSettings = this.settings;
      // user-defined curves follow the default and the ten preset slots
      slot += 11;
      int[][] edited = this.gammaEditor.getCurveModel().getCurve(0);

      for(int row = 0; row < edited.length; ++row) {
         for(int col = 0; col < edited[0].length; ++col) {
            this.userGammaCurve[slot][row][col] = edited[row][col];
         }
      }

   }

   /**
    * Each gain slider previews on the display when the mouse is released, and the value is saved
    * only on OK.
    */
   private void redSliderMouseReleased(MouseEvent event) {
      this.applyGains();
   }

   private void greenSliderMouseReleased(MouseEvent event) {
      this.applyGains();
   }

   private void blueSliderMouseReleased(MouseEvent event) {
      this.applyGains();
   }

   /**
    * Recomputes the preview alpha from the slider: 0 gives 1.0 (fully opaque) and 9 gives 0.1.
    */
   private void tranparencyValSliderStateChanged(ChangeEvent event) {
      int opacity = 10 - this.transparencyValSlider.getValue();
      this.transparencyImage.setAlpha(opacity / 10.0F);
   }

   /**
    * Closing the window follows the same revert path as Cancel.
    */
   private void formWindowClosing(WindowEvent event) {
      this.updateGammaCurve(true);
      this.restoreGains();
      this.dispose();
      this.confirmed = false;
   }

   /**
    * Zeros all three gains and previews them right away. The stored gains stay unchanged until OK,
    * so Cancel brings them back.
    */
   final void gainResetActionPerformed(ActionEvent event) {
      this.redSlider.setValue(0);
      this.greenSlider.setValue(0);
      this.blueSlider.setValue(0);
      this.applyGains();
   }

   /**
    * Ignored until the constructor has finished. Once the slider settles, the preset is applied
    * and the Preset radio is selected; the caption updates on every change, including during a
    * drag. Worked example: value 2 shows "10M Ethernet" and sets quality 55 and tolerance 16.
    */
   private void perfUserSliderStateChanged(ChangeEvent event) {
      if(!this.initialized) {
         return;
      } else {
         if(!this.perfUserSlider.getValueIsAdjusting()) {
            this.applyPreset(this.perfUserSlider.getValue());
            this.presetBandwidthBtn.setSelected(true);
         }

         String description = "";
         if(this.perfUserSlider.getValue() < this.bandwidthDescriptions.length) {
            description = this.bandwidthDescriptions[this.perfUserSlider.getValue()];
         }

         this.perfText.setText(description);
      }
   }

   /**
    * Choosing Preset reapplies the preset for the slider's current position, which replaces any
    * custom quality, tolerance or grayscale values.
    */
   final void presetRadioActionPerformed(ActionEvent event) {
      this.applyPreset(this.perfUserSlider.getValue());
   }
}
