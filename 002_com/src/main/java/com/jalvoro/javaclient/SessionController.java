/*
 * Drives one remote viewer session. The constructor loads the native helpers and builds the
 * renderer and input handler; connect creates the viewer window once, attaches this object and
 * that window to the primary controller, and applies its first screen size. The controller then
 * calls back through setScreen, setFlags, drawCell and the other display methods to push screen
 * geometry, lock states, toolbar, audio, media and multi-view updates into mainWindow. drawCell
 * events can also start a second controller, backupHost. Closing the window goes through
 * handleWindowClose, which returns to the connect display or releases everything and may end the
 * process.
 */
package com.jalvoro.javaclient;

import com.jalvoro.javaclient.jni.Decode;
import com.jalvoro.javaclient.jni.JniInterfaceClass;
import com.jalvoro.javaclient.product.kvm.FrameDecoder2;

import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class SessionController implements RemoteDisplay {

    /**
     * The primary controller. connect attaches this display and the window to it, and shutdown
     * disconnects it.
     */
    ClientController host;
    /**
     * A second controller created by drawCell events 16 and 18. While it is set, setScreen ignores
     * size updates for index 0.
     */
    ClientController backupHost;
    RemoteViewerFrame mainWindow;
    /**
     * The connect display, which may be null. When it is present, closing the viewer returns to it
     * instead of ending the session.
     */
    ClientFrame display = null;
    ScaleState renderer;
    ScreenRenderer inputHandler;
    /**
     * The native key hook. It stays null when its library did not load, debug mode is on, or the
     * hook call reported bit 0x80.
     */
    JniInterfaceClass keyHookLibrary = null;
    Decode decoder = null;
    /**
     * The window made by the latest createWindow call, shared through getCurrentWindow.
     */
    static RemoteViewerFrame currentWindow = null;
    /**
     * Set while reportConnectionError shows its message, so a call made during that time returns 1
     * instead of showing a second message.
     */
    private boolean connecting = false;
    /**
     * Set to 1 when handleWindowClose had to switch sound back on, otherwise 0; restoreSession
     * then turns sound off again.
     */
    int reconnectState = 0;
    SocketConnection connection;
    /**
     * Copied from the config in connect. Mode 2 makes connect call restoreSession, which marks the
     * window non-focusable.
     */
    int sessionMode;
    /**
     * The last non-zero screen size seen by setScreen, used when a later update reports a zero
     * width or height.
     */
    ScreenSize screenSize = new ScreenSize();
    /**
     * Lock states stored by setFlags even before the window is ready, so connect can later apply
     * them to the key indicators.
     */
    boolean ctrlPressed;
    boolean altPressed;
    boolean shiftPressed;
    boolean metaPressed;
    boolean lockPressed;
    /**
     * Set to the most recently constructed controller.
     */
    static SessionController instance = null;

    public SessionController(ClientController host, ClientFrame display) {
        instance = this;
        reconnectState = 0;
        // The native libraries load before any window exists: the device library from the
        // configured path if one is set, the bundled copy if that did not load, then the decoder
        // library.
        String resourcePath = ThreadUtil.getCodeSourcePath(getClass());
        boolean libraryLoaded = JniInterfaceClass.initLibrary(resourcePath);
        String driverPath = AppRegistry.getInstance().getOptions().getLibraryPath();
        if (driverPath != null) {
            DeviceManager.getInstance().loadLibrary(driverPath);
        }
        if (!DeviceManager.getInstance().isLoaded()) {
            DeviceManager.getInstance().loadBundledLibrary(resourcePath);
        }
        Decode.initLibrary(resourcePath);
        this.host = host;
        this.backupHost = null;
        this.display = display;
        if (display instanceof ConnectDialog) {
            AppRegistry.getInstance().getManager().connectDialog = (ConnectDialog) display;
        }
        // The renderer is initialised from the store before the input handler is attached to it.
        this.renderer = new ScaleState();
        this.renderer.init(AppRegistry.getInstance().getStore());
        this.inputHandler = new ScreenRenderer();
        this.inputHandler.attach(this.renderer, AppRegistry.getInstance().getStore());
        // Debug mode forces the key hook off even when its library loaded.
        if (AppRegistry.isDebug()) {
            libraryLoaded = false;
        }
        if (libraryLoaded) {
            this.keyHookLibrary = new JniInterfaceClass();
            // Waits half a second before requesting the hook. A result with bit 0x80 set, for
            // example 0x81, disables the hook and closes its library.
            ThreadUtil.sleep(500L);
            int hookResult = this.keyHookLibrary.setKeyHook(false);
            if ((hookResult & 0x80) != 0) {
                this.keyHookLibrary = null;
                JniInterfaceClass.closeLibrary();
                AppRegistry.getInstance().getConsole().log("KeyHook Disabled");
            } else {
                AppRegistry.getInstance().getConsole().log("KeyHook Enabled");
            }
        } else {
            this.keyHookLibrary = null;
            AppRegistry.getInstance().getConsole().log("KeyHook Disabled");
        }
    }

    /**
     * Saves the multi-view bounds, stops microphone capture and audio playback, refreshes the
     * primary controller and detaches the backup one, then flushes the store. The window itself
     * stays open.
     */
    public void releaseResources() {
        if (this.mainWindow != null) {
            AppRegistry.getInstance().getStore().saveMultiViewBounds(this.mainWindow.multiViewFrame.getBounds());
        }
        if (this.mainWindow != null) {
            if (this.mainWindow.microphone != null) {
                this.mainWindow.microphone.stopCapture();
            }
            this.mainWindow.microphone = null;
        }
        this.host.refresh();
        if (this.backupHost != null) {
            this.backupHost.attachDisplay((RemoteDisplay) null);
            this.backupHost.refresh();
            this.backupHost = null;
        }
        if (this.mainWindow != null) {
            if (this.mainWindow.audioPlayer != null) {
                this.mainWindow.audioPlayer.stopPlayback();
            }
            this.mainWindow.audioPlayer = null;
        }
        this.inputHandler.swapBuffers();
        AppRegistry.getInstance().getStore().flush();
        System.gc();
        System.runFinalization();
    }

    /**
     * Runs releaseResources, closes both native libraries, then disconnects both controllers. The
     * backup controller is detached from this display before its disconnect.
     */
    public void shutdown() {
        releaseResources();
        JniInterfaceClass.closeLibrary();
        Decode.closeLibrary();
        if (this.host != null) {
            this.host.disconnect();
        }
        if (this.backupHost != null) {
            this.backupHost.attachDisplay((RemoteDisplay) null);
            this.backupHost.disconnect();
            this.backupHost = null;
        }
        ProductConfig.resetSessionIds();
    }

    /**
     * Clears the cursor position and starts the window's session. In mode 2 the window is made
     * non-focusable with focusStage 1. After a close that switched sound back on (reconnectState
     * 1), sound is turned off again.
     */
    public void restoreSession() {
        this.host.setCursorPosition((Point) null);
        if (this.sessionMode == 2) {
            this.mainWindow.setFocusableWindowState(false);
            this.mainWindow.focusStage = 1;
        }
        this.mainWindow.startSession();
        this.mainWindow.getToolbar().setMouseMode(AppRegistry.getInstance().getStore().getMouseMode());
        if (this.reconnectState > 0) {
            this.mainWindow.setSoundEnabled(false);
        }
    }

    /**
     * Asks the primary controller for dialog kind 2 on the connect display and shows it only if
     * one was returned. The two methods below differ only in the kind number.
     */
    public void showDialogType2() {
        JDialog dialog = this.host.createDialog(2, this.display);
        if (dialog != null) {
            dialog.setVisible(true);
        }
    }

    public void showDialogType3() {
        JDialog dialog = this.host.createDialog(3, this.display);
        if (dialog != null) {
            dialog.setVisible(true);
        }
    }

    public void showDialogType1() {
        JDialog dialog = this.host.createDialog(1, this.display);
        if (dialog != null) {
            dialog.setVisible(true);
        }
    }

    /**
     * Initiates a connection and starts a viewer session.
     */
    public int connect(InputConfig config) {
        // Return codes are 0 on success and -1 when the direct socket connection fails or no
        // message could be shown. The result is -2 when reportConnectionError returned 0 or 1.
        this.connection = null;
        this.sessionMode = config.getSessionMode();
       //如果在提供的输入配置中提供了直接连接配置，则创建一个套接字连接
        if (config.isDirectConnect() == true) {
            this.connection = new SocketConnection();
            ConnectionParams params = new ConnectionParams();
            params.host = config.getHost();
            params.port = config.getPort();
            params.username = config.getUsername();
            if (!this.connection.connect(params)) {
                return -1;
            }
            // The server's session data is split on spaces into the session arguments, so "a b c"
            // gives three arguments.
            String[] sessionData = this.connection.getServerResponse().split(" ");
            config.setSessionArgs(sessionData);
        }
        // The window must exist before the controller gets this display and the frame, because the
        // controller's callbacks write into mainWindow.
        createWindow(config);
        this.host.attachDisplay(this);
        this.host.attachFrame(this.mainWindow);
        
        // When handleEvent accepts the config, the controller's screen size sets the renderer, the
        // resolution text and the layout, and the stored lock states go to the key indicators.
        if (this.host.handleEvent(config)) {
            if (this.host.isKeyAllowed(6)) {
            }
            this.mainWindow.getToolbar().setHostName(config.getHost());
            ScreenSize screenSize = this.host.getScreenBuffer();
            this.renderer.setScreenSize(screenSize.width, screenSize.height);
            this.renderer.setRenderer(this.inputHandler);
            updateResolution(screenSize);
            this.mainWindow.setKeyLeds(this.ctrlPressed, this.altPressed, this.shiftPressed, this.metaPressed, this.lockPressed);
            setScreen(0, screenSize);
            if (config.getSessionMode() == 2) {
                restoreSession();
            }
            return 0;
        }
        // When the connect fails, reportConnectionError decides the code: 0 (message shown) and 1
        // (message already showing) both give -2, and 2 (nothing to show) gives -1.
        int errorResult = reportConnectionError();
        if (errorResult == 0) {
            return -2;
        } else if (errorResult == 1) {
            return -2;
        }
        return -1;
    }

    /**
     * Shows the controller's title as a message and returns 0 when the title is longer than five
     * characters. It returns 1 while a message is already showing and 2 when there is nothing to
     * show. The message is placed on the connect display when that is visible, otherwise on the
     * viewer window.
     */
    final synchronized int reportConnectionError() {
       boolean connErr= this.connecting;
       if (this.connecting) {
          return 1;
       }
       else if (this.host!=null && this.host.getTitle().length() > 5) {
           JRootPane rootPane = null;
           if (this.mainWindow != null) {
               rootPane = this.mainWindow.getRootPane();
           }
           if (this.display != null && this.display.isVisible()) {
               rootPane = this.display.getRootPane();
           }
           this.connecting = true;
           ThreadUtil.showMessage(rootPane, this.host.getTitle(), "Message", 1);
           this.connecting = false;
           return 0;
       }
       return 2;
    }

    /**
     * Sets the toolbar resolution text. Any zero width, height or depth shows the no-signal text,
     * localised when key 50 is allowed and language 4 is selected. Otherwise the text is width x
     * height, and a width of 1360 is shown as 1366 when option 2020 is on, so 1360x768 reads
     * "1366x768".
     */
    void updateResolution(ScreenSize screenSize) {
        String errorMessage = "No signal.";
        if (this.host.isKeyAllowed(50)) {
            if(Translator.getInstance().getLanguage()==4){
                errorMessage = "连接丢失";   
            }
        }
        if ((screenSize.width == 0) || (screenSize.height == 0) || (screenSize.depth == 0)) {
            this.mainWindow.getToolbar().setResolutionText(errorMessage);
        } else {
            if ((screenSize.width == 1360) && (AppRegistry.getInstance().getConfig().isOptionEnabled(2020))) {
                this.mainWindow.getToolbar().setResolutionText(String.format("%dx%d",  Integer.valueOf((int) 1366), Integer.valueOf(screenSize.height)));
            } else {
                this.mainWindow.getToolbar().setResolutionText(String.format("%dx%d", Integer.valueOf(screenSize.width), Integer.valueOf(screenSize.height)));
            }
        }
    }

    /**
     * Ends the viewer: disconnects virtual media, runs the normal close path, then disposes the
     * window and logs the display out. handleWindowClose reads mainWindow, so it must run before
     * mainWindow is set to null.
     */
    public void setQuality(int ignoredCode) {
        if (VirtualMediaManager.getInstance().isConnected()) {
            VirtualMediaManager.getInstance().disconnect();
        }
        handleWindowClose();
        this.mainWindow.shutdown();
        this.mainWindow = null;
        if (this.display != null) {
            this.display.logout();
        }
    }

    public void setScreen(int i, ScreenSize size) {
        // A size is applied unless the window is in preview mode, or a backup controller is active
        // and the update is for index 0.
        if (this.mainWindow.isPreviewMode()) {
            return;
        } else if ((this.backupHost != null) && (i == 0)) {
            return;
        } else {
        	
            int width = size.width;
            int height = size.height;
            int bpp = size.depth;
            
            // an 80x24 mode is shown on the text layer
            if (width==80 && height==24)
            {
            	// The macro layer converts width and height, so the renderer gets the scaled size
            	// while the stored size keeps 80x24.
            	width =  LayerManager.getInstance().getMacroLayer().scaleWidth(width);
            	height = LayerManager.getInstance().getMacroLayer().scaleHeight(height);
            	LayerManager.getInstance().showMacroLayer();
            	this.mainWindow.getToolbar().setTextMode(true);
            }else{
            	LayerManager.getInstance().hideMacroLayer();
            }
            
            
            // A zero width or height reuses the last stored size and leaves it unchanged, so 0x0
            // after a 1280x1024 screen renders at 1280x1024. If nothing has been stored yet, the
            // fallback is 1024x768.
            if ((width == 0) || (height == 0)) {
                width = this.screenSize.width;
                height = this.screenSize.height;
            } else {
                this.screenSize.width = size.width;
                this.screenSize.height = size.height;
                this.screenSize.depth = size.depth;
            }
            if (width == 0) {
                width = 1024;
            }
            if (height == 0) {
                height = 768;
            }
            this.renderer.setScreenSize(width, height);
            // Buffers are cleared and the window re-laid out only after the renderer has the new
            // size.
            if (this.mainWindow != null) {
                this.inputHandler.clearBuffers();
                this.mainWindow.layoutWindow();
            }
            // The resolution text uses the reported size rather than the fallback, so a zero size
            // shows the no-signal text.
            updateResolution(size);
            // When depth is 58 and the effective size is 1024x768 while the layer manager is
            // suspended, the layers are reset on the event thread after a 200 ms pause. The
            // 1024x768 fallback for a zero size also matches this test.
            if ((bpp == 58) && (width == 1024) && (height == 768) && LayerManager.getInstance().isSuspended() == true) {
                ThreadUtil.sleep(200L);
                SwingUtilities.invokeLater(new ScreenResetTask(this));
            }
        }
    }

    /**
     * Stores all five lock states even when the window is missing or not ready, and updates the
     * indicators only when it is ready.
     */
    public void setFlags(int ignoredIndex, boolean ctrl, boolean alt, boolean shift, boolean meta, boolean lock) {
        this.ctrlPressed = ctrl;
        this.altPressed = alt;
        this.shiftPressed = shift;
        this.metaPressed = meta;
        this.lockPressed = lock;
        if ((this.mainWindow != null) && this.mainWindow.isReady()) {
          this.mainWindow.setKeyLeds(ctrl, alt, shift, meta, lock);
        }
    }

    public void setFrame(int ignoredIndex, ServerMessage message) {
        this.mainWindow.handleMessage(message);
    }

    
    /**
     * Routes an event to the window, the toolbar or the controllers by type. Events for any index
     * other than 0 are dropped, and types without a case are ignored.
     */
    public void drawCell(int ignoredIndex, int type, Event event) {
        if (ignoredIndex != 0) {
            return;
        }
        switch (type) {
            case 1:
                if ((this.backupHost != null) && (ignoredIndex != 0)) {
                    break;
                }
                if (this.mainWindow != null) {
                    // Type 1 updates the virtual media info. Value 4660 also redraws the
                    // resolution text from the stored size, and the parent window's look is
                    // refreshed later on the event thread.
                    this.mainWindow.setVmediaInfo((DeviceStatus) event.data);
                    if (event.value == 4660) {
                        updateResolution(this.screenSize);
                    }
                    SwingUtilities.invokeLater(new ParentWindowRefreshTask(this));
                }
                break;
            case 2:
                if (this.mainWindow != null) {
                    this.mainWindow.getToolbar().refresh();
                }
                break;
            case 3:
            case 10:
                // Type 3 runs the hotkey data before the macros are refreshed; type 10 only
                // refreshes the macro dialog when one is open.
                if (type == 3) {
                    HotkeyManager.getInstance().runHotkeyAsync(event.buffer, event.offset, event.length);
                }
                if ((this.mainWindow != null) && (this.mainWindow.getMacroDialog() != null)) {
                    this.mainWindow.getMacroDialog().refreshMacros();
                }
                break;
            case 4:
                if (this.mainWindow != null) {
                    this.mainWindow.getToolbar().setUserCount(event.value);
                }
                break;
            case 5:
                if (this.mainWindow.audioPlayer != null) {
                    this.mainWindow.audioPlayer.queueAudio(event.buffer, event.offset, event.length);
                }
                break;
            case 6:
                // The label defaults to the value in decimal. With a channel index and option 2023
                // off, it becomes "C" plus the index, with "/value" added when the value exceeds
                // 1: index 2 and value 4 give "C2/4", and value 1 gives "C2". With option 2023 on
                // it stays the value.
                String label = "" + event.value;
                if ((this.backupHost != null) && (ignoredIndex != 0)) {
                    break;
                }
                if (event.index != -1) {
                    if (this.mainWindow.getServerOptions().getConfig().isOptionEnabled(2023)) {
                        if (event.value > 1) {
                        	label = "" + event.value;
                        }
                    } else {
                        label = "C" + event.index;
                        if (event.value > 1) {
                        	label += "/" + event.value;
                        }
                    }
                }
                this.mainWindow.getToolbar().setChannelLabel(label);
                break;
            case 9:
                this.mainWindow.getToolbar().setMouseMode(event.value);
                break;
            case 11:
                if (this.mainWindow != null) {
                    this.mainWindow.getToolbar().setSessionCount(event.value);
                }
                break;
            case 12:
                this.mainWindow.getToolbar().setPageTable((PageTable) event.data);
                break;
            case 13:
                // Any non-zero value turns sound off; 0 turns it on.
                if (event.value != 0) {
                	this.mainWindow.setSoundEnabled(false);
                } else {
                    this.mainWindow.setSoundEnabled(true);
                }
                break;
            case 14:
                // Only values 7 and 6 update a status, each with the event index; other values are
                // ignored.
                if (event.value == 7) {
                    this.mainWindow.getToolbar().setStatus7(event.index);
                } else if (event.value == 6) {
                    this.mainWindow.getToolbar().setStatus6(event.index);
                }
                break;
            case 16:
                ProductConfig config = AppRegistry.getInstance().getConfig();
                // With option 2027 on, the connection parameters go to a ClientListener and the
                // remote view restarts on a visible display. Otherwise a new controller becomes
                // backupHost and connects with those parameters using password authentication.
                if (config.isOptionEnabled(2027)) {
                    new ClientListener().prepareJar((ConnectionParams) event.data);
                    if ((this.display != null) && this.display.isVisible()) {
                        this.display.startRemoteView();
                    }
                } else {
                    this.backupHost = config.createController();
                    InputConfig connectConfig = new InputConfig();
                    connectConfig.setConfig(config);
                    ConnectionParams params = (ConnectionParams) event.data;
                    connectConfig.setHost(params.host);
                    connectConfig.setPort(params.port);
                    connectConfig.setSecret(params.secret);
                    connectConfig.setUsername(params.username);
                    connectConfig.setAuthMethod("password");
                    this.backupHost.attachDisplay(this);
                    this.backupHost.attachFrame(this.mainWindow);
                    System.out.println("Start new session to " + params.host);
                    // The cursor position is cleared only after the backup connect succeeds.
                    if (this.backupHost.handleEvent(connectConfig)) {
                        this.backupHost.setCursorPosition((Point) null);
                    }
                }
                break;
            case 17:
                // Type 17 forwards the value as a click code, as command 13, to the backup
                // controller only.
                if (this.backupHost != null) {
                    ClickMessage msg = new ClickMessage();
                    msg.code = event.value;
                    this.backupHost.sendCommand(13, msg);
                }
                break;
            case 18:
                // Type 18 starts a backup controller from a ready InputConfig carried by the
                // event, given the current product config.
                ProductConfig currentConfig = AppRegistry.getInstance().getConfig();
                this.backupHost = currentConfig.createController();
                InputConfig connConfig = (InputConfig) event.data;
                connConfig.setConfig(currentConfig);
                this.backupHost.attachDisplay(this);
                this.backupHost.attachFrame(this.mainWindow);
                if (this.backupHost.handleEvent(connConfig)) {
                    this.backupHost.setCursorPosition((Point) null);
                }
                break;
            case 19:
                this.mainWindow.getToolbar().setMessage((String) event.data);
                break;
            case 101:
                ClickMessage msg2 = new ClickMessage();
                boolean b = false;
                // Option 2027 skips multi-view entirely. Code -1 asks the primary controller to
                // start multi-view when the event enables it and the store allows it. Any other
                // case sends -2 and hides the toolbar's multi-view control.
                if (AppRegistry.getInstance().getConfig().isOptionEnabled(2027)) {
                    break;
                }
                if ((event.enabled) && (AppRegistry.getInstance().getStore().isMultiViewEnabled())) {
                    b = true;
                    msg2.code = -1;
                } else {
                    msg2.code = -2;
                    this.mainWindow.getToolbar().hideMultiView();
                }
                // The toolbar control then follows the event flag alone, so an enabled event with
                // multi-view off in the store shows the control while the frame stays hidden.
                if (event.enabled) {
                    this.mainWindow.getToolbar().showMultiView();
                } else {
                    this.mainWindow.getToolbar().hideMultiView();
                }
               this.mainWindow.multiViewFrame.setVisible(b);
                this.host.sendCommand(101, msg2);
                break;
            case 102:
                // Type 102 carries a decoded frame whose scale and image update the multi-view
                // panel.
                FrameDecoder2 decoderResult = (FrameDecoder2) event.data;
                this.mainWindow.setZoom(decoderResult.scale);
                this.mainWindow.multiViewContent.setImage(decoderResult.displayImage, decoderResult.displayWidth, decoderResult.displayHeight);
                break;
            case 103:
                this.mainWindow.setPorts(event.data);
        }
    }

    public void updateRegion(int index, int x, int y, int width, int height, boolean visible) {
        // The region goes to the window as pointer data; the index is not used.
        this.mainWindow.sendPointer(x, y, width, height, visible);
    }

    @Override
    public VMDataStruct readData(int ignoredIndex, int type, VMDataStruct data) {
        // Virtual media commands are answered only while media is connected; otherwise the result
        // is null.
        if (VirtualMediaManager.getInstance().isConnected()) {
            return VirtualMediaManager.getInstance().handleCommand(type, data);
        }
        return null;
    }

    public void applyUpdate(int i,  DisplayOptions update) {
        // Audio playback is paused before the window handles the update.
        if (this.mainWindow.audioPlayer != null) {
            this.mainWindow.audioPlayer.pausePlayback();
        }
        this.mainWindow.handleRemoteEvent(update);
    }

    public BufferedImage getFrameImage(int i) {
        return this.mainWindow.getCurrentImage();
    }

    public void resetDisplay(int i) {
        this.mainWindow.closeSyncDialog();
    }

    /**
     * Closes the viewer. If a connect display exists, the viewer is hidden and that display is
     * shown again. Otherwise all resources are released and, outside an applet, the process exits
     * unless a message is already showing.
     */
    final void handleWindowClose() {
        if (this.mainWindow.isPreviewMode() && this.mainWindow.isPlaybackActive()) {
           // A preview with active playback is stopped by sending the controller a request whose
           // font size is 105.
           DisplayOptions closePreviewOptions = new DisplayOptions();
           closePreviewOptions.fontSize= 105;
           this.host.processRequest(closePreviewOptions);
        }
        // In an applet the content pane is shrunk to 1x1, hidden and invalidated.
        if ((this.mainWindow.hostContainer instanceof JApplet)) {
            ((JApplet) this.mainWindow.hostContainer).getContentPane().setSize(1, 1);
            ((JApplet) this.mainWindow.hostContainer).getContentPane().setVisible(false);
            ((JApplet) this.mainWindow.hostContainer).invalidate();
        }
        // Outside preview mode the primary controller is resumed.
        if (!this.mainWindow.isPreviewMode()) {
            this.host.resume();
        }
        if (this.display != null) {
            this.mainWindow.setVisible(false);
            this.display.setVisible(true);
            this.display.setConnected(true);
            // reconnectState records whether sound had to be switched on here: 0 when it was
            // already on, otherwise 1, in which case sound is turned on and stored as state 1.
            if (this.mainWindow.isSoundOn()) {
                this.reconnectState = 0;
            } else {
                this.reconnectState = 1;
                this.mainWindow.setSoundEnabled(true);
                AppRegistry.getInstance().getStore().setSoundState(1);
            }
        } else {
            releaseResources();
            // shutdown itself also calls releaseResources before closing the libraries and
            // controllers.
            shutdown();
            if ((this.mainWindow.hostContainer instanceof JApplet)) {
                // In an applet, the message check and exit happen later on the event thread
                // through ConnectionCheckTask.
                SwingUtilities.invokeLater(new ConnectionCheckTask(this));
                return;
            }
            // The process exits with status 0 unless reportConnectionError reports a message
            // already showing.
            int errorCode = reportConnectionError();
            if (errorCode != 1) {
                ThreadUtil.exitApp(0);
            }
        }
    }

    /**
     * Builds the window only on the first call; later connects reuse it. The layer manager is set
     * up with option 2006, the input handler draws to the window's canvas, and the handler's
     * display image becomes the layer buffer.
     */
    private void createWindow(InputConfig config) {
        if (this.mainWindow == null) {
            this.mainWindow = new RemoteViewerFrame();
            currentWindow = this.mainWindow;
            this.mainWindow.initialize(config, this.renderer, this.inputHandler, this.host, this.keyHookLibrary);
            LayerManager.getInstance().init(this.mainWindow, config.getConfig().isOptionEnabled(2006));
            this.inputHandler.setPanel(this.mainWindow.getCanvasView());
            LayerManager.getInstance().setBuffer(this.inputHandler.getDisplayImage());
            this.mainWindow.addWindowListener(new SessionWindowListener(this));
        }
    }

    /**
     * Always reports false.
     */
    public boolean isEnabled() {
        return false;
    }

    /**
     * Returns the window from the latest createWindow call, or null before any.
     */
    public static RemoteViewerFrame getCurrentWindow() {
        return currentWindow;
    }
}
