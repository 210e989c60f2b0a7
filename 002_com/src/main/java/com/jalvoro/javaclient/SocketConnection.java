/*
 * Opens a TCP connection for a direct session, performs a login exchange, and then keeps the link
 * open on a background thread. connect must be called first. After a successful handshake it
 * stores a PacketWriter in the parameters and starts run, which reads length-prefixed messages and
 * discards their bodies. While the link is idle, each one-second read timeout triggers a ping. A
 * failed ping, a negative length or a read error ends the loop and closes the socket.
 */
package com.jalvoro.javaclient;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketConnection implements Runnable
{
    ConnectionParams params;
    Socket socket;
    private StreamBuffer reader;
    private DataOutputStream writer;
    boolean running;
    String serverResponse = null;

    public boolean connect(ConnectionParams paramsParam)
    {
        try {
            this.params = paramsParam;
            InetSocketAddress socketAddress = new InetSocketAddress(this.params.host, Integer.parseInt(this.params.port));
            this.socket = new Socket();
            // Waits up to 20 seconds for the connection, then turns Nagle's algorithm off so small
            // frames go out at once.
            this.socket.connect(socketAddress, 20000);
            this.socket.setTcpNoDelay(true);
            this.reader = new StreamBuffer(new DataInputStream(new BufferedInputStream(this.socket.getInputStream())));
            this.writer = new DataOutputStream(this.socket.getOutputStream());
            // A failed handshake returns false without setting the sender or starting the reader
            // thread.
            if (!handshake()) {
                return false;
            }

            this.params.sender = new PacketWriter(this.writer);
            this.running = true;
            new Thread(this).start();
            return true;

        }
        catch (IOException ioException)
        {
            Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ioException);
        }
        return false;
    }

    public String getServerResponse()
    {
        return this.serverResponse;
    }

    /**
     * Sends a 4-byte command code followed by the raw username bytes, with no length field, then
     * reads a length-prefixed reply. The buffer is at least 1024 bytes, and a reply length below
     * zero or above the buffer size is refused.
     */
    private boolean handshake() {
        try {
            byte[] usernameBytes = this.params.username.getBytes();
            byte[] buffer = new byte[Math.max(1024, 4 + usernameBytes.length)];
            int offset = 0;
            ThreadUtil.writeInt32BE(buffer, offset, ClientListener.authCommand);
            offset += 4;
            System.arraycopy(usernameBytes, 0, buffer, offset, usernameBytes.length);

            offset += usernameBytes.length;
            this.writer.write(buffer, 0, offset);
            this.reader.read(buffer, 0, 4);
            int responseLength = ThreadUtil.readInt32BE(buffer, 0);
            if (responseLength < 0 || responseLength > buffer.length) {
                return false;
            }

            this.reader.read(buffer, 0, responseLength);
            this.serverResponse = new String(buffer, 0, responseLength);
            System.out.println("Server return data:" + this.serverResponse);

            // When the first reply line is "result=1" and another line follows, only the second
            // line is kept as the session data; otherwise the whole reply stays.
            String[] responseLines = this.serverResponse.split("\n");
            if (responseLines[0].equals("result=1") && responseLines.length > 1) {
                this.serverResponse = responseLines[1];
                System.out.println("Session data:" + this.serverResponse);
            }
            return true;
        }
        catch (IOException ioException)
        {
            Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ioException);
        }
        return false;
    }

    public void run() {
        byte[] buffer = new byte[10240];

        while (this.running == true) {
            try {
                // The header read times out after one second so that idle periods can send pings.
                // The body is then read with no timeout, in chunks of at most 10240 bytes, and
                // discarded.
                this.socket.setSoTimeout(1000);
                this.reader.read(buffer, 0, 4);
                int messageLength = ThreadUtil.readInt32BE(buffer, 0);
                if (messageLength < 0) {
                    break;
                }

                this.socket.setSoTimeout(0);
                int remaining = messageLength;
                while (remaining > 0) {
                    int chunk = Math.min(remaining, buffer.length);
                    this.reader.read(buffer, 0, chunk);
                    remaining -= chunk;
                }
                continue;
            } catch (SocketTimeoutException e) {
                // keep the connection alive while idle
                if (this.params.sender.sendPing())
                    continue;
            } catch (IOException ioException) {
            }
            // The loop ends here after a failed ping or any other read error.
            break;
        }
        // The socket is closed once the loop ends for any reason.
        if (this.socket != null)
            try {
                this.socket.close();
            } catch (IOException ioException) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ioException);
            }
    }
}
