package com.jalvoro.javaclient;

/**
 * Opens a web page with the platform's own launcher, where java.awt.Desktop can't.
 */
public class BrowserLauncher {

    public static void openUrl(String url) throws Exception {
        String[] command;
        if (AppUtils.isMac()) {
            command = new String[] { "open", url };
        } else if (AppUtils.isWindows()) {
            command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
        } else {
            command = new String[] { "xdg-open", url };
        }
        Runtime.getRuntime().exec(command);
    }
}
