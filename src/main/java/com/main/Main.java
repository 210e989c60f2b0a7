package com.main;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.BaseFrame;
import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.ConnectRequest;
import com.jalvoro.javaclient.LoginWindow;
import com.jalvoro.javaclient.SearchDialog;
import com.jalvoro.javaclient.ServerConnectPanel;
import com.jalvoro.javaclient.ViewerController;
import com.jalvoro.javaclient.VirtualDriveManager;
import com.jalvoro.javaclient.ViewerFrame;

/**
 *
 * Application - IKVM Client JAVA Application
 */
public class Main {

    /**
     * Central entry point of the application.
     * @param args command line arguments
     */
    public static void main(String[] args) {

        //Find out which platform the application is running.
        AppUtils.detectPlatform();

        //Initialize all the instances required by application.
        AppContext.initialize();

        //Get the single global application context.
        AppContext appContext = AppContext.getInstance();
        ConnectRequest deviceEntry = appContext.getDeviceEntry();

        deviceEntry.parseArguments(args);

        ViewerFrame mainViewer = appContext.getDeviceTag().createController();
        appContext.getDeviceRegistry().setSecondary(mainViewer);

        if (deviceEntry.getRequestType() == 1) {
            //no connection request; start the server dialog
            BaseFrame serverDialog = null;
            int dialogVersion = appContext.getDeviceTag().getDisplayMode();
            if (dialogVersion == 1) {
                serverDialog = new LoginWindow();
                ((LoginWindow) serverDialog).init();
            } else if (dialogVersion == 2) {
                serverDialog = new ServerConnectPanel();
                ((ServerConnectPanel) serverDialog).shutdown();
            } else if (dialogVersion == 3) {
                serverDialog = new SearchDialog();
                ((SearchDialog) serverDialog).shutdown();
                if (!AppUtils.useCurrentDirForTemp()) {
                    String rom_image_location;
                    rom_image_location = System.getProperty("java.io.tmpdir");

                    //set the valid rom image path.
                    VirtualDriveManager.getInstance().getVMInterface().setCurrentDirectory(rom_image_location);
                }
            }

            if (serverDialog != null) {
                if (dialogVersion != 3) {
                    serverDialog.setVisible(true);
                }
            } else {
                //No server dialog available for the version.
                appContext.getLogger().log("Unsupported Server Dialog Version");
                AppUtils.exitProcess(0);
            }
        } else if (deviceEntry.getRequestType() == 2) {
            //connection request is passed from the command line; start connecting to server.
            ViewerController conn = new ViewerController(mainViewer, null);
            deviceEntry.setDeviceTag(appContext.getDeviceTag());
            int result = conn.connect(deviceEntry);
            if (result < 0) {
                if (result == -1) {
                    AppUtils.showMessage(null, "Login failed.", "Message", 0);
                }
                AppUtils.exitProcess(0);
                return;
            }
        }
    }
}
