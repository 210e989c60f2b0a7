/*
 * Starts the desktop client. Platform setup runs first, and on Mac initLookAndFeel switches to
 * Metal and rescales every font default. The shared AppContext is then initialized, the
 * command-line arguments are parsed into its options, and a client controller is created and
 * registered. The mode then picks the path: mode 1 opens a server-selection window chosen by the
 * configured server version, and mode 2 connects directly through a SessionController and exits on
 * a negative result.
 */
package com.main;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.ClientController;
import com.jalvoro.javaclient.ClientFrame;
import com.jalvoro.javaclient.ClientUtils;
import com.jalvoro.javaclient.ConnectDialog;
import com.jalvoro.javaclient.InputConfig;
import com.jalvoro.javaclient.ServerListWindow;
import com.jalvoro.javaclient.SessionController;

import java.awt.Font;
import java.awt.Point;
import java.util.Enumeration;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class Main {
    /**
     * Each FontUIResource in the defaults gets the name and size of fur but keeps its own style.
     * For example, a bold 12-point entry becomes a bold entry at fur's size.
     */
    public static void applyFontToDefaults( FontUIResource fur )
    {
        // For all UI defaults
        for ( Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements(); )
        {
            // Fetch the key and its value
            Object key = keys.nextElement();
            Object value = UIManager.get( key );
            // Values that are not fonts, such as colors or borders, fail this check and are left
            // unchanged.
            if ( value instanceof FontUIResource )
            {
                FontUIResource f = (FontUIResource)value;
                // Create a Font with our font's name and size, preserving the original style
                Font newFont = new Font( fur.getFontName(), f.getStyle(), fur.getSize() );
                // The new font is wrapped in FontUIResource so look-and-feel installation still
                // treats it as a default and not as a font the application set.
                UIManager.put( key, new FontUIResource( newFont ) );
            }
            
        }
    }
    
    /**
     * Nothing in the method sets bOk to true, so it always returns false and always reaches the
     * font step.
     */
    public static boolean initLookAndFeel() {
        boolean bOk = false;

        try {
            UIManager.LookAndFeelInfo[] lafis = UIManager.getInstalledLookAndFeels();
            for (UIManager.LookAndFeelInfo lfi : lafis) {
            }

            // Because bOk is still false, Metal is always requested. If setLookAndFeel throws,
            // control goes to the catch and the font step still runs.
            if (!bOk)
                UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        } catch (Exception ex) {
        }
        
        if (!bOk)
        {
            Font myFont = new Font( "Calibri", Font.PLAIN, 10 );
            // Apply the font to all UI defaults
            applyFontToDefaults( new FontUIResource( myFont ) );            
        }
        
        return bOk;
    }


    public static void main(String[] args) {
        ClientUtils.getScreenSizeAt(new Point(1500, 100));
        ClientUtils.initPlatform();
        if (ClientUtils.isMac()) {
            Main.initLookAndFeel();
        }
        AppContext.initialize();
        AppContext appCxt = AppContext.getInstance();
        InputConfig options = appCxt.getOptions();
        // Options come from the instance that AppContext.initialize sets up, so parsing has to
        // follow that call. The mode used below is read from these arguments.
        options.parseArgs(args);
        ClientController mainController = appCxt.getConfig().createClientController();
        appCxt.getRegistry().register(mainController);
        // For any mode other than 1 or 2, main returns after registering the controller and opens
        // no window.
        if (options.getMode() == 1) {
            ClientFrame serverDlg = null;
            int version = appCxt.getConfig().getServerVersion();
            // Version 1 uses a ConnectDialog and version 2 uses a ServerListWindow. Any other
            // version leaves serverDlg null, which is logged before the app exits with code 0.
            if (version == 1) {
                serverDlg = new ConnectDialog();
                ((ConnectDialog) serverDlg).shutdown();
            } else if (version == 2) {
                serverDlg = new ServerListWindow();
                ((ServerListWindow) serverDlg).shutdown();
            }

            if (serverDlg != null) {
                serverDlg.setVisible(true);
            } else {
                appCxt.getConsole().log("Unsupported Server Dialog Version");
                ClientUtils.exitApp(0);
            }
        } else if (options.getMode() == 2) {
            SessionController ctrl = new SessionController(mainController, null);
            // The app config is copied onto the options before connect so the connection can use
            // it.
            options.setConfig(appCxt.getConfig());
            int ret = ctrl.connect(options);
            // Any negative result exits. Only -1 shows the login message first, so a result such
            // as -2 exits silently.
            if (ret < 0) {
                // a login failure is reported before exiting
                if (ret == -1) {
                    ClientUtils.showMessage(null, "Login failed.", "Message", 0);
                }
                ClientUtils.exitApp(0);
            }
        }
    }
}
