/*
 * Runs one remote viewer session: the constructor loads the native libraries, prepares scaling and
 * rendering and tries to install a key hook. connect creates the viewer window once, registers
 * this object with the ViewerFrame through setDisplay and, when the frame accepts the request,
 * applies the reported video size and may start the session and recording. The remaining public
 * methods mostly forward frame data to the shared viewerWindow, and closeWindow and clear tear it
 * down. viewerWindow is null before connect and after clear, and most of those methods use it
 * without a check, so they need an open window.
 */
package com.jalvoro.javaclient;

import com.jalvoro.javaclient.jni.Decode;
import com.jalvoro.javaclient.jni.JniInterfaceClass;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

public class ViewerController  implements VideoDisplay {

   /**
    * Frame given by the caller; used to connect, create dialogs, send commands and disconnect.
    */
   ViewerFrame        viewerFrame;
   /**
    * Created once by createWindow and set to null by clear.
    */
   ViewerWindow       viewerWindow;
   /**
    * When non-null, closing hides the viewer and shows this window instead of releasing
    * everything.
    */
   BaseFrame       parentWindow;

   /**
    * Holds the source video size used for scaling; updated by connect and applySettings.
    */
   ScaleState         scaleState;
   /**
    * Bound to the window's canvas in createWindow; its image becomes the layer manager's back
    * buffer.
    */
   ViewRenderer      displayLayout;
   /**
    * Non-null only when the native key hook was installed; passed to the window in setup.
    */
   JniInterfaceClass  jniInterface;
   Decode             decoder;
   /**
    * Last window created, reachable statically through getCurrentWindow; clear does not reset it.
    */
   static ViewerWindow currentWindow;
   /**
    * Stops showPendingMessage from opening a second message while one is up.
    */
   private boolean    showingMessage;
   /**
    * Set by startSession and cleared by every teardown path, so startSession runs once per
    * session.
    */
   boolean            started;
   /**
    * Last nonzero video size, reused by applySettings when the frame reports a zero width or
    * height.
    */
   VideoSize          lastSize;
   /**
    * Lock-key states stored by setSyncFlags and applied to the window again in connect.
    */
   boolean            flagA;
   boolean            flagB;
   boolean            flagC;
   boolean            flagD;
   boolean            flagE;

   /**
    * Order matters here: scaleState must be initialised before displayLayout.initialize receives
    * it, and the libraries are loaded before the key hook is probed.
    */
   public ViewerController(ViewerFrame vf, BaseFrame pw) {
      parentWindow      = null;
      jniInterface      = null;
      decoder           = null;
      showingMessage    = false;
      started           = false;
      lastSize          = new VideoSize();

      String jclassLocation = AppUtils.getClassLocation(this.getClass());
      boolean keyHookEnabled = JniInterfaceClass.initLibrary(jclassLocation);

      String libDir = AppContext.getInstance().getDeviceEntry().getLibraryPath();

      // A configured library directory is tried first; the class location is used only if that did
      // not load.
      if (libDir != null)
          VirtualDriveManager.getInstance().loadLibraryDirect(libDir);

      if (!VirtualDriveManager.getInstance().isLoaded())
          VirtualDriveManager.getInstance().loadLibrary(jclassLocation);

      Decode.loadLibrary(jclassLocation);

      viewerFrame = vf;
      parentWindow = pw;
      scaleState = new ScaleState();
      scaleState.init(AppContext.getInstance().getPreferences());
      displayLayout = new ViewRenderer();
      displayLayout.initialize(scaleState, AppContext.getInstance().getPreferences());

      // Debug mode always skips the key hook, even when the library loaded.
      if (AppContext.isDebug())
          keyHookEnabled = false;

      if (keyHookEnabled) {
          jniInterface = new JniInterfaceClass();
          AppUtils.sleepMillis(500L);
          // bit 0x80 of the result means the key hook could not be installed
          boolean hookFailed = (jniInterface.setKeyHook(false) & 0x80) != 0;
          // When the hook fails, the library is closed and jniInterface stays null, so the window
          // runs without the hook.
          if (hookFailed) {
              jniInterface = null;
              JniInterfaceClass.closeLibrary();
              AppContext.getInstance().getLogger().info("KeyHook Disabled");
          } else {
              AppContext.getInstance().getLogger().info("KeyHook Enabled");
          }
      } else {
          jniInterface = null;
          AppContext.getInstance().getLogger().info("KeyHook Disabled");
      }

      applyMenuColors();
   }

