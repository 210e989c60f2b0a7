package com.jalvoro.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the switch's answer to the client's
 * device search, written from what DeviceSearcher sends and product/jpeg/ResponseParser parses.
 *
 * The client sends a 6-byte probe (little-endian: 1, 0x5344, the product's server id) by UDP to the
 * switch's port, from the next port up; the switch answers to where the probe came from:
 * <pre>
 *  0  length (2)      the answer's length            2  length (2)    the same (the client reads this one)
 *  4  address (6)     zero here                      10 serial (4)    zero here
 *  14 status (2)      0 = available, else in use     16 name (18)     the switch's name, zero-padded
 *  34 revision (2)                                   36 id (2)        the product id the probe asked for
 *  38 0x5A 0xA5 (big-endian), then tagged records: 2 = description (zero-terminated); 0 ends them
 * </pre>
 * The client lists the switch with this name, the probe's source address, and the description.
 * It answers on the switch's own port number (UDP, loopback), as long as the switch runs.
 */
public class SearchSide implements StandInSwitch.Feature {

    final StandInSwitch sw;
    final DatagramSocket socket;
    final String name;

    public SearchSide(StandInSwitch sw) throws IOException {
        this.sw = sw;
        this.name = "StandIn-" + sw.getLocalPort();
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), sw.getLocalPort()));
        this.socket.setSoTimeout(1000);     // to close with the switch
        Thread t = new Thread("stand-in search") {
            public void run() {
                answer();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    void answer() {
        byte[] buf = new byte[256];
        while (!sw.server.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(probe);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (probe.getLength() != 6 || le16(buf, 0) != 1 || le16(buf, 2) != 0x5344)
                    continue;
                int id = le16(buf, 4);
                byte[] reply = reply(name, id, "stand-in switch");
                socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                sw.record("search: probe for product " + id + " from " + probe.getSocketAddress() + ", answered " + name);
            } catch (IOException e) {
                break;
            }
        }
        socket.close();
    }

    // the answer of a switch called `name`, for the product `id`
    public static byte[] reply(String name, int id, String description) {
        byte[] desc = description.getBytes();
        byte[] r = new byte[38 + 2 + 1 + desc.length + 1 + 1];
        putLe16(r, 0, r.length);
        putLe16(r, 2, r.length);
        byte[] n = name.getBytes();
        System.arraycopy(n, 0, r, 16, Math.min(n.length, 17));
        putLe16(r, 36, id);
        r[38] = 0x5A;
        r[39] = (byte) 0xA5;
        r[40] = 2;
        System.arraycopy(desc, 0, r, 41, desc.length);
        return r;
    }

    static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    static void putLe16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
    }

    public void start(StandInSwitch.Link link) {
        // the search runs beside the sessions, on its own socket
    }

    public boolean handle(StandInSwitch.Link link, int type, byte[] body) {
        return false;
    }
}
