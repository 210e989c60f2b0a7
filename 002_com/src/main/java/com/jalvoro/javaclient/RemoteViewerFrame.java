/*
 * Shows a remote screen from a ScreenRenderer and sends local mouse, wheel and key input to a
 * ClientController. The screen sits in a scroll pane inside a layered pane, under an overlay, a
 * floating toolbar, a video-wall preview panel and an internal multi-port preview window.
 * initialize must run before startSession: it builds the component tree, installs the listeners
 * and starts a fixed-rate timer, while onTick handles edge scrolling, key release after
 * deactivation, focus staging and throttled title refresh. Toolbar, menu and hotkey actions arrive
 * as string commands in actionPerformed and mostly become numbered commands on the controller.
 * Geometry comes from this frame, or from a host container when embedded and not full screen; full
 * screen is the undecorated state, reached by disposing and re-showing the window.
 */
package com.jalvoro.javaclient;

import com.jalvoro.javaclient.jni.JniInterfaceClass;
import com.main.MyApplet;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DropTarget;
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
import java.beans.PropertyVetoException;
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
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * The frame is its own action, key, mouse, motion and wheel listener, so canvas input and toolbar
 * commands all meet in the handlers below.
 */
public class RemoteViewerFrame extends JFrame implements ActionListener,
        KeyListener, MouseListener, MouseMotionListener, MouseWheelListener 
{    
    private ScaleState viewSettings; //scale/fit state holder
    ScreenRenderer frameSource; //video frame source to rendering
    /**
     * java.util.Timer runs its tasks on a background thread of its own, not the Swing event
     * thread; started in initialize and cancelled in shutdown.
     */
    private Timer refreshTimer;
    ClientController remoteClient;
    ClientConfig config;
    /**
     * Loaded from config in startSession and flipped by both toggle methods; while true, this
     * frame is the display container even in embedded mode.
     */
    private boolean fullScreenMode;
    /**
     * Static, so it is built once and shared by every instance; setCursorMode installs it for mode
     * 2.
     */
    private static Cursor emptyCursor = null;
    private  InputHandler inputHandler;
    private MacroDialog macroDialog;
    /**
     * Set at the end of initialize, after every listener and dialog exists.
     */
    boolean ready=false;
    
    MessageBoardDialog messageCenter=null;
    private DeviceStatus vmediaInfo=null;
    private JniInterfaceClass hookInterface; //key hook handler 
    boolean soundOn=true;
    private boolean microphoneOn=true; 
    /**
     * Pan offset of the screen image, written by panView and zeroed by closeSyncDialog and after
     * the settings dialog; also passed to setCursorPosition.
     */
    private  Point scrollOffset = new Point();      
    InputConfig serverOptions;
    /**
     * Set when a remote preview-open event arrives in handleRemoteEvent; while true, dispatchMouse
     * treats the cursor mode as absolute and relayout sizes the preview panel.
     */
    private boolean previewActive=false;
    /**
     * Only while this is true does requestPreviewFrame ask for a frame and getCurrentImage prefer
     * the preview snapshot.
     */
    private boolean previewPaused=false;
    /**
     * While true, updateLocalCursorMode reports mode 0 and setCursorMode will not install the
     * blank cursor.
     */
    boolean localCursorDisabled=false;
    VideoWallPanel previewPanel;
    /**
     * Guards enableHook so the native key hook is switched on once; disableHook and a failed
     * enable clear it.
     */
    boolean hookEnabled;
    public AudioPlayer audioPlayer=null;
    public MicrophoneRecorder microphone=null;
    /**
     * Parsed from the server options in initialize; keyPressed tests bits 0x40 and 0x80 of it to
     * decide how Alt+F4 is handled.
     */
    int hotkeyMask=0;
    /**
     * Stays null if Robot construction throws; updateMouseDelta then skips pointer recentring.
     */
    private Robot robot;        
    
    /**
     * JApplet
     */
    Container hostContainer=null;          
    
    /**
     * Replaced by a new panel in initialize, which also gives it the connection.
     */
    RemoteScreenPanel multiViewContent=new RemoteScreenPanel();
    JInternalFrame multiViewFrame = new JInternalFrame();; 
    /**
     * Only points the host container at this frame; nothing else works until initialize has run.
     */
    public RemoteViewerFrame(){
        this.hostContainer=this;
    }
    
    /**
     * initialize resets hostContainer to this frame, so an embedding host must be set after
     * initialize or it is lost; the hook is rebound when one is present.
     */
    public void setHostContainer(Container host){
        this.hostContainer=host;
        if (this.hookInterface != null) {
            this.hookInterface.setHookComponent(this.hostContainer);            
        }
    }
    
    /**
     * Null until setPorts runs; buildPortMenu returns null while it is null.
     */
    Vector ports=null;
    /**
     * Zero means no zoom is applied to the multi-view window.
     */
    int zoomPercent=0;
    
    /**
     * Called once before startSession; the order of steps matters because later steps use the
     * hook, config and canvas assigned earlier.
     */
    public void initialize(InputConfig options, ScaleState viewSettings, ScreenRenderer source,
                            ClientController conn, JniInterfaceClass hook) {
        // Overwrites any host container set earlier, see setHostContainer.
        this.hostContainer=this;
        try {
            // java.awt.Robot needs a screen; on failure the exception is logged and robot stays
            // null.
            robot = new Robot();
        } catch (AWTException ex) {
            Logger.getLogger(RemoteViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        this.ports=null;
        localCursorState=0;
        hookEnabled=false;
        this.localCursorDisabled=false;
        this.serverOptions=options;
        // A null or empty flag string leaves the mask at 0; any other text must be a decimal
        // integer or Integer.parseInt throws NumberFormatException out of initialize.
        String hotkeyStr=options.getHotkeyFlags();
        hotkeyMask=0;
        if(hotkeyStr!=null && hotkeyStr.length()>0){
            hotkeyMask=Integer.parseInt(hotkeyStr);
        }
        // Checked so the shared cursor is built only by the first instance.
        if (emptyCursor == null) {
            //用一个不可见的光标代替 BLANK_CURSOR
            final BufferedImage img = new BufferedImage(1, 1,BufferedImage.TYPE_INT_ARGB);            
            emptyCursor = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0,0), "");
        }
        
        this.hookInterface = hook;
        config = AppRegistry.getInstance().getStore() ;
        this.frameSource = source;
        this.remoteClient = conn;
        this.edgeScrollTicks = 0;
        this.viewSettings = viewSettings;
        
        // Sets the forward (0) and backward (1) focus traversal key sets to empty, so Tab and
        // Shift+Tab reach keyPressed and go to the remote side instead of moving focus.
        this.setFocusTraversalKeys(0, Collections.EMPTY_SET);
        this.setFocusTraversalKeys(1, Collections.EMPTY_SET);
        // 顶层分层面板 (结构: 滚动条 -> Overlay -> Toolbar)
        layeredPane = new JLayeredPane();
        setContentPane(layeredPane);
        
        // 创建浮动工具栏
        this.toolbar = new ViewerToolbar(this, this);
        this.overlay = new Overlay();
        this.toolbar.setOverlay(this.overlay);
        // 核心显示区
        this.screenCanvas = new ScreenLayerPane(this.frameSource, this);
        this.scrollPane = new JScrollPane(this.screenCanvas);

        this.previewPanel = new VideoWallPanel(this);

        // The scroll pane and preview panel share the default layer; only one of the two is
        // visible at a time, switched in handleRemoteEvent.
        this.layeredPane.add(this.scrollPane, JLayeredPane.DEFAULT_LAYER);// 底层
        this.layeredPane.add(this.previewPanel, JLayeredPane.DEFAULT_LAYER);
        this.layeredPane.add(this.overlay,JLayeredPane.PALETTE_LAYER);// 中层
        this.layeredPane.add(this.toolbar, JLayeredPane.POPUP_LAYER);// 顶层 -> 保证工具栏在桌面之上

        // The connection is set before the panel goes into the internal frame.
        this.multiViewContent = new RemoteScreenPanel();
        this.multiViewContent.setConnection(this.remoteClient);
        
        this.multiViewFrame.setResizable(true);
        this.multiViewFrame.getContentPane().add(this.multiViewContent);
        this.multiViewFrame.setTitle("Multi Port Preview");
        
        // Clamps the saved multi-view rectangle to at least 50x50 and a non-negative position; for
        // example a stored (-20, 10, 30, 400) becomes size 50x400 at (0, 10).
        Rectangle rect=this.config.getMultiViewRect();
        if(rect.width<50){
            rect.width=50;
        }
        if(rect.height<50){
            rect.height=50;
        }
        
        this.multiViewFrame.setSize(rect.width, rect.height);
        if(rect.x<0){
            rect.x=0;
        }
        if(rect.y<0){
            rect.y=0;
        }
        this.multiViewFrame.setLocation(rect.x, rect.y);
        this.multiViewFrame.setClosable(true);
        // One listener reacts to the internal frame's open and close events and another to its
        // moves.
        this.multiViewFrame.addInternalFrameListener(new MultiViewFrameListener(this));        
        this.multiViewFrame.addComponentListener(new MultiViewMoveListener(this));
        this.multiViewFrame.setVisible(false);
        
        // Added on the same popup layer as the toolbar, so it stays above the remote screen.
        this.layeredPane.add(this.multiViewFrame, JLayeredPane.POPUP_LAYER);
        
        this.previewPanel.setVisible(false);
        // 初始化 Canvas
        this.screenCanvas.setBounds(0, 0, 1, 1); // 暂时设小，等图片来了再撑大
        
        scrollPane.setBorder(null);
        scrollPane.setSize(100,100);
        scrollPane.getViewport().setBackground(Color.black);
        this.setTitle("Java Client");

        // Applies the saved auto-balance setting before the first frame is drawn.
        frameSource.setAutoBalance(config.isAutoBalance());
        // Frame resizes and viewport resizes use separate listeners; the viewport one leads to
        // onViewportResized, which refits the canvas.
        this.addComponentListener(new FrameResizeListener(this));
        this.scrollPane.addComponentListener(new ViewportResizeListener(this));
        this.refreshTimer = new Timer();
        RefreshTask timer2 = new RefreshTask(this);
        // The tick period also sets the pace of the edge-scroll delay and the title throttle in
        // onTick.
        this.refreshTimer.scheduleAtFixedRate(timer2, 100, 40); // 每40毫秒一次
        // A null hook disables native key capture; the key handlers then skip their tag filtering.
        if (hook != null) {
            hook.setHookComponent(this);
            hook.setCatchSystemKey(config.isPassThrough());
        }
        this.addKeyListener(this);
        // Buttons are built after the action listener and config exist; making the toolbar
        // unfocusable keeps keyboard focus on the frame.
        this.toolbar.initButtons();
        this.toolbar.setVisible(true);
        this.toolbar.setFocusable(false);
        this.layeredPane.moveToFront(this.toolbar);
        this.layeredPane.moveToFront(this.overlay);        
        // Placeholder size; layoutWindow sets the real bounds from the remote resolution.
        this.setSize(640, 480);
        // Must follow the hook assignment, since InputHandler is built with the result of
        // hasHook().
        this.initInputHandler();   
        HotkeyManager.getInstance().setSession(this);
        //listen mouse event 
        int processType=0;              
        // Listeners go on both the outer pane and the inner screen; only the wheel listener is
        // attached to the inner screen alone.
        this.addMotionListenerToAll(this);
        this.addMouseListenerToAll(this);
        this.screenCanvas.getScreen().addMouseWheelListener(this);
        this.messageCenter=new MessageBoardDialog(this);
        this.ready=true;
        this.scrollOffset.y = this.scrollOffset.x = 0;
        // Files dropped onto the frame are handled by FileDropListener.
        FileDropListener adapter=new FileDropListener(this);
        this.setDropTarget(new DropTarget(this,adapter));
        this.enableInputMethods(false);
        
        // Restores the saved location only when ThreadUtil.screenIndexOf places it on a screen
        // (index 0 or more); otherwise the frame is centred.
        if(ThreadUtil.screenIndexOf(config.getLocation())>=0){
            this.setLocation(config.getLocation());
        }else{
            this.setLocationRelativeTo(null);
        }
    }
    
    ClientConfig getConfig() {
        return config;
    }

    /**
     * Resizes the multi-view window to the zoom ratio while keeping one side. Above 100 the height
     * is kept and width = height*100/percent, so 300 high at 150 gives 200 wide; at 100 or below
     * the width is kept and height = width*percent/100, so 400 wide at 75 gives 300 high. Zero or
     * the current value does nothing else.
     */
    public void setZoom(int percent){
        if(percent==0){
            this.zoomPercent=0;
            return;
        }
        if(percent==this.zoomPercent){
            return;
        }
        this.zoomPercent=percent;
        if(this.zoomPercent==0){
            return;
        }
        int oldHeight=multiViewFrame.getHeight(),        
            oldWidth=multiViewFrame.getWidth(),
             newHeight,             
            newWidth;
        if(this.zoomPercent>100){
            newHeight=oldHeight;
            newWidth=oldHeight*100/this.zoomPercent;
        }else{
            newHeight=oldWidth*this.zoomPercent/100;
            newWidth=oldWidth;
        }
        
        if(oldHeight!=newHeight || oldWidth!=newWidth){
            // The resize runs later on the Swing event thread and is queued only if a dimension
            // changes.
            SwingUtilities.invokeLater(new MultiViewResizeTask(this, newWidth, newHeight));            
        }
    }
    
    public boolean isReady(){
        return this.ready;
    }
    /**
     * Opens the soft keyboard at once; shutdown, checkDeactivation and setKeyLeds expect
     * getKeyboard() to return it.
     */
    public  void initInputHandler()
    {
        this.inputHandler = new InputHandler(this,hasHook());
        this.inputHandler.getKeyboard().open();
    }

    public  boolean hasHook(){
        return hookInterface != null;
    }
    
    public  JniInterfaceClass getHookInterface() {
        return hookInterface;
    }

    public ClientController getRemoteClient() {
        return remoteClient;
    }
    
    public InputHandler getInputHandler(){
        return this.inputHandler;
    }
    
    public MacroDialog getMacroDialog(){        
        return this.macroDialog;
    }
    
    public InputConfig getServerOptions() {
        return serverOptions;
    }

    /**
     * 窗口关闭
     */
    public void shutdown()
    {
        // The location is saved first so the next initialize can restore it.
        config.setLocation(this.getLocation());
        
        if (hookInterface != null) {
            hookInterface.setHookComponent(null);                
        }
        // Listeners are removed while screenCanvas still exists, because both remove helpers
        // dereference it.
        this.removeMouseListenerFromAll(this);
        this.removeMotionListenerFromAll(this);
        
        // The selected soft-keyboard tab is persisted only when the keyboard is open.
        if(this.inputHandler.getKeyboard().isOpened()){
            int kidx=inputHandler.getKeyboard().panel.getSelectedIndex();
            config.setSoftKeyIndex(kidx);
        }
        
        if(this.screenCanvas!=null){
            this.screenCanvas.getScreen().reset();            
        }
        
        // Cancelling before toolbar and screenCanvas are nulled stops further scheduled ticks;
        // Timer.cancel does not wait for a tick that is already running.
        this.refreshTimer.cancel();        
        this.toolbar.autoHideCheck();
        this.screenCanvas.removeAll();
        this.toolbar=null;
        this.screenCanvas=null;
        // Releases the shared layer manager before the native window is disposed.
        LayerManager.getInstance().release();
        this.dispose();
    }                                    
    
    public  ViewerToolbar getToolbar() {
        return toolbar;
    }

    public ScreenLayerPane getScreenCanvas(){
        return screenCanvas;
    }
    public ImagePanel getCanvasView() {
        return screenCanvas.getScreen();
    }

    public ScreenRenderer getFrameSource() {
        return frameSource;
    }

    public ScaleState getViewSettings() {
        return viewSettings;
    }
    public boolean isPreviewMode(){
        return this.previewActive;
    }
    
    /**
     * Reports whether the preview layout dialog on the toolbar has its layout panel visible.
     */
    public boolean isPlaybackActive(){        
        return this.toolbar.getDialog().layoutVisible;
    }
    /**
     * Disabling the local cursor forces mode 0 (default pointer, toolbar shown); re-enabling
     * restores the configured mode.
     */
    public  void setCursorHidden(boolean flag){
        localCursorDisabled=flag;
        toolbar.setVmediaEnabled(flag);
        if(flag){
            this.setCursorMode(0);
        }else{
            this.setCursorMode(config.getCursorMode());
        }
    }
    
    /**
     * Both components get the listener, but dispatchMouse forwards only events whose source is the
     * inner screen.
     */
    public void addMouseListenerToAll(MouseListener listener) {
        screenCanvas.addMouseListener(listener);
        getCanvasView().addMouseListener(listener);                        
    }

    public void addMotionListenerToAll(MouseMotionListener listener) {
        screenCanvas.addMouseMotionListener(listener);
        getCanvasView().addMouseMotionListener(listener);
    }

    public void removeMouseListenerFromAll(MouseListener listener) {
        screenCanvas.removeMouseListener(listener);
        getCanvasView().removeMouseListener(listener);    
    }

    public void removeMotionListenerFromAll(MouseMotionListener listener) {
        screenCanvas.removeMouseMotionListener(listener);
        getCanvasView().removeMouseMotionListener(listener);
    }
    
    /**
     * Display flags are loaded before the full-screen flag is read, and applySettings may toggle
     * the window before it is shown.
     */
    public  void startSession() 
    {             
        this.config.loadDisplayFlags();
        fullScreenMode = config.isFullScreen();
        this.applySettings();
        
        // An embedded session stays hidden, since its content is shown by the host container.
        if(!serverOptions.isEmbedded()) {
            this.setVisible(true);            
        }
        // Runs after the window is shown so the real frame insets are known.
        this.layoutWindow();
    }

    /**
     * Stretch turns off scrolling; otherwise the roam setting decides it. The stretched flag
     * follows the undecorated state.
     */
    void applySettings() {
        viewSettings.setFitted(config.isStretch());
        if (config.isStretch()) {
            viewSettings.setScrollable( false);
        } else {


            viewSettings.setScrollable( this.config.isRoamVideo());
        }
        viewSettings.setStretched(this.isUndecoratedMode());        
        
        // Unfitted views reset their maps; fitted views recompute the scale for the current size.
        if (!viewSettings.isFitted()) {
            viewSettings.resetMaps();            
        }else{            
            viewSettings.updateScale();
        }
        // The window is rebuilt only when its undecorated state differs from the wanted
        // full-screen state; otherwise it is laid out now and again after pending Swing events.
        if (isUndecoratedMode() != fullScreenMode) {
            this.toggleFullScreen();
        } else {
            this.relayout(null);
            SwingUtilities.invokeLater(new RelayoutTask(this));            
        }        
    }
    
	/**
	 * Sizes and places the window from the remote resolution times the configured scale, clamped
	 * to the usable area of the monitor. The monitor loop adds up widths until the window's x
	 * falls inside one: with screens 1920 and 1280 wide and x=2500, xStart becomes 1920 and dim
	 * takes the second screen's mode. A window on the first screen keeps the toolkit screen size.
	 */
	public void layoutWindow()
	{ 
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            GraphicsDevice[] gs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            Point oldLocation=this.getDisplayContainer().getLocation();
            int xStart = 0;
            if (this.getDisplayContainer() == this && gs != null && this.serverOptions.getVersion().isAtLeast(0x7e0)) 
            {
                boolean isFound = false;
                for (int i = 0; i < gs.length; i++)
                {
                    DisplayMode mode = gs[i].getDisplayMode();
                    int width = mode.getWidth();
                    int height = mode.getHeight();                
                    if (oldLocation.x > xStart+width)  {
                        isFound = true;
                        xStart += width;
                    }else{
                        if (isFound == true) {
                            dim.width = width;
                            dim.height = height;
                        }
                        break;
                    }
                }
                
            }
            
            // A width of 0 means no remote resolution is known yet, so there is nothing to size
            // against.
            if (viewSettings.getScreenSize().width==0) {            	
            	return;
            }                      
            // The scale mode is a percentage, e.g. 75 becomes 0.75.
            float scaleRate = (float) config.getScaleMode() / 100f;
            
            Insets frameInsets = this.getDisplayInsets();
            Insets inset = ThreadUtil.getScreenInsets2(this);
            
            // Insets from ThreadUtil.getScreenInsets2 are taken off the screen size to give the
            // usable area.
            dim.width -= inset.left + inset.right;
            dim.height -= inset.top + inset.bottom;
            
            int borderW = frameInsets.left + frameInsets.right;
            int borderH = frameInsets.top + frameInsets.bottom;

            // Negative insets are treated as 0 so they never shrink the window.
            if(borderW < 0){
                borderW = 0;
            }
            if(borderH < 0){
                borderH = 0;
            }
            
            // For example, a 1920x1080 remote at 75% with 16x39 of borders gives 1456x849, then
            // clamped to the usable area.
            int w0 = (int)(viewSettings.getScreenSize().width * scaleRate) + borderW;
            int h0 = (int)(viewSettings.getScreenSize().height * scaleRate) + borderH;
            
            if (w0 > dim.width)  {
            	w0 = dim.width ;
            }
            if (h0 > dim.height) {
            	h0 = dim.height;
            }
            
            int x ;
            int y ;
            
            // Only in this case is the window centred on the chosen monitor, offset by xStart;
            // otherwise it keeps its current location.
            if(this.getDisplayContainer() == this &&
                !this.serverOptions.getVersion().isAtLeast(0x7e0)){
                x = (dim.width - w0)/2 + inset.left + xStart;
                y = (dim.height - h0)/2 + inset.top;
            } else{
                x=oldLocation.x;
                y=oldLocation.y;
            }
            
            Rectangle rect=new Rectangle(x, y, w0, h0);
            // The same rectangle caps maximizing, so a maximized window does not grow past the
            // scaled remote size.
            this.setMaximizedBounds(rect);  
            if (!fullScreenMode && this.getDisplayContainer() == this) {
            	Rectangle nowRect;
            	nowRect=new Rectangle(x, y, w0, h0);            	
            	// setBounds with unchanged bounds fires no resize, so a repaint is queued instead.
            	if ( getDisplayContainer().getBounds().equals(nowRect)) {
            		//force to repaint
            		SwingUtilities.invokeLater(new RepaintTask(this));
                } else{                    
                    this.setBounds(x, y, w0,  h0);
                }
            } else {
            	// In full-screen or embedded mode the rectangle is kept in savedBounds and applied
            	// later by RestoreBoundsTask.
            	if (viewSettings.getScreenSize().width!=0)  {
                    savedBounds =rect;                    
                    SwingUtilities.invokeLater(new RestoreBoundsTask (this));
                }
            }        	
            
	}
        
        /**
         * Bit 0x80 of the result means failure and the low 7 bits are logged as the error. On
         * failure hookInterface is set to null for good, so hasHook turns false and the key
         * handlers stop filtering by tag.
         */
        public void enableHook(WindowEvent e){
            //capture keyboard    
            if (  hookInterface != null && hookEnabled == false) {
                this.hookInterface.setHookComponent(this.getDisplayContainer()) ;
                int errorCode = hookInterface.setKeyHook(true);
                hookEnabled = true;
                if ((errorCode & 0x80) != 0) {
                    hookEnabled = false;
                    hookInterface = null;
                    AppRegistry.getInstance().getConsole().log(
                            "Enable hook error: " + (errorCode & 0x7f));
                    
                } else {
                    AppRegistry.getInstance().getConsole().log("Enable hook");
                }
            }
        }    
        
        /**
         * A null window, such as focus moving to another application, is not one of ours.
         */
        boolean isOwnWindow(Window w){
            if(w==inputHandler.getKeyboard()){
                return true;
            }else if(w==this){
                return true;
            }            
            return false;
        }
        
        /**
         * A null event releases the hook unconditionally. The deactivation time is recorded in
         * every case, and checkDeactivation acts on it about a second later.
         */
        public void disableHook(WindowEvent e){	            
            //release keyboard unless focus moved to one of our own windows
            if (hookInterface != null && (e==null || isOwnWindow(e.getOppositeWindow())==false)){
                AppRegistry.getInstance().getConsole().log("Disable hook");
                this.hookInterface.setKeyHook(false);
                hookEnabled = false;
            }
            
            this.lastDeactivatedTime = System.currentTimeMillis();
            this.deactivated = true;
        }        

    /**
     * Kana lock reaches only the soft keyboard; the native hook gets num, caps and scroll lock.
     */
    public void setKeyLeds(boolean numLock, boolean capsLock, boolean scrollLock, boolean composeLock, boolean kanaLock){
        this.toolbar.updateLockIndicators(numLock, capsLock, scrollLock, composeLock);
        this.inputHandler.getKeyboard().setModifiers(numLock, capsLock, scrollLock, composeLock, kanaLock);
        if(hookInterface!=null){
            hookInterface.setKeyLed(numLock, capsLock, scrollLock);
        }
    }
    

    /**
     * vminfo is dereferenced even when the toolbar is gone, so callers must pass a non-null
     * status.
     */
    public void setVmediaInfo(DeviceStatus vminfo){
        this.vmediaInfo=vminfo;        
        if(toolbar!=null){
            toolbar.onDeviceStatusChanged(vminfo);
        }
        config.setOsdDockStyle(this.vmediaInfo.dockStyle);
        
    }
    
    public  DeviceStatus getVmediaInfo() {
        return vmediaInfo;
    }
    /**
     * Every show or hide re-runs relayout, which does nothing until the toolbar exists.
     */
    @Override
    public void setVisible(boolean flag){
        super.setVisible(flag);
        relayout(null);
    }
    
    /**
     * The same rule picks the container for the width, height and insets getters below: the host
     * when embedded and windowed, otherwise this frame.
     */
    public Container getDisplayContainer(){
        if(!fullScreenMode && serverOptions.isEmbedded()){
            return hostContainer;
        }else{
            return this;
        }
    }

    public int getDisplayWidth(){
        if(!fullScreenMode && serverOptions.isEmbedded()){
            return hostContainer.getWidth();
        }else{
            return this.getWidth();
        }
    }
    
    public int getDisplayHeight(){
        if(!fullScreenMode && serverOptions.isEmbedded()){
            return hostContainer.getHeight();
        }else{
            return this.getHeight();
        }
    }
    
    public Insets getDisplayInsets(){
        if(!fullScreenMode && serverOptions.isEmbedded()){
            return hostContainer.getInsets();
        }else{
            return this.getInsets();
        }
    }

        /**
         * Lays out the preview panel, the scroll pane and the multi-view window inside the client
         * area. The multi-view window is pulled back inside: with an 800-wide area, a 300-wide
         * window at x=700 moves to x=500. If it is wider than the area, x becomes w - iw, which is
         * negative.
         */
        public void relayout(ComponentEvent e) {
            Insets insets = getDisplayInsets();
            int w = getDisplayWidth() - (insets.left + insets.right);
            int h = getDisplayHeight() - (insets.bottom + insets.top);

	    if (toolbar == null) {
                return;
            }
            
            // The preview panel is sized only while preview mode is on, since it is hidden
            // otherwise.
            if(this.isPreviewMode()){
                this.previewPanel.setBounds(0, 0,w,h);
                this.previewPanel.revalidate();
            }
            this.viewSettings.layoutScroll(scrollPane, w, h);
            // The toolbar is sized from the frame size, not the display container.
            this.toolbar.updateSize(getSize());
            
            int x=this.multiViewFrame.getX();
            int y=this.multiViewFrame.getY();
            if(x<0){
                x = 0;
            }
            if(y<0){
                y = 0;
            }
            final int iw = this.multiViewFrame.getWidth();
            final int ih = this.multiViewFrame.getHeight();
            if (x + iw > w) {
                x = w - iw;
            }
            if (y + ih > h) {
                y = h - ih;
            }
            this.multiViewFrame.setLocation(x, y);            
            // Command 7 goes to the controller after each relayout, except in preview mode.
            if(this.isPreviewMode()==false){
                this.remoteClient.sendCommand(7, null);
            }
        }
        
        /**
         * Refits the canvas to the new viewport, then resets the relative-mouse zone to the middle
         * third. A 900x600 viewport gives zone (300, 200, 300, 200) and centre (450, 300), which
         * updateMouseDelta uses.
         */
        public void onViewportResized(ComponentEvent e) {
            Dimension vpSize = this.scrollPane.getViewport().getSize();
            Rectangle rect = viewSettings.fitDisplay(vpSize.width, vpSize.height);
            this.frameSource.refresh();
            
            if (screenCanvas != null) {
                this.screenCanvas.updateBounds(rect);
                this.screenCanvas.revalidate();
                this.getCanvasView().repaint();
            }
            
            int sw = vpSize.width;
            int sh = vpSize.height;

            mouseCenterZone.setBounds(sw / 3, sh / 3, sw / 3, sh / 3);
            screenCenter.setLocation(sw / 2, sh / 2);
        }

    // ------ fields ------
    private JLayeredPane layeredPane;
    private javax.swing.JScrollPane scrollPane;    
    private ScreenLayerPane screenCanvas;
    private ViewerToolbar toolbar; 
    private Overlay overlay;
     
    // Track the last known mouse position for edge scrolling
    private Point mousePosition;
    /**
     * Counts ticks spent at an edge; onTick sets it to 0x8000 after a scroll so the next check
     * passes at once.
     */
    private int edgeScrollTicks; // Counter for edge scrolling

    // For toggling full-screen
    private int savedExtendedState = JFrame.NORMAL;     
    /**
     * Shared by both toggle methods and layoutWindow; null means no normal-state bounds to
     * restore.
     */
    private Rectangle savedBounds = null;
    /**
     * Rebuilt by buildMacroMenu and hidden by showOsd.
     */
    private BasicComboPopup macroPopup=null;

    // local (relative) cursor mode state
    private int localCursorState = 0;
    /**
     * Hotkey state saved on entering relative mode and restored on leaving; -1 means nothing
     * saved.
     */
    int savedHotkeyIndex = -1;
    /**
     * Set after the robot warps the pointer, so the next event is taken as the new reference and
     * not sent as motion.
     */
    boolean mouseRecenterPending = false;
    int recenterX;
    int recenterY;
    /**
     * Default size until the first viewport resize replaces it with the middle third.
     */
    Rectangle mouseCenterZone = new Rectangle(0, 0, 320, 200);
    Point screenCenter = new Point(0, 0);
    Point mouseOrigin = new Point(0, 0);
    /**
     * Motion since the last event in relative mode, written by updateMouseDelta.
     */
    int mouseDeltaX = 0;
    int mouseDeltaY = 0;
    /**
     * Time of the last move or drag sent in sync mode 2, used for the 12 ms throttle.
     */
    long lastMouseEventTime = 0L;

    // window deactivation tracking
    long lastDeactivatedTime = 0L;
    boolean deactivated = false;
    /**
     * Only the value 1 is acted on in onTick; after 1 s in that stage it moves to 2 and the window
     * becomes focusable.
     */
    int focusStage = 0;
    long focusStageTime = 0L;


    /**
     * Runs each tick. Once more than 1000 ms have passed since deactivation and neither this frame
     * nor the soft keyboard is active, it clears soft-keyboard buttons, releases held keys and
     * sends command 2. The flag is cleared either way, so this happens once per deactivation.
     */
    void checkDeactivation() {
        if (deactivated) {
            if (System.currentTimeMillis() - lastDeactivatedTime > 1000) {
                boolean needRelease = true;
                if (this.isActive()) {
                    needRelease = false;
                }
                if (inputHandler.getKeyboard() != null &&
                        inputHandler.getKeyboard().isActive()) {
                    needRelease = false;
                }
                if (needRelease) {
                    
                    if(inputHandler.getKeyboard().isVisible()){
                        inputHandler.getKeyboard().panel.resetButtons();
                    }
                    this.inputHandler.getKeyboard().panel.releaseKeys();
                     
                    this.remoteClient.sendCommand(2, null);                    
                }           
                deactivated = false;
            }
        }
    }

    /**
     * Tick counter that updateTitle uses to throttle non-forced refreshes.
     */
    int cursorCounter=0;
    /**
     * Called on every timer tick; each step below is cheap or throttled because it repeats every
     * period.
     */
    void onTick() {                
        int scrollX = 0, scrollY = 0;
        int edgeScrollStep = 30;

        checkDeactivation();
        // Within 50 px of a viewport edge, the view scrolls 30 px that way; a viewport 1000 wide
        // with the mouse at x=970 gives +30.
        if (mousePosition != null) {
            int x = mousePosition.x, y = mousePosition.y;
            Dimension vpSize = this.scrollPane.getViewport().getSize();
            if (x < 50) {
                scrollX = -edgeScrollStep;
            } else if (vpSize.width - x < 50) {
                scrollX = edgeScrollStep;
            }
            if (y < 50) {
                scrollY = -edgeScrollStep;
            } else if (vpSize.height - y < 50) {
                scrollY = edgeScrollStep;
            }

            // Leaving the edge zone resets the count, so entering again brings back the initial
            // delay.
            if (scrollX == 0 && scrollY == 0) {
                edgeScrollTicks = 0;
            } else {
                edgeScrollTicks++;

                // The first scroll needs 6 ticks at the edge (about 240 ms at 40 ms). Once
                // edgeScrollTicks is 0x8000, the next increment already exceeds 2, so the view
                // scrolls on every following tick.
                int startAt = 5;
                if ((edgeScrollTicks & 0x8000) != 0) {
                    startAt = 2;
                }

                if (edgeScrollTicks > startAt) {
                    scrollViewport(scrollX, scrollY);
                    edgeScrollTicks = 0x8000; // mark as already scrolling so later steps need fewer ticks
                }
            }
        }
        
        // Auto-sync progress update (modeless)
        if (syncDialog != null && System.currentTimeMillis() - syncDialogTime > 4000) {
            closeSyncDialog();
        }
        // The first tick in stage 1 only records the time; the stage advances on a later tick.
        if (focusStage == 1) {
            if (focusStageTime == 0) {
                focusStageTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - focusStageTime > 1000) {
                focusStage = 2;
                this.setFocusableWindowState(true);
            }
        }
        if (remoteClient != null) {
            remoteClient.close();
        }
        // The input handler is polled once per tick.
        if (this.inputHandler != null) {
            inputHandler.poll();
        }

        this.frameSource.onResize();
        LayerManager.getInstance().expireMessage();
        // Non-forced, so the title is rebuilt on only one tick in 21.
        updateTitle(false);
    }

    // ------ auto sync progress modeless dialog ------
    private AutoSyncDialog syncDialog = null;
    private long syncDialogTime = 0;

    /**
     * The timestamp lets onTick close the dialog after 4 s.
     */
    public void showSyncDialog(JDialog owner) {
        remoteClient.isConnected();
        syncDialogTime = System.currentTimeMillis();
        syncDialog = new AutoSyncDialog(owner);
        syncDialog.setVisible(true);
    }

    /**
     * Also zeroes the pan offset; disposing is skipped when no dialog is open.
     */
    public void closeSyncDialog() {
        scrollOffset.x = scrollOffset.y = 0;
        if (syncDialog != null) {
            syncDialog.dispose();
        }
        syncDialog = null;
    }


    /**
     * 平移图像
     */
    public void panView(int dx, int dy){
        // Moves the image offset by (dx, dy), limited to a third of the canvas beyond each side.
        // With a canvas 1200 wide and a viewport 800 wide, x stays within -400 and 800.
        Point vp = this.scrollPane.getViewport().getViewPosition();
        Point pd=screenCanvas.getScreen().getOffset();
        Dimension vpSize = this.scrollPane.getViewport().getSize();
        pd.x += dx;
        pd.y += dy;
        int pw=this.screenCanvas.getWidth();
        int ph=this.screenCanvas.getHeight();
        if ( pd.x < 0 && -pd.x > pw / 3) {
            pd.x = -pw / 3;
        }
        if ( pd.y < 0 && -pd.y > ph / 3) {
            pd.y = -ph / 3;
        }

        if (pd.x + vpSize.width - pw > pw / 3 ) {
            pd.x = pw + pw / 3 - vpSize.width;
        }
        if (pd.y + vpSize.height - ph > ph / 3 ) {
            pd.y = this.screenCanvas.getHeight() + ph / 3 - vpSize.height;
        }
        // The new offset is kept for setCursorPosition, then applied to the screen and redrawn.
        scrollOffset = pd;
        this.screenCanvas.getScreen().setOffset(pd.x, pd.y);               
        this.screenCanvas.getScreen().refresh();
    }
    
    /**
     * 平移viewport
     */
    private void scrollViewport(int dx, int dy) {
        // Has no effect unless the view is scrollable (see applySettings).
        if (!this.viewSettings.isScrollable()) {
            return;
        }
        Point vp = this.scrollPane.getViewport().getViewPosition();        
        Dimension vpSize = this.scrollPane.getViewport().getSize();
        vp.x += dx;
        vp.y += dy;

        // The lower bound is applied before the upper one, so when the canvas is smaller than the
        // viewport the result is canvas size minus viewport size.
        if ( vp.x < 0) {
            vp.x = 0;
        }
        if ( vp.y < 0) {
            vp.y = 0;
        }

        if (vp.x + vpSize.width  >  this.screenCanvas.getWidth()) {
            vp.x = this.screenCanvas.getWidth() - vpSize.width ;
        }
        if (vp.y + vpSize.height >  this.screenCanvas.getHeight()) {
            vp.y =  this.screenCanvas.getHeight() - vpSize.height ;
        }
        this.scrollPane.getViewport().setViewPosition(vp);        
    }

    /**
     * Prefix commands (TV, TB) are checked first, so a command starting with them never reaches
     * the named branches. Most names match case-insensitively, but Exit, About and
     * SendMouseSyncMode need exact case.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        JButton btn = null;
        if (e.getSource() instanceof JButton) {
            btn = (JButton) e.getSource();
        }

        if (e.getActionCommand().startsWith("TV")){
            handleTvCommand(e.getActionCommand());
        }else if(e.getActionCommand().startsWith("TB")){
            sendTextCommand(e.getActionCommand());
        }else if (e.getActionCommand().equalsIgnoreCase("Settings")) {
            // The controller is resumed before a settings dialog opens; server version 0x7e2 or
            // higher gets the video settings dialog.
            this.remoteClient.resume();
            if (!this.serverOptions.getVersion().isAtLeast(0x7e2)) {
                ImageSettingsDialog dialog = new ImageSettingsDialog(this, this.config, this.frameSource);
                dialog.setVisible(true);
                if (dialog.isConfirmed()) {
                    this.frameSource.setAutoBalance(this.config.isAutoBalance());
                } else {
                    scrollOffset.y = scrollOffset.x = 0;
                }
            } else {
                VideoSettingsDialog dialog = new VideoSettingsDialog(this, this.config, this.frameSource);
                dialog.setVisible(true);
                if (dialog.isConfirmed()) {
                    this.frameSource.setAutoBalance(this.config.isAutoBalance());
                } else {
                    scrollOffset.x = scrollOffset.y = 0;
                }
            }
            // After either dialog the viewport returns to the origin, the current offset is sent,
            // and then the offset is zeroed.
            scrollPane.getViewport().setViewPosition(new Point(0, 0));
            this.remoteClient.setCursorPosition(this.scrollOffset);
            scrollOffset.y = scrollOffset.x = 0;
        } else if (e.getActionCommand().equalsIgnoreCase("AUTO_SYNC") ) {
            if (this.remoteClient.isConnected()) {
                syncDialogTime=System.currentTimeMillis();  
                // Opened only while connected; onTick closes it after 4 s.
                syncDialog =new AutoSyncDialog(this, 0);
                syncDialog.setVisible(true);
            }
        } else if (e.getActionCommand().equalsIgnoreCase("scale")) {
            toggleFullScreen();
        } else if (e.getActionCommand().equalsIgnoreCase("SetLocalCursor")) {
            // The event's modifiers field carries the cursor mode number here, not key modifiers;
            // the mode is applied and persisted.
            setCursorMode(e.getModifiers());
            config.setCursorMode(e.getModifiers());
        } else if (e.getActionCommand().equalsIgnoreCase("Configuration")) {
            
            ControlPanelDialog cdialog = new ControlPanelDialog(this,true, config);            
            cdialog.setVisible(true);
            // Settings are re-applied only when the control panel reports that they were applied.
            if (cdialog.isApplied()) {
                this.toolbar.refreshState();
                this.applySettings();
                if (this.hookInterface != null) {
                    this.hookInterface.setCatchSystemKey(config.isPassThrough());
                }
            }
        }else if(e.getActionCommand().equalsIgnoreCase("Zoom100")){
            // Each zoom preset saves the scale percent, resizes the window to it, then relays out
            // the content.
            config.setScaleMode(100);
            layoutWindow();
            relayout(null);
        }else if(e.getActionCommand().equalsIgnoreCase("Zoom75")){
            config.setScaleMode(75);
            layoutWindow();
            relayout(null);
        }else if(e.getActionCommand().equalsIgnoreCase("Zoom50")){
            config.setScaleMode(50);
            layoutWindow();
            relayout(null);
        }else if(e.getActionCommand().equalsIgnoreCase("Zoom25")){
            config.setScaleMode(25);
            layoutWindow();
            relayout(null);
        }else if(e.getActionCommand().equalsIgnoreCase("Zoomfix")){
            // Flips stretch-to-fit and re-applies, which may also change scrolling.
            boolean isfixed=config.isStretch();
            isfixed=!isfixed;
            config.setStretch(isfixed);
            applySettings();
        } else if (e.getActionCommand().equals("Exit")) {
            // Calls windowClosing(null) on every registered window listener directly, so those
            // listeners must accept a null event.
            WindowListener[] listeners = getWindowListeners();
            if (listeners != null) {
                for (int i = 0; i < listeners.length; i++) {
                    listeners[i].windowClosing(null);
                }
            }
        } else if (e.getActionCommand().equals("About")) {
            AboutDialog dialog = new AboutDialog(this, true);
            dialog.setVisible(true);
        } else if (e.getActionCommand().equalsIgnoreCase("Gray")) {
            //Grayscale
            config.setGrayScale( !config.isGrayScale());
            this.remoteClient.setCursorPosition(this.scrollOffset);            
        } else if (e.getActionCommand().equals("SendMouseSyncMode")) {            
            //send when mouse mode changed
            ClickMessage packet = new ClickMessage();
            // As with SetLocalCursor, the modifiers field carries the selected mode value.
            packet.value = e.getModifiers();
            this.remoteClient.sendCommand(1, packet);
        } else if (e.getActionCommand().equalsIgnoreCase("SoftkeyCmd")) {
            OnScreenKeyboard keyboard = this.inputHandler.getKeyboard();
            if(!keyboard.isVisible()){
                keyboard.setVisible(true);        
            }
        } else if (e.getActionCommand().equalsIgnoreCase("Macro")) {            
            // The macro dialog is created once and shared with the macro manager.
            if(this.macroDialog ==null){
                this.macroDialog =new MacroDialog(this);
                AppRegistry.getInstance().getMacroManager().macroDialog=this.macroDialog;
            }
            this.macroDialog.setVisible(true);
            this.macroDialog.refresh();
        }else if (e.getActionCommand().equalsIgnoreCase("PlayMacro")) {
            // When the command does not come from a button, the toolbar's play button is the
            // anchor; the popup opens at its right edge, half-way down, in toolbar coordinates.
            if (btn == null) {
                btn = this.toolbar.getPlayMacroButton();
            }
            int x = btn.getX()+btn.getWidth();
            int y=btn.getY()+ btn.getHeight()/2;
            BasicComboPopup pup = buildMacroMenu();
            // buildMacroMenu returns null when there are no secondary hotkeys, so no popup is
            // shown then.
            if (pup != null) {   
                this.toolbar.setVisible(true);
                pup.show(this.toolbar, x, y);
            }
        } else if (e.getActionCommand().equalsIgnoreCase("Snapshot")) {
            saveSnapshot();
        }else if (e.getActionCommand().equalsIgnoreCase("CadCmd")) {
            this.inputHandler.sendKeyCombo(17920);
        }else if(e.getActionCommand().equalsIgnoreCase("NumLock")){
            // Sends the lock key with flag 0, waits 50 ms on the calling thread, then sends it
            // with flag 1; Caps and Scroll Lock below do the same.
            this.inputHandler.sendKey(0,KeyEvent.VK_NUM_LOCK);        
            ThreadUtil.sleep(50);
            this.inputHandler.sendKey(1,KeyEvent.VK_NUM_LOCK);        

        }else if(e.getActionCommand().equalsIgnoreCase("CapsLock")){
            this.inputHandler.sendKey(0,KeyEvent.VK_CAPS_LOCK);        
            ThreadUtil.sleep(50);
            this.inputHandler.sendKey(1,KeyEvent.VK_CAPS_LOCK);        
        }else if(e.getActionCommand().equalsIgnoreCase("ScrlLock")){
            this.inputHandler.sendKey(0,KeyEvent.VK_SCROLL_LOCK);        
            ThreadUtil.sleep(50);
            this.inputHandler.sendKey(1,KeyEvent.VK_SCROLL_LOCK); 
        }else if (e.getActionCommand().equalsIgnoreCase("ToggleOsd")) {
            this.toolbar.toggleOsd();
        } else if (e.getActionCommand().equalsIgnoreCase("CaliMouse")) {
            this.remoteClient.sendCommand(5, null);
        } else if (e.getActionCommand().equalsIgnoreCase("MessageCenter")) {
            this.messageCenter.refreshButtons();
            this.messageCenter.setVisible(true);            
        } else if(e.getActionCommand().equalsIgnoreCase("VMEDIA")){
            // State 0 opens the virtual media dialog, state 1 goes to the controller, and any
            // other state does nothing.
            if (  this.vmediaInfo!= null) {
                if (this.vmediaInfo.state == 0) {
                    VirtualMediaDialog dialog = new VirtualMediaDialog(this, true);
                    dialog.setVisible(true);
                }else if (this.vmediaInfo.state == 1) {
                    remoteClient.handleVideoData(2, null);
                }
            }
        } else if (e.getActionCommand().equalsIgnoreCase("Sound")) {
            // initAudio returns without creating a player when key 6 is not allowed;
            // setSoundEnabled then returns early too.
            if(audioPlayer==null){
                this.initAudio();
            }
            soundOn =!soundOn;
            this.setSoundEnabled(soundOn);
        }else if (e.getActionCommand().equalsIgnoreCase("Microphone")) {            
            // The new state is the inverse of the toolbar state; packet value 0x04 is sent when
            // turning on and 0x05 when turning off.
            microphoneOn = this.toolbar.isMicrophoneOff();
            microphoneOn = !microphoneOn;
            ClickMessage packet = new ClickMessage();
            packet.value = microphoneOn ? 0x04 : 0x05;
            if(microphone==null){
                this.initAudio();
            }
            if(this.microphone!=null){
                // Start and stop hold the recorder's monitor. If no recorder exists, the command
                // is still sent.
                synchronized(microphone){
                    if(microphoneOn){
                        microphone.startCapture();
                    }else{
                        microphone.stopCapture();
                    }
                }
            }
            this.remoteClient.sendCommand(6, packet);
        } else if (e.getActionCommand().equalsIgnoreCase("Brightness")) {
            MainFrame dlg = new MainFrame(this, false,  this.frameSource);
            Point mousePt = MouseInfo.getPointerInfo().getLocation();
            dlg.showAt(mousePt.x, mousePt.y);
            dlg.setVisible(true);
            
        }else if (e.getActionCommand().equalsIgnoreCase("MULTIVIEW")) {
            // The preview window is shown without focus, and focus goes back to this frame so key
            // input keeps reaching keyPressed; the deselect can be vetoed, which is only logged.
            multiViewFrame.setVisible(true);
            multiViewFrame.setFocusable(false);
            multiViewContent.setFocusable(false);
            try {
                this.requestFocus();
                multiViewFrame.setSelected(false);
            } catch (PropertyVetoException ex) {
                Logger.getLogger(RemoteViewerFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }  else if (e.getActionCommand().startsWith("MY_CHG_")) {
            
            // substring(7) removes the 7-character MY_CHG_ prefix, leaving the port id set by
            // buildPortMenu.
            sendPortChange(e.getActionCommand().substring(7));
        } 
    }

    /**
     * Nothing is created unless key 6 is allowed; key 28 selects 44100 Hz over 22050 Hz for both
     * playback and capture.
     */
    void initAudio() {
        if(!this.remoteClient.isKeyAllowed(6)){
            return ;
        }
                
        audioPlayer =new AudioPlayer();
        microphone=new MicrophoneRecorder();
        if(this.remoteClient.isKeyAllowed(28)){
            audioPlayer.open(44100.0F);
            microphone.open(remoteClient, 44100.0F);                
        }else{
            audioPlayer.open(22050.0F);
            microphone.open(remoteClient, 22050.0F);                
        }
        audioPlayer.startPlayback();
    }
    
    public boolean isSoundOn(){
        return soundOn;
    }
    
    /**
     * When no player exists yet, initialisation starts on a new thread and the method returns
     * without sending the command or updating the icon. Otherwise it sends 0x00 for on or 0x01 for
     * off.
     */
    public void setSoundEnabled(boolean b) {
        if(!this.getRemoteClient().isKeyAllowed(6)){
            return ;
        }
        
        this.soundOn=b;
        ClickMessage packet = new ClickMessage();
        packet.value = soundOn ? 0x00 : 0x01;
        if(this.audioPlayer==null){
            // audio is initialised on a background thread first
            new Thread(new AudioInitTask(this)).start();
            return;
        }
        if(this.audioPlayer!=null){
            this.audioPlayer.setDropWhenFull(soundOn);
        }
        this.remoteClient.sendCommand(6, packet);
        this.toolbar.updateSpeakerIcon(soundOn);
    }

    /**
     * Negative coordinates from drags past the top or left edge are clamped to 0 by rebuilding the
     * event; (-5, 40) becomes (0, 40).
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();

        if (x < 0 || y < 0) {
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            e = new MouseEvent((Component) e.getComponent(), e.getID(),
                    e.getWhen(), e.getModifiersEx(), x, y, e.getClickCount(),
                    e.isPopupTrigger(), e.getButton());
        }
        this.dispatchMouse(e);
    }

    /**
     * Starts from the toolbar's effective sync mode and forces 0 when the local cursor is disabled
     * or a preview is shown. The side effects run only when the mode changes from the last call:
     * entering a non-zero mode saves hotkey 5's state, sets it to 1, shows the hint and hides the
     * toolbar; leaving restores the state, sends command 10 and forces a title refresh.
     */
    int updateLocalCursorMode() {
        int localCursorMode = toolbar.getEffectiveMouseSyncMode();        
        
        if (localCursorDisabled || isPreviewMode()) {
            localCursorMode = 0;
        }

        if (localCursorMode != localCursorState) {
            this.localCursorState = localCursorMode;
            
            Macro hmac=(Macro) HotkeyManager.getInstance().getHotkeys().get(5);
            if (localCursorMode!=0) {
                this.savedHotkeyIndex=hmac.getState();
                hmac.setState(1,true);               
                String msg=" Press " + hmac.getHotkeyText()  +
                        " to show local cursor.";
                this.setTitle(msg);
                toolbar.setHint(msg,this.getSize());
                toolbar.setVisible(false);
                HotkeyManager.getInstance().toggleState=-1;
                // The hint is also drawn as an overlay message when undecorated, since there is no
                // title bar then.
                if(this.isUndecorated()){
                    LayerManager.getInstance().showMessage(msg, true);
                }
                
            } else { //restore hotkey property
                if (this.savedHotkeyIndex >= 0) {
                    hmac.setState(this.savedHotkeyIndex,true);
                }
                ClickMessage req = new ClickMessage();
                remoteClient.sendCommand(10, req);
                updateTitle(true);
                toolbar.setHint("", this.getSize());
            }
        }
        return localCursorMode;
    }

    //absoluate coordinate to relative coordiante
    private boolean updateMouseDelta(MouseEvent e) {
        // The first event after a robot warp only sets the reference and returns false, so the
        // caller drops it. Otherwise the delta is taken: reference (450, 300) and event (460, 295)
        // give (10, -5).
        int x = e.getX(), y = e.getY();

        if (mouseRecenterPending) {
            mouseRecenterPending = false;
            this.recenterX = x;
            this.recenterY = y;
            return false;
        }
        mouseDeltaX = x - this.recenterX;
        mouseDeltaY = y - this.recenterY;
        this.recenterX = x;
        this.recenterY = y;
        // When the pointer leaves the middle-third zone, it is warped to the frame position plus
        // screenCenter, so relative motion never reaches the window edge.
        if (!this.mouseCenterZone.contains(this.recenterX, this.recenterY)) {
            if (robot != null) {
                robot.mouseMove(this.getX() + screenCenter.x,
                        this.getY() + screenCenter.y);
                mouseRecenterPending = true;
            }
        }


        return true;
    }

    /**
     * Returns 0 without sending until the remote size is known and the canvas has a width. In mode
     * 1, events carry deltas instead of positions and bit 1 of the flag is set.
     */
    int dispatchMouse(MouseEvent e) {
        if (this.viewSettings.getScreenSize().width == 0
                || this.viewSettings.getScreenSize().height == 0) {
            return 0;
        }
        if (this.getCanvasView().getWidth() == 0) {
            return 0;
        }
        int flag = 0;
        int modeState = this.updateLocalCursorMode();
        if (modeState == 1) {
            // In sync mode 2, moves and drags closer than 12 ms to the last one sent are dropped.
            if (this.toolbar.getMouseSyncMode() == 2
                    && (e.getID() == MouseEvent.MOUSE_DRAGGED || e.getID() == MouseEvent.MOUSE_MOVED)) {
                if (lastMouseEventTime == 0) {
                    lastMouseEventTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - lastMouseEventTime < 12) {
                    return 0;
                }
                lastMouseEventTime = System.currentTimeMillis();
            }
            if (!updateMouseDelta(e)) {
                return 0;
            } else {
                if (!(e instanceof MouseWheelEvent)) {
                    e = new MouseEvent((Component) e.getComponent(), e.getID(),
                            e.getWhen(), e.getModifiersEx(),
                            mouseDeltaX, mouseDeltaY,
                            e.getClickCount(), e.isPopupTrigger(), e.getButton());
                }
                flag |= 1;
            }

        }
        int x = e.getX();
        int y = e.getY();
        // When fitted, coordinates are scaled from canvas size to remote size: remote 1920 wide on
        // a 960-wide canvas turns x=100 into 200, and in relative mode a delta of 10 into 20.
        // Wheel events keep their own coordinates.
        if (this.viewSettings.isFitted() && !(e instanceof MouseWheelEvent)) {
            double rawX = ( (double) (x * this.viewSettings.getScreenSize().width)) /
                          ( (double) this.getCanvasView().getWidth());
            double rawY = ( (double) (y * this.viewSettings.getScreenSize().height)) /
                          ( (double) this.getCanvasView().getHeight());
            e = new MouseEvent((Component) e.getComponent(), e.getID(),
                               e.getWhen(), e.getModifiersEx(),
                               (int) rawX,
                               (int) rawY,
                               e.getClickCount(), e.isPopupTrigger(), e.getButton());
        }
        // The separate x and y passed on keep the pre-scaling values, except while LayerManager is
        // suspended, when they take the event's current coordinates.
        if(LayerManager.getInstance().isSuspended()){
            x=e.getX();
            y=e.getY();
        }
        if (e.getComponent() == this.screenCanvas.getScreen()) {
            return this.remoteClient.handleMouse(e, flag, x, y);
        } else {
            return 0;
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        this.dispatchMouse(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Stored in viewport coordinates for the edge-scroll check in onTick.
        mousePosition = SwingUtilities.convertPoint((Component) e.getComponent(),
                e.getPoint(), this.scrollPane.getViewport());
        // The toolbar follows the pointer only in absolute mode, since relative mode hides it.
        if (updateLocalCursorMode() == 0) {
            this.toolbar.trackMouse(mousePosition.x, mousePosition.y);
            
        }
        this.dispatchMouse(e);
        LayerManager.getInstance().refreshMessage();
        e.consume();
    }

    /**
     * No separate forwarding is needed for clicks; press and release are already sent.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        this.dispatchMouse(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        this.dispatchMouse(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // Sync modes 0, 2, 4 and 5 send command 5 on entry, the same command as the CaliMouse
        // action.
        if (toolbar.getMouseSyncMode() == 2 ||
                toolbar.getMouseSyncMode() == 4 ||
                toolbar.getMouseSyncMode() == 5 ||
                toolbar.getMouseSyncMode() == 0
                ) {
            this.remoteClient.sendCommand(5, null);
        }

    }

    @Override
    public void mouseExited(MouseEvent e) {                
        // Resetting the counter means a new edge entry waits for the full delay.
        mousePosition = null;
        edgeScrollTicks = 0;
    }
   
    /**    
     * 是否处于无边框全屏状态
     */
    public  boolean isUndecoratedMode(){        
        // Full-screen state is read from the undecorated state, not from fullScreenMode.
        return this.isUndecorated();
    }
    
    /**
     * Picks the embedded or standalone variant, then updates the toolbar icon and refits the
     * canvas.
     */
    private void toggleFullScreen() {
    	if (this.serverOptions.isEmbedded()) {
    		toggleEmbeddedMode();
    	} else {
    		toggleWindowMode();
    	}
    	toolbar.setScaleIcon(fullScreenMode);
        onViewportResized(null);
    }
   
    
   
    //在独立窗口模式下进行切换
    private void toggleWindowMode() {
    	// Bounds are saved only when leaving windowed mode and only from the normal state, so a
    	// maximized window is restored through its extended state instead.
    	boolean old =this.isUndecoratedMode();
        if (!old) {
            savedBounds = null;
            savedExtendedState = this.getExtendedState();
            if (this.getExtendedState() == JFrame.NORMAL) {
                savedBounds = this.getBounds();
            }
        }
        boolean newValue =!old;
        fullScreenMode = newValue;
        // setUndecorated is allowed only on a frame that is not displayable, so the frame is
        // hidden and disposed first and shown again at the end.
        this.setVisible(false);
        this.dispose();
        viewSettings.setStretched( fullScreenMode);

        this.setUndecorated(newValue);
        if (newValue) {
            // On macOS the native full-screen support in ThreadUtil is used; elsewhere the frame
            // is sized to the primary screen at (0, 0).
            if(ThreadUtil.isMac()){
                ThreadUtil.setMacFullScreenCapable(this);
                this.setVisible(true);
                ThreadUtil.toggleMacFullScreen(this);
                this.setSize(ThreadUtil.getPrimaryScreenSize());                
            }else{
                this.setExtendedState(JFrame.NORMAL);
                this.setSize(ThreadUtil.getPrimaryScreenSize());
                this.setLocation(0, 0);
            }            
        } else{
            // Leaving full screen restores scrolling from the roam setting.
            this.viewSettings.setScrollable(this.config.isRoamVideo());
            if(ThreadUtil.isMac()){
                ThreadUtil.toggleMacFullScreen(this);
            }else{
                if (savedBounds != null) {
                    this.setExtendedState(JFrame.NORMAL);
                    this.setBounds(savedBounds);
                }
                this.setExtendedState(this.savedExtendedState);
            }           
        }
        this.setVisible(true);        
    }
    
    
    //在嵌入(applet)模式下进行切换
    private void toggleEmbeddedMode() {
    	// Entering makes this frame a full-screen top-level window holding the layered pane.
    	// Leaving hides it, gives its content pane back to the host (which must be a MyApplet),
    	// relays out and enables the hook again.
    	boolean old=this.isUndecoratedMode();
        if (!old) {
            savedBounds = null;
            savedExtendedState = this.getExtendedState();
            if (this.getExtendedState() == JFrame.NORMAL) {
                savedBounds = this.getBounds();
            }
        }
        boolean newValue =!old;
        fullScreenMode =newValue;
        this.setVisible(false);
        this.dispose();
        viewSettings.setStretched(fullScreenMode);
        this.setUndecorated(newValue);
        if (newValue) {            
            this.setExtendedState(JFrame.NORMAL);
            this.setSize(ThreadUtil.getPrimaryScreenSize());
            this.setLocation(0, 0);
            this.setContentPane(this.layeredPane);
            this.relayout(null);            
            this.setVisible(true);
        } else{
            this.viewSettings.setScrollable(this.config.isRoamVideo());
            this.setVisible(false);
            MyApplet a=(MyApplet)hostContainer;
            a.setContentPane(this.getContentPane());
            a.getContentPane().setSize(a.getSize());
            this.relayout(null);
            this.onViewportResized(null);
            this.enableHook(null);
        }
    }
    
    void setCursorMode(int mode) {
        boolean toolbarState = true;

        // Mode 0 gives the default pointer and mode 1 a crosshair; mode 2 blanks the pointer
        // unless the local cursor is disabled and hides the toolbar unless a preview is shown. Any
        // other value changes nothing but the toolbar, which is shown.
        switch (mode) {
        case 0:
            this.scrollPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            setTitle("");
            updateTitle(true);
            break;
        case 1:
            this.scrollPane.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            setTitle("");
            updateTitle(true);
            break;
        case 2: //hidden local cursor
            if (!this.localCursorDisabled) {                
                this.scrollPane.setCursor(emptyCursor);
                if(this.previewActive==false){
                    toolbarState=false;
                }                
            }
            break;
        default:
            break;
        }
        this.toolbar.setVisible(toolbarState);
    }
    boolean isCursorHidden(){
        return this.localCursorDisabled;
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // The high byte is cleared from the modifiers before the event is passed on, so later code
        // sees normal modifier bits.
        if (hookInterface != null) {
            int mod = e.getModifiersEx();
            e.setModifiers(mod & 0x00FFFFFF);
            // only events tagged by the native hook in the high byte pass through
            if ( (mod & 0xFF000000) != 0xA5000000) {
                e.consume();
                return;
            }
        }
        // Typed characters are sent with the locale of the current input context.
        this.inputHandler.handleKey(e, this.getInputContext().getLocale(), true);
        e.consume();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (hookInterface != null) {
            int modifier = e.getModifiersEx();
            e.setModifiers(modifier & 0x00FFFFFF);
            // F13 to F15 are treated as tagged, so they pass without the native hook's mark.
            if (e.getKeyCode() == KeyEvent.VK_F13 ||
                    e.getKeyCode() == KeyEvent.VK_F14 ||
                    e.getKeyCode() == KeyEvent.VK_F15) {
                modifier = 0xA5000000;
            }
            // only events tagged by the native hook in the high byte pass through
            if ( (modifier & 0xFF000000) != 0xA5000000) {
                e.consume();
                return;
            }
        }
        // Ctrl+Alt+Delete typed locally is consumed and never sent.
        if (e.isAltDown() && e.isControlDown() &&
            e.getKeyCode() == KeyEvent.VK_DELETE) {
            e.consume();            
            return;
        }
        // Bit 0x40 swallows Alt+F4 and wins over bit 0x80, which swallows it and calls refresh on
        // the controller.
        if(hotkeyMask!=0){
            if( (hotkeyMask & 0x40) != 0){
                if(e.isAltDown() && e.getKeyCode() == KeyEvent.VK_F4){
                    e.consume();                
                    return;
                }
            }else if( (hotkeyMask & 0x80) != 0){
                if(e.isAltDown() && e.getKeyCode() == KeyEvent.VK_F4){
                    e.consume();                
                    this.remoteClient.refresh();
                    return;
                }
            }
        }
        this.inputHandler.handleKey(e, this.getInputContext().getLocale(), true);       
        LayerManager.getInstance().refreshMessage();
        e.consume();
    }

    @Override
    public void keyReleased(KeyEvent e) {        
        // Escape in preview mode exits the preview before tag filtering, so it works even for
        // untagged events.
        if(this.isPreviewMode() && e.getKeyCode()==KeyEvent.VK_ESCAPE){
            handleTvCommand("TVExit");
        }
        if (hookInterface != null) {
            int modifier = e.getModifiersEx();
            e.setModifiers(modifier & 0x00FFFFFF);
            if (e.getKeyCode() == KeyEvent.VK_F13 ||
                    e.getKeyCode() == KeyEvent.VK_F14 ||
                    e.getKeyCode() == KeyEvent.VK_F15) {
                modifier = 0xA5000000;
            }
            // only events tagged by the native hook in the high byte pass through
            if ( (modifier & 0xFF000000) != 0xA5000000) {
                e.consume();
                return;
            }
        }
        this.inputHandler.handleKey(e, this.getInputContext().getLocale(), true);       
        LayerManager.getInstance().refreshMessage();        
        e.consume();
    }

    /**
     * macroPopup must already exist from buildMacroMenu; the hotkey runs asynchronously against
     * the toolbar with 100 as its delay argument.
     */
    void showOsd(int index){
        macroPopup.hide();
        HotkeyManager.getInstance().runHotkeyAsync(this.toolbar, 100, index);
    }
    
    /**
     * Fills a combo with the names of the secondary hotkeys, wrapped in a combo popup; with no
     * selection set, the first pick fires MacroSelectListener. macroPopup is replaced even when
     * the method returns null for an empty list.
     */
    private BasicComboPopup buildMacroMenu() {        
        JComboBox combo = new JComboBox();
        combo.removeAllItems();
        HotkeyManager hm=HotkeyManager.getInstance();
        Vector hotkeys = hm.getSecondaryHotkeys();
        int size = hotkeys.size();
        for (int i = 0; i < size; i++) {
            Macro macro = (Macro) hotkeys.get(i);
            JMenuItem item = new JMenuItem(macro.getName());
            item.setActionCommand(i + "PlaySpecialMacro");
            item.addActionListener(this);
            combo.addItem(item.getText());            
        }
        combo.setSelectedIndex(-1);
        macroPopup=new BasicComboPopup(combo);
        
        combo.addActionListener(new MacroSelectListener(this));            
        
        return size > 0 ? macroPopup  : null;
    }

    void saveSnapshot(){
         try {            
            String extension=this.config.getSnapExtension();
            
            // Command 11 fills req.text, which goes into the timestamped file name.
            ClickMessage req = new ClickMessage();
            remoteClient.sendCommand(11, req);
            String absPath = ThreadUtil.buildTimestampedPath(this.config.getSnapshotPath(), extension, req.text);
            File snapFile= new File(absPath);
            
            BufferedImage image=this.frameSource.getDisplayImage();
            
            // The image is cropped to the smaller of the remote size and the buffer size, so
            // getSubimage stays in range.
            int sw=this.viewSettings.getScreenSize().width;
            int sh=this.viewSettings.getScreenSize().height;
            
            if(sw>image.getWidth()){
                sw=image.getWidth();
            }
            if(sh>image.getHeight()){
                sh=image.getHeight();
            }
            BufferedImage subImage = image.getSubimage(0, 0, sw, sh);
                        
            // Format 1 uses the default ImageIO writer and format 0 uses an explicit JPEG quality
            // (85 becomes 0.85); any other format writes nothing.
            if(this.config.getSnapFormat()==1){
                ImageIO.write(subImage, extension, snapFile);                                
            }else if(this.config.getSnapFormat()==0){
                float jpegQuality = (float)this.config.getSnapQuality()/100f;
                ImageWriteParam jpegParams = new JPEGImageWriteParam(Locale.getDefault());
                jpegParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
                jpegParams.setCompressionQuality(jpegQuality);

                final ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName(extension).next();
                final ImageOutputStream outputStream = ImageIO.createImageOutputStream(snapFile);
                writer.setOutput(outputStream);
                writer.write(null, new IIOImage(subImage, null, null), jpegParams);
                writer.dispose();
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Buffers are cleared on the Swing event thread, directly if already on it, otherwise through
     * invokeLater.
     */
    public void handleMessage(ServerMessage data) {
        messageCenter.handleMessage(data);
        
        if(this.messageCenter.isKvmBlockedByOther() &&
                LayerManager.getInstance().isSuspended()==false){            
            if(SwingUtilities.isEventDispatchThread()){
                this.frameSource.clearBuffers();
            }else{
                SwingUtilities.invokeLater(new ClearBuffersTask(this));
            }                                    
        }
        
        // The occupied message is pushed to the overlay after every message, even an empty one.
        String msg=messageCenter.getOccupiedMessage();
        LayerManager.getInstance().setMessage(msg);                
    }

    public void handleRemoteEvent(DisplayOptions packet) {     
        
        // fontSize is the event selector here: 0 opens the preview, 1 freezes it, 2 closes it, and
        // any other value goes to the preview panel.
        switch(packet.fontSize){
            case 0: //open
                if(this.messageCenter!=null && messageCenter.isVisible()){
                    messageCenter.setVisible(false);
                }
                if(this.inputHandler.getKeyboard().isVisible()){
                    this.inputHandler.getKeyboard().setVisible(false);
                }
                if(macroDialog !=null && macroDialog.isVisible()){
                    this.macroDialog.setVisible(false);
                }
                // Dialogs are hidden and preview mode set before relayout, so relayout sizes the
                // preview panel before start.
                this.previewPaused=false;
                previewActive=true;
                this.relayout(null);
                this.previewPanel.start(packet.rows, packet.columns,packet.wide);
                this.previewPanel.setVisible(true);
                this.scrollPane.setVisible(false);
                this.toolbar.setDialogVisible(true);
                this.toolbar.setVisible(true);                
                
                this.toolbar.getDialog().setOptions(packet.visible,packet.compact);                
                // The panel's cell size is written back into the packet for the caller.
                packet.size=previewPanel.getCellSize();                
                // PortCell colors are static and so shared by every cell. A missing foreground
                // resets shadow to black even if a background was given, and a missing border
                // resets both background and selection colors.
                PortCell.bottomText=packet.enabled;                 
                if(packet.background!=null){
                    PortCell.shadowColor=packet.background;
                }
                if(packet.border!=null){
                    PortCell.bgColor=packet.border;
                }
                
                if(packet.highlight!=null){
                    PortCell.selectedColor=packet.highlight;
                }
                
                if(packet.foreground!=null){
                    PortCell.textColor=packet.foreground;
                    PortCell.outlineText=packet.focusable;
                }else{    
                    //default colors
                    PortCell.shadowColor=Color.black;
                    PortCell.textColor=Color.white;
                    PortCell.outlineText=true;
                }
                
                if(packet.border==null){
                    PortCell.bgColor=Color.white;
                    PortCell.selectedColor                        = Color.red;
                }
                PortCell.refreshBorders();  
                break;                
            case 1: //freeze
                previewPaused=true;
                break;                
            case 2: //close
                previewActive=false;
                previewPaused=false;
                previewPanel.setVisible(false);
                scrollPane.setVisible(true);
                previewPanel.release();
                toolbar.setDialogVisible(false);
                break;
            default:
                previewPanel.handleEvent(packet);
                break;
        }        
    }
    
    /**
     * The whole command, TB prefix included, is sent as text with command 8.
     */
    private void sendTextCommand(String command){        
        ClickMessage data = new ClickMessage();
        data.text = command;
        remoteClient.sendCommand(8, data);
    }
    
    /**
     * Skip, pause and resume map to request codes 101 to 107 through processRequest; increase,
     * decrease and aspect act only on the local panel.
     */
    private void handleTvCommand(String command) {        
        if (command.equalsIgnoreCase("TVIncrease")) {

             previewPanel.nextLayout();
        }else if (command.equalsIgnoreCase("TVDecrease")) {
             previewPanel.previousLayout();
        }else if ( (command.equalsIgnoreCase("TVDecrease"))) {
             previewPanel.previousLayout();
        }else if (command.equalsIgnoreCase("TVKeep4_3")) {
             previewPanel.toggleAspect();
            
        }else if (command.equalsIgnoreCase("TVSkipNext")) {
            DisplayOptions data = new DisplayOptions();
            data.fontSize = 101;
            remoteClient.processRequest(data);
        }else if (command.equalsIgnoreCase("TVSkipPrev")) {
            DisplayOptions data = new DisplayOptions();
            data.fontSize = 103;
            remoteClient.processRequest(data);
        }else if (command.equalsIgnoreCase("TVSkipNextn")) {
            DisplayOptions data = new DisplayOptions();
            data.fontSize = 102;
            remoteClient.processRequest(data);
        }else if (command.equalsIgnoreCase("TVSkipPrevn")) {
            DisplayOptions data = new DisplayOptions();
            data.fontSize = 104;
            remoteClient.processRequest(data);
        }else if (command.equalsIgnoreCase("TVExit")) {
            // With the layout dialog active, Exit sends code 105 with the layout state and
            // deactivates the dialog; otherwise it runs the full Exit action.
            if(toolbar.getDialog().isActive()){
                DisplayOptions data = new DisplayOptions();
                data.fontSize = 105;
                data.visible=this.toolbar.getDialog().layoutVisible;
                data.compact=this.toolbar.getDialog().layoutCompact;
                remoteClient.processRequest(data);
                this.toolbar.getDialog().setActive(false);
            }else{
                this.actionPerformed(new ActionEvent(this, 0, "Exit"));
            }
        }else if (command.equalsIgnoreCase("TVPause")) {
            DisplayOptions data = new DisplayOptions();
            data.fontSize = 106;
            remoteClient.processRequest(data);
        }else if (command.equalsIgnoreCase("TVResume")) {
            DisplayOptions data = new DisplayOptions();
            data.fontSize = 107;
            remoteClient.processRequest(data);
        }        
    }    
    
    /**
     * Asks for a frame only while paused, with code 100 and the current cell size.
     */
    public void requestPreviewFrame(){
        if(!previewPaused){
            return;
        }
        DisplayOptions data = new DisplayOptions();
        data.fontSize = 100;        
        data.size=previewPanel.getCellSize();
        remoteClient.processRequest(data);
    }

    public void sendDataMessage(PortInfo layout) {
        if(layout==null){
            return;
        }
        // Layout changes are dropped unless the layout dialog is active.
        if(!toolbar.getDialog().isActive()){
            return ; //ignore command            
        }
        DisplayOptions data = new DisplayOptions();
        data.fontSize = 108;
        data.layout = layout;
        remoteClient.processRequest(data);
    }

    /**
     * In preview the region goes to the cell grid; otherwise a positive result from repaintRegion
     * is sent as a point with x = -1000.
     */
    public void sendPointer(int x, int y, int w, int h, boolean active){
        if(isPreviewMode()){
            this.previewPanel.onCellRepaint(x, y, w, h, active);
        }else{                        
            int p=
            LayerManager.getInstance().repaintRegion(x, y, w, h,active);

            if(p>0){
                Point pt=new Point(-1000,p);
                this.remoteClient.setCursorPosition(pt);
            }        
        }
    }

    /**
     * Uses the paused preview snapshot first, then the layer manager image, and falls back to the
     * renderer's display image when either is null.
     */
    public BufferedImage getCurrentImage(){
        BufferedImage image;
        if(isPreviewMode() && previewPaused){
            image=previewPanel.getSnapshot();
        }else{
            image=LayerManager.getInstance().getImage();
        }
        if(image==null){
            image=frameSource.getDisplayImage();
        }
        return image;
    }

    /**
     * The argument must be a Vector; its contents are copied under the same lock as buildPortMenu,
     * so the menu never sees a half-replaced list.
     */
    synchronized void setPorts(Object list){
        ports=new Vector<>((Vector) list);
    }

    /**
     * Lists only ports with a non-zero status; each item's command carries the port id for
     * sendPortChange.
     */
    synchronized JMenu buildPortMenu(Icon icon, Point point){
        if(ports==null){
            return null;
        }
        JMenu menu=new JMenu("Connect Port");
        toolbar.decorateMenuItem(menu, icon, point);
        for(int i=0;i<ports.size();i++){
            PortEntry port=(PortEntry) ports.get(i);
            if(port.status!=0){
                JMenuItem item=new JMenuItem("  " + port.getName() + "  ");
                item.setActionCommand("MY_CHG_" + port.getId());
                item.addActionListener(this);
                toolbar.decorateMenuItem(item, null, point);
                menu.add(item);
            }
        }
        return menu;
    }

    private void sendPortChange(String port){
        ClickMessage data = new ClickMessage();
        data.text = port;
        remoteClient.sendCommand(103, data);
    }
    
    /**
     * A non-forced call rebuilds the title on every 21st call: 20 calls count the counter up to 20
     * and the next one proceeds. Command 104 fills req.result with host data, and nothing changes
     * when it is null.
     */
    public  void updateTitle(boolean forced) {        
        //非强制时每20次才刷新一次标题
        if(!forced && cursorCounter<20){
            cursorCounter++;
            return;
        }
        cursorCounter=0;
        
        ClickMessage req = new ClickMessage();
        remoteClient.sendCommand(104, req);
        HostInfo data = (HostInfo) req.result;
        
        if(null==data){
            return;
        } 
        boolean needUpdate=true;
        // The local-cursor hint from updateLocalCursorMode and a zero refresh count both keep the
        // title, unless forced.
        if(this.getTitle().indexOf("local cursor.")>=0){
            needUpdate=false;
        }
        if(data.refreshCount==0){
            needUpdate=false;
        }
        if (forced) {
            needUpdate = true;
        }
        
        if(needUpdate){            
            String title = "";
            if (config.isTitleModeOrFull()) {                
                // The loopback address shows the local device name, or USB when none is set, in
                // place of the address.
                if(data.address.equals("127.0.0.1")){
                    if(this.serverOptions.getLocalDeviceName()!=null){
                        title += data.hostName + "(" + this.serverOptions.getLocalDeviceName() + ")/";
                    }else{
                        title += data.hostName + "(USB)/";
                    }
                }else{
                    title += data.hostName + "(" + data.address + ")/";
                }                
            }                    
            
            if (config.isActive() && data.portName != null && data.portName.length() > 0) {
                title += data.portName + "/";                
            }
            // Servers below version 0x7e7 get zeroed stats when no port is named.
            if(!this.getServerOptions().getVersion().isAtLeast(0x7e7)){
                if(data.portName==null || data.portName.length()==0){
                    data.fps=0;
                    data.totalBytes=0;
                    data.mbps="0";
                }
            }
            if(config.isTitleModeOrSingle()){
                if (data.resolution.width > 0) {
                    title += data.resolution.width + "x" + data.resolution.height + "/";
                } else {
                    title += "No signal./";
                }
            }
            
            if (config.isTitleModeSingleA()) {
                title += data.fps + "fps/";
            }
            
            if (config.isTitleModeSingleB()) {
                title += data.mbps + "Mbps/";
            }
            
            // Parts are joined with a trailing slash each, and the last one is removed; a host,
            // port and resolution give host(address)/port/WxH.
            if (title.endsWith("/")) {
                title = title.substring(0, title.length() - 1);
            }
            
            // Each update uses one refresh count and it stops at 0, so a count of N allows N
            // non-forced updates.
            data.refreshCount--;
            if (data.refreshCount < 0) {
                data.refreshCount = 0; //不小于0
            }
            
            if(!title.equals(this.getTitle())){
                this.setTitle(title);
            }
        }        
    }
}