   //=============================================
   // Menu highlight colors
   //==============================================
   void applyMenuColors() {
       // Writes into the global look-and-feel defaults, so menus created afterwards use these
       // colors: checkbox and radio items get the light blue, other menus the medium blue, all
       // with white text.
       UIDefaults defaults = UIManager.getLookAndFeelDefaults();
       ColorUIResource lightBlue = new ColorUIResource( AppContext.lightBlue);
       ColorUIResource white = new ColorUIResource(Color.white);
       ColorUIResource blue = new ColorUIResource(AppContext.mediumBlue);

       defaults.put("Menu.selectionBackground", blue);
       defaults.put("Menu.selectionForeground", white);
       defaults.put("MenuItem.selectionBackground", blue);
       defaults.put("MenuItem.selectionForeground", white);

       // popup menu colors
       defaults.put("PopupMenu.selectionBackground", blue);
       defaults.put("PopupMenu.selectionForeground", white);

       defaults.put( "Menu.borderPainted", Boolean.FALSE);

       defaults.put("CheckBoxMenuItem.selectionBackground", lightBlue);
       defaults.put("CheckBoxMenuItem.selectionForeground", white);

       defaults.put("RadioButtonMenuItem.selectionBackground", lightBlue);
       defaults.put("RadioButtonMenuItem.selectionForeground", white);
   }

   /**
    * Disconnects the frame, calls displayLayout.swapBuffers, stops and drops any audio playback
    * and capture streams, then saves preferences and requests garbage collection and finalization;
    * each audio step is skipped when the window or stream is null.
    */
   public void releaseResources() {
       started = false;
       viewerFrame.disconnect();
       displayLayout.swapBuffers();
       if (viewerWindow != null && viewerWindow.audioOut != null) {
           viewerWindow.audioOut.stopPlayback();
           viewerWindow.audioOut = null;
       }

       if (viewerWindow != null && viewerWindow.audioIn != null) {
           viewerWindow.audioIn.stopCapture();
           viewerWindow.audioIn = null;
       }

       // Saving here keeps settings changed during the session, such as the encoder values set in
       // drawPatch.
       AppContext.getInstance().getPreferences().save();
       System.gc();
       System.runFinalization();
   }

   /**
    * Runs releaseResources, then closes the native key-hook library and refreshes the frame if one
    * exists.
    */
   public void shutdown() {
       started = false;
       releaseResources();
       JniInterfaceClass.closeLibrary();
       if (viewerFrame != null)
           viewerFrame.refresh();
   }

   /**
    * Resets the frame's mouse position, starts the window and sets the toolbar's sync mode to its
    * current mouse mode.
    */
   public void startSession() {
       if (started)
           return;
       started = true;
       viewerFrame.setMousePosition((Point)null);
       viewerWindow.start2();
       viewerWindow.getToolbar().setSyncMode(viewerWindow.getToolbar().getMouseMode());
   }

   /**
    * Each openDialog method asks the frame for dialog 1, 2 or 3 owned by parentWindow and shows it
    * only when one was returned.
    */
   public void openDialogTwo() {
       JDialog dialog = viewerFrame.createDialog(2, parentWindow);
       if (dialog != null)
           dialog.setVisible(true);
   }

   public void openDialogThree() {
       JDialog dialog = viewerFrame.createDialog(3, parentWindow);
       if (dialog != null)
           dialog.setVisible(true);
   }

   public void openDialogOne() {
       JDialog dialog = viewerFrame.createDialog(1, parentWindow);
       if (dialog != null)
           dialog.setVisible(true);
   }

   /**
    * Returns 0 when the frame accepts the request, -2 when it rejects it and a host message is
    * shown or already showing, and -1 when there is no message to show.
    */
   public int connect(ConnectRequest request) {
       // Runs first so attachFrame receives a window; an existing window is reused.
       createWindow(request);
       viewerFrame.setDisplay(this);
       viewerFrame.attachFrame(viewerWindow);

       if (viewerFrame.handleMessage(request)) {
           viewerWindow.getToolbar().setPathStart(request.getHost());
           // This size feeds scaling, the resolution label and applySettings; a zero size shows
           // "No Signal".
           VideoSize vSize = viewerFrame.getSettings();
           scaleState.setSourceSize(vSize.width, vSize.height);
           scaleState.setRenderer(displayLayout);
           updateResolutionLabel(vSize);
           // Applies lock-key states that setSyncFlags may have stored before the window existed.
           viewerWindow.setLockKeys(flagA, flagB, flagC, flagD, flagE);
           applySettings(0, vSize);
           // Request type 2 starts the session at once; other types leave that to a later
           // startSession call.
           if (request.getRequestType() == 2)
               startSession();
           // With the feature on, recording starts into a new temp file and command 15 with value
           // 1 goes to the frame; if the file cannot be created this is only logged and connect
           // still returns 0.
           if (viewerWindow.isFeatureEnabled()) {
        	   try {
        	       String recordPath = File.createTempFile("record", ".vls").getAbsolutePath();
        	       VirtualDriveManager.getInstance().getVMInterface().startRecord(recordPath);
        	       AudioFrame recordcmds = new AudioFrame();
        	       recordcmds.value = 1;
        	       viewerFrame.sendCommand(15, recordcmds);
        	   } catch (IOException e) {
        	       AppContext.getInstance().getLogger().info("Record file could not be created");
        	   }
           }
           return 0;
       }

       // showPendingMessage returns 0 after showing a message and 1 when one is already up, both
       // giving -2; 2 means none and gives -1.
       int pendingMessage = showPendingMessage();
       if (pendingMessage == 0 || pendingMessage == 1)
           return -2;

       return -1;
    }

