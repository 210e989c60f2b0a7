package com.jalvoro.javaclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

// the TCP connection the login exchange runs on before the session socket opens
public class StreamConnection {

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    // returns 0, or -1 when the switch can't be reached
    public int connect(String host, int port) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 20000);
            socket.setTcpNoDelay(true);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    // reads what has arrived into buffer from offset; returns the byte count, or -1 when the connection is closed
    public int read(byte[] buffer, int offset) {
        try {
            return in.read(buffer, offset, buffer.length - offset);
        } catch (IOException e) {
            return -1;
        }
    }

    public int write(byte[] data, int offset, int length) {
        try {
            out.write(data, offset, length);
            out.flush();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    public void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        }
    }

    public byte[] getLocalIp() {
        return socket.getLocalAddress().getAddress();
    }

    public byte[] getEncodedLocalIp() {
        return AppUtils.getHardwareAddress(getLocalIp());
    }
}
