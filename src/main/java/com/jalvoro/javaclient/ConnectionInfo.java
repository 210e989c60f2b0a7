/*
 * Mutable record of one connection's address, user, name and port, with its channel, message
 * buffer and a last-seen time that starts at zero.
 */
package com.jalvoro.javaclient;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class ConnectionInfo {
    public String       address;
    public String       user;
    public String       name;
    public String       port;

    ArrayList           clients;

    long                lastSeen = 0L;
    SocketChannel       channel;
    MessageBuffer       buffer;

}
