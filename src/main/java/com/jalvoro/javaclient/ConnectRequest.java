package com.jalvoro.javaclient;

import java.util.HashMap;
import java.util.Map;

/**
 * Launch and connection parameters: what the command line, the applet page or the
 * server dialog asks for, and the product whose features the session uses.
 */
public class ConnectRequest {

    private int requestType = 1;
    private String host;
    private String port;
    private String user;
    private String password;
    private String disk;
    private String flags;
    private String channel;
    private String keyPath;
    private String hotkeyFlags;
    private String libraryPath;
    private String deviceName;
    private boolean embedded;
    private ProductConfig features;
    private Map values = new HashMap();

    /**
     * Reads a connection request in one of the two forms the client is started with:
     * "-a host -n port -u user -p password [-c port]" (the applet page), or
     * "1=host 2=port 3=user 4=session" (a second client launched by CommandSender: the user of
     * the first login and the session token the switch handed out, without a password).
     * Without a host there is no request and the server dialog is shown.
     */
    public void parseArguments(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-") && i + 1 < args.length) {
                String val = args[++i];
                if (arg.equals("-a")) {
                    host = val;
                } else if (arg.equals("-n")) {
                    port = val;
                } else if (arg.equals("-u")) {
                    user = val;
                } else if (arg.equals("-p")) {
                    password = val;
                } else if (arg.equals("-c")) {
                    channel = val;
                }
            } else if (arg.length() > 2 && arg.charAt(1) == '=') {
                String val = arg.substring(2);
                switch (arg.charAt(0)) {
                    case '1':
                        host = val;
                        break;
                    case '2':
                        port = val;
                        break;
                    case '3':
                        user = val;
                        break;
                    case '4':
                        disk = val;
                        break;
                }
            }
        }
        requestType = (host != null && host.length() > 0) ? 2 : 1;
    }

    // 1: no request, show the server dialog; 2: connect at start
    public int getRequestType() {
        return requestType;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUsername(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    // the session token a launching client hands on
    public String getDisk() {
        return disk;
    }

    public String getFlags() {
        return flags;
    }

    // the port to switch to after the login
    public String getChannel() {
        return channel;
    }

    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    public String getHotkeyFlags() {
        return hotkeyFlags;
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    public String getDeviceName() {
        return deviceName;
    }

    // started by the applet (MyApplet): the viewer shows inside the page's applet pane
    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public ProductConfig getFeatures() {
        return features;
    }

    public void setDeviceTag(ProductConfig features) {
        this.features = features;
    }

    public String getValue(String key) {
        return (String) values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }
}
