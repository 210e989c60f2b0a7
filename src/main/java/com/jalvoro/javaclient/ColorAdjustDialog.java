/*
 * Provides a borderless popup with brightness, contrast, red, green and blue sliders, each ranging
 * from -128 to 128, which feed a ColorAdjustable listener and refresh the viewer's frame buffer
 * after every change. Start values come from ClientSettings, and Close or loss of focus writes
 * red, green, blue and contrast back before disposing. Brightness is kept at the middle value of
 * the three channels: moving it shifts all three by the same step, while moving a channel
 * re-derives it. A toggle switches between collapsed and expanded heights, and positionNear
 * anchors the window below a screen point.
 */
package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

/**
 * Popup dialog window to adjust color intensity settings.
 */
public class ColorAdjustDialog extends JDialog {

    private ColorAdjustable listener = null;
    private ViewerWindow frame;

    /**
     * Create dialog on provided ViewerFrame instance
     * @param frame
     * @param modal
     */
    public ColorAdjustDialog(ViewerWindow frame, boolean modal, ColorAdjustable aListener) {

        super(frame, modal);
        // The listener and frame are stored before initValues, because the slider values set there
        // fire change events that reach notifyColorChanged and notifyContrastChanged, and both of
        // those use these fields.
        this.listener = aListener;
        this.frame = frame;

        // set borderless window
        this.setUndecorated(true);

        lastX = lastY = 0;
        // initComponents calls pack(), which makes the dialog displayable, so the undecorated flag
        // must be set before it. initValues in turn needs the packed bounds and the reset button's
        // position.
        initComponents();
        initValues();

    }

    /**
     * Adjust window bounds
     *
     * @param height
     */
    public void setDialogHeight(int height) {
        // Keeps the current x, y and width and changes only the height; normalBounds is refreshed
        // with the resulting rectangle.
        normalBounds = this.getBounds();
        normalBounds.height = height;
        this.setBounds(normalBounds);

    }

    /**
     * Initialize color level states and environment
     */
    private void initValues() {

        // 1 marks the collapsed view, and toggleSize flips it.
        toggleState = 1;
        normalBounds = this.getBounds();

        // The reset button's bounds are in its parent panel's coordinates. With y 60 and height 23
        // the collapsed height is 60 + 23 + 15 = 98, so the view ends just below the button row.
        Rectangle resetBounds = resetButton.getBounds();
        collapsedBounds = new Rectangle(normalBounds);
        collapsedBounds.height = resetBounds.y + resetBounds.height + 15;

        // The expanded height is the packed height minus 25; for example, 210 becomes 185.
        this.expandedHeight = normalBounds.height - 25;
        this.collapsedHeight = collapsedBounds.height;
        // initially collapsed frame
        setDialogHeight(collapsedHeight);

        for (int i = 0; i < 256; i++) {
            lookupRed[i] = i;
            lookupGreen[i] = i;
            lookupBlue[i] = i;
        }

        ClientSettings props = AppContext.getInstance().getPreferences();
        red = props.getRedGain();
        green = props.getGreenGain();
        blue = props.getBlueGain();

        // Each setValue below fires its change listener when the value differs. The contrast
        // slider's listener calls notifyContrastChanged, which reads the slider back and pushes
        // the value to the listener.
        contrast = props.getContrastLevel();
        contrastSlider.setValue(contrast);
        // This is set before the sliders move. As a result,
        // brightnessSlider.setValue(lastBrightness) below, and any brightness event raised
        // meanwhile, computes a zero step in applyBrightnessChange and leaves the loaded channel
        // values untouched.
        lastBrightness = max3(red, green, blue);

        redSlider.setValueIsAdjusting(false);
        redSlider.setValue(red);
        greenSlider.setValueIsAdjusting(false);
        greenSlider.setValue(green);
        greenSlider.setValueIsAdjusting(false);
        blueSlider.setValue(blue);
        brightnessSlider.setValueIsAdjusting(false);
        brightnessSlider.setValue(lastBrightness);

    }

