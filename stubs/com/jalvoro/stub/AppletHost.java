package com.jalvoro.stub;

import com.main.MyApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A stand-in for the web page's applet host (stubs/), NOT part of the product: it does the host's
 * part for com.main.MyApplet and no more. It gives the page's parameters (Host, ServPt, Username,
 * Password, and ChangePort where given), puts the applet in a frame, and calls init() and start().
 *
 * Usage: AppletHost HOST PORT USER PASSWORD [CHANGEPORT]
 */
public class AppletHost implements AppletStub {

    final Map<String, String> parameters = new HashMap<String, String>();
    final JFrame frame = new JFrame("Applet host");
    final MyApplet applet = new MyApplet();

    public AppletHost(String host, String port, String user, String password, String changePort) {
        parameters.put("Host", host);
        parameters.put("ServPt", port);
        parameters.put("Username", user);
        parameters.put("Password", password);
        if (changePort != null)
            parameters.put("ChangePort", changePort);
    }

    public static void main(String[] args) {
        if (args.length < 4) {
            System.out.println("usage: AppletHost HOST PORT USER PASSWORD [CHANGEPORT]");
            return;
        }
        new AppletHost(args[0], args[1], args[2], args[3], args.length > 4 ? args[4] : null).start();
    }

    // the page is loaded: the applet goes in its frame, then init() and start(), and the host lays
    // out the started applet (as the JDK's applet panel did after start())
    public MyApplet start() {
        applet.setStub(this);
        frame.add(applet);
        frame.setSize(1024, 768);
        frame.setVisible(true);
        applet.init();
        applet.start();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                frame.validate();
            }
        });
        return applet;
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return new File(".").getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
        frame.setSize(width, height);
    }
}
