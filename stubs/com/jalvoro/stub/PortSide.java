package com.jalvoro.stub;

import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.Rc4Cipher;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the switch's computer ports, each with a
 * test screen of its own (StandInSwitch.testScreen(w, h, port)), the port buttons and the panel array.
 * Written from what the client's KNProductImp (sendTransportButton, handleTvWall, handleRawData) and
 * TvWallController send and parse (see also /tmp/w/notes-tvwall.md).
 *
 * <ul>
 * <li>At the session's start the switch lists its options (message type 0, command 4, sub-type 16:
 * length, then id/value pairs up to id 0): 15 = the number of ports, 18 = the port buttons (first,
 * previous, next, last), 19 = scan, 20 = panel array, 22 = open the OSD.</li>
 * <li>A port button comes as message type 0, command 11, type 0x8080, the packet enciphered by the
 * client's packet queue (RC4 with the queue key of the login status, then the session's AES): [4, 0x50,
 * 5, code, 0, 0]; code 2 first, 3 previous, 5 next, 6 last port: the switch shows that port's screen;
 * 4 scan and 10 panel array: the switch starts the panel array (interactive, resp. interactive and in
 * panel array mode); 7 OSD: the switch opens its OSD (OsdSide).</li>
 * <li>The panel array (message type 0, command 2, sub-type, then 2-byte words; client to switch with the
 * first byte = length + 2): the switch sends 8 (4 words, flags: 1 interactive, 2 panel array mode); the
 * client sends 0 (start), the switch answers 6 (running). The client asks for a port's picture with 2
 * (source x, y, w, h, channel, width, height): channel 0xFFFF = from the first port again, 0 = the next
 * port, n = n ports ahead, 0x8000 | n = n ports back; the switch sends 3 (the port's result: sub ports 1-4,
 * port, index, status (1 on, 2 powered, access 0 = full), width, height of its screen, 1, the picture's
 * width and height, label length, label), the picture (the port's screen scaled to width x height, as
 * video) and 4 (that port done). 5 (sub ports 1, 2, 4, 0, port) opens a port, 1 ends the panel array:
 * the switch sends 7 (ended) and the screen of the port shown.</li>
 * <li>A port may show a text screen ({@link #setText}; for runs by hand the system property
 * {@code standin.textport=N} gives port N a BIOS-like one): the switch sends the video status with the
 * size 80 x 24, then the 24 lines (message type 0, command 8: row (2), 80 characters, 80 attributes), and
 * answers the client's video start with the lines again.</li>
 * </ul>
 */
public class PortSide implements StandInSwitch.Feature {

    static final int OPTIONS = 16;

    final StandInSwitch sw;
    int count = 4;
    String[] names;
    int current;
    StandInSwitch.Link link;
    Rc4Cipher queue;            // the client's packet queue, as the switch reads it
    boolean wall;
    int next;                   // the next port the panel array gets
    int sent;                   // pictures sent since the array started
    final Map<Integer, String[]> texts = new HashMap<Integer, String[]>();   // ports in text mode

    public PortSide(StandInSwitch sw) {
        this.sw = sw;
        setPortCount(count);
        String textPort = System.getProperty("standin.textport");
        if (textPort != null)
            setText(Integer.parseInt(textPort) - 1, new String[] { " Stand-in BIOS Setup Utility", "",
                    "  System Time        [12:00:00]", "  System Date        [Mon 01/01/2024]", "",
                    "  Boot Device        [Hard Disk]", "  Keyboard NumLock   [On]", "",
                    "  F10: Save and Exit    Esc: Exit" });
    }

    // the ports of a running stand-in
    public static PortSide of(StandInSwitch sw) {
        return sw.feature(PortSide.class);
    }

    /** the number of ports (before the session starts): named "PC1", "PC2", ... */
    public synchronized void setPortCount(int n) {
        count = n;
        names = new String[n];
        for (int i = 0; i < n; i++)
            names[i] = "PC" + (i + 1);
    }

    public synchronized String getName(int port) {
        return names[port];
    }

    public synchronized void setName(int port, String name) {
        names[port] = name;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized int getCurrent() {
        return current;
    }

    public synchronized boolean isWall() {
        return wall;
    }

    /** the computer on this port shows a text screen (up to 24 lines of up to 80 characters); null: graphics */
    public synchronized void setText(int port, String[] lines) {
        if (lines == null)
            texts.remove(port);
        else
            texts.put(port, lines);
    }

    synchronized String[] getText(int port) {
        return texts.get(port);
    }

    public synchronized void start(StandInSwitch.Link link) throws IOException {
        this.link = link;
        current = 0;
        wall = false;
        queue = new Rc4Cipher();
        try {
            queue.setKey(sw.queueKey);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        byte[] options = { 15, (byte) count, 18, 1, 19, 1, 20, 1, 22, 1, 0, 0 };
        byte[] body = new byte[6 + options.length];
        body[1] = 4;
        body[3] = OPTIONS;
        body[5] = (byte) options.length;
        System.arraycopy(options, 0, body, 6, options.length);
        link.sendSealed(0, body);
    }

    public boolean handle(StandInSwitch.Link link, int type, byte[] body) throws IOException {
        if (type == 6 && body.length > 0 && body[0] == 'V' && isWall()) {
            // in the panel array the pictures go by its requests, not as the screen
            sw.record("video start in the panel array");
            return true;
        }
        if (type == 6 && body.length > 0 && body[0] == 'V' && getText(getCurrent()) != null) {
            // a text screen has no picture: its lines again
            sw.record("video start in text mode");
            sendText(getText(getCurrent()));
            return true;
        }
        if (type != 0 || body.length < 4 || body[0] != 0)
            return false;
        if (body[1] == 11 && (body[2] & 0xFF) == 0x80 && (body[3] & 0xFF) == 0x80) {
            byte[] packet = openQueued(link, Arrays.copyOfRange(body, 4, body.length));
            if (packet != null && packet.length >= 4 && packet[1] == 0x50 && packet[2] == 5)
                button(packet[3] & 0xFF);
            return true;
        }
        if (body[1] == 2 && body.length >= 4) {
            wallCommand(body);
            return true;
        }
        return false;
    }

    // the session's AES, then the queue's RC4 (KNProductImp.sendTransportButton, PacketQueue.encode)
    synchronized byte[] openQueued(StandInSwitch.Link link, byte[] sealed) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, link.keys.aes);
            byte[] plain = c.doFinal(sealed);
            byte[] packet = new byte[plain.length];
            queue.process(plain, 0, plain.length, packet, 0);
            return packet;
        } catch (GeneralSecurityException e) {
            sw.record("port button unreadable: " + e.getMessage());
            return null;
        }
    }

    void button(int code) throws IOException {
        switch (code) {
            case 2:
                sw.record("port button first");
                select(0);
                break;
            case 3:
                sw.record("port button previous");
                select((getCurrent() + getCount() - 1) % getCount());
                break;
            case 5:
                sw.record("port button next");
                select((getCurrent() + 1) % getCount());
                break;
            case 6:
                sw.record("port button last");
                select(getCount() - 1);
                break;
            case 4:
                sw.record("port button scan");
                startWall(1);
                break;
            case 10:
                sw.record("port button panel array");
                startWall(3);
                break;
            case 7:
                sw.record("port button osd");
                OsdSide.of(sw).open();
                break;
            default:
                sw.record("port button " + code);
        }
    }

    /** shows port `port`: its screen, at the size of the screen shown */
    public void select(int port) throws IOException {
        synchronized (this) {
            current = port;
        }
        String[] text = getText(port);
        synchronized (sw) {
            sw.screen = StandInSwitch.testScreen(sw.screen.getWidth(), sw.screen.getHeight(), port);
            sw.record("port " + (port + 1) + " " + getName(port) + (text != null ? " (text mode)" : ""));
            if (text != null)
                sendText(text);
            else
                sw.sendScreen(link);
        }
    }

    // a text screen: the video status with 80 x 24 (ViewerController's text mode), then the lines as
    // message type 0, command 8: row (2), 80 characters, 80 attributes (0x80 inverse; TerminalRenderer)
    void sendText(String[] lines) throws IOException {
        synchronized (sw) {
            link.send(new ScreenEncoder(sw.codec).status(80, 24));
            for (int row = 0; row < 24; row++) {
                byte[] body = new byte[4 + 160];
                body[1] = 8;
                body[3] = (byte) row;
                Arrays.fill(body, 4, 84, (byte) ' ');
                String line = row < lines.length ? lines[row] : "";
                byte[] chars = line.getBytes("ISO-8859-1");
                System.arraycopy(chars, 0, body, 4, Math.min(80, chars.length));
                if (row == 0)
                    Arrays.fill(body, 84, 164, (byte) 0x80);
                link.sendSealed(0, body);
            }
        }
    }

    // ---- the panel array ----------------------------------------------------------------------

    /** starts the panel array; flags: 1 interactive, 2 panel array mode */
    public synchronized void startWall(int flags) throws IOException {
        sendWall(8, new int[] { 0, 0, 0, 0, flags });
    }

    void wallCommand(byte[] body) throws IOException {
        int sub = word(body, 2);
        if (sub == 0) {
            synchronized (this) {
                wall = true;
                next = 0;
                sent = 0;
            }
            sw.record("panel array started");
            sendWall(6, new int[] { 0, 0, 0, 0 });
        } else if (sub == 2 && body.length >= 18) {
            int channel = word(body, 12);
            int width = word(body, 14);
            int height = word(body, 16);
            sendPicture(channel, width, height);
        } else if (sub == 5 && body.length >= 14) {
            int port = word(body, 12);
            sw.record("panel array open port " + (port + 1));
            if (isWall())
                endWall();
            select(port);
        } else if (sub == 1) {
            sw.record("panel array exit");
            if (isWall()) {
                endWall();
                sw.sendScreen(link);
            }
        } else {
            sw.record("panel array command " + sub);
        }
    }

    void endWall() throws IOException {
        synchronized (this) {
            wall = false;
        }
        sendWall(7, new int[] { 0, 0, 0, 0 });
    }

    // one port's result, picture and end, for a request with this channel
    void sendPicture(int channel, int width, int height) throws IOException {
        int port;
        int index;
        String label;
        synchronized (this) {
            if (!wall)
                return;
            if (channel == 0xFFFF) {
                next = 0;
            } else if ((channel & 0x8000) != 0) {
                next = ((next - (channel & 0x7FFF)) % count + count) % count;
            } else {
                next = (next + channel) % count;
            }
            port = next;
            next = (next + 1) % count;
            index = sent++;
            label = names[port];
        }
        int w = Math.max(16, width);
        int h = Math.max(16, height);
        sw.record("panel array picture: port " + (port + 1) + ", " + w + "x" + h + ", channel " + channel);
        byte[] labelBytes = AppUtils.encodeString(label);
        String[] text = getText(port);
        int screenWidth = text != null ? 80 : sw.screen.getWidth();
        int screenHeight = text != null ? 24 : sw.screen.getHeight();
        int[] result = { 0, 0, 0, 0, port, index, 0x3, screenWidth, screenHeight, 1, w, h, labelBytes.length };
        byte[] words = new byte[result.length * 2 + labelBytes.length];
        for (int i = 0; i < result.length; i++)
            put(words, i * 2, result[i]);
        System.arraycopy(labelBytes, 0, words, result.length * 2, labelBytes.length);
        synchronized (sw) {
            sendWall(3, words);
            BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            if (text != null) {
                // the text screen, drawn small
                g.setColor(java.awt.Color.LIGHT_GRAY);
                g.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, Math.max(6, h / 26)));
                for (int row = 0; row < text.length && row < 24; row++)
                    g.drawString(text[row], 2, (row + 1) * h / 25);
            } else {
                g.drawImage(StandInSwitch.testScreen(screenWidth, screenHeight, port), 0, 0, w, h, null);
            }
            g.dispose();
            List<byte[]> messages = new ScreenEncoder(sw.codec).encode(picture);
            for (byte[] msg : messages)
                link.send(msg);
            sendWall(4, new int[] { 0, 0, 0, 0, port });
        }
    }

    void sendWall(int sub, int[] values) throws IOException {
        byte[] words = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++)
            put(words, i * 2, values[i]);
        sendWall(sub, words);
    }

    // type 0, command 2, sub-type, fields
    void sendWall(int sub, byte[] fields) throws IOException {
        byte[] body = new byte[4 + fields.length];
        body[1] = 2;
        put(body, 2, sub);
        System.arraycopy(fields, 0, body, 4, fields.length);
        link.sendSealed(0, body);
    }

    static int word(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    static void put(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }
}