    // returns 1 while a message is already shown, 0 after showing one, 2 if there is none
    synchronized int showPendingMessage() {
       // The lock is reentrant, so this flag is what stops a call made on the same thread while
       // the message is up from showing another.
       if (showingMessage) {
           return 1;
       }
       // Host names of five characters or fewer count as no message: "abcde" returns 2, "abcdef"
       // is shown as the text.
       if (viewerFrame == null || viewerFrame.getHostName().length() <= 5) {
           return 2;
       }
       JRootPane rootPane = null;
       if (viewerWindow != null)
           rootPane = viewerWindow.getRootPane();
       // A visible parent window takes precedence over the viewer window as owner; rootPane stays
       // null when neither exists.
       if (parentWindow != null && parentWindow.isVisible())
           rootPane = parentWindow.getRootPane();

           showingMessage = true;
           AppUtils.showMessage(rootPane, viewerFrame.getHostName(), "Message", 1);
           showingMessage = false;
       return 0;
    }

	/**
	 * Width, height or offset of zero shows "No Signal"; otherwise 1024 and 768 give "1024x768".
	 */
	void updateResolutionLabel(VideoSize vSize) {
	   if (vSize.width == 0 || vSize.height == 0 || vSize.offset == 0) {
	       viewerWindow.getToolbar().setPathEnd("No Signal");
	       return;
	   }
	   String sizeText = String.format("%dx%d", new Object[] { Integer.valueOf(vSize.width),
	           Integer.valueOf(vSize.height) });
	   viewerWindow.getToolbar().setPathEnd(sizeText);
	}

	/**
	 * Stops recording and virtual media first, then runs closeWindow, which still needs
	 * viewerWindow, before the window is shut down and dropped and the parent window logs out.
	 */
	public void clear(int disconnectCode) {
	   if (viewerWindow.isFeatureEnabled()) {
		   VirtualDriveManager.getInstance().getVMInterface().stopRecord();
	   }
	   if (VirtualMediaManager.getInstance().isStarted()) {
	       VirtualMediaManager.getInstance().stop();
	   }
	   closeWindow();
	   viewerWindow.shutdown();
	   viewerWindow = null;
	   if (parentWindow != null) {
	       parentWindow.logout();
	   }
	}

	/**
	 * Example: 80x24 is converted to pixels by the popup layer and enters text mode; 0x0 after
	 * 1024x768 reuses 1024x768.
	 */
	public void applySettings(int p1, VideoSize vSize) {
	   // TV mode ignores size reports, so lastSize, scaling and the label stay unchanged.
	   if (viewerWindow.isTvMode())
	       return;
	   int width = vSize.width;
	   int height = vSize.height;
	   if (viewerWindow.isFeatureEnabled()) {
	       VirtualDriveManager.getInstance().getVMInterface().setVideoInfor(width, height);
	   }
	   // 80x24 is a text screen; convert it to pixel dimensions
	   if (width == 80 && height == 24) {
	       width = LayerManager.getInstance().getPopupLayer().columnToX(width);
	       height = LayerManager.getInstance().getPopupLayer().rowToY(height);
	       LayerManager.getInstance().enterTextMode();
	       viewerWindow.getToolbar().setTextMode(true);
	   } else {
	       LayerManager.getInstance().exitTextMode();
	   }
	   // Only a nonzero size is stored, together with its offset; a zero width or height brings
	   // back the previous stored size.
	   if (width != 0 && height != 0) {
	       lastSize.width = width;
	       lastSize.height = height;
	       lastSize.offset = vSize.offset;
	   } else {
	       width = lastSize.width;
	       height = lastSize.height;
	   }
	   // If no real size has been stored yet, each zero side falls back to 800 by 600.
	   if (width == 0)
	       width = 800;
	   if (height == 0)
	       height = 600;
	   scaleState.setSourceSize(width, height);
	   if (viewerWindow != null) {
	       // Offset 58 keeps the current layout; any other offset resets it before the window
	       // recomputes its bounds.
	       if (vSize.offset != 58)
	           displayLayout.reset();
	       viewerWindow.updateBounds();
	   }
	   updateResolutionLabel(vSize);
	   // The delayed request runs on its own thread, so this method does not wait the 200 ms.
	   if (vSize.offset == 58)
	       new Thread(new DelayedRequestTask(this)).start();
	}

