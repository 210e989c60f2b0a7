/*
 * Runs the main window of a remote viewer session. It stacks a scrollable screen view, a hidden
 * TV-wall panel, an overlay palette and a toolbar in one layered pane, then turns local mouse,
 * keyboard and toolbar actions into calls on the ViewerFrame command sender. setup must run first,
 * because it creates the components, listeners and the 40 ms timer that later methods rely on;
 * start2 then applies settings and sizes the frame. Each timer tick runs periodicUpdate, which
 * handles edge scrolling, focus recovery, the sync-dialog timeout and a throttled title refresh.
 * shutdown saves the location and keyboard layout, cancels the timer, clears toolbar and
 * screenPane, and disposes the frame.
 */
package com.jalvoro.javaclient;

import com.jalvoro.javaclient.jni.JniInterfaceClass;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * The frame registers itself as action, key, mouse, motion and wheel listener, so its own
 * callbacks below receive toolbar commands and all input from the screen view.
 */
public class ViewerWindow extends JFrame implements ActionListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
    /**
     * Holds the zoom, scroll and stretch flags and the remote source size; a source width of 0
     * means no frame has been sized yet, and updateBounds and dispatchMouse stop early in that
     * case.
     */
    private ScaleState scaler;
    ViewRenderer frameBuffer;
    /**
     * A java.util.Timer, so periodicUpdate runs on the timer's own thread rather than the Swing
     * event thread.
     */
    private Timer syncTimer;
    private ViewerFrame commandSender;
    private ClientSettings settings;
    private boolean fullScreen;
    /**
     * Shared by all instances and created once in setup as a 1x1 ARGB image whose pixels start
     * fully transparent; cursor mode 2 installs it to hide the pointer over the view.
     */
    private static Cursor localCursor = null;
    private KeyInputHandler keyboardHandler;
    private MacroDialog macroWindow;
    /**
     * Becomes true only at the end of setup, after every component and listener exists.
     */
    boolean ready = false;
    MessageCenter messageCenter = null;
    private SettingsRecord virtualMedia = null;
    private JniInterfaceClass hook;
    boolean soundOn = true;
    private boolean micOn = true;
    /**
     * Accumulates the view offset from scrollBy; it is passed to setMousePosition after the
     * settings dialog and the Gray toggle, and reset to zero in several places.
     */
    private Point scrollOffset = new Point();
    ConnectRequest connectionInfo;
    private boolean tvMode = false;
    private boolean tvPaused = false;
    /**
     * When true, updateCursorState forces cursor state 0 and setCursorMode leaves the hiding
     * cursor out.
     */
    boolean useLocalCursor = false;
    TvWallPanel tvPanel;
    /**
     * Tracks whether the native key hook is on; enableKeyHook acts only while this is false and
     * onWindowDeactivated clears it.
     */
    boolean hookEnabled;
    public AudioPlayer audioOut = null;
    public AudioCapture audioIn = null;
    /**
     * Bit flags parsed from the connection info; keyPressed checks bits 0x40 and 0x80 to decide
     * how Alt+F4 is treated.
     */
    int hotkeyFlags = 0;

    /**
     * JApplet
     */
    Container hostContainer = null;

    /**
     * When the client is embedded and not full screen, getDisplayContainer returns this host, so
     * the key hook is rebound to it here if one exists.
     */
    public void setHostContainer(Container host) {
        hostContainer = host;
        if (hook != null) {
            hook.setHookComponent(hostContainer);
        }
    }

    public void setup(ConnectRequest connectionInfo, ScaleState scaleState, ViewRenderer rendererp, ViewerFrame senderp, JniInterfaceClass hookHandle) {
        // Defaults the host to the frame itself; setHostContainer may replace it later.
        hostContainer = this;
        // The Robot only moves the pointer back to the centre in relative mouse mode; if creation
        // fails it stays null and that move is skipped.
        try {
            robot = new Robot();
        } catch (AWTException ex) {
            Logger.getLogger(ViewerWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
        cursorState = 0;
        hookEnabled = false;
        useLocalCursor = false;
        this.connectionInfo = connectionInfo;
        // A null or empty string leaves the flags at 0; a non-numeric string makes parseInt throw
        // out of setup.
        String hotkeyStr = connectionInfo.getHotkeyFlags();
        hotkeyFlags = 0;
        if (hotkeyStr != null && hotkeyStr.length() > 0) {
            hotkeyFlags = Integer.parseInt(hotkeyStr);
        }
        // The check makes the blank cursor a single instance for the JVM, since the field is
        // static.
        if (localCursor == null) {
            localCursor = Toolkit.getDefaultToolkit().createCustomCursor(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "");
        }
        hook = hookHandle;
        settings = AppContext.getInstance().getPreferences();
        frameBuffer = rendererp;
        commandSender = senderp;
        edgeScrollCount = 0;
        scaler = scaleState;
        // Emptying both traversal key sets lets Tab and Shift+Tab reach keyPressed and the remote
        // side instead of moving focus between components.
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        // Layer order from bottom to top: scroll pane and TV panel share the default layer, the
        // palette sits on the palette layer and the toolbar on the popup layer.
        layers = new JLayeredPane();
        setContentPane(layers);
        toolbar = new ControlToolBar(this, this);
        palette = new OverlayPanel();
        toolbar.attachOverlay(palette);
        screenPane = new ScreenPane(frameBuffer, this);
        scrollPane = new JScrollPane(screenPane);
        tvPanel = new TvWallPanel(this);
        layers.add(scrollPane, JLayeredPane.DEFAULT_LAYER);
        layers.add(tvPanel, JLayeredPane.DEFAULT_LAYER);
        layers.add(palette, JLayeredPane.PALETTE_LAYER);
        layers.add(toolbar, JLayeredPane.POPUP_LAYER);
        tvPanel.setVisible(false);
        // The view starts at 1x1; onResize later gives it real bounds through setViewBounds.
        screenPane.setBounds(0, 0, 1, 1);
        scrollPane.setBorder(null);
        scrollPane.setSize(100, 100);
        scrollPane.getViewport().setBackground(Color.black);
        setTitle("Java Client");
        frameBuffer.setSampling(settings.getAutoBalanceEnable());
        addComponentListener(new FrameResizeListener(this));
        scrollPane.addComponentListener(new ScrollResizeListener(this));
        syncTimer = new Timer();
        PeriodicUpdateTask task = new PeriodicUpdateTask(this);
        // The first tick comes after 100 ms and then every 40 ms, about 25 ticks a second.
        syncTimer.scheduleAtFixedRate(task, 100L, 40L);
        if (hookHandle != null) {
            hookHandle.setHookComponent(this);
            // Whether the hook also captures system keys follows the pass-through setting.
            hookHandle.setCatchSystemKey(settings.getPassThrough());
        }
        addKeyListener(this);
        toolbar.initButtons();
        toolbar.setVisible(true);
        toolbar.setFocusable(false);
        // moveToFront reorders only within each component's own layer, keeping the toolbar and
        // palette in front of anything else added there.
        layers.moveToFront(toolbar);
        layers.moveToFront(palette);
        setSize(640, 480);
        createKeyboardHandler();
        // From here on the hotkey manager delivers its actions to this window.
        HotkeyManager.getInstance().setListener(this);
        int index = 0;
        // Listeners go on both the screen pane and its view canvas, but dispatchMouse forwards to
        // the sender only events whose source is the view.
        addMotionListenerAll(this);
        addMouseListenerAll(this);
        screenPane.getView().addMouseWheelListener(this);
        messageCenter = new MessageCenter(this);
        ready = true;
        scrollOffset.x = scrollOffset.y = 0;
        VirtualDriveManager.getInstance().register(this);
        enableInputMethods(false);
        // The saved location is reused only if some screen device contains it; otherwise the frame
        // is centred on the default screen.
        if (AppUtils.findScreenDeviceIndex(settings.getLocation()) >= 0) {
            setLocation(settings.getLocation());
        } else {
            setLocationRelativeTo(null);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The handler is told whether a native hook is present, and its on-screen keyboard overlay is
     * opened straight away.
     */
    public void createKeyboardHandler() {
        keyboardHandler = new KeyInputHandler(this, hasHook());
        keyboardHandler.getOverlay().openKeyboard();
    }

    public boolean hasHook() {
        return hook != null;
    }

    public JniInterfaceClass getKeyHook() {
        return hook;
    }

    public ViewerFrame getCommandSender() {
        return commandSender;
    }

    public KeyInputHandler getKeyboardHandler() {
        return keyboardHandler;
    }

    public MacroDialog getMacroWindow() {
        return macroWindow;
    }

    public ConnectRequest getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * The location is saved first, while the frame still exists. Afterwards toolbar and screenPane
     * are null, so methods that use them must not be called on this instance again.
     */
    public void shutdown() {
        settings.setLocation(getLocation());
        if (hook != null) {
            hook.setHookComponent(null);
        }
        removeMouseListenerAll(this);
        removeMotionListenerAll(this);
        // The layout and OS indexes are stored only if the on-screen keyboard was ever
        // initialized; otherwise the old settings stay.
        if (keyboardHandler.getOverlay().isInitialized()) {
            int keyboardIndex = keyboardHandler.getOverlay().keyboardPanel.getLayoutIndex();
            int osIndex = keyboardHandler.getOverlay().keyboardPanel.subLayoutCombo.getSelectedIndex();
            settings.setSoftKeyIndex(keyboardIndex);
            settings.setOsIndex(osIndex);
        }
        // Cancelling stops future periodicUpdate runs before the toolbar and screen pane are
        // cleared below.
        syncTimer.cancel();
        toolbar.cleanup();
        screenPane.removeAll();
        toolbar = null;
        screenPane = null;
        LayerManager.getInstance().release();
        dispose();
    }

    public ControlToolBar getToolbar() {
        return toolbar;
    }

    public ScreenPane getDesktop() {
        return screenPane;
    }

    public ViewPanel getScreenCanvas() {
        return screenPane.getView();
    }

    public ViewRenderer getFrameBuffer() {
        return frameBuffer;
    }

    public ScaleState getScaler() {
        return scaler;
    }

    public boolean isTvMode() {
        return tvMode;
    }

    /**
     * Reads the aux window's hasPorts flag; the same flag is sent as event.visible on TVExit.
     */
    public boolean isTvPlaying() {
        return toolbar.getAuxWindow().hasPorts;
    }

    /**
     * Turning the local cursor on forces cursor mode 0 (default arrow); turning it off restores
     * the mode stored in settings.
     */
    public void setLocalCursor(boolean enabled) {
        useLocalCursor = enabled;
        toolbar.setLocalCursorSelected(enabled);
        if (enabled) {
            setCursorMode(0);
        } else {
            setCursorMode(settings.getCursorMode());
        }
    }

    /**
     * Both the pane and the view canvas must get the listener; removeMouseListenerAll undoes both.
     */
    public void addMouseListenerAll(MouseListener listener) {
        screenPane.addMouseListener(listener);
        getScreenCanvas().addMouseListener(listener);
    }

    public void addMotionListenerAll(MouseMotionListener listener) {
        screenPane.addMouseMotionListener(listener);
        getScreenCanvas().addMouseMotionListener(listener);
    }

    public void removeMouseListenerAll(MouseListener listener) {
        screenPane.removeMouseListener(listener);
        getScreenCanvas().removeMouseListener(listener);
    }

    public void removeMotionListenerAll(MouseMotionListener listener) {
        screenPane.removeMouseMotionListener(listener);
        getScreenCanvas().removeMouseMotionListener(listener);
    }

    /**
     * Must follow setup. Settings are applied before the frame is shown, and bounds are computed
     * after, once the frame's insets are known.
     */
    public void start2() {
        settings.loadVideoFlags();
        fullScreen = settings.getFullScreen();
        applySettings();
        if (!connectionInfo.isEmbedded()) {
            setVisible(true);
        }
        updateBounds();
    }

    /**
     * Stretch turns scrolling off; otherwise the roam setting decides. If the frame's undecorated
     * state differs from the wanted full-screen state, toggleFullScreen redoes the layout through
     * setVisible; otherwise layout runs now and again later on the event thread through
     * LayoutTask.
     */
    void applySettings() {
        scaler.setZoomed(settings.getStretch());
        if (settings.getStretch()) {
            scaler.setScrollable(false);
        } else {
            scaler.setScrollable(settings.getRoamVideo());
        }
        scaler.setStretched(isBorderless());
        if (!scaler.isZoomed()) {
            scaler.resetMaps();
        } else {
            scaler.updateScale();
        }
        if (isBorderless() != fullScreen) {
            toggleFullScreen();
        } else {
            layoutContent((ComponentEvent) null);
            SwingUtilities.invokeLater(new LayoutTask(this));
        }
    }

    /**
     * Sizes the window to the source image at the current scale, clamped to the usable screen.
     * Example: source 1920x1080 at scale 50 with frame insets of 16 by 39 gives 976x579; on a
     * 1920x1040 usable area it is centred at (472, 230).
     */
    public void updateBounds() {
        Dimension windowSize = Toolkit.getDefaultToolkit().getScreenSize();
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = env.getScreenDevices();
        Point loc = getLocation();
        int screenOffset = 0;
        // With feature 2016, devices are walked left to right while the window's x lies past the
        // summed widths. Example: two 1920-wide screens and x = 2000 skip device 0 (offset 1920),
        // and device 1's mode size replaces the default screen size.
        if (devices != null && connectionInfo.getFeatures().isFeatureEnabled(2016)) {
            int targetDevice = 0;
            int index = 0;
            while (index < devices.length) {
                GraphicsDevice device = devices[index];
                DisplayMode mode = device.getDisplayMode();
                int width = mode.getWidth();
                int height = mode.getHeight();
                if (loc.x > screenOffset + width) {
                    targetDevice = 1;
                    screenOffset += width;
                } else {
                    if (targetDevice == 1) {
                        windowSize.width = width;
                        windowSize.height = height;
                    }
                    break;
                }
                index++;
            }
        }
        // Nothing is sized until a source width is known.
        if (scaler.getSourceSize().width != 0) {
            float factor = (float) settings.getScaleMode() / 100.f;
            Insets borderInsets = getInsets();
            Insets internalInsets = AppUtils.getScreenInsets2(this);
            windowSize.width -= internalInsets.left + internalInsets.right;
            windowSize.height -= internalInsets.top + internalInsets.bottom;
            int chrome_w = borderInsets.left + borderInsets.right;
            int chrome_h = borderInsets.top + borderInsets.bottom;
            // Negative insets are clamped so they cannot shrink the scaled size.
            if (chrome_w < 0) {
                chrome_w = 0;
            }
            if (chrome_h < 0) {
                chrome_h = 0;
            }
            int sourceScaledW = (int) ((float) scaler.getSourceSize().width * factor) + chrome_w;
            int sourceScaledH = (int) ((float) scaler.getSourceSize().height * factor) + chrome_h;
            int targetW = sourceScaledW > windowSize.width ? windowSize.width : sourceScaledW;
            int targetH = sourceScaledH > windowSize.height ? windowSize.height : sourceScaledH;
            int winX, winY;
            // Without feature 2016 the window is centred in the usable area; with it the window
            // keeps its current location and only its size changes.
            if (!connectionInfo.getFeatures().isFeatureEnabled(2016)) {
                winX = internalInsets.left + (windowSize.width - targetW) / 2 + screenOffset;
                winY = internalInsets.top + (windowSize.height - targetH) / 2;
            } else {
                winX = loc.x;
                winY = loc.y;
            }
            Rectangle windowBounds = new Rectangle(winX, winY, targetW, targetH);
            // Maximizing is capped at the same rectangle, so a maximized window never exceeds the
            // scaled source size.
            setMaximizedBounds(windowBounds);
            if (!fullScreen) {
                Rectangle targetBounds = new Rectangle(winX, winY, targetW, targetH);
                // When the bounds already match, no setBounds call is made and BoundsTask is
                // queued on the event thread instead.
                if (getBounds().equals(targetBounds)) {
                    SwingUtilities.invokeLater(new BoundsTask(this));
                } else {
                    setBounds(winX, winY, targetW, targetH);
                }
            } else if (scaler.getSourceSize().width != 0) {
                savedBounds = windowBounds;
                SwingUtilities.invokeLater(new TileBoundsTask(this));
            }
        }
    }

    /**
     * Bit 0x80 of the hook's result marks failure, and the low seven bits are logged as the code.
     * On failure the hook reference is dropped for good, so hasHook turns false and key events
     * stop being filtered by marker bits.
     */
    public void enableKeyHook(WindowEvent event) {
        if (hook != null && !hookEnabled) {
            hook.setHookComponent(getDisplayContainer());
            int hookResult = hook.setKeyHook(true);
            hookEnabled = true;
            if ((hookResult & 0x80) != 0) {
                hookEnabled = false;
                hook = null;
                AppContext.getInstance().getLogger().log("Enable hook error: " + (hookResult & 0x7f));
            } else {
                AppContext.getInstance().getLogger().log("Enable hook");
            }
        }
    }

    /**
     * True only for this frame and the on-screen keyboard overlay; null or any other window is
     * false.
     */
    boolean isOwnWindow(Window target) {
        if (target == keyboardHandler.getOverlay()) {
            return true;
        }
        if (target == this) {
            return true;
        }
        return false;
    }

    /**
     * The hook stays on when focus moves to one of this client's own windows; a null event always
     * turns it off. The time and the refocus flag feed restoreFocus on later ticks.
     */
    public void onWindowDeactivated(WindowEvent event) {
        if (hook != null) {
            if (event == null || isOwnWindow(event.getOppositeWindow()) == false) {
                AppContext.getInstance().getLogger().log("Disable hook");
                hook.setKeyHook(false);
                hookEnabled = false;
            }
        }
        focusLostTime = System.currentTimeMillis();
        needsRefocus = true;
    }

    /**
     * The toolbar takes four lock states, the overlay five and the physical keyboard LEDs three.
     */
    public void setLockKeys(boolean caps, boolean num, boolean scroll, boolean p4, boolean p5) {
        toolbar.setLockStates(caps, num, scroll, p4);
        keyboardHandler.getOverlay().setLockStates(caps, num, scroll, p4, p5);
        if (hook != null) {
            hook.setKeyLed(caps, num, scroll);
        }
    }

    /**
     * settingsP must not be null, because its OSD transparency level is copied into settings; the
     * toolbar may already be null after shutdown.
     */
    public void setVirtualMedia(SettingsRecord settingsP) {
        virtualMedia = settingsP;
        if (toolbar != null) {
            toolbar.setVirtualMedia(virtualMedia);
        }
        settings.setOsdTransLevel(virtualMedia.osdTransLevel);
    }

    public SettingsRecord getVirtualMedia() {
        return virtualMedia;
    }

    /**
     * Every visibility change relays the content, including the hide/show pair inside
     * toggleFullScreen.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        layoutContent((ComponentEvent) null);
    }

    /**
     * Layout and the key hook use the embedding container only while embedded and windowed.
     */
    public Container getDisplayContainer() {
        if (!fullScreen && connectionInfo.isEmbedded()) {
            return hostContainer;
        } else {
            return this;
        }
    }

    /**
     * Takes the container's size minus its insets. The TV panel fills it only in TV mode, the
     * scaler places the scroll pane, and outside TV mode command 7 is sent.
     */
    public void layoutContent(ComponentEvent event) {
        Insets insets = getDisplayContainer().getInsets();
        int usableW = getDisplayContainer().getWidth() - (insets.left + insets.right);
        int usableH = getDisplayContainer().getHeight() - (insets.bottom + insets.top);
        if (isTvMode()) {
            tvPanel.setBounds(0, 0, usableW, usableH);
            tvPanel.revalidate();
        }
        scaler.layoutScroll(scrollPane, usableW, usableH);
        if (toolbar != null) {
            toolbar.refreshLayout();
        }
        if (!isTvMode()) {
            commandSender.sendCommand(7, (AudioFrame) null);
        }
    }

    /**
     * fitView turns the viewport size into view bounds. The frame buffer is refreshed even when
     * screenPane is already null after shutdown. The centre zone is the middle third: a 900x600
     * viewport gives zone (300, 200, 300, 200) and centre (450, 300).
     */
    public void onResize(ComponentEvent event) {
        Dimension viewportD = scrollPane.getViewport().getSize();
        Rectangle targetBounds = scaler.fitView(viewportD.width, viewportD.height);
        frameBuffer.refresh();
        if (screenPane == null) {
            return;
        }
        screenPane.setViewBounds(targetBounds);
        screenPane.revalidate();
        getScreenCanvas().repaint();
        int width = viewportD.width;
        int height = viewportD.height;
        centerZone.setBounds(width / 3, height / 3, width / 3, height / 3);
        centerOffset.setLocation(width / 2, height / 2);
    }

    /**
     * Acts once focus has been gone more than a second. If neither the frame nor the overlay has
     * become active, stuck keys are cleared on the overlay and command 2 is sent. The flag is
     * cleared either way, so this runs at most once per loss of focus.
     */
    void restoreFocus() {
        if (needsRefocus && System.currentTimeMillis() - focusLostTime > 1000L) {
            boolean refocus = true;
            if (isActive()) {
                refocus = false;
            }
            if (keyboardHandler.getOverlay() != null && keyboardHandler.getOverlay().isActive()) {
                refocus = false;
            }
            if (refocus) {
                if (keyboardHandler.getOverlay().isVisible()) {
                    keyboardHandler.getOverlay().keyboardPanel.hideKeyGraphics();
                }
                keyboardHandler.getOverlay().keyboardPanel.clearPressedKeys();
                commandSender.sendCommand(2, (AudioFrame) null);
            }
            needsRefocus = false;
        }
    }

    /**
     * Runs on the timer thread every 40 ms, so each step here executes off the Swing event thread.
     */
    void periodicUpdate() {
        int scrollX = 0;
        int scrollY = 0;
        int scrollAmount = 30;
        restoreFocus();
        // scroll the viewport while the pointer rests near an edge
        if (mousePos != null) {
            int mx = mousePos.x;
            int my = mousePos.y;
            Dimension vpSize = scrollPane.getViewport().getSize();
            // A 50-pixel margin on each side of the viewport counts as the edge, and each scroll
            // step is 30 pixels.
            if (mx < 50) {
                scrollX = -scrollAmount;
            } else if (vpSize.width - mx < 50) {
                scrollX = scrollAmount;
            }
            if (my < 50) {
                scrollY = -scrollAmount;
            } else if (vpSize.height - my < 50) {
                scrollY = scrollAmount;
            }
            // The first scroll needs six straight ticks at an edge (count above 5, about 240 ms).
            // The count is then set to 0x8000, which already exceeds the lowered threshold of 2,
            // so later scrolls happen on every tick until the pointer leaves the edge.
            if (scrollX == 0 && scrollY == 0) {
                edgeScrollCount = 0;
            } else {
                edgeScrollCount += 1;
                int threshold = 5;
                if ((edgeScrollCount & 0x8000) != 0) {
                    threshold = 2;
                }
                if (edgeScrollCount > threshold) {
                    scrollViewportBy(scrollX, scrollY);
                    edgeScrollCount = 0x8000;
                }
            }
        }
        // The auto-sync dialog closes itself four seconds after it was opened.
        if (syncDialog != null && System.currentTimeMillis() - menuOpenTime > 4000L) {
            closeSyncDialog();
        }
        if (commandSender != null) {
            commandSender.stop();
        }
        if (keyboardHandler != null) {
            keyboardHandler.processPending();
        }
        frameBuffer.flush();
        LayerManager.getInstance().tick();
        // Non-forced, so the title is fetched only on every 21st tick; see titleCounter.
        updateTitle(false);
    }

    /**
     * Records the open time that periodicUpdate uses for the four-second auto-close.
     */
    public void showSyncDialog(JDialog parent) {
        commandSender.isConnected();
        menuOpenTime = System.currentTimeMillis();
        syncDialog = new AutoSyncDialog(parent);
        syncDialog.setVisible(true);
    }

    /**
     * Also resets scrollOffset, and can be called when no dialog is open.
     */
    public void closeSyncDialog() {
        scrollOffset.x = scrollOffset.y = 0;
        if (syncDialog != null) {
            syncDialog.dispose();
        }
        syncDialog = null;
    }

    /**
     * Moves the view's drawing offset, letting at most a third of the content width or height be
     * scrolled past either edge. Example: content 1200 wide in an 800 viewport gives an x range of
     * -400 to 800.
     */
    public void scrollBy(int dx, int dy) {
        scrollPane.getViewport().getViewPosition();
        Point offset = screenPane.getView().getOffset();
        Dimension vpSize = scrollPane.getViewport().getSize();
        offset.x += dx;
        offset.y += dy;
        int contentW = screenPane.getWidth();
        int contentH = screenPane.getHeight();
        if (offset.x < 0 && -offset.x > contentW / 3) {
            offset.x = -contentW / 3;
        }
        if (offset.y < 0 && -offset.y > contentH / 3) {
            offset.y = -contentH / 3;
        }
        if (offset.x + vpSize.width - contentW > contentW / 3) {
            offset.x = contentW + contentW / 3 - vpSize.width;
        }
        if (offset.y + vpSize.height - contentH > contentH / 3) {
            offset.y = screenPane.getHeight() + contentH / 3 - vpSize.height;
        }
        scrollOffset = offset;
        screenPane.getView().setOffset(offset.x, offset.y);
        screenPane.getView().repaint();
    }

    /**
     * Moves the real viewport only when the scaler allows scrolling, keeping the view position
     * inside the screen pane's size.
     */
    private void scrollViewportBy(int dx, int dy) {
        if (!scaler.isScrollable()) {
            return;
        }
        Point vpOffset = scrollPane.getViewport().getViewPosition();
        Dimension vpSize = scrollPane.getViewport().getSize();
        vpOffset.x += dx;
        vpOffset.y += dy;
        if (vpOffset.x < 0) {
            vpOffset.x = 0;
        }
        if (vpOffset.y < 0) {
            vpOffset.y = 0;
        }
        if (vpOffset.x + vpSize.width > screenPane.getWidth()) {
            vpOffset.x = screenPane.getWidth() - vpSize.width;
        }
        if (vpOffset.y + vpSize.height > screenPane.getHeight()) {
            vpOffset.y = screenPane.getHeight() - vpSize.height;
        }
        scrollPane.getViewport().setViewPosition(vpOffset);
    }

    public JComponent getViewport() {
        return scrollPane.getViewport();
    }

    /**
     * Dispatches on the action command string. Prefixes TV and TB are checked first; most names
     * are matched ignoring case, but Exit, About and SendMouseSyncMode must match exactly.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        JButton triggerButton = null;
        if (event.getSource() instanceof JButton) {
            triggerButton = (JButton) event.getSource();
        }
        if (event.getActionCommand().startsWith("TV")) {
            handleTvCommand(event.getActionCommand());
            return;
        }
        if (event.getActionCommand().startsWith("TB")) {
            sendTextCommand(event.getActionCommand());
            return;
        }
        if (event.getActionCommand().equalsIgnoreCase("Settings")) {
            commandSender.start();
            Object settingsDialog;
            // Feature 2018 chooses VideoSettingsDialog over ControlPanel; isAccepted is read right
            // after setVisible returns, and acceptance reapplies auto-balance sampling.
            if (!connectionInfo.getFeatures().isFeatureEnabled(2018)) {
                settingsDialog = new ControlPanel(this, settings, frameBuffer);
                ((ControlPanel) settingsDialog).setVisible(true);
                if (((ControlPanel) settingsDialog).isAccepted()) {
                    frameBuffer.setSampling(settings.getAutoBalanceEnable());
                } else {
                    scrollOffset.x = scrollOffset.y = 0;
                }
            } else {
                settingsDialog = new VideoSettingsDialog(this, settings, frameBuffer);
                ((VideoSettingsDialog) settingsDialog).setVisible(true);
                if (((VideoSettingsDialog) settingsDialog).isAccepted()) {
                    frameBuffer.setSampling(settings.getAutoBalanceEnable());
                } else {
                    scrollOffset.x = scrollOffset.y = 0;
                }
            }
            // After either dialog the viewport goes back to the origin, the current scrollOffset
            // is sent, and then it is zeroed.
            scrollPane.getViewport().setViewPosition(new Point(0, 0));
            commandSender.setMousePosition(scrollOffset);
            scrollOffset.x = scrollOffset.y = 0;
        } else if (event.getActionCommand().equalsIgnoreCase("AUTO_SYNC")) {
            if (commandSender.isConnected()) {
                menuOpenTime = System.currentTimeMillis();
                syncDialog = new AutoSyncDialog(this, 0);
                syncDialog.setVisible(true);
            }
        } else if (event.getActionCommand().equalsIgnoreCase("scale")) {
            toggleFullScreen();
        } else if (event.getActionCommand().equalsIgnoreCase("SetLocalCursor")) {
            // For this command the event's modifiers hold the cursor mode, which is applied and
            // saved.
            setCursorMode(event.getModifiers());
            settings.setCursorMode(event.getModifiers());
        } else if (event.getActionCommand().equalsIgnoreCase("Configuration")) {
            ControlPanelCustomizeDialog dialog = new ControlPanelCustomizeDialog(this, true, settings);
            dialog.setVisible(true);
            // Only a confirmed customization rebuilds the toolbar, reapplies settings and
            // refreshes system-key capture.
            if (dialog.isConfirmed()) {
                toolbar.clearButtons();
                toolbar.reloadSettings();
                applySettings();
                if (hook != null) {
                    hook.setCatchSystemKey(settings.getPassThrough());
                }
            }
        } else if (event.getActionCommand().equalsIgnoreCase("Zoom100")) {
            // Each Zoom command stores a scale percentage that updateBounds reads, then relays the
            // content for the new size.
            settings.setScaleMode(100);
            updateBounds();
            layoutContent((ComponentEvent) null);
        } else if (event.getActionCommand().equalsIgnoreCase("Zoom75")) {
            settings.setScaleMode(75);
            updateBounds();
            layoutContent((ComponentEvent) null);
        } else if (event.getActionCommand().equalsIgnoreCase("Zoom50")) {
            settings.setScaleMode(50);
            updateBounds();
            layoutContent((ComponentEvent) null);
        } else if (event.getActionCommand().equalsIgnoreCase("Zoom25")) {
            settings.setScaleMode(25);
            updateBounds();
            layoutContent((ComponentEvent) null);
        } else if (event.getActionCommand().equalsIgnoreCase("Zoomfix")) {
            // Flips stretch and reapplies, which can also toggle scrolling and zoom maps.
            boolean currentStretch = settings.getStretch();
            settings.setStretch(!currentStretch);
            applySettings();
        } else if (event.getActionCommand().equals("Exit")) {
            // Exit calls windowClosing with a null event on every registered window listener, so
            // those listeners must accept null.
            WindowListener[] listeners = getWindowListeners();
            if (listeners != null) {
                for (int i = 0; i < listeners.length; i++) {
                    WindowListener wl = listeners[i];
                    wl.windowClosing(null);
                }
            }
        } else if (event.getActionCommand().equals("About")) {
            AboutDialog aboutDlg = new AboutDialog(this, true);
            aboutDlg.setVisible(true);
        } else if (event.getActionCommand().equalsIgnoreCase("Gray")) {
            settings.setGrayScale(!settings.getGrayScale());
            commandSender.setMousePosition(scrollOffset);
        } else if (event.getActionCommand().equals("SendMouseSyncMode")) {
            // The modifiers carry the mouse sync mode value sent as command 1.
            AudioFrame mouseData = new AudioFrame();
            mouseData.value = event.getModifiers();
            commandSender.sendCommand(1, mouseData);
        } else if (event.getActionCommand().equalsIgnoreCase("SoftkeyCmd")) {
            OnScreenKeyboard overlay = keyboardHandler.getOverlay();
            overlay.refreshLayout();
            if (!overlay.isVisible()) {
                overlay.setVisible(true);
            }
        } else if (event.getActionCommand().equalsIgnoreCase("Macro")) {
            if (macroWindow == null) {
                macroWindow = new MacroDialog(this);
            }
            macroWindow.setVisible(true);
            macroWindow.reload();
        } else if (event.getActionCommand().equalsIgnoreCase("PlayMlist")) {
            // When triggered by something other than a button, the popup is anchored to the
            // toolbar's macro button; it opens right of the button at half its height.
            if (triggerButton == null) {
                triggerButton = toolbar.getMacroButton();
            }
            int popupX = triggerButton.getX() + triggerButton.getWidth();
            int popupY = triggerButton.getY() + triggerButton.getHeight() / 2;
            BasicComboPopup popup = buildMacroPopup();
            // No popup is shown when there are no secondary macros.
            if (popup != null) {
                toolbar.setVisible(true);
                popup.show(toolbar, popupX, popupY);
            }
        } else if (event.getActionCommand().equalsIgnoreCase("Snapshot")) {
            takeSnapshot();
        } else if (event.getActionCommand().equalsIgnoreCase("CadCmd")) {
            keyboardHandler.sendCombo(17920);
        } else if (event.getActionCommand().equalsIgnoreCase("NumLock")) {
            // 0x90, 0x14 and 0x91 are the KeyEvent codes for Num Lock, Caps Lock and Scroll Lock;
            // each is sent with flag 0 and then 1, and the 50 ms sleep blocks the calling thread
            // in between.
            keyboardHandler.sendKey(0, 0x90);
            AppUtils.sleepMillis(50L);
            keyboardHandler.sendKey(1, 0x90);
        } else if (event.getActionCommand().equalsIgnoreCase("CapsLock")) {
            keyboardHandler.sendKey(0, 0x14);
            AppUtils.sleepMillis(50L);
            keyboardHandler.sendKey(1, 0x14);
        } else if (event.getActionCommand().equalsIgnoreCase("ScrlLock")) {
            keyboardHandler.sendKey(0, 0x91);
            AppUtils.sleepMillis(50L);
            keyboardHandler.sendKey(1, 0x91);
        } else if (event.getActionCommand().equalsIgnoreCase("ToggleOsd")) {
            toolbar.toggleOsd();
        } else if (event.getActionCommand().equalsIgnoreCase("CaliMouse")) {
            commandSender.sendCommand(5, (AudioFrame) null);
        } else if (event.getActionCommand().equalsIgnoreCase("MessageCenter")) {
            messageCenter.updateButtons();
            messageCenter.setVisible(true);
        } else if (event.getActionCommand().equalsIgnoreCase("VMEDIA")) {
            // State 0 opens the media dialog, state 1 passes request 2 to the sender; other states
            // and a null record do nothing.
            if (virtualMedia != null) {
                if (virtualMedia.state == 0) {
                    VirtualMediaDialog mediaDialog = new VirtualMediaDialog(this, true);
                    mediaDialog.setVisible(true);
                } else if (virtualMedia.state == 1) {
                    commandSender.receiveData(2, (VMDataStruct) null);
                }
            }
        } else if (event.getActionCommand().equalsIgnoreCase("Sound")) {
            // Audio objects are created on first use, then the sound flag is flipped.
            if (audioOut == null) {
                initAudio();
            }
            soundOn = !soundOn;
            setSoundEnabled(soundOn);
        } else if (event.getActionCommand().equalsIgnoreCase("Microphone")) {
            // The microphone state comes from the toolbar button, sent as value 4 for on and 5 for
            // off. Capture is switched while holding audioIn's lock, and command 6 is sent even
            // when no capture object exists.
            micOn = toolbar.isMicrophoneOn();
            AudioFrame audioFrame = new AudioFrame();
            audioFrame.value = micOn ? 4 : 5;
            if (audioIn == null) {
                initAudio();
            }
            if (audioIn != null) {
                synchronized (audioIn) {
                    if (micOn) {
                        audioIn.startCapture();
                    } else {
                        audioIn.stopCapture();
                    }
                }
            }
            commandSender.sendCommand(6, audioFrame);
        } else if (event.getActionCommand().equalsIgnoreCase("Brightness")) {
            // The colour dialog opens next to the current screen pointer position.
            ColorAdjustDialog colorDialog = new ColorAdjustDialog(this, false, frameBuffer);
            Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
            colorDialog.positionNear(mouseLocation.x, mouseLocation.y);
            colorDialog.setVisible(true);
        } else if (event.getActionCommand().endsWith("PlaySpecialMacro")) {
            String cmd = event.getActionCommand();
            String indexStr = cmd.substring(0, cmd.indexOf("PlaySpecialMacro"));
            triggerMacro(Integer.parseInt(indexStr));
        }
    }

    /**
     * Runs only if the sender supports command 6; support for 28 picks 44.1 kHz, otherwise 22.05
     * kHz. Playback starts at once, while capture is only prepared until the Microphone action.
     */
    void initAudio() {
        if (commandSender.isSupported(6)) {
            audioOut = new AudioPlayer();
            audioIn = new AudioCapture();
            if (commandSender.isSupported(28)) {
                audioOut.open(44100.0F);
                audioIn.prepare(commandSender, 44100.0F);
            } else {
                audioOut.open(22050.0F);
                audioIn.prepare(commandSender, 22050.0F);
            }
            audioOut.startPlayback();
        }
    }

    /**
     * Unsupported audio leaves everything unchanged. Sound on is value 0 and off is 1. Without a
     * player, a SoundToggleTask thread is started and nothing is sent here.
     */
    public void setSoundEnabled(boolean enabled) {
        if (!getCommandSender().isSupported(6)) {
            return;
        }
        soundOn = enabled;
        AudioFrame audioFrame = new AudioFrame();
        audioFrame.value = soundOn ? 0 : 1;
        if (audioOut == null) {
            new Thread(new SoundToggleTask(this)).start();
            return;
        }
        if (audioOut != null) {
            audioOut.setDiscardWhenIdle(soundOn);
        }
        commandSender.sendCommand(6, audioFrame);
        toolbar.setSoundSelected(soundOn);
    }

    /**
     * Drags past the top or left edge give negative coordinates, which are clamped to 0 before
     * dispatch.
     */
    @Override
    public void mouseDragged(MouseEvent event) {
        int x = event.getX();
        int y = event.getY();
        if (x < 0 || y < 0) {
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            event = new MouseEvent(event.getComponent(), event.getID(), event.getWhen(),
                    event.getModifiersEx(), x, y,
                    event.getClickCount(), event.isPopupTrigger(), event.getButton());
        }
        dispatchMouse(event);
    }

    /**
     * The toolbar's cursor state is forced to 0 by the local cursor or TV mode. On a change to a
     * non-zero state, the primary macro at index 4 is set to 1 after its state is saved, and a
     * hint shows its hotkey. On return to 0 the saved state comes back and command 10 is sent.
     */
    int updateCursorState() {
        int currentState = toolbar.getCursorState();
        if (useLocalCursor) {
            currentState = 0;
        }
        if (isTvMode()) {
            currentState = 0;
        }
        if (currentState != cursorState) {
            cursorState = currentState;
            Macro cursorMacro = (Macro) HotkeyManager.getInstance().getPrimaryEntries().get(4);
            if (currentState != 0) {
                savedCursorState = cursorMacro.getState();
                cursorMacro.setState(1, true);
                String hintText = " Press " + cursorMacro.getHotkeyText() + " to show local cursor.";
                setTitle(hintText);
                toolbar.setHintText(hintText);
                toolbar.setVisible(false);
                HotkeyManager.getInstance().activeIndex = -1;
                if (isUndecorated()) {
                    LayerManager.getInstance().showStatusText(hintText, true);
                }
            } else {
                if (savedCursorState >= 0) {
                    cursorMacro.setState(savedCursorState, true);
                }
                AudioFrame cursorFrame = new AudioFrame();
                commandSender.sendCommand(10, cursorFrame);
                updateTitle(true);
                toolbar.setHintText("");
            }
        }
        // A result of 1 makes dispatchMouse use relative deltas.
        return currentState;
    }
    private ScreenPane screenPane;
    private ControlToolBar toolbar;
    private JScrollPane scrollPane;
    private JLayeredPane layers;
    private OverlayPanel palette;

    /**
     * Pointer position in viewport coordinates, null while the pointer is outside; edge scrolling
     * reads it.
     */
    private Point mousePos;
    /**
     * Bit 0x8000 marks that an edge scroll has already happened in the current run.
     */
    private int edgeScrollCount;
    /**
     * Extended state saved on entering full screen and restored on leaving.
     */
    private int savedState = 0;
    private Rectangle savedBounds = null;
    private BasicComboPopup macroPopup = null;
    /**
     * Counts skipped title refreshes; updateTitle fetches only after 20 non-forced calls.
     */
    int titleCounter = 0;
    private Robot robot;
    long focusLostTime = 0L;
    boolean needsRefocus = false;
    private AutoSyncDialog syncDialog = null;
    private long menuOpenTime = 0L;
    private int cursorState = 0;
    /**
     * Set after the Robot moves the pointer, so the next event only re-bases the last position
     * instead of producing a jump-sized delta.
     */
    boolean mouseResetPending = false;
    int lastMouseX;
    int lastMouseY;
    /**
     * Initial zone until onResize sets it to the viewport's middle third.
     */
    Rectangle centerZone = new Rectangle(0, 0, 320, 200);
    Point centerOffset = new Point(0, 0);
    Point viewOffset = new Point(0, 0);
    int deltaX = 0;
    int deltaY = 0;
    /**
     * -1 means no macro state has been saved to restore.
     */
    int savedCursorState = -1;

    /**
     * Returns false for the re-basing event after a pointer move. Example: last (450, 300) and
     * event (470, 290) give delta (20, -10). Leaving the centre zone moves the pointer to the
     * frame's screen position plus the viewport centre.
     */
    private boolean handleRelativeMouse(MouseEvent event) {
        int x = event.getX();
        int y = event.getY();
        if (mouseResetPending) {
            mouseResetPending = false;
            lastMouseX = x;
            lastMouseY = y;
            return false;
        }
        deltaX = x - lastMouseX;
        deltaY = y - lastMouseY;
        lastMouseX = x;
        lastMouseY = y;
        // pull the pointer back to the center once it leaves the middle zone
        if (!centerZone.contains(lastMouseX, lastMouseY) && robot != null) {
            robot.mouseMove(getX() + centerOffset.x, getY() + centerOffset.y);
            mouseResetPending = true;
        }
        return true;
    }

    /**
     * Returns 0 without a source size or before the canvas has width. In relative mode the event's
     * coordinates become the deltas and flag 1 is set. Zoomed non-wheel events are scaled to
     * source pixels with integer division: x 100 on a 960-wide canvas with a 1920 source becomes
     * 200.
     */
    int dispatchMouse(MouseEvent event) {
        if (scaler.getSourceSize().width == 0 || scaler.getSourceSize().height == 0 || getScreenCanvas().getWidth() == 0) {
            return 0;
        }
        int modifierFlags = 0;
        if (updateCursorState() == 1) {
            if (!handleRelativeMouse(event)) {
                return 0;
            }
            event = new MouseEvent(event.getComponent(), event.getID(), event.getWhen(),
                    event.getModifiersEx(), deltaX, deltaY,
                    event.getClickCount(), event.isPopupTrigger(), event.getButton());
            modifierFlags |= 1;
        }
        int mouseX = event.getX();
        int mouseY = event.getY();
        if (scaler.isZoomed() && !(event instanceof MouseWheelEvent)) {
            double scaledX = (double) (mouseX * scaler.getSourceSize().width / getScreenCanvas().getWidth());
            double scaledY = (double) (mouseY * scaler.getSourceSize().height / getScreenCanvas().getHeight());
            event = new MouseEvent(event.getComponent(), event.getID(), event.getWhen(),
                    event.getModifiersEx(), (int) scaledX, (int) scaledY,
                    event.getClickCount(), event.isPopupTrigger(), event.getButton());
        }
        // mouseX and mouseY keep the unscaled values unless the NoSd layer is shown, in which case
        // they take the event's final coordinates.
        if (LayerManager.getInstance().isNoSdShown()) {
            mouseX = event.getX();
            mouseY = event.getY();
        }
        // Only events from the view canvas reach the sender; events from the surrounding pane
        // return 0.
        if (event.getComponent() == screenPane.getView()) {
            return commandSender.handleMouse(event, modifierFlags, mouseX, mouseY);
        }
        return 0;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {
        dispatchMouse(event);
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        // Converted to viewport coordinates so the edge-scroll margins line up with the visible
        // area.
        mousePos = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), scrollPane.getViewport());
        if (updateCursorState() == 0) {
            toolbar.setCursorPosition(mousePos.x, mousePos.y);
        }
        dispatchMouse(event);
        LayerManager.getInstance().refreshStatus();
        event.consume();
    }

    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
        dispatchMouse(event);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        dispatchMouse(event);
    }

    @Override
    public void mouseEntered(MouseEvent event) {
        // Mouse modes 0, 2 and 9 send command 5, the same command as the CaliMouse action.
        if (toolbar.getMouseMode() == 2 || toolbar.getMouseMode() == 0 || toolbar.getMouseMode() == 9) {
            commandSender.sendCommand(5, (AudioFrame) null);
        }
    }

    @Override
    public void mouseExited(MouseEvent event) {
        // Clearing the position and counter stops edge scrolling once the pointer leaves.
        mousePos = null;
        edgeScrollCount = 0;
    }

    public boolean isBorderless() {
        return isUndecorated();
    }

    /**
     * setUndecorated works only on a non-displayable frame, so the frame is hidden and disposed
     * first. Entering saves the extended state and, if normal, the bounds, then fills the screen
     * from the origin. Leaving restores roam scrolling, the saved bounds and state.
     */
    private void toggleFullScreen() {
        boolean wasBorderless = isBorderless();
        if (!wasBorderless) {
            savedBounds = null;
            savedState = getExtendedState();
            if (getExtendedState() == Frame.NORMAL) {
                savedBounds = getBounds();
            }
        }
        boolean targetState = !wasBorderless;
        fullScreen = targetState;
        setVisible(false);
        dispose();
        scaler.setStretched(targetState);
        setUndecorated(targetState);
        if (targetState) {
            setExtendedState(Frame.NORMAL);
            setSize(AppUtils.getScreenSize());
            setLocation(0, 0);
        } else {
            scaler.setScrollable(settings.getRoamVideo());
            if (savedBounds != null) {
                setExtendedState(Frame.NORMAL);
                setBounds(savedBounds);
            }
            setExtendedState(savedState);
        }
        setVisible(true);
    }

    /**
     * Mode 0 is the default cursor and 1 the crosshair (AWT cursor constants 0 and 1). Mode 2
     * installs the blank cursor and hides the toolbar unless the local cursor is on; in TV mode
     * the toolbar stays visible. Any other mode only shows the toolbar.
     */
    void setCursorMode(int mode) {
        boolean showToolbar = true;
        switch (mode) {
            case 0:
                scrollPane.setCursor(Cursor.getPredefinedCursor(0));
                setTitle("");
                updateTitle(true);
                break;
            case 1:
                scrollPane.setCursor(Cursor.getPredefinedCursor(1));
                setTitle("");
                updateTitle(true);
                break;
            case 2:
                if (!useLocalCursor) {
                    scrollPane.setCursor(localCursor);
                    if (!isTvMode()) {
                        showToolbar = false;
                    }
                }
                break;
        }
        toolbar.setVisible(showToolbar);
    }

    boolean isLocalCursor() {
        return useLocalCursor;
    }

    @Override
    public void keyTyped(KeyEvent event) {
        // While a hook exists, the top byte of the extended modifiers must equal a fixed marker;
        // other events are consumed and dropped. The marker byte is stripped from the modifiers
        // before handling.
        if (hook != null) {
            int modifiers = event.getModifiersEx();
            event.setModifiers(modifiers & 0xffffff);
            // with the native hook active, only events carrying its marker bits are handled
            if ((modifiers & 0xff000000) != -1526726656) {
                event.consume();
                return;
            }
        }
        keyboardHandler.handleKey(event, getInputContext().getLocale(), true);
        event.consume();
    }

    @Override
    public void keyPressed(KeyEvent event) {
        if (hook != null) {
            int modifiers = event.getModifiersEx();
            event.setModifiers(modifiers & 0xffffff);
            if ((modifiers & 0xff000000) != -1526726656) {
                event.consume();
                return;
            }
        }
        // Ctrl+Alt with key code 127 (Delete) is swallowed locally and never reaches the handler.
        if (event.isAltDown() && event.isControlDown() && event.getKeyCode() == 127) {
            event.consume();
            return;
        }
        if (hotkeyFlags != 0) {
            // Key code 115 is F4. Bit 0x40 only swallows Alt+F4 and is checked first, so with both
            // bits set there is no disconnect; bit 0x80 alone disconnects.
            if ((hotkeyFlags & 0x40) != 0 && event.isAltDown() && event.getKeyCode() == 115) {
                event.consume();
                return;
            }
            if ((hotkeyFlags & 0x80) != 0 && event.isAltDown() && event.getKeyCode() == 115) {
                event.consume();
                commandSender.disconnect();
                return;
            }
        }
        keyboardHandler.handleKey(event, getInputContext().getLocale(), true);
        LayerManager.getInstance().refreshStatus();
        event.consume();
    }

    @Override
    public void keyReleased(KeyEvent event) {
        // Escape in TV mode runs TVExit before the hook filter, so it acts even on events without
        // the marker.
        if (isTvMode() && event.getKeyCode() == 27) {
            handleTvCommand("TVExit");
        }
        if (hook != null) {
            int modifiers = event.getModifiersEx();
            event.setModifiers(modifiers & 0xffffff);
            if ((modifiers & 0xff000000) != -1526726656) {
                event.consume();
                return;
            }
        }
        keyboardHandler.handleKey(event, getInputContext().getLocale(), true);
        LayerManager.getInstance().refreshStatus();
        event.consume();
    }

    /**
     * Hides the macro popup first, then plays entry i through the toolbar.
     */
    void triggerMacro(int i) {
        if (macroPopup != null) {
            macroPopup.hide();
        }
        HotkeyManager.getInstance().trigger(toolbar, 100, i);
    }

    /**
     * Rebuilds the popup on each call from the secondary macro entries. Only each menu item's text
     * is added to the combo box, and selection is handled by PopupSelectionListener. Returns null
     * when the list is empty, though macroPopup is still replaced.
     */
    private BasicComboPopup buildMacroPopup() {
        JComboBox items = new JComboBox();
        items.removeAllItems();
        Vector macros = HotkeyManager.getInstance().getSecondaryEntries();
        int count = macros.size();
        for (int i = 0; i < count; i++) {
            Macro macro = (Macro) macros.get(i);
            JMenuItem menuItem = new JMenuItem(macro.getName());
            menuItem.setActionCommand(i + "PlaySpecialMacro");
            menuItem.addActionListener(this);
            items.addItem(menuItem.getText());
        }
        items.setSelectedIndex(-1);
        macroPopup = new BasicComboPopup(items);
        items.addActionListener(new PopupSelectionListener(this));
        return count > 0 ? macroPopup : null;
    }

    /**
     * Command 11 fills frame.text, which goes into the timestamped file name. The image is cropped
     * to the smaller of source size and buffer size. Format 1 writes with ImageIO defaults; format
     * 0 uses explicit compression (mode 2), so quality 85 becomes 0.85. Other formats write
     * nothing, and I/O errors are only printed.
     */
    void takeSnapshot() {
        try {
            String imageFormat = settings.getSnapExtension();
            AudioFrame frame = new AudioFrame();
            commandSender.sendCommand(11, frame);
            String outputPath = AppUtils.buildTimestampedPath(settings.getSnapshotPath(), imageFormat, frame.text);
            File outputFile = new File(outputPath);
            BufferedImage image = frameBuffer.getImage();
            int width = scaler.getSourceSize().width;
            int height = scaler.getSourceSize().height;
            if (width > image.getWidth()) {
                width = image.getWidth();
            }
            if (height > image.getHeight()) {
                height = image.getHeight();
            }
            image = image.getSubimage(0, 0, width, height);
            if (settings.getSnapFormat() == 1) {
                ImageIO.write(image, imageFormat, outputFile);
            } else if (settings.getSnapFormat() == 0) {
                float quality = (float) settings.getSnapQuality() / 100.f;
                JPEGImageWriteParam writeParam = new JPEGImageWriteParam(Locale.getDefault());
                writeParam.setCompressionMode(2);
                writeParam.setCompressionQuality(quality);
                ImageWriter writer = ImageIO.getImageWritersByFormatName(imageFormat).next();
                ImageOutputStream stream = ImageIO.createImageOutputStream(outputFile);
                writer.setOutput(stream);
                writer.write(null, new IIOImage(image, null, null), writeParam);
                writer.dispose();
                stream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The message is always stored and the status text updated. With unread messages and no NoSd
     * layer shown, the frame buffer is reset on the event thread, directly or through
     * MessageRefreshTask.
     */
    public void handleMessage(CommandMessage message) {
        messageCenter.addMessage(message);
        if (messageCenter.hasUnread() && !LayerManager.getInstance().isNoSdShown()) {
            if (SwingUtilities.isEventDispatchThread()) {
                frameBuffer.reset();
            } else {
                SwingUtilities.invokeLater(new MessageRefreshTask(this));
            }
        }
        String statusText = messageCenter.getSummary();
        LayerManager.getInstance().setStatusText(statusText);
    }

    /**
     * Type 0 enters TV mode: open dialogs are hidden, and tvMode is set before layoutContent so
     * the TV panel gets sized. The tile size is written back into event.size for the caller. Type
     * 1 pauses, type 2 leaves and saves the panel state, and any other type goes to the panel.
     */
    public void onTvEvent(KeyEventMessage event) {
        switch (event.type) {
            case 0:
                if (messageCenter != null && messageCenter.isVisible()) {
                    messageCenter.setVisible(false);
                }
                if (keyboardHandler.getOverlay().isVisible()) {
                    keyboardHandler.getOverlay().setVisible(false);
                }
                if (macroWindow != null && macroWindow.isVisible()) {
                    macroWindow.setVisible(false);
                }
                tvPaused = false;
                tvMode = true;
                layoutContent((ComponentEvent) null);
                tvPanel.configure(event.originX, event.originY);
                tvPanel.setVisible(true);
                scrollPane.setVisible(false);
                toolbar.setTvMode(true);
                toolbar.setVisible(true);
                toolbar.getAuxWindow().setPlaybackState(event.visible, event.enabled);
                event.size = tvPanel.getTileSize();
                break;
            case 1:
                tvPaused = true;
                break;
            case 2:
                tvMode = false;
                tvPaused = false;
                tvPanel.setVisible(false);
                scrollPane.setVisible(true);
                tvPanel.saveState();
                toolbar.setTvMode(false);
                break;
            default:
                tvPanel.handleEvent(event);
                break;
        }
    }

    /**
     * The whole command string, including its TB prefix, is sent as the text of command 8.
     */
    private void sendTextCommand(String text) {
        AudioFrame frame = new AudioFrame();
        frame.text = text;
        commandSender.sendCommand(8, frame);
    }

    /**
     * Page and aspect commands act on the panel locally; skip, exit, pause and resume become
     * message types 101 to 107 for the sender.
     */
    private void handleTvCommand(String command) {
        if (command.equalsIgnoreCase("TVIncrease")) {
            tvPanel.nextPage();
        } else if (command.equalsIgnoreCase("TVDecrease")) {
            tvPanel.previousPage();
        } else if (command.equalsIgnoreCase("TVDecrease")) {
            tvPanel.previousPage();
        } else if (command.equalsIgnoreCase("TVKeep4_3")) {
            tvPanel.toggleAspect();
        } else if (command.equalsIgnoreCase("TVSkipNext")) {
            KeyEventMessage event = new KeyEventMessage();
            event.type = 101;
            commandSender.handleData(event);
        } else if (command.equalsIgnoreCase("TVSkipPrev")) {
            KeyEventMessage event = new KeyEventMessage();
            event.type = 103;
            commandSender.handleData(event);
        } else if (command.equalsIgnoreCase("TVSkipNextn")) {
            KeyEventMessage event = new KeyEventMessage();
            event.type = 102;
            commandSender.handleData(event);
        } else if (command.equalsIgnoreCase("TVSkipPrevn")) {
            KeyEventMessage event = new KeyEventMessage();
            event.type = 104;
            commandSender.handleData(event);
        } else if (command.equalsIgnoreCase("TVExit")) {
            // With playback active, TVExit sends type 105 with the aux window's flags; otherwise
            // it acts like the Exit action.
            if (toolbar.getAuxWindow().isPlaybackActive()) {
                KeyEventMessage event = new KeyEventMessage();
                event.type = 105;
                event.visible = toolbar.getAuxWindow().hasPorts;
                event.enabled = toolbar.getAuxWindow().panelArrayMode;
                commandSender.handleData(event);
            } else {
                actionPerformed(new ActionEvent(this, 0, "Exit"));
            }
        } else if (command.equalsIgnoreCase("TVPause")) {
            KeyEventMessage event = new KeyEventMessage();
            event.type = 106;
            commandSender.handleData(event);
        } else if (command.equalsIgnoreCase("TVResume")) {
            KeyEventMessage event = new KeyEventMessage();
            event.type = 107;
            commandSender.handleData(event);
        }
    }

    /**
     * Sends type 100 with the current tile size, but only while TV playback is paused.
     */
    public void sendTvStatus() {
        if (!tvPaused) {
            return;
        }
        KeyEventMessage event = new KeyEventMessage();
        event.type = 100;
        event.size = tvPanel.getTileSize();
        commandSender.handleData(event);
    }

    /**
     * A null key is ignored, and nothing is sent unless aux playback is active.
     */
    public void sendSpecialKey(PortInfo keyInfo) {
        if (keyInfo == null) {
            return;
        }
        if (toolbar.getAuxWindow().isPlaybackActive()) {
            KeyEventMessage event = new KeyEventMessage();
            event.type = 108;
            event.port = keyInfo;
            commandSender.handleData(event);
        }
    }

    /**
     * TV mode repaints the chosen tile. Otherwise a positive difference from the layer repaint is
     * passed to setMousePosition as the point (-1000, diff).
     */
    public void sendMouseEvent(int x, int y, int width, int height, boolean visible) {
        if (isTvMode()) {
            tvPanel.repaintSelected(x, y, width, height, visible);
        } else {
            int diff = LayerManager.getInstance().repaintRegion(x, y, width, height, visible);
            if (diff > 0) {
                Point offset = new Point(-1000, diff);
                commandSender.setMousePosition(offset);
            }
        }
    }

    /**
     * Uses the selected tile only when in TV mode and paused, otherwise the layer image; either
     * falls back to the frame buffer when null.
     */
    public BufferedImage getScreenImage() {
        BufferedImage image = null;
        if (!isTvMode() || !tvPaused) {
            image = LayerManager.getInstance().getCurrentImage();
        } else {
            image = tvPanel.getSelectedImage();
        }
        if (image == null) {
            image = frameBuffer.getImage();
        }
        return image;
    }

    /**
     * True only when the virtual drive manager is loaded and feature 0x837 is enabled.
     */
    public boolean isFeatureEnabled() {
        if (!VirtualDriveManager.getInstance().isLoaded()) {
            return false;
        }
        if (!connectionInfo.getFeatures().isFeatureEnabled(0x837)) {
            return false;
        }
        return true;
    }

    /**
     * Unforced calls return until 20 have been skipped. Command 0x68 returns a FileInfo in
     * frame.data, and null ends the call. The title is not replaced while it shows the
     * local-cursor hint or while updateState is 0, unless forced.
     */
    public void updateTitle(boolean forceUpdate) {
        if (!forceUpdate && titleCounter < 20) {
            titleCounter++;
            return;
        }
        titleCounter = 0;
        AudioFrame frame = new AudioFrame();
        commandSender.sendCommand(0x68, frame);
        FileInfo fileInfo = (FileInfo) frame.data;
        if (fileInfo == null) {
            return;
        }
        boolean shouldUpdate = true;
        if (getTitle().contains("local cursor.")) {
            shouldUpdate = false;
        }
        if (fileInfo.updateState == 0) {
            shouldUpdate = false;
        }
        if (forceUpdate) {
            shouldUpdate = true;
        }
        if (shouldUpdate) {
            String title = "";
            if (settings.shouldShowTitleBar()) {
                title = title + fileInfo.name + "(" + fileInfo.extension + ")/";
            }
            if (settings.shouldShowTitleOverlay()) {
                if (fileInfo.targetName != null && fileInfo.targetName.length() > 0) {
                    title = title + fileInfo.targetName + "/";
                }
            }
            // Without a target name, fps and bitrate are zeroed before the segments are built.
            if (fileInfo.targetName == null || fileInfo.targetName.length() == 0) {
                fileInfo.fps = 0;
                fileInfo.kbps = 0L;
                fileInfo.bitrate = "0";
            }
            // Segments are slash-separated and the last slash is trimmed. With the size and fps
            // segments on, 1920x1080 at 30 fps gives "1920x1080/30fps", and width 0 gives "No
            // signal.".
            if (settings.shouldShowTitleText()) {
                if (fileInfo.videoSize.width > 0) {
                    title = title + fileInfo.videoSize.width + "x" + fileInfo.videoSize.height + "/";
                } else {
                    title = title + "No signal./";
                }
            }
            if (settings.shouldShowTitleIcon()) {
                title = title + fileInfo.fps + "fps/";
            }
            if (settings.shouldShowTitleBitrate()) {
                title = title + fileInfo.bitrate + "Mbps/";
            }
            if (title.endsWith("/")) {
                title = title.substring(0, title.length() - 1);
            }
            // updateState is decremented after each refresh and never goes below zero; setTitle
            // runs only when the text actually changes.
            fileInfo.updateState--;
            if (fileInfo.updateState < 0) {
                fileInfo.updateState = 0;
            }
            if (!title.equals(getTitle())) {
                setTitle(title);
            }
        }
    }
}
