/*
 * Modal dialog that edits a ClientConfig's video options: RGB gains, gamma curves, screen panning,
 * and an advanced section with performance presets, video quality, tolerance, refresh, color depth
 * and overlay transparency. The constructor builds every widget, hides or moves panels according
 * to what the remote client and server options report, copies the saved values into the widgets,
 * and only then sets initialized so preset logic starts reacting. Gain changes go live to a
 * ColorAdjuster on slider release, and gamma edits stay in the chart and the dialog's table array
 * until OK writes everything back to the settings. Cancel or closing the window reloads the saved
 * gains and gamma table, and callers read isConfirmed once the modal call returns.
 */
package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VideoSettingsDialog extends JDialog
{
    /**
     * Pixel sizes for the basic and advanced views. Basic width 325 shows only the left column
     * placed at x 10, while 660 also reveals the RGB and gamma panels placed at x 330. The
     * constructor lowers both heights when the screen panel is hidden.
     */
    private int normalWidth;
    private int normalHeight;
    private int advancedWidth;
    private int advancedHeight;
    
    
    /**
     * Configuration the dialog loads from and writes back to. Only onOk and commitGammaTable call
     * its setters; cancel paths just read it.
     */
    ClientConfig settings;
    ColorMapBuilder gammaChart;
    /**
     * Gamma tables indexed [table][row][column], in the same order as the 16 entries of the gamma
     * preset combo. Save As writes into it, and onOk hands the whole array back to the settings.
     */
    int[][][] gammaTables;
    /**
     * Receiver of live RGB offsets. When it is null, notifySettingsChanged pushes nothing and
     * triggers no frame refresh.
     */
    private ColorAdjuster listener = null;    
    /**
     * Result flag read through isConfirmed. Only onOk sets it to true; the constructor, onCancel
     * and onWindowClosing leave or set it false.
     */
    boolean confirmed;
    /**
     * Preview image whose opacity follows the transparency slider. It stays null when the client
     * lacks feature 1006 or the image does not load, and onOk then leaves the saved transparency
     * unchanged.
     */
    private AlphaImagePanel gainImage;
    /**
     * Button panel y position used while the advanced view is shown. The basic view places the
     * buttons higher by the performance panel's height, plus 50 when the tolerance panel is
     * visible.
     */
    int collapsedY;
    
    /**
     * Labels for performance levels 0 to 4, indexed directly by the performance slider value and
     * translated before display.
     */
    String[] speedNames={"56K Modem","512K ADSL","10M Ethernet","100M Ethernet","1G Ethernet"};
    /**
     * Stays false while the constructor loads saved values, so the performance slider's change
     * handler does not apply a preset on top of them.
     */
    boolean initialized = false;
    
    /**
     * Tolerance values offered by the tolerance slider, whose range 0..10 indexes these 11
     * entries. For example, slider position 6 means tolerance 16 and position 10 means 32.
     */
    int []bandValues = {1,2,3,4,8,12,16,20,24,28,32};
    
    /**
     * Tracks which view is showing; onToggleAdvanced flips it.
     */
    private boolean advancedShown = false;
    /**
     * True while applyPreset moves widgets. The change listeners those moves fire would otherwise
     * switch the dialog to Custom mode.
     */
    private boolean updatingPreset = false;
    

    /**
     * Setup order matters: widgets first, then feature-based layout changes, then saved values,
     * then the gamma chart, then the collapsed layout, and finally the initialized flag.
     */
    public VideoSettingsDialog(RemoteViewerFrame owner,ClientConfig settings,ColorAdjuster listener)
    {
        // The third argument makes the dialog modal, so the caller's setVisible blocks until one
        // of the closing handlers disposes it.
        super(owner,"Video Settings", true);
        this.listener = listener;       
        this.mainFrame = owner;
        this.settings = settings;
        // Must run first, because every later step positions, hides or fills the widgets it
        // creates.
        initComponents();                
        
        // Defaults are set after the widgets are built. The screen-panel check below may reduce
        // the two heights.
        normalWidth = 325;
        normalHeight = 340;
        advancedWidth = 660;
        advancedHeight = 650;
        
        // Request 14 fills in the message's value. A nonzero answer selects the tolerance layout,
        // and the preset value 0 keeps it off if the reply leaves the field untouched.
        ClickMessage sayupkbdmsg = new ClickMessage();
        sayupkbdmsg.value = 0;
        owner.getRemoteClient().request(14, sayupkbdmsg);
        boolean supportReliableTolerance = true;
        if(sayupkbdmsg.value == 0)
            supportReliableTolerance = false;

        // Tolerance layout: the enhanced text check is hidden, the performance panel moves up 55
        // px into its space, and the tolerance panel is placed directly under the performance
        // panel.
        if(supportReliableTolerance)
        { 
          this.enhancedTextCheck.setVisible(false);
          //Move tolerance panel up to replace enhanced text        
          this.tolerancePanel.setVisible(true);
          performancePanel.setLocation(performancePanel.getX(), performancePanel.getY() - 55);
          tolerancePanel.setLocation(tolerancePanel.getX(),performancePanel.getY()+ performancePanel.getHeight() );
        }
        else
            this.tolerancePanel.setVisible(false);
        
        // Without feature 1006 the transparency panel is hidden and the buttons move up 70 px to
        // close the gap. This must happen before collapsedY is read from the button panel further
        // down.
        if(!owner.getRemoteClient().isSupported(1006))
        {
            transparencyPanel.setVisible(false);
            this.buttonPanel.setLocation(buttonPanel.getX(), buttonPanel.getY() - 70);
        }
        else
        {
            // The preview panel is sized to the image itself.
            Image gainImageImage = (new ImageIcon(this.getClass().getResource(AppRegistry.getInstance().getConfig().getImagePath()))).getImage();
            // No preview panel is created if the resource yields no image, which leaves gainImage
            // null for the later null checks.
            if (gainImageImage != null)
            {
                gainImage = new AlphaImagePanel(gainImageImage);
                // The preview panel is 2 px wider than the image and exactly as tall.
                Dimension dim = new Dimension(gainImageImage.getWidth(null) +2, gainImageImage.getHeight(null));
                gainImage.setSize(dim);
                gainImage.setPreferredSize(dim);
                gainImagePanel.add(gainImage);
                transparencySlider.setValue(settings.getTransparency());
                // Same mapping as onTransparencyChanged: a saved transparency of 3 gives alpha 7,
                // which is opacity 0.7.
                int alpha = 10-transparencySlider.getValue();
                gainImage.setAlpha(alpha / 10.0f);
            }
        }
        
        this.enhancedTextCheck.setSelected(settings.isEnhancedTextMode());
        // Feature 49 hides the enhanced text check even when the tolerance branch left it visible.
        // Its selected state is still saved by onOk.
        if(owner.getRemoteClient().isSupported(49))
           this.enhancedTextCheck.setVisible(false);
        
        // Server flag 2015 hides the color depth controls. Their values are still loaded and
        // saved.
        if(owner.getServerOptions().getFlags().isSet(2015))
           this.colorDepthPanel.setVisible(false);
        
        // Server flag 2024 hides the screen panel and moves the advanced panel up to y 10. To
        // match, the basic height drops by 110 (340 to 230) and the advanced height by 70 (650 to
        // 580).
        if(owner.getServerOptions().getFlags().isSet(2024))
        {
            screenPanel.setVisible(false); 
            advancedPanel.setLocation(advancedPanel.getLocation().x,10);
            normalHeight = 230;
            advancedHeight = 580;        
        }
        
        // Loads saved values while initialized is still false, so setting the performance slider
        // does not trigger applyPreset.
        loadSettings();        
        // Needs the settings already set, because it reads the gamma tables and selects the saved
        // gamma index.
        initGammaChart(listener);        
        com.jalvoro.javaclient.ThreadUtil.bindEscapeButton(getRootPane(), okButton, cancelButton);        
        // The dialog opens in the basic view. Resizing is disabled because the panels use fixed
        // bounds.
        setSize(normalWidth, normalHeight);
        setResizable(false);
        setLocationRelativeTo(mainFrame);
        
        confirmed = false;
        
        // The grayscale check is hidden when the frame's vmedia status is nonzero. Its saved state
        // still passes through onOk.
        if(mainFrame.getVmediaInfo().status != 0)
            this.grayscaleCheck.setVisible(false);
        
        // The performance panel starts hidden. collapsedY is the buttons' current y minus 10, and
        // the buttons are then lifted by the hidden panel's height. For example, with no earlier
        // shifts the buttons sit at 430, so collapsedY is 420 and they move to 420 - 270 = 150.
        this.performancePanel.setVisible(false);
        collapsedY = buttonPanel.getY() - 10;
        
        this.buttonPanel.setLocation(buttonPanel.getX(),collapsedY- performancePanel.getHeight() );
        
        // The extra 50 applies only in the tolerance layout. onToggleAdvanced subtracts it again
        // when collapsing, so 470 - 270 - 50 still gives 150.
        if(supportReliableTolerance)
            collapsedY += 50;
        
        // The label is filled here because onPerformanceChanged returned early during loading. The
        // length check guards the array index.
        String speedName="";
        if(this.performanceSlider.getValue() < this.speedNames.length)
            speedName = this.speedNames[this.performanceSlider.getValue()];
        speedName = Translator.getInstance().translate(speedName);
        this.networkBandLabel.setText(speedName);
        
        // On every show, the dialog is localized unless the translator's language is 3, and the
        // component tree then picks up the current look and feel.
        this.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent evt)
            {
                if (Translator.getInstance().getLanguage() != 3)    
                {
                    AppRegistry.getInstance().getManager().localize(VideoSettingsDialog.this);
                }            
                SwingUtilities.updateComponentTreeUI(VideoSettingsDialog.this);        
            }
        });
        
        // From here on, moving the performance slider applies presets.
        initialized = true;
    }
    
    
    /**
     * Same steps as the componentShown handler, for callers that need to refresh an already built
     * dialog.
     */
    void refreshLookAndFeel()
    {
        if (Translator.getInstance().getLanguage() != 3)    
        {
            AppRegistry.getInstance().getManager().localize(this);
        }            
        
        SwingUtilities.updateComponentTreeUI(this);        
    }
    
    
    
    /**
     * Creates every widget, attaches handlers that forward to the dialog's on... methods, and
     * positions panels. Panels with a null layout place their children by setBounds, and the other
     * panels get builder layouts.
     */
    private void initComponents()
    {
        buttonGroup = new ButtonGroup();
        mainPanel = new JPanel();
        rgbPanel = new JPanel();
        redGainLabel = new JLabel();
        greenGainLabel = new JLabel();
        blueGainLabel = new JLabel();
        greenSlider = new JSlider();
        blueSlider = new JSlider();
        grayscaleCheck = new JCheckBox();
        redSlider = new JSlider();
        resetRgbButton = new JButton();
        gammaPanel = new JPanel();
        gammaPresetCombo = new JComboBox();
        gammaChartPanel = new JPanel();
        userdefPanel = new JPanel();
        userdefCombo = new JComboBox();
        saveAsButton = new JButton();
        resetGammaButton = new JButton();
        screenPanel = new JPanel();
        autoSyncButton = new JButton();
        screenPositionPanel = new JPanel();
        upArrowButton = new JButton();
        leftArrowButton = new JButton();
        rightArrowButton = new JButton();
        downArrowButton = new JButton();
        advancedPanel = new JPanel();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        advancedButton = new JButton();
        fairLabel = new JLabel();
        networkBandHighLabel = new JLabel();
        enhancedTextPanel = new JPanel();
        enhancedTextCheck = new JCheckBox();
        customRadio = new JRadioButton();
        networkBandLabel = new JLabel();
        excellentLabel = new JLabel();
        performancePanel = new JPanel();
        colorDepthPanel = new JPanel();
        colorDepthEnabledCheck = new JCheckBox();
        colorDepthSlider = new JSlider();
        colorDepthLowLabel = new JLabel();
        colorDepthHighLabel = new JLabel();
        transparencyPanel = new JPanel();
        transparencySlider = new JSlider();
        transparencyLowLabel = new JLabel();
        transparencyHighLabel = new JLabel();
        gainImagePanel = new JPanel();
        videoQualityPanel = new JPanel();
        videoQualityLabel = new JLabel();
        minLabel = new JLabel();
        videoQualitySlider = new JSlider();
        maxLabel = new JLabel();
        refreshPanel = new JPanel();
        refreshCheck = new JCheckBox();
        refreshEveryLabel = new JLabel();
        refreshIntervalField = new JTextField();
        secondsLabel = new JLabel();
        performanceLabel = new JLabel();
        tolerancePanel = new JPanel();
        detectToleranceLabel = new JLabel();
        toleranceSlider = new JSlider();
        toleranceHighLabel = new JLabel();
        autoBalanceCheck = new JCheckBox();
        toleranceLowLabel = new JLabel();
        performanceLowLabel = new JLabel();
        videoQualityHintLabel = new JLabel();
        performanceSlider = new JSlider();
        presetRadio = new JRadioButton();

        // Closing from the title bar goes through onWindowClosing, which behaves like Cancel.
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                onWindowClosing(evt);
            }
        });

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.LINE_AXIS));

        // Absolute positioning: children of mainPanel keep the bounds given below, so moving one
        // panel does not reflow the others.
        mainPanel.setLayout(null);

        rgbPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "RGB"));
        redGainLabel.setText("Red Gain:");

        greenGainLabel.setText("Green Gain:");

        blueGainLabel.setText("Blue Gain:");

        // Gain sliders run from -128 to 128 and snap to the 32-step ticks, so the only possible
        // values are -128, -96, and so on up to 128. Each gain slider listens for mouse release
        // rather than value changes, so the preview is pushed once per drag.
        greenSlider.setMajorTickSpacing(64);
        greenSlider.setMaximum(128);
        greenSlider.setMinimum(-128);
        greenSlider.setMinorTickSpacing(32);
        greenSlider.setPaintTicks(true);
        greenSlider.setSnapToTicks(true);
        greenSlider.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent evt)
            {
                onGreenSliderReleased(evt);
            }
        });

        blueSlider.setMajorTickSpacing(64);
        blueSlider.setMaximum(128);
        blueSlider.setMinimum(-128);
        blueSlider.setMinorTickSpacing(32);
        blueSlider.setPaintTicks(true);
        blueSlider.setSnapToTicks(true);
        blueSlider.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent evt)
            {
                onBlueSliderReleased(evt);
            }
        });

        grayscaleCheck.setText("Set To Grayscale");
        // Any grayscale toggle switches to Custom, unless applyPreset is doing the toggling.
        grayscaleCheck.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                grayscaleCheckChanged(evt);
            }
        });

        redSlider.setMajorTickSpacing(64);
        redSlider.setMaximum(128);
        redSlider.setMinimum(-128);
        redSlider.setMinorTickSpacing(32);
        redSlider.setPaintTicks(true);
        redSlider.setSnapToTicks(true);
        redSlider.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent evt)
            {
                onRedSliderReleased(evt);
            }
        });

        resetRgbButton.setText("Reset");
        resetRgbButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onResetGains(evt);
            }
        });

        a.a.a.e rgbPanelLayout = new a.a.a.e(rgbPanel);
        rgbPanel.setLayout(rgbPanelLayout);
        rgbPanelLayout.a(rgbPanelLayout.a(1)
                .a(rgbPanelLayout.d().f()
                .a(rgbPanelLayout.a(1)
                .a(rgbPanelLayout.d()
                    .a(rgbPanelLayout.a(1)
                       .a(blueGainLabel, -1, -1, 32767)
                       .a(rgbPanelLayout.d()
                           .a(redGainLabel, -2, 83, -2)
                           .b(0, 0, 32767))
                       .a(greenGainLabel, -1, -1, 32767)
                   )
                    .f(0)
                    .a(rgbPanelLayout.a(1, false)
                      .a(2, greenSlider, -1, -1, 32767)
                      .a(2, redSlider, -1, -1, 32767)
                      .a(blueSlider, -1, -1, 32767)))
               .a(rgbPanelLayout.d()
                   .a(grayscaleCheck, -1, -1, 32767)
                   .b(29, 29, 29)
                   .a(resetRgbButton, -2, 102, -2)
                   .b(13, 13, 13)))
                .f()));
        rgbPanelLayout.b(rgbPanelLayout.a(1)
                .a(rgbPanelLayout.d()
                .a(rgbPanelLayout.a(1)
                .a(redGainLabel)
                .a(redSlider, -2, 20, -2))
                .f(0)
                .a(rgbPanelLayout.a(1)
                .a(greenGainLabel)
                .a(greenSlider, -2, 20, -2))
                .f(0)
                .a(rgbPanelLayout.a(1)
                .a(blueGainLabel)
                .a(blueSlider, -2, 20, -2))
                .f(0)
                .a(rgbPanelLayout.a(3)
                .a(grayscaleCheck)
                .a(resetRgbButton))
                .b(19, 19, 19)));

        mainPanel.add(rgbPanel);
        // The right column sits at x 330 and is only visible in the 660-wide advanced view.
        rgbPanel.setBounds(330, 10, 310, 140);

        gammaPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Gamma"));
        // Entry order matches the gamma table indexes: 0 is Default, 1 to 10 are presets, 11 to 14
        // are the user-defined slots, and 15 is Userset.
        gammaPresetCombo.setModel(new DefaultComboBoxModel(new String[] {"Default", "Preset 1", "Preset 2", "Preset 3", "Preset 4", "Preset 5", "Preset 6", "Preset 7", "Preset 8", "Preset 9", "Preset 10", "Userdef 1", "Userdef 2", "Userdef 3", "Userdef 4", "Userset"}));
        gammaPresetCombo.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                gammaPresetComboChanged(evt);
            }
        });

        gammaChartPanel.setLayout(new BoxLayout(gammaChartPanel, BoxLayout.LINE_AXIS));

        // Save As maps the four entries to gamma table indexes 11 to 14 by adding 11.
        userdefCombo.setModel(new DefaultComboBoxModel(new String[] {"Userdef 1", "Userdef 2", "Userdef 3", "Userdef 4"}));

        saveAsButton.setText("Save As");
        saveAsButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onSaveUserdefGamma(evt);
            }
        });

        resetGammaButton.setText("Reset");
        resetGammaButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onResetChart(evt);
            }
        });

        a.a.a.e userdefPanelLayout = new a.a.a.e(userdefPanel);
        userdefPanel.setLayout(userdefPanelLayout);
        userdefPanelLayout.a(userdefPanelLayout.a(1)
                .a(userdefPanelLayout.d()
                .a(userdefCombo, -2, 80, -2)
                .f(0)
                .a(saveAsButton, -2, 100, -2)
                .f(0)
                .a(resetGammaButton, -2, 96, -2)
                .f()));
        userdefPanelLayout.b(userdefPanelLayout.a(1)
                .a(userdefPanelLayout.d()
                .a(userdefPanelLayout.a(3)
                .a(userdefCombo, -2, -1, -2)
                .a(saveAsButton)
                .a(resetGammaButton))
                .c(-1, 32767)));

        a.a.a.e gammaPanelLayout = new a.a.a.e(gammaPanel);
        gammaPanel.setLayout(gammaPanelLayout);
        gammaPanelLayout.a(gammaPanelLayout.a(1)
                .a(gammaPanelLayout.d()
                .f()
                .a(gammaPanelLayout.a(1)
                .a(gammaPresetCombo, -2, 145, -2)
                .a(gammaChartPanel, -2, 266, -2))
                .c(-1, 32767))
                .a(userdefPanel, 0, -1, 32767));
        gammaPanelLayout.b(gammaPanelLayout.a(1)
                .a(gammaPanelLayout.d()
                .f()
                .a(gammaPresetCombo, -2, -1, -2)
                .b(11, 11, 11)
                .a(gammaChartPanel, -2, 267, -2)
                .f(1)
                .a(userdefPanel, -2, 30, -2)
                .f()));

        mainPanel.add(gammaPanel);
        // Sits below the RGB panel in the right column, so it is also shown only in the advanced
        // view.
        gammaPanel.setBounds(330, 150, 310, 380);

        screenPanel.setLayout(null);

        autoSyncButton.setText("Auto Sync");
        autoSyncButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onAutoSyncButton(evt);
            }
        });

        screenPanel.add(autoSyncButton);
        autoSyncButton.setBounds(20, 20, 98, 23);

        screenPositionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Screen Position"));
        upArrowButton.setIcon(new ImageIcon(getClass().getResource("/res/UpArrow.jpg")));
        // Each arrow asks the main frame to pan by one step along a single axis.
        upArrowButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onUpArrow(evt);
            }
        });

        leftArrowButton.setIcon(new ImageIcon(getClass().getResource("/res/LeftArrow.jpg")));
        leftArrowButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onLeftArrow(evt);
            }
        });

        rightArrowButton.setIcon(new ImageIcon(getClass().getResource("/res/RightArrow.jpg")));
        rightArrowButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onRightArrow(evt);
            }
        });

        downArrowButton.setIcon(new ImageIcon(getClass().getResource("/res/DownArrow.jpg")));
        downArrowButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onDownArrow(evt);
            }
        });

        a.a.a.e screenPositionPanelLayout = new a.a.a.e(screenPositionPanel);
        screenPositionPanel.setLayout(screenPositionPanelLayout);
        screenPositionPanelLayout.a(screenPositionPanelLayout.a(1)
                .a(2, screenPositionPanelLayout.d()
                .c(-1, 32767)
                .a(screenPositionPanelLayout.a(1)
                .a(screenPositionPanelLayout.d()
                    .b(18, 18, 18)
                    .a(upArrowButton, -2, 20, -2))
                .a(screenPositionPanelLayout.d()
                    .a(leftArrowButton, -2, 20, -2)
                    .b(18, 18, 18)
                    .a(rightArrowButton, -2, 20, -2))
                .a(screenPositionPanelLayout.d()
                    .b(19, 19, 19)
                    .a(downArrowButton, -2, 20, -2)))
                .b(19, 19, 19)));
        screenPositionPanelLayout.b(screenPositionPanelLayout.a(1)
                .a(screenPositionPanelLayout.d()
                .a(upArrowButton, -2, 20, -2)
                .c(0, -1, 32767)
                .a(screenPositionPanelLayout.a(1)
                .a(rightArrowButton, -2, 20, -2)
                .a(leftArrowButton, -2, 20, -2))
                .f(0)
                .a(downArrowButton)
                .b(38, 38, 38)));

        screenPanel.add(screenPositionPanel);
        screenPositionPanel.setBounds(170, 0, 110, 100);

        mainPanel.add(screenPanel);
        // Top of the left column. The constructor hides it when server flag 2024 is set.
        screenPanel.setBounds(10, 10, 310, 100);

        advancedPanel.setLayout(null);

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onOk(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onCancel(evt);
            }
        });

        advancedButton.setText("Advanced >>");
        advancedButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onToggleAdvanced(evt);
            }
        });

        a.a.a.e buttonPanelLayout = new a.a.a.e(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanelLayout.a(buttonPanelLayout.a(1)
                .a(buttonPanelLayout.d()
                .b(6, 6, 6)
                .a(okButton, -2, 76, -2)
                .f(1)
                .a(cancelButton, -2, 89, -2)
                .b(10, 10, 10)
                .a(advancedButton, -1, 109, 32767)
                .f()));
        buttonPanelLayout.b(buttonPanelLayout.a(1)
                .a(buttonPanelLayout.d()
                .a(buttonPanelLayout.a(3)
                .a(okButton)
                .a(cancelButton)
                .a(advancedButton))
                .c(-1, 32767)));

        advancedPanel.add(buttonPanel);
        // Starting y inside the advanced panel. The constructor moves it up according to the
        // hidden panels and collapsedY.
        buttonPanel.setBounds(0, 430, 310, 30);

        fairLabel.setText("Fair");

        advancedPanel.add(fairLabel);
        fairLabel.setBounds(90, 40, 50, 14);

        networkBandHighLabel.setText("High");

        advancedPanel.add(networkBandHighLabel);
        networkBandHighLabel.setBounds(250, 90, 30, 14);

        enhancedTextCheck.setText("Enhanced Text Mode");

        a.a.a.e enhancedTextPanelLayout = new a.a.a.e(enhancedTextPanel);
        enhancedTextPanel.setLayout(enhancedTextPanelLayout);
        enhancedTextPanelLayout.a(enhancedTextPanelLayout.a(1)
                .a(enhancedTextPanelLayout.d()
                .b(18, 18, 18)
                .a(enhancedTextCheck, -1, 256, 32767)
                .f()));
        enhancedTextPanelLayout.b(enhancedTextPanelLayout.a(1)
                .a(2, enhancedTextPanelLayout.d()
                .b(0, 7, 32767)
                .a(enhancedTextCheck, -2, 23, -2)));

        advancedPanel.add(enhancedTextPanel);
        // This row is taken over by the performance panel in the tolerance layout, which shifts
        // that panel up 55 px.
        enhancedTextPanel.setBounds(0, 110, 280, 30);

        // Both radios share one group, so selecting one clears the other. loadSettings disables
        // both until the advanced view is opened.
        buttonGroup.add(customRadio);
        customRadio.setText("Custom");
        customRadio.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onCustomizeSelected(evt);
            }
        });

        advancedPanel.add(customRadio);
        customRadio.setBounds(90, 10, 120, 23);

        networkBandLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder text that the constructor replaces with the translated speed name of the
        // current performance level.
        networkBandLabel.setText("< Network Band >");

        advancedPanel.add(networkBandLabel);
        networkBandLabel.setBounds(130, 90, 110, 14);

        excellentLabel.setText("Excellent");

        advancedPanel.add(excellentLabel);
        excellentLabel.setBounds(250, 40, 60, 14);

        colorDepthPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Color depth control"));
        colorDepthEnabledCheck.setText("Enabled");

        // Color depth range 0..10; the minimum is the JSlider default of 0.
        colorDepthSlider.setMajorTickSpacing(1);
        colorDepthSlider.setMaximum(10);
        colorDepthSlider.setMinorTickSpacing(1);

        colorDepthLowLabel.setText("Low");

        colorDepthHighLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        colorDepthHighLabel.setText("High");

        a.a.a.e colorDepthPanelLayout = new a.a.a.e(colorDepthPanel);
        colorDepthPanel.setLayout(colorDepthPanelLayout);
        colorDepthPanelLayout.a(colorDepthPanelLayout.a(1)
                .a(colorDepthPanelLayout.d()
                .f()
                .a(colorDepthPanelLayout.a(2)
                .a(colorDepthPanelLayout.d()
                    .a(colorDepthEnabledCheck, -2, 98, -2)
                    .b(16, 16, 16)
                    .a(colorDepthLowLabel, -2, 66, -2)
                    .b(18, 18, 18)
                    .a(colorDepthHighLabel, -1, -1, 32767))
                .a(colorDepthSlider, -2, 145, -2))
                .f()));
        colorDepthPanelLayout.b(colorDepthPanelLayout.a(1)
                .a(colorDepthPanelLayout.d()
                .a(colorDepthPanelLayout.a(1)
                .a(colorDepthSlider, 0, -1, 32767)
                .a(colorDepthEnabledCheck))
                .c(0, 8, 32767)
                .a(colorDepthPanelLayout.a(3)
                .a(colorDepthLowLabel)
                .a(colorDepthHighLabel, -2, 14, -2))));

        transparencyPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Transparency"));
        transparencySlider.setMajorTickSpacing(1);
        // Range 0..9 maps to preview alpha 1.0 down to 0.1. Unlike the gain sliders, the preview
        // updates on every change, including during a drag.
        transparencySlider.setMaximum(9);
        transparencySlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent evt)
            {
                onTransparencyChanged(evt);
            }
        });

        transparencyLowLabel.setLabelFor(transparencySlider);
        transparencyLowLabel.setText("Low");

        transparencyHighLabel.setLabelFor(transparencySlider);
        transparencyHighLabel.setText("High");

        a.a.a.e gainImagePanelLayout = new a.a.a.e(gainImagePanel);
        gainImagePanel.setLayout(gainImagePanelLayout);
        gainImagePanelLayout.a(gainImagePanelLayout.a(1)
                .b(0, 53, 32767));
        gainImagePanelLayout.b(gainImagePanelLayout.a(1)
                .b(0, 0, 32767));

        a.a.a.e transparencyPanelLayout = new a.a.a.e(transparencyPanel);
        transparencyPanel.setLayout(transparencyPanelLayout);
        transparencyPanelLayout.a(transparencyPanelLayout.a(1)
                .a(transparencyPanelLayout.d()
                .a(transparencyPanelLayout.a(1, false)
                .a(transparencySlider, -2, 154, -2)
                .a(transparencyPanelLayout.d()
                    .f()
                    .a(transparencyLowLabel)
                    .c(0, -1, 32767)
                    .a(transparencyHighLabel)))
                .b(26, 26, 26)
                .a(gainImagePanel, -2, -1, -2)
                .b(44, 44, 44)));
        transparencyPanelLayout.b(transparencyPanelLayout.a(1)
                .a(transparencyPanelLayout.d()
                .a(transparencyPanelLayout.a(1)
                .a(transparencyPanelLayout.d()
                    .a(transparencySlider, -2, -1, -2)
                    .c(0, -1, 32767)
                    .a(transparencyPanelLayout.a(3)
                    .a(transparencyLowLabel)
                    .a(transparencyHighLabel)))
                .a(gainImagePanel, -1, -1, 32767))
                .b(8, 8, 8)));

        videoQualityLabel.setText("Video Quality:");

        minLabel.setText("Min");

        // Snapping to 5-step ticks from 25 allows 25, 30, up to 95. Every preset quality value
        // (25, 45, 55, 75, 95) lands on a tick.
        videoQualitySlider.setMajorTickSpacing(10);
        videoQualitySlider.setMaximum(95);
        videoQualitySlider.setMinimum(25);
        videoQualitySlider.setMinorTickSpacing(5);
        videoQualitySlider.setSnapToTicks(true);
        videoQualitySlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent evt)
            {
                onQualityChanged(evt);
            }
        });

        maxLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        maxLabel.setText("Max");

        a.a.a.e videoQualityPanelLayout = new a.a.a.e(videoQualityPanel);
        videoQualityPanel.setLayout(videoQualityPanelLayout);
        videoQualityPanelLayout.a(videoQualityPanelLayout.a(1)
                .a(videoQualityPanelLayout.d()
                .f()
                .a(videoQualityLabel, -2, 102, -2)
                .f(0)
                .a(videoQualitySlider, -2, 0, 32767)
                .f())
                .a(videoQualityPanelLayout.d()
                .b(120, 120, 120)
                .a(minLabel, -2, 70, -2)
                .b(18, 18, 18)
                .a(maxLabel, -1, -1, 32767)
                .b(18, 18, 18)));
        videoQualityPanelLayout.b(videoQualityPanelLayout.a(1)
                .a(videoQualityPanelLayout.d()
                .f()
                .a(videoQualityPanelLayout.a(3)
                .a(minLabel)
                .a(maxLabel, -2, 14, -2))
                .f(0)
                .a(videoQualityPanelLayout.a(1)
                .a(videoQualitySlider, -2, 20, -2)
                .a(videoQualityLabel))
                .c(-1, 32767)));

        refreshCheck.setText("Enable Refresh");
        refreshCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        refreshCheck.setMargin(new Insets(0, 0, 0, 0));
        // Toggles whether the interval field can be edited. onOk reads the field only while
        // refresh is enabled.
        refreshCheck.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onRefreshToggled(evt);
            }
        });

        refreshEveryLabel.setText("Refresh every");

        // Replaced by the saved interval in loadSettings.
        refreshIntervalField.setText("2");

        secondsLabel.setText("seconds");

        a.a.a.e refreshPanelLayout = new a.a.a.e(refreshPanel);
        refreshPanel.setLayout(refreshPanelLayout);
        refreshPanelLayout.a(refreshPanelLayout.a(1)
                .a(refreshPanelLayout.d()
                .a(refreshCheck)
                .b(9, 9, 9)
                .a(refreshEveryLabel, -2, 91, -2)
                .b(10, 10, 10)
                .a(refreshIntervalField, -2, 22, -2)
                .f(0)
                .a(secondsLabel)
                .c(23, 32767)));
        refreshPanelLayout.b(refreshPanelLayout.a(1)
                .a(refreshPanelLayout.d()
                .c(-1, 32767)
                .a(refreshPanelLayout.a(3)
                .a(refreshCheck, -2, 20, -2)
                .a(refreshEveryLabel, -2, 20, -2)
                .a(secondsLabel, -2, 20, -2)
                .a(refreshIntervalField, -2, -1, -2))));

        a.a.a.e performancePanelLayout = new a.a.a.e(performancePanel);
        performancePanel.setLayout(performancePanelLayout);
        performancePanelLayout.a(performancePanelLayout.a(1)
                .a(performancePanelLayout.d()
                .f()
                .a(performancePanelLayout.a(1)
                .a(performancePanelLayout.a(2, false)
                    .a(1, videoQualityPanel, -1, -1, 32767)
                    .a(1, colorDepthPanel, -1, -1, 32767)
                    .a(1, transparencyPanel, -1, -1, 32767))
                .a(refreshPanel, -2, -1, -2))
                .c(21, 32767)));
        performancePanelLayout.b(performancePanelLayout.a(1)
                .a(performancePanelLayout.d()
                .f()
                .a(videoQualityPanel, -2, 56, -2)
                .f(0)
                .a(refreshPanel, -2, -1, -2)
                .b(18, 18, 18)
                .a(transparencyPanel, -2, -1, -2)
                .b(1, 1, 1)
                .a(colorDepthPanel, -2, -1, -2)
                .f()));

        advancedPanel.add(performancePanel);
        // Its 270 px height is the amount the buttons move in the basic/advanced layout
        // calculations.
        performancePanel.setBounds(0, 140, 320, 270);

        performanceLabel.setText("Performance:");
        performanceLabel.setPreferredSize(new Dimension(80, 14));

        advancedPanel.add(performanceLabel);
        performanceLabel.setBounds(10, 60, 80, 14);

        tolerancePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Tolerance"));
        detectToleranceLabel.setText("Detect Tolerance:");

        toleranceSlider.setMajorTickSpacing(1);
        // Range 0..10 matches the 11 indexes of bandValues, so
        // bandValues[toleranceSlider.getValue()] is always in bounds.
        toleranceSlider.setMaximum(10);
        toleranceSlider.setMinorTickSpacing(1);
        toleranceSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent evt)
            {
                onToleranceChanged(evt);
            }
        });

        toleranceHighLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        toleranceHighLabel.setText("High");

        autoBalanceCheck.setText("Auto Balance Tolerance");

        toleranceLowLabel.setText("Low");

        a.a.a.e tolerancePanelLayout = new a.a.a.e(tolerancePanel);
        tolerancePanel.setLayout(tolerancePanelLayout);
        tolerancePanelLayout.a(tolerancePanelLayout.a(1)
                .a(tolerancePanelLayout.d()
                .a(tolerancePanelLayout.a(1)
                .a(tolerancePanelLayout.d()
                    .a(tolerancePanelLayout.a(1)
                    .a(tolerancePanelLayout.d()
                        .b(4, 4, 4)
                        .a(detectToleranceLabel))
                    .a(tolerancePanelLayout.d()
                        .b(136, 136, 136)
                        .a(toleranceLowLabel, -2, 55, -2)))
                    .c(0, -1, 32767)
                    .a(toleranceHighLabel, -2, 31, -2)
                    .b(5, 5, 5))
                .a(autoBalanceCheck)
                .a(tolerancePanelLayout.d()
                    .b(116, 116, 116)
                    .a(toleranceSlider, -2, 0, 32767)))
                .f()));
        tolerancePanelLayout.b(tolerancePanelLayout.a(1)
                .a(tolerancePanelLayout.d()
                .c(-1, 32767)
                .a(tolerancePanelLayout.a(1)
                .a(detectToleranceLabel)
                .a(toleranceSlider, -2, 20, -2))
                .f(0)
                .a(tolerancePanelLayout.a(1)
                .a(toleranceHighLabel)
                .a(toleranceLowLabel))
                .f(0)
                .a(autoBalanceCheck, -2, 16, -2)
                .b(12, 12, 12)));

        advancedPanel.add(tolerancePanel);
        // Initial position only. In the tolerance layout the constructor places it directly under
        // the moved performance panel.
        tolerancePanel.setBounds(0, 410, 289, 100);

        performanceLowLabel.setText("Low");

        advancedPanel.add(performanceLowLabel);
        performanceLowLabel.setBounds(90, 90, 30, 14);

        videoQualityHintLabel.setHorizontalAlignment(SwingConstants.CENTER);
        videoQualityHintLabel.setText("< Video Quality >");

        advancedPanel.add(videoQualityHintLabel);
        videoQualityHintLabel.setBounds(130, 40, 110, 14);

        performanceSlider.setMajorTickSpacing(1);
        // Range 0..4 matches the five speedNames and the five cases in fillPresetValues.
        performanceSlider.setMaximum(4);
        performanceSlider.setMinorTickSpacing(1);
        performanceSlider.setSnapToTicks(true);
        performanceSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent evt)
            {
                onPerformanceChanged(evt);
            }
        });

        advancedPanel.add(performanceSlider);
        performanceSlider.setBounds(90, 60, 190, 20);
        performanceSlider.getAccessibleContext().setAccessibleName("");

        buttonGroup.add(presetRadio);
        presetRadio.setText("Preset");
        presetRadio.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                onPresetSelected(evt);
            }
        });

        advancedPanel.add(presetRadio);
        presetRadio.setBounds(0, 10, 90, 23);

        mainPanel.add(advancedPanel);
        // The 520 px height holds the performance section; only its top part fits the basic
        // height.
        advancedPanel.setBounds(10, 110, 310, 520);

        getContentPane().add(mainPanel);

    }

    /**
     * The field is editable exactly while refresh is enabled. loadSettings repeats this rule for
     * the saved state.
     */
    private void onRefreshToggled(ActionEvent evt)
    {
        if(refreshCheck.isSelected()==true)
            refreshIntervalField.setEditable(true);        
        else
            refreshIntervalField.setEditable(false);                    
    }

    /**
     * Only a settled value counts; intermediate drag values do not switch the mode.
     */
    private void onToleranceChanged(ChangeEvent evt)
    {
        if(toleranceSlider.getValueIsAdjusting() == false)
        {
            selectCustomMode();
        }
    }

    /**
     * Suppressed while applyPreset runs, so preset-driven widget changes keep the Preset radio
     * selected.
     */
    private void selectCustomMode()
    {
        if(!updatingPreset)
            this.customRadio.setSelected(true);
    }
    
    /**
     * The tables and chart must exist before the combo selection below, because the combo's
     * listener reads gammaTables and calls gammaChart.setMap.
     */
    private void initGammaChart(CurveSink grph)
    {
        this.gammaTables= this.settings.getGammaTables();
        gammaChart = new ColorMapBuilder();

        gammaChart.setCurveSink(grph);
        gammaChart.setRange(256,256);
        gammaChart.initAxes();
        gammaChart.initCurve();
        gammaChart.setMaxValue(255);

        gammaChartPanel.add(gammaChart);
        // Selecting the saved index fires gammaPresetComboChanged, which loads that table into the
        // chart.
        this.gammaPresetCombo.setSelectedIndex(settings.getGammaIndex());        
    }
        
    /**
     * Copies each saved value into its widget. It runs before initialized is set, so change
     * listeners that depend on that flag ignore these updates.
     */
    private void loadSettings()
    {
        // The document is installed before setText below, so the loaded interval text goes through
        // it.
        refreshIntervalField.setDocument( new LengthLimitedDocument(2,2) );
        
        videoQualitySlider.setValue(settings.getVideoQuality());
        // Saved tolerances are stored as band values and converted to slider indexes. A value
        // missing from bandValues, such as 5, falls back to index 0, which is tolerance 1.
        this.toleranceSlider.setValue(this.indexOfBand(settings.getTolerance()));
                
        refreshCheck.setSelected(settings.isRefreshEnabled());
        refreshIntervalField.setText("" + settings.getRefreshInterval());
        
        if(refreshCheck.isSelected()==true)
            refreshIntervalField.setEditable(true);        
        else
            refreshIntervalField.setEditable(false);                            
        
        redSlider.setValue(settings.getRedGain());
        greenSlider.setValue(settings.getGreenGain());
        blueSlider.setValue(settings.getBlueGain());

        grayscaleCheck.setSelected(settings.isGrayscale());
        this.colorDepthEnabledCheck.setSelected(settings.isColorDepthEnabled());
        colorDepthSlider.setValue(this.settings.getColorDepth());
        this.performanceSlider.setValue(this.settings.getPerformanceLevel());
        this.autoBalanceCheck.setSelected(this.settings.isAutoBalanceTolerance());
        // Restores whether preset mode was active. Both radios are then disabled until the
        // advanced view enables them.
        this.presetRadio.setSelected(this.settings.isPresetMode());
        this.presetRadio.setEnabled(false);
        this.customRadio.setEnabled(false);
                
        ThreadUtil.sleep(100L);
        setSize(normalWidth,normalHeight);
    }

    /**
     * Linear search that returns the first matching index, or 0 when nothing matches. For example,
     * 16 gives 6 and 32 gives 10.
     */
    public int indexOfBand(int number)
    {
        for(int i=0;i<bandValues.length;i++)
          if(bandValues[i]==number)
            return i;
        return 0;
    }    
    

    /**
     * Fills values with grayscale flag, video quality and tolerance for levels 0 to 4. Any other
     * level leaves the array as passed in. For example, preset 3 gives {0, 75, 12}.
     */
    static void fillPresetValues(int preset,int[] values)
    {
        switch(preset)
        {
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
              values[2] = 4;
              break;
        }        
    }    
    
    /**
     * Moves the grayscale, quality and tolerance widgets to the preset's values. Each move fires a
     * listener that would call selectCustomMode, so updatingPreset stays true around them. For
     * example, preset 2 clears grayscale, sets quality 55, and sets the tolerance slider to index
     * 6, which is 16.
     */
    void applyPreset(int preset)
    {
        @SuppressWarnings("unused")
        int qualityValue = videoQualitySlider.getValue();
        // The slider range 0..10 keeps this index inside the 11 band values.
        int toleranceValue = bandValues[toleranceSlider.getValue()];
        int newQualityValue = -1;
        
        int[] presetValues = new int[3];
        fillPresetValues(preset,presetValues);
        int grayscaleValue = presetValues[0];
        int videoQualityValue = presetValues[1];
        int colorFilterValue = presetValues[2];
        
        updatingPreset = true;
        if(grayscaleValue != -1)
        {
            if(grayscaleValue == 1)
               grayscaleCheck.setSelected(true);
            else
               grayscaleCheck.setSelected(false);
        }
        videoQualitySlider.setValue(videoQualityValue);
        // The third preset value is a band value, not a slider index. Preset 0's value of 32
        // becomes index 10.
        toleranceSlider.setValue(this.indexOfBand(colorFilterValue));
        // Cleared after all moves, so later manual edits switch to Custom again.
        updatingPreset = false;        
    }
    
    private void onQualityChanged(ChangeEvent evt)
    {
        if(videoQualitySlider.getValueIsAdjusting() == false)
        {
            selectCustomMode();            
        }
    }

    /**
     * A selection change also fires a DESELECTED event for the old item, which is ignored here.
     * Loading table n replaces any unsaved edits in the chart.
     */
    private void gammaPresetComboChanged(ItemEvent evt)
    {
        if(evt.getStateChange() == ItemEvent.SELECTED)
        {
            int n = gammaPresetCombo.getSelectedIndex();
            gammaChart.setMap(0,gammaTables[n]);
        }
    }

    /**
     * Negative y pans up; the other arrows use -1 and 1 on the matching axis.
     */
    private void onUpArrow(ActionEvent evt)
    {
        mainFrame.panView(0,-1);
    }

    private void onLeftArrow(ActionEvent evt)
    {
        mainFrame.panView(-1,0);
    }

    private void onRightArrow(ActionEvent evt)
    {
        mainFrame.panView(1,0);

    }

    final void onDownArrow(ActionEvent evt)
    {
        mainFrame.panView(0,1);
    }

    final void onAutoSyncButton(ActionEvent evt)
    {
        // This dialog is passed so the sync dialog can use it as its parent.
        mainFrame.showSyncDialog(this);
    }

    /**
     * With skipGammaTable false, compares the chart's curve with the table at the settings' gamma
     * index. If any entry differs, the curve is copied into the last table of both arrays and that
     * slot becomes the saved index. Either way, the method ends by showing the selected table in
     * the chart. With true, it only reloads the saved selection, discarding chart edits.
     */
    void commitGammaTable(boolean skipGammaTable)
    {
        // This local shadows the field, so the settings' array and the dialog's array are handled
        // separately below.
        int[][][] gammaTables = this.settings.getGammaTables();

        int selected = this.settings.getGammaIndex();
        // A curve edited away from the selected table is stored in the last slot.
        if(!skipGammaTable)
        {
            boolean curveNotChanged = true;
            int[][] chartMap = gammaChart.getModel().getMap(0);
            for(int i=0;i<chartMap.length;i++)
                for(int j=0;j<chartMap[0].length;j++)
                if(chartMap[i][j] != gammaTables[selected][i][j])
                {
                    curveNotChanged = false;
                    // The break leaves only the inner loop, but the flag is already false, so the
                    // outcome is the same.
                    break;
                }

           if(!curveNotChanged )
           {
               for(int i=0;i<chartMap.length;i++)
                for(int j=0;j<chartMap[0].length;j++)
                {
                  gammaTables[gammaTables.length-1][i][j] = chartMap[i][j];
                  // Writing both arrays keeps the dialog's copy matching what is stored in
                  // settings.
                  this.gammaTables[gammaTables.length-1][i][j] = chartMap[i][j];
                }
                // The last slot: with 16 tables this is index 15, the combo's Userset entry.
                selected = gammaTables.length-1;
                this.settings.setGammaIndex(selected);
                this.settings.setGammaTables(gammaTables);
           }
        }

        // Shows the table from this dialog's array, whichever index ended up selected.
        gammaChart.setMap(0,this.gammaTables[selected]);
    }
    
    /**
     * Resets the gain sliders to the saved gains and pushes them to the listener, so the live
     * preview matches the stored settings again.
     */
    void restoreSliders()
    {
        redSlider.setValue(settings.getRedGain());
        greenSlider.setValue(settings.getGreenGain());
        blueSlider.setValue(settings.getBlueGain());
        notifySettingsChanged();
    }
    
    public boolean isConfirmed()
    {
        return confirmed;
    }
    
    /**
     * Validates the refresh interval, copies every widget into the settings, commits the gamma
     * curve, applies the layer scale and closes. A failed validation returns early, keeping the
     * dialog open with nothing saved.
     */
    final void onOk(ActionEvent evt)
    {
        
        // Used when refresh is disabled, so it passes the range check and is saved as the
        // interval.
        int refreshSeconds = 2;
        
        if(refreshCheck.isSelected())
        {
            // An empty field is rejected with a message and the dialog stays open.
            if(refreshIntervalField.getText().length()==0)
            {
                ThreadUtil.showMessage(this, "Please enter an integer between 1 and 99.", "Message", JOptionPane.INFORMATION_MESSAGE);
                return;
            }            
            refreshSeconds = Integer.parseInt(refreshIntervalField.getText());
        }
        
        // Accepted range is 1 to 99. For example, "0" is rejected and "99" is accepted.
        if ( refreshSeconds <= 0 || refreshSeconds > 99 )
        {
            ThreadUtil.showMessage(this, "Please enter an integer between 1 and 99.", "Message", JOptionPane.INFORMATION_MESSAGE);                        
            return;
        }
        
        settings.setRefreshEnabled(refreshCheck.isSelected());
        settings.setRefreshInterval(refreshSeconds);
        
        settings.setRedGain(redSlider.getValue());
        settings.setGreenGain(greenSlider.getValue());
        settings.setBlueGain(blueSlider.getValue());

        // The index is set before commitGammaTable runs, so the chart is compared with the table
        // chosen in the combo.
        settings.setGammaTables(gammaTables);
        settings.setGammaIndex(gammaPresetCombo.getSelectedIndex());
        
        settings.setGrayscale(grayscaleCheck.isSelected());
        settings.setPerformanceLevel(this.performanceSlider.getValue());
        settings.setPresetMode(this.presetRadio.isSelected());
        int videoQualityValue = videoQualitySlider.getValue();
        // Converts the slider position back to a band value; position 6 is saved as 16.
        int toleranceValue = this.bandValues[toleranceSlider.getValue()];
        settings.setVideoQuality(videoQualityValue);
        settings.setTolerance(toleranceValue);
        settings.setEnhancedTextMode(this.enhancedTextCheck.isSelected());
        
        boolean colorbits = false;
        if(this.colorDepthEnabledCheck.isSelected())
            colorbits = true;
        int colors = this.colorDepthSlider.getValue();
        settings.setColorDepthEnabled(colorbits);
        settings.setColorDepth(colors);
        // Without a preview the slider was never loaded from the settings, so its value is not
        // saved.
        if(gainImage != null)
            settings.setTransparency(this.transparencySlider.getValue());
        settings.setAutoBalanceTolerance(this.autoBalanceCheck.isSelected());
        
        // Runs after the index is stored. A chart that differs from the chosen table moves the
        // saved index to the last slot, overriding the combo's index.
        commitGammaTable(false);
        // Uses the saved transparency. For example, transparency 4 gives a scale of (10 - 4) / 10
        // = 0.6.
        LayerManager.getInstance().setScale((10-settings.getTransparency()) / 10.0f);
        
        dispose();
        confirmed = true;
    }
    
    /**
     * Switches between the basic and advanced views: resizes the dialog, moves the button panel,
     * relabels the toggle button, and enables the mode radios only in the advanced view.
     */
    final void onToggleAdvanced(ActionEvent evt)
    {
        advancedShown = !advancedShown;
        
        int width = normalWidth;
        int height = normalHeight;

        if (advancedShown)
        {        
            width = advancedWidth;
            height = advancedHeight;
            // The label is translated unless the translator's language is 3, in which case the
            // literal text is used.
            if (Translator.getInstance().getLanguage() != 3)    
            {
                advancedButton.setText(Translator.getInstance().translate("Basic <<"));           
            }            
            else
            {
                advancedButton.setText("Basic <<");           
            }
            this.performancePanel.setVisible(true);
            // In the advanced view the buttons sit at collapsedY, below the visible performance
            // panel.
            this.buttonPanel.setLocation(buttonPanel.getX(),this.collapsedY);
            this.presetRadio.setEnabled(true);        
            this.customRadio.setEnabled(true);
            
        }
        else
        {
            if (Translator.getInstance().getLanguage() != 3)    
            {
                advancedButton.setText(Translator.getInstance().translate("Advanced >>"));
            }            
            else
            {
                advancedButton.setText("Advanced >>");
            }
            
            this.performancePanel.setVisible(false);
            // Matches the constructor's initial placement. For example, 420 - 270 = 150 without
            // tolerance, or 470 - 270 - 50 = 150 with it.
            this.buttonPanel.setLocation(buttonPanel.getX(), this.collapsedY - this.performancePanel.getHeight() - (this.tolerancePanel.isVisible() ? 50 : 0));
            this.presetRadio.setEnabled(false);
            this.customRadio.setEnabled(false);
        }
        setSize(width,height);
        // Re-centers over the main frame because the size has just changed.
        setLocationRelativeTo(mainFrame);
    }
    
    /**
     * Discards chart edits by reloading the saved gamma table, restores the saved gains in the
     * preview, and closes without calling any settings setter.
     */
    final void onCancel(ActionEvent evt)
    {
        commitGammaTable(true);
        restoreSliders();
        dispose();
        confirmed = false;
    }

    /**
     * Any grayscale change counts as a custom setting unless a preset is being applied.
     */
    private void grayscaleCheckChanged(ItemEvent evt)
    {
        selectCustomMode();
    }

    /**
     * Sends the three slider offsets to the listener and refreshes the frame source, so the remote
     * view previews the gains before OK.
     */
    void notifySettingsChanged()
    {
        if (listener != null)
        {
            listener.setOffsets(redSlider.getValue(),
                                greenSlider.getValue(),
                                blueSlider.getValue());
            this.mainFrame.getFrameSource().refresh();
        }
    }
    
    final void onResetChart(ActionEvent evt)
    {
        // Acts only on the chart. The stored tables stay unchanged until OK commits the curve.
        gammaChart.reset();
    }

    /**
     * Copies the chart's curve into the user-defined table chosen in userdefCombo. For example,
     * "Userdef 3" (index 2) goes to table 13. The copy stays in this dialog's array until OK saves
     * it, and the gamma combo's selection does not change.
     */
    final void onSaveUserdefGamma(ActionEvent evt)
    {
        int selectedIndex = userdefCombo.getSelectedIndex();
        ClientConfig app = settings;
        // User-defined tables follow "Default" and the ten presets.
        int i= selectedIndex+11;
        int[][] chartMap = gammaChart.getModel().getMap(0);
        for(int x=0;x<chartMap.length;x++)
            for(int y=0;y<chartMap[0].length;y++)
                gammaTables[i][x][y] = chartMap[x][y];
    }

    private void onGreenSliderReleased(MouseEvent evt)
    {
        // Gains are pushed on release, so a drag sends one update.
        notifySettingsChanged();
    }

    private void onBlueSliderReleased(MouseEvent evt)
    {
        notifySettingsChanged();
    }

    private void onRedSliderReleased(MouseEvent evt)
    {
        notifySettingsChanged();
    }

    private void onTransparencyChanged(ChangeEvent evt)
    {
        // Higher transparency gives a lower alpha: slider 9 gives 0.1 and slider 0 gives 1.0.
        int alpha = 10 - transparencySlider.getValue();
        gainImage.setAlpha(alpha / 10.0f);
    }

    /**
     * Same steps as Cancel, so closing the window never saves.
     */
    private void onWindowClosing(WindowEvent evt)
    {
        commitGammaTable(true);
        restoreSliders();
        dispose();
        confirmed = false;
    }
    
    /**
     * Zeroes all three gains and previews the result right away. The zeros are only saved on OK,
     * and Cancel restores the saved gains.
     */
    final void onResetGains(ActionEvent evt)
    {
        redSlider.setValue(0);
        greenSlider.setValue(0);
        blueSlider.setValue(0);
        notifySettingsChanged();
    }

    /**
     * Ignored until the constructor finishes. Once the slider settles, it applies that level's
     * preset and selects the Preset radio. The speed label updates on every change, including
     * during a drag. For example, level 2 shows "10M Ethernet" and sets quality 55 and tolerance
     * 16.
     */
    private void onPerformanceChanged(ChangeEvent evt)
    {
        if(!initialized)
            return;
        if(this.performanceSlider.getValueIsAdjusting() == false)
        {
            applyPreset(this.performanceSlider.getValue());
            this.presetRadio.setSelected(true);
        }   
        String speedName="";
        // The slider's maximum is 4, so this check always passes for the five speed names.
        if(this.performanceSlider.getValue() < this.speedNames.length)
            speedName = this.speedNames[this.performanceSlider.getValue()];
        speedName = Translator.getInstance().translate(speedName);
        this.networkBandLabel.setText(speedName);
    }
    
    final void onCustomizeSelected(ActionEvent evt)
    {

    }

    /**
     * Re-applies the current level's preset, replacing any quality, tolerance or grayscale values
     * changed by hand.
     */
    final void onPresetSelected(ActionEvent evt)
    {
        this.applyPreset(this.performanceSlider.getValue());
    }

    
    /**
     * Widget fields, all created in initComponents before the constructor touches any of them.
     */
    private ButtonGroup buttonGroup;
    private JButton resetGammaButton;
    private JLabel blueGainLabel;
    private JButton resetRgbButton;
    private JButton saveAsButton;
    private JButton okButton;
    private JComboBox userdefCombo;
    private JCheckBox enhancedTextCheck;
    private JPanel gammaChartPanel;
    private JLabel maxLabel;
    private JLabel fairLabel;
    private JLabel networkBandLabel;
    private JLabel colorDepthLowLabel;
    private JSlider redSlider;
    private JCheckBox refreshCheck;
    private JSlider greenSlider;
    private JLabel toleranceHighLabel;
    private JCheckBox autoBalanceCheck;
    private JPanel colorDepthPanel;
    private JButton upArrowButton;
    private JButton downArrowButton;
    private JComboBox gammaPresetCombo;
    private JTextField refreshIntervalField;
    private JLabel minLabel;
    private JLabel transparencyHighLabel;
    private JSlider blueSlider;
    private JSlider transparencySlider;
    private JCheckBox grayscaleCheck;
    private JPanel screenPanel;
    private JSlider videoQualitySlider;
    private JLabel excellentLabel;
    private JCheckBox colorDepthEnabledCheck;
    private JButton advancedButton;
    private JSlider colorDepthSlider;
    private JPanel tolerancePanel;
    private JButton autoSyncButton;
    private JLabel redGainLabel;
    private JLabel networkBandHighLabel;
    private JLabel greenGainLabel;
    private JLabel videoQualityHintLabel;
    private JPanel transparencyPanel;
    private JPanel gammaPanel;
    private JLabel videoQualityLabel;
    private JPanel advancedPanel;
    private JPanel videoQualityPanel;
    private JPanel mainPanel;
    private JPanel refreshPanel;
    private JLabel refreshEveryLabel;
    private JSlider toleranceSlider;
    private JPanel screenPositionPanel;
    private JLabel performanceLabel;
    private JPanel gainImagePanel;
    private JLabel secondsLabel;
    private JPanel userdefPanel;
    private JLabel transparencyLowLabel;
    private JButton rightArrowButton;
    private JLabel detectToleranceLabel;
    private JLabel performanceLowLabel;
    private JPanel enhancedTextPanel;
    private JRadioButton customRadio;
    private JLabel colorDepthHighLabel;
    private JRadioButton presetRadio;
    private JSlider performanceSlider;
    private JButton leftArrowButton;
    private JLabel toleranceLowLabel;
    private JPanel buttonPanel;
    /**
     * Owner frame used for panning, the sync dialog, frame refreshes, vmedia status and centering.
     */
    private RemoteViewerFrame mainFrame;
    private JPanel performancePanel;
    private JPanel rgbPanel;
    private JButton cancelButton;
   }
