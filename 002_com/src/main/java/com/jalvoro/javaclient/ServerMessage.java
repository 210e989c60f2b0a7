/*
 * A plain data holder for one message from a server; version starts at 1.
 */
package com.jalvoro.javaclient;

import java.util.Vector;

public class ServerMessage {
    public int version = 1;
    public int code;
    public String message;
    public Vector entries;
    public ServerInfo server;
    public int offset;
    public int length;
    public Object[] arguments;
}
