package com.main;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.ClientController;
import com.jalvoro.javaclient.ClientUtils;
import com.jalvoro.javaclient.InputConfig;
import com.jalvoro.javaclient.RemoteViewerFrame;
import com.jalvoro.javaclient.SessionController;

import java.awt.event.KeyListener;

import javax.swing.JApplet;
import javax.swing.Timer;

public class MyApplet extends JApplet {
    RemoteViewerFrame mainWindow;
    public Timer refreshTimer;
    
   @Override
    public void destroy()
    {
        super.destroy();
        System.out.println("destroy");
    }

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
        mainWindow = null;
        addComponentListener(new ComponentResizeListener( this ));
        addFocusListener( new FocusHandler(this));
    }

    @Override
    public void start() {
        System.out.println("start:" + getCodeBase());
        ClientUtils.initPlatform();
        AppContext.initialize();
        AppContext appCxt = AppContext.getInstance();
        InputConfig options = appCxt.getOptions();
        options.parseArgs( buildLoginArgs() );
        ClientController mainController = appCxt.getConfig().createClientController();
        appCxt.getRegistry().register(mainController);
        options.setEmbedded( true );
        if (options.getMode() == 2) {
            SessionController ctrl = new SessionController(mainController, null);
            options.setConfig(appCxt.getConfig());
            int ret = ctrl.connect(options);
            if (ret < 0) {
                // a login failure is reported before exiting
                if (ret == -1) {
                    ClientUtils.showMessage(null, "Login failed.", "Message", 0);
                }
                ClientUtils.exitApp(0);
            }
            else
            {
                mainWindow =  SessionController.getCurrentWindow();
                mainWindow.setHostContainer( this );
                setContentPane( mainWindow.getContentPane() );
                ctrl.restoreSession();
                requestFocus();                
                KeyListener[] keyListenerList = getKeyListeners();
                if ( keyListenerList != null )
                {
                    for( int i = 0; i < keyListenerList.length; i++)
                    {
                        removeKeyListener( keyListenerList[ i ] );
                    }
                }
                addKeyListener( mainWindow );
                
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