	/**
	 * The flags are always stored so connect can apply them; the window is updated now only if it
	 * exists and reports ready.
	 */
	public void setSyncFlags(int p1, boolean flagA, boolean flagB, boolean flagC, boolean flagD, boolean flagE) {
	   this.flagA = flagA;
	   this.flagB = flagB;
	   this.flagC = flagC;
	   this.flagD = flagD;
	   this.flagE = flagE;
	   if (viewerWindow != null) {
	       if (viewerWindow.isReady())
	         viewerWindow.setLockKeys(flagA, flagB, flagC, flagD, flagE);
	   }
	}

	/**
	 * Hands the message straight to the window's handler.
	 */
	public void drawEvent(int p1, CommandMessage commandMsg) {
	   viewerWindow.handleMessage(commandMsg);
	}

	/**
	 * Each valueType reads different msg fields: payload for 1, 12 and 16, bytes with offset and
	 * length for 3 and 5, value and code for the numeric cases; unlisted types do nothing.
	 */
	public void drawPatch(int p1, int valueType, UiEvent msg) {
	   switch (valueType) {
		  case 0x1:
		      if (viewerWindow != null) {
		          viewerWindow.setVirtualMedia((SettingsRecord)msg.payload);
		      }

		      break;
		  case 0x2:
		      if (viewerWindow != null) {
		          viewerWindow.getToolbar().reloadSettings();
		      }

		      break;
		  // Types 3 and 10 share this branch: only 3 reconfigures hotkeys from the byte range, and
		  // both reload the macro window when one is open.
		  case 0x3:
		  case 0xa:
		      if (valueType == 3) {
		          HotkeyManager.getInstance().configure(msg.bytes, msg.offset, msg.length);
		      }

		  if (viewerWindow != null && viewerWindow.getMacroWindow() != null) {
		      viewerWindow.getMacroWindow().reload();
		  }

		  break;
		  case 0x4:
		      if (viewerWindow != null) {
		          viewerWindow.getToolbar().setPathSuffix("" + msg.value);
		      }

		      break;
		  // Audio bytes are dropped when no playback stream exists.
		  case 0x5:
		      if (viewerWindow.audioOut != null) {
		          viewerWindow.audioOut.writeSamples(msg.bytes, msg.offset, msg.length);
		      }
		      break;
		  case 0x6:
		      String S = "" + msg.value;
		      viewerWindow.getToolbar().setIndicatorText(S);
		      break;
		  case 0x9:
		      viewerWindow.getToolbar().setSyncMode(msg.value);
		      break;
	      case 0xb: //11
	          if (viewerWindow != null)
	              viewerWindow.getToolbar().setLevel(msg.value);
	          break;
	      case 0xc: //12
	          TableData scData = (TableData)msg.payload;
	          viewerWindow.getToolbar().setShortcuts(scData);
	          break;
	      // A nonzero value turns sound off and zero turns it on.
	      case 0xd:
	          if (msg.value != 0)
	              viewerWindow.setSoundEnabled(false);
	          else
	              viewerWindow.setSoundEnabled(true);
	          break;

      case 0xe:
          // Only value 7 updates the mic state, taken from msg.code.
          if (msg.value == 7) {
        	  viewerWindow.getToolbar().setMicState(msg.code);
          }
          break;
      case 0xf: //15 :: encoder settings
          // Zero or negative values change nothing; any positive value other than 1 to 5 and 32
          // stores quality 0, tolerance 0 and color depth off.
          if (msg.value > 0) {
              int m = 0;
              int p = 0;
              boolean zm = false;
              int[] arrayOfInt;
              if (msg.value < 6) {
                  // values 1..5 select a preset
                  arrayOfInt = new int[3];
                  // Example: value 3 loads preset index 2, sets gray scale from its first entry,
                  // takes quality and tolerance from the next two and stores network type 2; color
                  // depth stays off for presets.
                  VideoSettingsDialog.fillPresetValues(msg.value - 1, arrayOfInt);
                  if (arrayOfInt[0] == 0) {
                      AppContext.getInstance().getPreferences().setGrayScale(false);
                  } else {
                      AppContext.getInstance().getPreferences().setGrayScale(true);
                  }
                  m = arrayOfInt[1];
                  p = arrayOfInt[2];
                  AppContext.getInstance().getPreferences().setNetworkType(msg.value - 1);
                  AppContext.getInstance().getPreferences().setPresetEnable(true);
              } else if (msg.value == 32) {
                  // 32 carries custom values
                  m = msg.code;
                  p = msg.length;
                  if (msg.offset != 0)
                      zm = true;
                  AppContext.getInstance().getPreferences().setPresetEnable(false);
              }
              AppContext.getInstance().getPreferences().setVideoQuality(m);
              AppContext.getInstance().getPreferences().setVideoTolerance(p);
              AppContext.getInstance().getPreferences().setColorDepthEnable(zm);
          }

      break;
      case 0x10:
          // Deploys to the described connection, then hides the parent window if it is showing.
          ConnectionInfo cinfo = (ConnectionInfo)msg.payload;
          new CommandSender().deployJar(cinfo);
          if (parentWindow != null && parentWindow.isVisible())
              parentWindow.hideWindow();
      }
    }