    /**
     * Initialize GUI elements
     */
    private void initComponents() {

        panel = new JPanel();
        blueLabel = new JLabel();
        contrastSlider = new JSlider();
        contrastLabel = new JLabel();
        resetButton = new JButton();
        redLabel = new JLabel();
        closeButton = new JButton();
        toggleButton = new JButton();
        brightnessLabel = new JLabel();
        greenSlider = new JSlider();
        redSlider = new JSlider();
        blueSlider = new JSlider();
        brightnessSlider = new JSlider();
        greenLabel = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Losing focus calls applyAndClose, so clicking outside the popup both saves the levels
        // and disposes the dialog.
        this.addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowDeactivated(
                    java.awt.event.WindowEvent evt) {
                onWindowDeactivated(evt);
            }
        });

        blueLabel.setText("Blue:");
        contrastSlider.setMaximum(128);
        contrastSlider.setMinimum(-128);
        contrastSlider.setValue(0);
        // Each slider's listener is attached after its setValue(0), so this initial range setup
        // fires no handler.
        contrastSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                onContrastChanged(evt);
            }
        });

        contrastLabel.setText("Contrast:");
        resetButton.setText("Reset");
        resetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                resetValues(evt);
            }
        });

        redLabel.setText("Red:");
        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCloseClicked(evt);
            }
        });

        toggleButton.setText(">>");
        toggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                toggleSize(evt);
            }
        });

        brightnessLabel.setText("Brightness:");
        greenSlider.setMaximum(128);
        greenSlider.setMinimum(-128);
        greenSlider.setValue(0);
        greenSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                onGreenChanged(evt);
            }
        });

        redSlider.setMaximum(128);
        redSlider.setMinimum(-128);
        redSlider.setValue(0);
        redSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                onRedChanged(evt);
            }
        });

        blueSlider.setMaximum(128);
        blueSlider.setMinimum(-128);
        blueSlider.setValue(0);
        blueSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                onBlueChanged(evt);
            }
        });

        brightnessSlider.setMaximum(128);
        brightnessSlider.setMinimum(-128);
        brightnessSlider.setValue(0);
        brightnessSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                onBrightnessChanged(evt);
            }
        });

        greenLabel.setText("Green:");
        javax.swing.GroupLayout panelLayout = new javax.swing.GroupLayout(panel);
        panel.setLayout(panelLayout);
        panelLayout.setHorizontalGroup(
                panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(panelLayout.createSequentialGroup().addContainerGap().addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(brightnessLabel).addComponent(contrastLabel).addComponent(blueLabel).addComponent(greenLabel).addComponent(redLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 42, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false).addComponent(brightnessSlider, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(contrastSlider, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelLayout.createSequentialGroup().addComponent(resetButton).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(closeButton).addGap(14, 14, 14).addComponent(toggleButton)).addComponent(greenSlider, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE).addComponent(redSlider, javax.swing.GroupLayout.Alignment.TRAILING, 0, 0, Short.MAX_VALUE).addComponent(blueSlider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        panelLayout.setVerticalGroup(
                panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(panelLayout.createSequentialGroup().addContainerGap().addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(brightnessLabel).addComponent(brightnessSlider, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(contrastLabel).addComponent(contrastSlider, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(6, 6, 6).addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(panelLayout.createSequentialGroup().addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(resetButton).addComponent(toggleButton).addComponent(closeButton)).addGap(18, 18, 18).addComponent(redSlider, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addGroup(panelLayout.createSequentialGroup().addGap(47, 47, 47).addComponent(redLabel))).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false).addComponent(greenLabel).addComponent(greenSlider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(blueSlider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(blueLabel)).addContainerGap()));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 282, Short.MAX_VALUE).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(0, 2, Short.MAX_VALUE).addComponent(panel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(0, 2, Short.MAX_VALUE))));

        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 210, Short.MAX_VALUE).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(0, 2, Short.MAX_VALUE).addComponent(panel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(0, 2, Short.MAX_VALUE))));

        pack();
    }

    private void onBrightnessChanged(ChangeEvent e) {
        // Kind 0 marks a brightness move, which shifts all three channels by the step since the
        // last brightness.
        applyBrightnessChange(brightnessSlider.getValue(), 0);
    }

    private void onContrastChanged(ChangeEvent e) {
        notifyContrastChanged();
    }

    private void resetValues(ActionEvent e) {
        // All fields are zeroed before any slider moves. The channel events raised by the setValue
        // calls therefore see a middle value of 0 and a zero brightness step. The listener then
        // receives (0, 0, 0) and a contrast of 0.
        int neutral = 0;
        lastBrightness = neutral;
        red = neutral;
        green = neutral;
        blue = neutral;
        contrast = neutral;
        redSlider.setValueIsAdjusting(false);
        redSlider.setValue(red);
        greenSlider.setValueIsAdjusting(false);
        greenSlider.setValue(green);
        greenSlider.setValueIsAdjusting(false);
        blueSlider.setValue(blue);
        brightnessSlider.setValueIsAdjusting(false);
        brightnessSlider.setValue(lastBrightness);

        notifyColorChanged(neutral, neutral, neutral);
        contrastSlider.setValueIsAdjusting(false);
        contrastSlider.setValue(contrast);
        notifyContrastChanged();
    }

    private void onCloseClicked(ActionEvent e) {
        applyAndClose();
    }

    private void toggleSize(ActionEvent evt) {


        // A toggleState of 0 means expanded: the dialog returns to the collapsed height and shows
        // >>. Otherwise it expands and shows <<.
        if (toggleState == 0) {
            // apply collapsed size
            setDialogHeight(collapsedHeight);
            toggleState = 1;
            toggleButton.setText(">>");
        } else {
            // apply expanded size
            setDialogHeight(expandedHeight);
            toggleState = 0;
            toggleButton.setText("<<");

        }

        // Re-anchors at the last stored point so the resized window is clamped to the screen
        // again.
        positionNear(-1, -1);
    }

    private void onGreenChanged(ChangeEvent e) {
        // Each channel handler stores its slider value and recomputes brightness as the middle of
        // the three channels; for example, red 40, green 10 and blue -5 give 10.
        green = greenSlider.getValue();
        applyBrightnessChange(max3(red, green, blue), 1);
    }

    final void onRedChanged(ChangeEvent e) {
        red = redSlider.getValue();
        applyBrightnessChange(max3(red, green, blue), 1);
    }

    final void onBlueChanged(ChangeEvent e) {
        blue = blueSlider.getValue();
        applyBrightnessChange(max3(red, green, blue), 1);
    }

    private void onWindowDeactivated(WindowEvent e) {
        applyAndClose();
    }

    /**
     * Stores the current levels in the client settings and closes the dialog.
     */
    void applyAndClose() {

        // update settings
        ClientSettings aConn = AppContext.getInstance().getPreferences();
        // Only these four levels are stored. Brightness is not saved because initValues derives it
        // again from the channels.
        aConn.setRedGain(red);
        aConn.setGreenGain(green);
        aConn.setBlueGain(blue);
        aConn.setContrastLevel(contrast);

        // close dialog
        this.dispose();
    }

    /**
     * Notify the listener with new RGB level values
     *
     * @param r
     * @param g
     * @param b
     */
    public void notifyColorChanged(int r, int g, int b) {

        // The listener is optional, but the frame buffer is refreshed on every call, so frame must
        // already be set.
        if (this.listener != null) {
            this.listener.setLevels(r, g, b);
        }
        this.frame.getFrameBuffer().refresh();

    }

    /**
     * Notify listener that contrast has changed to redraw palettes.
     */
    public void notifyContrastChanged() {

        // Contrast is always read back from the slider, so resetValues sets the slider before
        // calling this.
        contrast = contrastSlider.getValue();
        if (this.listener != null) {
            this.listener.setContrast(contrast);
        }
        this.frame.getFrameBuffer().refresh();


    }

    /**
     * store new relative position of window
     */
    int lastX, lastY;

    /**
     * A value of -1 for either coordinate reuses the last stored point. The window is centred
     * horizontally on the point, placed 20 px below it, then pushed inside the bounds from
     * AppUtils.getMaxWindowBounds. Example: a 282 x 185 window, point (100, 900) and bounds (0, 0,
     * 1920, 1040) give x = 100 - 141 = -41, which becomes 0. They give y = 920, and since 920 +
     * 185 > 1040, y becomes 1040 - 185 - 10 = 845.
     */
    void positionNear(int mouseX, int mouseY) {

        if (mouseX == -1 || mouseY == -1) {
            mouseX = lastX;
            mouseY = lastY;
        }
        this.lastX = mouseX;
        this.lastY = mouseY;

        Dimension pWindowSize = this.getSize();

        int posX = mouseX - (pWindowSize.width / 2);
        int posY = mouseY + 20;

        Rectangle screenSize = AppUtils.getMaxWindowBounds();
        if (posX < screenSize.x) {
            posX = screenSize.x;
        }
        if (posY < screenSize.y) {
            posY = screenSize.y;
        }
        if (posX + pWindowSize.width > screenSize.width) {
            posX = screenSize.width - pWindowSize.width - 10;
        }
        if (posY + pWindowSize.height > screenSize.height) {
            posY = screenSize.height - pWindowSize.height - 10;
        }

        this.setLocation(posX, posY);
    }

    /**
     * Add value to existing range-limited RGB value
     *
     * @param raw
     * @param add
     * @return
     */
    private int addClamped(int raw, int add) {
        // Keeps a channel inside the slider range of -128 to 128; 120 + 20 gives 128 and -100 - 40
        // gives -128.
        raw += add;
        if (raw > 128) {
            raw = 128;
        } else if (raw < -128) {
            raw = -128;
        }
        return raw;
    }

    /**
     * get the middle (median) value of three
     */
    private int max3(int a, int b, int c) {
        // First finds the largest of the three, then returns the larger of the other two. For (10,
        // 0, -20), a is the largest and b >= c, so the result is 0.
        if (a >= b && a >= c) {
            return (b >= c) ? b : c;
        } else if (b >= a && b >= c) {
            return (a >= c) ? a : c;
        } else if (c >= a && c >= b) {
            return (a >= b) ? a : b;
        } else {
            return a;
        }
    }

    private void applyBrightnessChange(int current, int kind) {
        // Kind 0 comes from the brightness slider and adds the step since the last brightness to
        // every channel. Any other kind comes from a channel slider and only moves the brightness
        // slider to current. Example: channels (10, 0, -20), lastBrightness 0 and the slider moved
        // to 5 give a step of 5 and channels (15, 5, -15), whose middle value stays 5.
        int change = current - lastBrightness;
        // This is updated before any slider moves. The nested change events raised below re-enter
        // this method, and because lastBrightness already equals current they compute a zero step
        // instead of shifting the channels again.
        lastBrightness = current;
        if (kind == 0) {
            // change from brightness
            red = addClamped(red, change);
            green = addClamped(green, change);
            blue = addClamped(blue, change);

            redSlider.setValueIsAdjusting(false);
            redSlider.setValue(red);
            greenSlider.setValueIsAdjusting(false);
            greenSlider.setValue(green);
            greenSlider.setValueIsAdjusting(false);
            blueSlider.setValue(blue);
        } else {
            brightnessSlider.setValueIsAdjusting(false);
            brightnessSlider.setValue(current);

        }
        // The listener receives the final values here, in addition to any notifications made by
        // the nested handler calls.
        notifyColorChanged(red, green, blue);

    }

    // Variables declaration - do not modify
    private JButton closeButton;
    private JButton toggleButton;
    private JButton resetButton;
    private JLabel brightnessLabel;
    private JLabel contrastLabel;
    private JLabel redLabel;
    private JLabel greenLabel;
    private JLabel blueLabel;
    private JPanel panel;
    private JSlider blueSlider;
    private JSlider brightnessSlider;
    private JSlider contrastSlider;
    private JSlider greenSlider;
    private JSlider redSlider;
    /**
     * 1 while collapsed, 0 while expanded.
     */
    private int toggleState;
    /**
     * The brightness last applied; applyBrightnessChange measures every slider step from it.
     */
    private int lastBrightness;
    private int contrast;
    private int red;
    private int green;
    private int blue;
    private int[] lookupRed = new int[256];
    private int[] lookupGreen = new int[256];
    private int[] lookupBlue = new int[256];
    /**
     * Refreshed by every setDialogHeight call.
     */
    Rectangle normalBounds;
    Rectangle collapsedBounds;
    /**
     * The two heights toggleSize switches between, both computed once in initValues.
     */
    int expandedHeight;
    int collapsedHeight;
    // End of variables declaration

}
