/*
 * Runs a non-blocking NIO loop for one channel. It listens on a random loopback port, accepts a
 * local TCP client and moves bytes between that socket and VirtualDriveManager's USB packet calls.
 * openListener must run before run or closeAllChannels, since it creates the selector they both
 * use. run sends accept, read and write events to the methods below, and a negative read or write
 * result sends the socket to closeChannel. The shared state field tracks whether a client is
 * attached or has left, so that a later client reopens the USB channel.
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

public class ConnectionSelector implements Runnable {

    int channelId;
    Selector selector;
    HashMap sessions;
    int port;
    /**
     * 0 before any client, 1 while one is attached, and 2 after closeChannel has closed it; in
     * state 2 each new accept calls reopenUSB and the state stays 2.
     */
    int state;
    private byte[] receiveBuffer;
    /**
     * Socket reads land here and are copied to receiveBuffer, because writeUSBPacket takes a byte
     * array; both hold 65536 bytes, so each read is forwarded as one chunk.
     */
    private ByteBuffer directBuffer;
    boolean running;

    public ConnectionSelector() {
        channelId = 0;
        sessions = new HashMap();
        port = 0;
        state = 0;
        receiveBuffer = new byte[65536];
        directBuffer = ByteBuffer.allocateDirect(65536);
        running = false;
    }

    /**
     * Clears running so run stops at its next check, then closes every client socket registered
     * with the selector and finally the selector, which also wakes a thread blocked in select.
     * Errors are only printed.
     */
    synchronized void closeAllChannels() {
        running = false;
        try {
            Object[] keys = selector.keys().toArray();
            if (keys != null) {
                for (int i = 0; i < keys.length; i++) {

                    SelectionKey key = (SelectionKey) keys[i];
                    if ((key.channel() instanceof SocketChannel)) {
                        key.channel().close();

                    }
                }
            }
            selector.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int openListener(int channel) {
        channelId = channel;
        try {
            selector = Selector.open();
            ServerSocketChannel ssc = ServerSocketChannel.open();
            ssc.configureBlocking(false);

            ServerSocket ss = ssc.socket();
            InetSocketAddress isa = null;
            boolean b = false;
            do {
                // nextInt(10000) yields 0 to 9999, so the port is 10000 to 19999; a draw of 4321
                // gives 14321.
                port = 10000 + new Random().nextInt(10000);
                try {
                    isa = new InetSocketAddress("127.0.0.1", port);
                    b = true;
                } catch (Exception e) {
                }
            } while (!b);
            ss.bind(isa);
            ssc.register(selector, SelectionKey.OP_ACCEPT);
            return port;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    synchronized void acceptConnection(SelectionKey key) {
        ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
        try {
            SocketChannel sc = ssc.accept();
            sc.socket().setReceiveBufferSize(65536);
            sc.socket().setSendBufferSize(131072);

            sc.configureBlocking(false);

            int ops = SelectionKey.OP_READ | SelectionKey.OP_WRITE;
            sc.register(selector, ops);

            // The first client moves the state from 0 to 1; a client arriving after the previous
            // one left (state 2) reopens the USB channel instead.
            if (state == 2) {
                VirtualDriveManager.getInstance().reopenUSB(channelId);
            } else if (state == 0) {
                state = 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards whatever the socket has to writeUSBPacket. Returns 0 when data was forwarded or
     * none was ready, and -1 after cancelling the key on end of stream or an IOException, which
     * makes run close the channel.
     */
    synchronized int readFromChannel(SelectionKey key) {
        SocketChannel sc = (SocketChannel) key.channel();

        directBuffer.clear();
        try {
            int bytes = sc.read(directBuffer);
            directBuffer.flip();
            if (bytes < 0) {

                key.cancel();
                return -1;
            }
            if (bytes == 0) {
                return 0;
            }

            while (directBuffer.remaining() > 0) {
                int BUF_SIZE = directBuffer.remaining();
                if (BUF_SIZE > receiveBuffer.length) {
                    BUF_SIZE = receiveBuffer.length;
                }
                directBuffer.get(receiveBuffer, 0, BUF_SIZE);

                VirtualDriveManager.getInstance().writeUSBPacket(channelId, receiveBuffer, 0, BUF_SIZE);
            }
            return 0;
        } catch (IOException ie) {
            key.cancel();
        }
        return -1;
    }

    /**
     * Sends one packet from readUSBPacket to the socket. Returns 0 when there is no packet, 1 once
     * it is sent, and -1 after cancelling the key when the count is negative or the write throws.
     */
    synchronized int writeToChannel(SelectionKey key) {
        byte[] buf = new byte[65536];

        long tick = System.currentTimeMillis();
        int count = VirtualDriveManager.getInstance().readUSBPacket(channelId, buf);
        if (count == 0) {
            return 0;
        } else if (count < 0) {
            key.cancel();
            return -1;
        }

        SocketChannel sc = (SocketChannel) key.channel();
        ByteBuffer outBuffer = ByteBuffer.wrap(buf, 0, count);
        count = 0;
        try {
            // A non-blocking write may send only part of the buffer, so it repeats until all count
            // bytes are out.
            while (outBuffer.remaining() > 0) {
                count = sc.write(outBuffer);
            }
            if (count >= 0) {
                return 1;
            }
            key.cancel();
            return -1;
        } catch (IOException ie) {
            key.cancel();
        }
        return -1;
    }

    /**
     * In state 1 closes the socket and sets state 2, so the next client reopens the USB channel;
     * in any other state calls stopUSBVNC for this channel.
     */
    void closeChannel(SocketChannel sc) throws IOException {
        if (state == 1) {
            if (sc != null) {
                sc.close();
            }
            state = 2;
        } else {
            VirtualDriveManager.getInstance().stopUSBVNC(channelId);
        }
    }

    public void run() {
        running = true;

        while (running) {
            // wait for events
            int rc;
            try {
                rc = selector.select();
            } catch (IOException ioe) {
                continue;
            }

            if (rc == 0) {
                continue;
            }

            // get the keys for which we have events
            Set keySet = selector.selectedKeys();
            Iterator iterator = keySet.iterator();

            while (iterator.hasNext()) {
                boolean sleep = true;

                int ret = 0;

                SelectionKey key = (SelectionKey) iterator.next();

                // remove the current key
                iterator.remove();

                SocketChannel sc = null;
                if ((key.channel() instanceof SocketChannel)) {
                    sc = (SocketChannel) key.channel();
                }

                if (!key.isValid()) {
                    key.cancel();
                    continue;
                }
                try {
                    // check if we can accept the connection
                    if (key.isAcceptable()) {
                        // While a client is attached no second one is accepted; the pending
                        // connection stays queued, so the key is selected again after the 500 ms
                        // pause.
                        if (state == 1) {
                            AppUtils.sleepMillis(500L);
                        } else {
                            acceptConnection(key);
                        }
                        sleep = false;
                    } else // check if we have something to read
                     if (key.isReadable()) {
                            ret = readFromChannel(key);
                            sleep = false;
                        }

                    // check if we can write it back
                    if (ret >= 0 && key.isWritable()) {
                        ret = writeToChannel(key);
                        if (ret > 0) {
                            sleep = false;
                        }
                    }

                    // close
                    if (ret < 0) {
                        closeChannel(sc);
                    }

                    // OP_WRITE is ready whenever the send buffer has room, so select returns
                    // almost at once; this pause keeps the loop from spinning when no data moved.
                    if (sleep) {
                        AppUtils.sleepMillis(1L);
                    }
                } catch (Exception e) {
                    // Any other failure closes with a null socket, which in state 1 only moves the
                    // state to 2. The break drops the rest of this key set, and the outer loop
                    // goes on while running is true.
                    e.printStackTrace();
                    try {
                        closeChannel((SocketChannel) null);
                    } catch (IOException ioe) {
                        Logger.getLogger(ConnectionSelector.class.getName()).log(Level.SEVERE, null, ioe);
                    }
                    break;
                }
            }
            keySet.clear();
        }
    }
}