    /**
     * Sends the position, size and left-button state to the window as a mouse event.
     */
    public void drawRect(int p1, int proxy_x, int proxy_y, int width, int height, boolean leftDown) {

        viewerWindow.sendMouseEvent(proxy_x, proxy_y, width, height, leftDown);
    }

    public BufferedImage getImage(int p1) {
        return viewerWindow.getScreenImage();
    }

    public void flush(int p1) {
        // Closes the window's sync dialog.
        viewerWindow.closeSyncDialog();
    }

    public VMDataStruct readFrame(int p1, int cmd, VMDataStruct vmData) {
        VirtualMediaManager  captureMgr = VirtualMediaManager.getInstance();
        // Virtual-media commands are handled only while the media manager is started; otherwise
        // the result is null.
        if (captureMgr.isStarted())
           return captureMgr.handleCommand(cmd, vmData);
        else
            return null;
    }

    public void updateState(int p1, KeyEventMessage msg) {
        viewerWindow.onTvEvent(msg);
    }

    public boolean isSyncing() {
        // Always reports that no sync is in progress.
        return false;
    }

    /**
     * Stops a playing TV stream with message type 105, and calls viewerFrame.start when not in TV
     * mode. With a parent window the viewer is only hidden; without one everything is released,
     * and an applet host gets a ConnectionCheckTask on the event thread.
     */
    final void closeWindow() {
        if (viewerWindow.isTvMode() && viewerWindow.isTvPlaying()) {
            KeyEventMessage msg = new KeyEventMessage();
            msg.type = 105;
            viewerFrame.handleData(msg);
        }
        started = false;
        if (!viewerWindow.isTvMode())
            viewerFrame.start();
        if (parentWindow != null) {
            viewerWindow.setVisible(false);
            parentWindow.displayWindow();
        } else {
            releaseResources();
            shutdown();
            if ((viewerWindow.hostContainer instanceof JApplet)) {
                SwingUtilities.invokeLater(new ConnectionCheckTask(this));
                return;
            }
            // A pending host message is shown first; AppUtils.exitProcess is skipped only when a
            // message is already up.
            int exitCode = showPendingMessage();
            if (exitCode != 1)
                AppUtils.exitProcess(0);

        }
    }

    /**
     * Builds the window only on the first connect. setup must run before LayerManager.init and
     * before the canvas goes to displayLayout, whose image then becomes the layer back buffer.
     */
    private void createWindow(ConnectRequest req) {
        if (viewerWindow == null) {
            viewerWindow = new ViewerWindow();
            currentWindow = viewerWindow;
            viewerWindow.setup(req, scaleState, displayLayout, viewerFrame, jniInterface);
            LayerManager.getInstance().init(viewerWindow, req.getFeatures().isFeatureEnabled(2006));
            displayLayout.setComponent(viewerWindow.getScreenCanvas());
            LayerManager.getInstance().setBackBuffer(displayLayout.getImage());
            viewerWindow.addWindowListener(new MainWindowListener(this));
        }
    }

    /**
     * Still returns the last window after clear has set the instance field to null.
     */
    public static ViewerWindow getCurrentWindow() {
        return currentWindow;
    }
}
