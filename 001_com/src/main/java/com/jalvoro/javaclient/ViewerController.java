package com.jalvoro.javaclient;

import com.jalvoro.javaclient.jni.Decode;
import com.jalvoro.javaclient.jni.JniInterfaceClass;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

public class ViewerController  implements ClientCallbacks {

   ViewerFrame        viewerFrame;
   ViewerWindow       viewerWindow;
   ParentWindow       parentWindow;

   ScaleState         scaleState;
   DisplayLayout      displayLayout;
   JniInterfaceClass  jniInterface;
   Decode             decoder;
   static ViewerWindow currentWindow;
   private boolean    showingMessage;
   boolean            started;
   VideoSize          lastSize;
   boolean            flagA;
   boolean            flagB;
   boolean            flagC;
   boolean            flagD;
   boolean            flagE;

   public ViewerController(ViewerFrame vf, ParentWindow pw) {
      parentWindow      = null;
      jniInterface      = null;
      decoder           = null;
      showingMessage    = false;
      started           = false;
      lastSize          = new VideoSize();

      String jclassLocation = ByteCodec.getClassLocation(this.getClass());
      boolean keyHookEnabled = JniInterfaceClass.initLibrary(jclassLocation);

      String libDir = AppContext.getInstance().getDeviceEntry().getLibraryPath();

      if (libDir != null)
          AppServices.getInstance().loadLibraryDirect(libDir);

      if (!AppServices.getInstance().isLoaded())
          AppServices.getInstance().loadLibrary(jclassLocation);

      Decode.loadLibrary(jclassLocation);

      viewerFrame = vf;
      parentWindow = pw;
      scaleState = new ScaleState();
      scaleState.init(AppContext.getInstance().getPreferences());
      displayLayout = new DisplayLayout();
      displayLayout.initialize(scaleState, AppContext.getInstance().getPreferences());

      if (AppContext.isDebug())
          keyHookEnabled = false;

      if (keyHookEnabled) {
          jniInterface = new JniInterfaceClass();
          ByteCodec.sleepMillis(500L);
          // bit 0x80 of the result means the key hook could not be installed
          boolean hookFailed = (jniInterface.setKeyHook(false) & 0x80) != 0;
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

   public void releaseResources() {
       started = false;
       viewerFrame.disconnect();
       displayLayout.swapBuffers();
       if (viewerWindow != null && viewerWindow.audioOut != null) {
           viewerWindow.audioOut.close();
           viewerWindow.audioOut = null;
       }

       if (viewerWindow != null && viewerWindow.audioIn != null) {
           viewerWindow.audioIn.close();
           viewerWindow.audioIn = null;
       }

       AppContext.getInstance().getPreferences().save();
       System.gc();
       System.runFinalization();
   }

   public void shutdown() {
       started = false;
       releaseResources();
       JniInterfaceClass.closeLibrary();
       if (viewerFrame != null)
           viewerFrame.refresh();
   }

   public void startSession() {
       if (started)
           return;
       started = true;
       viewerFrame.setMousePosition((Point)null);
       viewerWindow.beginSession();
       viewerWindow.getToolbar().setIndicator(AppContext.getInstance().getPreferences().getEncoderQuality());
   }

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

   public int connect(ConnectRequest request) {
       createWindow(request);
       viewerFrame.setCallbacks(this);
       viewerFrame.setViewerWindow(viewerWindow);

       if (viewerFrame.handleMessage(request)) {
           viewerWindow.getToolbar().setStatus(request.getStatus());
           VideoSize vSize = viewerFrame.getSettings();
           scaleState.setSourceSize(vSize.width, vSize.height);
           scaleState.setRenderer(displayLayout);
           updateResolutionLabel(vSize);
           viewerWindow.setLockKeys(flagA, flagB, flagC, flagD, flagE);
           onVideoSize(0, vSize);
           if (request.getMode() == 2)
               startSession();
           if (viewerWindow.isFeatureEnabled()) {
        	   AppServices.getInstance().getVMInterface().startRecord("d:\\test.vls");
        	   RecordCommand recordcmds = new RecordCommand();
        	   recordcmds.action = 1;
        	   viewerFrame.sendCommand(15, recordcmds);
           }
           return 0;
       }

       int pendingMessage = showPendingMessage();
       if (pendingMessage == 0 || pendingMessage == 1)
           return -2;

       return -1;
    }

    // returns 1 while a message is already shown, 0 after showing one, 2 if there is none
    private synchronized int showPendingMessage() {
       if (showingMessage) {
           return 1;
       }
       if (viewerFrame == null || viewerFrame.getHostName().length() <= 5) {
           return 2;
       }
       JRootPane rootPane = null;
       if (viewerWindow != null)
           rootPane = viewerWindow.getRootPane();
       if (parentWindow != null && parentWindow.isVisible())
           rootPane = parentWindow.getRootPane();

           showingMessage = true;
           ByteCodec.showMessage(rootPane, viewerFrame.getHostName(), "Message", 1);
           showingMessage = false;
       return 0;
    }

	void updateResolutionLabel(VideoSize vSize) {
	   if (vSize.width == 0 || vSize.height == 0 || vSize.offset == 0) {
	       viewerWindow.getToolbar().setResolutionText("No Signal");
	       return;
	   }
	   String sizeText = String.format("%dx%d", new Object[] { Integer.valueOf(vSize.width),
	           Integer.valueOf(vSize.height) });
	   viewerWindow.getToolbar().setResolutionText(sizeText);
	}

	public void clear(int disconnectCode) {
	   if (viewerWindow.isFeatureEnabled()) {
		   AppServices.getInstance().getVMInterface().stopRecord();
	   }
	   if (CaptureManager.getInstance().isStarted()) {
	       CaptureManager.getInstance().stop();
	   }
	   closeWindow();
	   viewerWindow.release();
	   viewerWindow = null;
	   if (parentWindow != null) {
	       parentWindow.onDisconnected();
	   }
	}

	public void onVideoSize(int p1, VideoSize vSize) {
	   if (viewerWindow.isTvMode())
	       return;
	   int width = vSize.width;
	   int height = vSize.height;
	   if (viewerWindow.isFeatureEnabled()) {
	       AppServices.getInstance().getVMInterface().setVideoInfor(width, height);
	   }
	   // 80x24 is a text screen; convert it to pixel dimensions
	   if (width == 80 && height == 24) {
	       width = ProtocolClient.getInstance().getTextScreen().toPixelWidth(width);
	       height = ProtocolClient.getInstance().getTextScreen().toPixelHeight(height);
	       ProtocolClient.getInstance().enterTextMode();
	       viewerWindow.getToolbar().setTextMode(true);
	   } else {
	       ProtocolClient.getInstance().exitTextMode();
	   }
	   if (width != 0 && height != 0) {
	       lastSize.width = width;
	       lastSize.height = height;
	       lastSize.offset = vSize.offset;
	   } else {
	       width = lastSize.width;
	       height = lastSize.height;
	   }
	   if (width == 0)
	       width = 800;
	   if (height == 0)
	       height = 600;
	   scaleState.setSourceSize(width, height);
	   if (viewerWindow != null) {
	       if (vSize.offset != 58)
	           displayLayout.clearScreen();
	       viewerWindow.updateLayout();
	   }
	   updateResolutionLabel(vSize);
	   if (vSize.offset == 58)
	       new Thread(new DelayedRequestTask(this)).start();
	}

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

	public void drawEvent(int p1, CommandMessage commandMsg) {
	   viewerWindow.handleMessage(commandMsg);
	}

	public void drawPatch(int p1, int valueType, EventMessage msg) {
	   switch (valueType) {
		  case 0x1:
		      if (viewerWindow != null) {
		          viewerWindow.setClipboard((ClipboardData)msg.payload);
		      }

		      break;
		  case 0x2:
		      if (viewerWindow != null) {
		          viewerWindow.getToolbar().resetStatus();
		      }

		      break;
		  case 0x3:
		  case 0xa:
		      if (valueType == 3) {
		          MouseControl.getInstance().configure(msg.arg1, msg.arg2, msg.arg3);
		      }

		  if (viewerWindow != null && viewerWindow.getMousePanel() != null) {
		      viewerWindow.getMousePanel().updateCursor();
		  }

		  break;
		  case 0x4:
		      if (viewerWindow != null) {
		          viewerWindow.getToolbar().setStatus(msg.value);
		      }

		      break;
		  case 0x5:
		      if (viewerWindow.audioOut != null) {
		          viewerWindow.audioOut.setFormat(msg.arg1, msg.arg2, msg.arg3);
		      }
		      break;
		  case 0x6:
		      String S = "" + msg.value;
		      viewerWindow.getToolbar().setIndicatorText(S);
		      break;
		  case 0x9:
		      viewerWindow.getToolbar().setMode(msg.value);
		      break;
	      case 0xb: //11
	          if (viewerWindow != null)
	              viewerWindow.getToolbar().setLevel(msg.value);
	          break;
	      case 0xc: //12
	          ShortcutData scData = (ShortcutData)msg.payload;
	          viewerWindow.getToolbar().setShortcuts(scData);
	          break;
	      case 0xd:
	          if (msg.value != 0)
	              viewerWindow.setControlEnabled(false);
	          else
	              viewerWindow.setControlEnabled(true);
	          break;

      case 0xe:
          if (msg.value == 7) {
        	  viewerWindow.getToolbar().setIndicator(msg.arg0);
          }
          break;
      case 0xf: //15 :: encoder settings
          if (msg.value > 0) {
              int m = 0;
              int p = 0;
              boolean zm = false;
              int[] arrayOfInt;
              if (msg.value < 6) {
                  // values 1..5 select a preset
                  arrayOfInt = new int[3];
                  CodecUtils.getPreset(msg.value - 1, arrayOfInt);
                  if (arrayOfInt[0] == 0) {
                      AppContext.getInstance().getPreferences().setEncoderMode(false);
                  } else {
                      AppContext.getInstance().getPreferences().setEncoderMode(true);
                  }
                  m = arrayOfInt[1];
                  p = arrayOfInt[2];
                  AppContext.getInstance().getPreferences().setEncoderPreset(msg.value - 1);
                  AppContext.getInstance().getPreferences().setUsingPreset(true);
              } else if (msg.value == 32) {
                  // 32 carries custom values
                  m = msg.arg0;
                  p = msg.arg3;
                  if (msg.arg2 != 0)
                      zm = true;
                  AppContext.getInstance().getPreferences().setUsingPreset(false);
              }
              AppContext.getInstance().getPreferences().setEncoderQuality(m);
              AppContext.getInstance().getPreferences().setEncoderRate(p);
              AppContext.getInstance().getPreferences().setEncoderOption(zm);
          }

      break;
      case 0x10:
          ConnectionInfo cinfo = (ConnectionInfo)msg.payload;
          new CommandSender().send(cinfo);
          if (parentWindow != null && parentWindow.isVisible())
              parentWindow.refresh();
      }
    }

    public void drawRect(int p1, int proxy_x, int proxy_y, int width, int height, boolean leftDown) {

        viewerWindow.sendMouseEvent(proxy_x, proxy_y, width, height, leftDown);
    }

    public BufferedImage getImage(int p1) {
        return viewerWindow.getScreenImage();
    }

    public void flush(int p1) {
        viewerWindow.closeSyncDialog();
    }

    public VMDataStruct readFrame(int p1, int cmd, VMDataStruct vmData) {
        CaptureManager  captureMgr = CaptureManager.getInstance();
        if (captureMgr.isStarted())
           return captureMgr.handleCommand(cmd, vmData);
        else
            return null;
    }

    public void updateState(int p1, KeyEventMessage msg) {
        viewerWindow.onTvEvent(msg);
    }

    public boolean isSyncing() {
        return false;
    }

    final void closeWindow() {
        if (viewerWindow.isTvMode() && viewerWindow.isTvPlaying()) {
            KeyEventMessage msg = new KeyEventMessage();
            msg.code = 105;
            viewerFrame.handleData(msg);
        }
        started = false;
        if (!viewerWindow.isTvMode())
            viewerFrame.start();
        if (parentWindow != null) {
            viewerWindow.setVisible(false);
            parentWindow.restore();
        } else {
            releaseResources();
            shutdown();
            int exitCode = showPendingMessage();
            if (exitCode != 1)
                ByteCodec.exitProcess(0);

        }
    }

    private void createWindow(ConnectRequest req) {
        if (viewerWindow == null) {
            viewerWindow = new ViewerWindow();
            currentWindow = viewerWindow;
            viewerWindow.setup(req, scaleState, displayLayout, viewerFrame, jniInterface);
            ProtocolClient.getInstance().init(viewerWindow, req.getOptions().get(2006));
            displayLayout.setComponent(viewerWindow.getScreenCanvas());
            ProtocolClient.getInstance().setBackBuffer(displayLayout.getImage());
            viewerWindow.addWindowListener(new MainWindowListener(this));
        }
    }

    public static ViewerWindow getCurrentWindow() {
        return currentWindow;
    }
}
