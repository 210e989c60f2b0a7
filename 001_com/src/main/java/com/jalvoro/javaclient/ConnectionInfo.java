package com.jalvoro.javaclient;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class ConnectionInfo {
    public String       host;
    public String       user;
    public String       password;
    public String       path;

    ArrayList           entries;

    long                lastActive = 0L;
    SocketChannel       channel;
    MessageBuffer       buffer;

}
