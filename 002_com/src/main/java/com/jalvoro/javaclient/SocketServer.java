/*
 * Runs a single-threaded NIO loop that listens on a random loopback port and moves bytes between
 * accepted local connections and DeviceManager for one channel id. openListener must run first to
 * create the selector and the listening socket; run then loops until shutdown clears running.
 * Readable sockets pass their data to DeviceManager.onDataReceived, and writable sockets are
 * filled from DeviceManager.readOutgoing. state is 0 before any connection, 1 while the first is
 * open, and 2 after it has closed. In state 2, later connections and disconnects are reported to
 * DeviceManager.
 */
package com.jalvoro.javaclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketServer implements Runnable
{

    /**
     * Channel id passed with every DeviceManager call; set by openListener.
     */
    int channelId;
    Selector selector;
    HashMap channelMap;
    int port;
    int state;
    /**
     * Heap array each read is copied into before it goes to DeviceManager; reads are split into
     * pieces of this size.
     */
    private byte readBuffer[];
    /**
     * Direct buffer the socket reads into; its 65536-byte capacity caps how much one readFrom call
     * takes.
     */
    private ByteBuffer inputBuffer;
    boolean running;

    public SocketServer()
    {
        channelId = 0;
        channelMap = new HashMap();
        port = 0;
        state = 0;
        readBuffer = new byte[65536];
        inputBuffer = ByteBuffer.allocateDirect(65536);
        running = false;
    }

    /**
     * Closes every accepted client channel and then the selector. Closing the selector wakes a run
     * loop blocked in select, so it can see that running is cleared. Failures are printed, not
     * thrown.
     */
    synchronized void shutdown()
    {
        running = false;
        try
        {
            Object aobj[] = selector.keys().toArray();
            if(aobj != null)
            {
                for(int i = 0; i < aobj.length; i++)
                {
                    SelectionKey selectionkey = (SelectionKey)aobj[i];
                    if(selectionkey.channel() instanceof SocketChannel)
                        ((SocketChannel)selectionkey.channel()).close();
                }

            }
            selector.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    int openListener(int i)  {
        channelId = i;
        try  {
            selector = Selector.open();
            ServerSocketChannel serversocketchannel = ServerSocketChannel.open();
            serversocketchannel.configureBlocking(false);
            ServerSocket serversocket = serversocketchannel.socket();
            do {
                InetSocketAddress inetsocketaddress;
                // pick a random loopback port in the range 10000-19999
                for (;;) {
                    // nextInt(10000) gives 0 to 9999, so the port falls in 10000 to 19999; for
                    // example 4321 gives port 14321.
                    port = 10000 + (new Random()).nextInt(10000);
                    inetsocketaddress = null;
                    try {
                        inetsocketaddress = new InetSocketAddress("127.0.0.1", port);
                        break;
                    } catch(Exception exception1) {
                    }

                }
                serversocket.bind(inetsocketaddress);
                serversocketchannel.register(selector, 16);
                break;
            } while(true);
        } catch(Exception exception)  {
            exception.printStackTrace();
            return -1;
        }
        return port;
    }

    /**
     * Accepts the pending client, sets a 64 KiB receive buffer and a 128 KiB send buffer, and
     * registers it non-blocking for read and write (5 is OP_READ or OP_WRITE). The first client
     * moves state from 0 to 1. In state 2 a new client is reported to DeviceManager.onReconnect,
     * and state stays 2.
     */
    synchronized void acceptConnection(SelectionKey selectionkey)  {
        ServerSocketChannel serversocketchannel = (ServerSocketChannel)selectionkey.channel();
        try {
            SocketChannel socketchannel = serversocketchannel.accept();
            socketchannel.socket().setReceiveBufferSize(0x10000);
            socketchannel.socket().setSendBufferSize(0x20000);
            socketchannel.configureBlocking(false);
            socketchannel.register(selector, 5);
            if(state == 2)
                DeviceManager.getInstance().onReconnect(channelId);
            else
            if(state == 0)
                state = 1;
        } catch(IOException ioexception)  {
            ioexception.printStackTrace();
        }
    }

    /**
     * Cancels the key and returns -1 on end of stream or an I/O error, otherwise returns 0. The
     * bytes read go to DeviceManager.onDataReceived in chunks no longer than readBuffer; with both
     * buffers at 65536 bytes, one read is passed on in a single call. readBuffer is reused by the
     * next read, so the receiver sees those bytes only during the call.
     */
    synchronized int readFrom(SelectionKey selectionkey)  {
        SocketChannel socketchannel = (SocketChannel)selectionkey.channel();
        inputBuffer.clear();
        int i;
        try {
            i = socketchannel.read(inputBuffer);
            // flip turns the filled region into the readable region, so remaining() is the byte
            // count just read.
            inputBuffer.flip();
            if(i < 0) {
                selectionkey.cancel();
                return -1;
            }
            if(i == 0)
                return 0;
            do {
                if(inputBuffer.remaining() <= 0)
                    break;
                int j = inputBuffer.remaining();
                if(j > readBuffer.length)
                    j = readBuffer.length;
                inputBuffer.get(readBuffer, 0, j);
                DeviceManager.getInstance().onDataReceived(channelId, readBuffer, 0, j);
            }
            while(true);

        } catch(IOException ioexception) {
            selectionkey.cancel();
            return -1;
        }
        return 0;
    }

    /**
     * Pulls up to 65536 outgoing bytes from DeviceManager.readOutgoing into a fresh array. A count
     * of 0 means nothing to send and returns 0; a negative count cancels the key and returns -1.
     * Otherwise the whole chunk is written and 1 is returned, and an I/O error cancels the key and
     * returns -1.
     */
    synchronized int writeTo(SelectionKey selectionkey)  {
        byte abyte0[] = new byte[65536];
        System.currentTimeMillis();
        int i = DeviceManager.getInstance().readOutgoing(channelId, abyte0);
        if(i == 0)
            return 0;
        if(i < 0) {
            selectionkey.cancel();
            return -1;
        }
        SocketChannel socketchannel = (SocketChannel)selectionkey.channel();
        ByteBuffer bytebuffer = ByteBuffer.wrap(abyte0, 0, i);
        try {
            // The channel is non-blocking, so one write may send only part of the chunk or none of
            // it. This loop repeats until all of it is sent, spinning while the socket buffer is
            // full.
            do {
                if(bytebuffer.remaining() <= 0)
                    break;
                i = socketchannel.write(bytebuffer);
            } while(true);
        } catch(IOException ioexception)  {
            selectionkey.cancel();
            return -1;
        }
        if(i < 0) {
            selectionkey.cancel();
            return -1;
        }
        return 1;
    }

    /**
     * While the first client is connected (state 1), its channel is closed if given, and state
     * becomes 2 so the next accept counts as a reconnect. In any other state the loss is reported
     * to DeviceManager.onDisconnect, and the channel is not closed here.
     */
    void handleDisconnect(SocketChannel socketchannel) throws IOException  {
        if(state == 1) {
            if(socketchannel != null)
                socketchannel.close();
            state = 2;
        } else {
            DeviceManager.getInstance().onDisconnect(channelId);
        }
    }

    public void run()     {
        running = true;
        while (running)   {
            boolean flag = false;
            int i;
            try  {
                i = 0;
                // Blocks until a key is ready; a zero count or an I/O error just loops again while
                // running is set.
                int k = selector.select();
                if(k == 0) {
                    continue;
                }
            } catch(IOException ioexception)  { continue; }

            Set set = selector.selectedKeys();
            Iterator iterator = set.iterator();
            while(iterator.hasNext())
            {
               i = 0;
               SelectionKey selectionkey = (SelectionKey)iterator.next();
               // The selector never removes handled keys from the selected set itself, so each one
               // is removed here before it is processed.
               iterator.remove();
               SocketChannel socketchannel = null;
                if(selectionkey.channel() instanceof SocketChannel)
                    socketchannel = (SocketChannel)selectionkey.channel();
                if(!selectionkey.isValid())
                {
                    selectionkey.cancel();
                    continue;
                }
                try   {
                    // The flag marks an idle pass. It stays true only when the key was neither
                    // accepted nor read and nothing was written, and then the loop sleeps 1 ms.
                    // Accepted sockets are registered for write and are almost always writable, so
                    // this sleep keeps the loop from spinning when there is nothing to send.
                    flag = true;
                    if(selectionkey.isAcceptable())
                    {
                        // While the first client is still connected, a second connection is not
                        // accepted. The loop sleeps 500 ms and the connection stays pending, so
                        // the key is reported ready again.
                        if(state == 1) {
                            ClientUtils.sleep(500L);
                        } else {
                            acceptConnection(selectionkey);
                        }
                        flag = false;
                    } else  if(selectionkey.isReadable())  {
                        i = readFrom(selectionkey);
                        flag = false;
                    }
                    // A read that ended the connection (-1) skips writing; after a successful read
                    // a write is still tried.
                    if(i >= 0)
                    {
                        if(selectionkey.isWritable())
                        {
                            i = writeTo(selectionkey);
                            if(i > 0)
                                flag = false;
                        }
                    }
                    // -1 from either read or write means the connection is gone or failed.
                    if(i < 0)
                        handleDisconnect(socketchannel);
                    if(flag)
                        ClientUtils.sleep(1L);
                    continue;
                }
                catch(Exception exception) {
                    // Any other exception is printed and handled as a disconnect without a
                    // channel. The break leaves the remaining selected keys unprocessed, and
                    // set.clear below drops them until a later select reports them again.
                    exception.printStackTrace();
                    try {
                        handleDisconnect((SocketChannel)null);
                    } catch (IOException ex) {
                        Logger.getLogger(SocketServer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                break;
            }
            set.clear();
        }
    }
}
