/*
 * Connection settings for one direct session: host, port text, username and secret, plus the
 * PacketWriter set after the handshake.
 */
package com.jalvoro.javaclient;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class ConnectionParams
{
   public String host;
   public String port;
   public String username;
   public String secret;
   long startTime = 0L;
   ArrayList entries;
   SocketChannel channel;
   PacketWriter sender;
}
