/*
 * Runs the viewer embedded in an applet. init attaches the resize and focus forwarders. start
 * builds login arguments from applet parameters, initializes AppContext, marks the request as
 * embedded and, for request type 2, connects. On success it adopts the viewer window's content
 * pane, sends all key input to that window and starts a timer for one delayed layout pass.
 */
package com.main;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.ViewerFrame;
import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.ConnectRequest;
import com.jalvoro.javaclient.ViewerWindow;
import com.jalvoro.javaclient.ViewerController;

import java.awt.event.KeyListener;

import javax.swing.JApplet;
import javax.swing.Timer;

public class MyApplet extends JApplet {
    /**
     * This field is shared with the listener classes, which skip or depend on it. It is only set
     * after a successful connect.
     */
    ViewerWindow mainWindow;
    public Timer refreshTimer;
    
   @Override
    public void destroy()
    {
        super.destroy();
        System.out.println("destroy");
    }

    /**
     * Returns 10 entries as flag/value pairs: -a Host, -n ServPt, -u Username and -p Password. The
     * last pair is -c with ChangePort, or two empty strings when that parameter is absent, so the
     * array length is always 10. A missing parameter leaves null in its value slot.
     */
    String[] buildLoginArgs()
    {
        String[] str;
        
        str = new String[10];
        
        str[0] = "-a";
        str[1] = getParameter("Host");
        str[2] = "-n";
        str[3] = getParameter("ServPt");
        str[4] = "-u";
        str[5] = getParameter("Username");
        str[6] = "-p";
        str[7] = getParameter("Password");
        
        String param = getParameter("ChangePort");
        if(param != null) {
            str[8] = "-c";
            str[9] = param;
        }
        else {
            str[8] = "";
            str[9] = "";
        }

        return str;
    }
    
    @Override
    public void init() {
        System.out.println("init");
        // The field is reset before the listeners are added, so they ignore events until start
        // connects.
        mainWindow = null;
        addComponentListener(new ComponentResizeListener( this ));
        addFocusListener( new FocusHandler(this));
    }

    @Override
    public void start() {
        System.out.println("start:" + getCodeBase());
        AppUtils.detectPlatform();
        AppContext.initialize();
        AppContext appCxt = AppContext.getInstance();
        ConnectRequest options = appCxt.getDeviceEntry();
        options.parseArguments( buildLoginArgs() );
        ViewerFrame mainController = appCxt.getDeviceTag().createController();
        appCxt.getDeviceRegistry().setSecondary(mainController);
        options.setEmbedded( true );
        if (options.getRequestType() == 2) {
            ViewerController ctrl = new ViewerController(mainController, null);
            options.setDeviceTag(appCxt.getDeviceTag());
            int ret = ctrl.connect(options);
            // A negative result ends the process, and -1 first shows a login-failure message.
            if (ret < 0) {
                // a login failure is reported before exiting
                if (ret == -1) {
                    AppUtils.showMessage(null, "Login failed.", "Message", 0);
                }
                AppUtils.exitProcess(0);
            }
            else
            {
                mainWindow =  ViewerController.getCurrentWindow();
                mainWindow.setHostContainer( this );
                setContentPane( mainWindow.getContentPane() );
                ctrl.startSession();
                requestFocus();                
                // All existing key listeners are removed so that key events on the applet reach
                // only mainWindow.
                KeyListener[] keyListenerList = getKeyListeners();
                if ( keyListenerList != null )
                {
                    for( int i = 0; i < keyListenerList.length; i++)
                    {
                        removeKeyListener( keyListenerList[ i ] );
                    }
                }
                addKeyListener( mainWindow );
                
                // The timer fires after 1000 ms. Its listener stops it on the first tick, so the
                // layout pass runs once.
                refreshTimer = new Timer(1000, new TimerTickListener( this ));
                refreshTimer.start();
            }
        }
    }

    @Override
    public void stop()
    {
        System.out.println("stop");
        super.stop();
    }
}
