package com.jalvoro.stub;

import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.KeyCodeTable;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the switch's OSD (on-screen display),
 * drawn on the client's NOSD layer. Written from what the client's KNProductImp.bufferText/parseMessage
 * parse (message type 5) and what its NoSdLayer (class comment: the drawing requests) and NetDisk send
 * back.
 *
 * A type 5 message carries OSD packets: length (2, big-endian: the bytes after it), id, type, channel,
 * sub-type, options, version, then the request's fields (2-byte words, 4-byte numbers): 1 open (x, y,
 * width, height; sub-type 0 = a screen in place of the video), 2 close, 4 colour (style 0 foreground,
 * red, green, blue), 5 fill (x, y, width, height), 6 edit (code (4), length (4), text), 16 field (x, y,
 * size, style), 22 text (x, y, width, height, style = font size, format, length (4), text), 24 show.
 * The client answers each packet (message type 1: 0, 10, id, 12, result (2), 0, 0, result (4)); the switch
 * prints the answers that are not 0.
 *
 * The OSD lists the ports (PortSide), the port shown marked. It opens on the client's OSD port button
 * (PortSide) or {@link #open}. While it is open, a left click on a port's line switches to that port and
 * closes the OSD; Esc closes it; F2 asks for a new name of the marked port (the edit request), and the
 * text the user enters comes back over the control channel (message type 13: length (2), 0x2D, code (2),
 * text): the port gets that name and the OSD is drawn again. The mouse and key messages are only looked
 * at here: the rest of the switch still takes them.
 */
public class OsdSide implements StandInSwitch.Feature {

    static final int WIDTH = 640;
    static final int HEIGHT = 480;
    static final int TOP = 80;
    static final int LINE = 40;
    static final int EDIT_CODE = 0x100;

    final StandInSwitch sw;
    final byte[] escape;
    final byte[] rename;
    StandInSwitch.Link link;
    boolean shown;
    int x;
    int y;
    int buttons;
    int nextId;

    public OsdSide(StandInSwitch sw) {
        this.sw = sw;
        KeyCodeTable table = new KeyCodeTable();
        byte[] buf = new byte[8];
        escape = Arrays.copyOf(buf, table.keyDown(KeyEvent.VK_ESCAPE, 0, buf));
        buf = new byte[8];
        rename = Arrays.copyOf(buf, table.keyDown(KeyEvent.VK_F2, 0, buf));
    }

    // the OSD of a running stand-in
    public static OsdSide of(StandInSwitch sw) {
        return sw.feature(OsdSide.class);
    }

    public synchronized void start(StandInSwitch.Link link) {
        this.link = link;
        shown = false;
        buttons = 0;
    }

    public synchronized boolean isShown() {
        return shown;
    }

    /** draws the OSD: the list of ports */
    public synchronized void open() throws IOException {
        PortSide ports = PortSide.of(sw);
        Packets p = new Packets();
        p.add(1, 0, words(0, 0, WIDTH, HEIGHT));
        p.add(4, 0, new byte[] { 0, 0, 0, (byte) 128 });
        p.add(5, 0, words(0, 0, WIDTH, HEIGHT));
        p.add(4, 0, new byte[] { 0, (byte) 255, (byte) 255, (byte) 255 });
        p.add(22, 0, text(40, 24, 560, 36, 24, "OSD  -  " + sw.user));
        for (int i = 0; i < ports.getCount(); i++) {
            if (i == ports.getCurrent()) {
                p.add(4, 0, new byte[] { 0, 0, (byte) 128, (byte) 255 });
                p.add(5, 0, words(40, TOP + LINE * i, 560, LINE - 8));
                p.add(4, 0, new byte[] { 0, (byte) 255, (byte) 255, (byte) 255 });
            }
            p.add(22, 0, text(52, TOP + LINE * i + 4, 540, LINE - 12, 20, String.format("%02d   %s", i + 1, ports.getName(i))));
        }
        p.add(22, 0, text(40, HEIGHT - 48, 560, 24, 14, "Click a port to switch to it, F2 renames, Esc leaves"));
        p.add(24, 0, new byte[0]);
        p.send();
        shown = true;
        sw.record("osd shown");
    }

    /** closes the OSD */
    public synchronized void close() throws IOException {
        Packets p = new Packets();
        p.add(2, 0, new byte[0]);
        p.send();
        shown = false;
        sw.record("osd closed");
    }

    public boolean handle(StandInSwitch.Link link, int type, byte[] body) throws IOException {
        if (type == 1 && body.length >= 12 && body[1] == 10 && body[3] == 12) {
            int result = StandInSwitch.beInt(body, 8);
            if (result != 0)
                sw.record("osd answer to packet " + (body[2] & 0xFF) + ": " + result);
            return true;
        }
        if (type == 5)
            mouse(body);
        if (type == 4 && body.length >= 4 && (body[0] & 0xFF) == 0xAA && body[1] == 0x55)
            keys(Arrays.copyOfRange(body, 4, body.length));
        if (type == 13 && body.length >= 5 && body[2] == 0x2D)
            return answer(body);
        return false;
    }

    // positions (0x55/0x56 entries) and button changes (a lone PS/2-like entry)
    synchronized void mouse(byte[] body) throws IOException {
        int off = 0;
        int len = body.length;
        if (len >= 4 && (body[0] & 0xFF) == 0xAB && body[1] == 0x55) {
            off = 4;
            len = Math.min((body[2] & 0xFF) | (body[3] & 0xFF) << 8, body.length - 4);
        }
        int end = off + len / 4 * 4;
        for (int i = off; i < end; i += 4) {
            int b0 = body[i] & 0xFF;
            if (b0 == 0x55 || b0 == 0x56 && i == off) {
                x = (body[i + 1] & 0xFF) | (body[i + 2] & 0x0F) << 8;
                y = (body[i + 2] & 0xF0) >> 4 | (body[i + 3] & 0xFF) << 4;
            }
        }
        if (len == 4 && (body[off] & 0x08) != 0 && (body[off] & 0xC0) == 0
                && body[off + 1] == 0 && body[off + 2] == 0 && (body[off + 3] & 0x0F) == 0) {
            int now = body[off] & 0x07;
            boolean leftPressed = (now & 1) != 0 && (buttons & 1) == 0;
            buttons = now;
            if (leftPressed && shown)
                click();
        }
    }

    void click() throws IOException {
        PortSide ports = PortSide.of(sw);
        int line = (y - TOP) / LINE;
        if (x < 40 || x >= 600 || y < TOP || line >= ports.getCount()) {
            sw.record("osd click " + x + "," + y);
            return;
        }
        sw.record("osd click " + x + "," + y + ": port " + (line + 1));
        close();
        ports.select(line);
    }

    synchronized void keys(byte[] codes) throws IOException {
        if (!shown)
            return;
        if (contains(codes, escape)) {
            sw.record("osd key esc");
            close();
        } else if (contains(codes, rename)) {
            PortSide ports = PortSide.of(sw);
            int port = ports.getCurrent();
            sw.record("osd key f2: rename port " + (port + 1));
            byte[] name = AppUtils.encodeString(ports.getName(port));
            Packets p = new Packets();
            p.add(16, 0, words(52, TOP + LINE * port + 4, 16, 0));
            // the edit request goes first in a message of its own: the client checks its text's length
            // against the remaining bytes less the request's offset in the message (parseMessage)
            p.send();
            byte[] edit = new byte[8 + name.length];
            StandInSwitch.putBe(edit, 0, EDIT_CODE + port);
            StandInSwitch.putBe(edit, 4, name.length);
            System.arraycopy(name, 0, edit, 8, name.length);
            p.add(6, 0, edit);
            p.send();
        }
    }

    // the text field's answer (NetDisk.onFrame): the port's new name
    synchronized boolean answer(byte[] body) throws IOException {
        int len = (body[0] & 0xFF) << 8 | body[1] & 0xFF;
        int code = (body[3] & 0xFF) << 8 | body[4] & 0xFF;
        PortSide ports = PortSide.of(sw);
        int port = code - EDIT_CODE;
        if (port < 0 || port >= ports.getCount())
            return false;
        String name = AppUtils.decodeStringTrimmed(body, 5, Math.min(len - 3, body.length - 5));
        sw.record("osd field answer " + code + ": " + name);
        ports.setName(port, name);
        if (shown)
            open();
        return true;
    }

    static boolean contains(byte[] codes, byte[] code) {
        for (int i = 0; code.length > 0 && i + code.length <= codes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(codes, i, i + code.length), code))
                return true;
        }
        return false;
    }

    static byte[] words(int... values) {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++)
            PortSide.put(b, i * 2, values[i]);
        return b;
    }

    // the fields of a text request: x, y, width, height, style (font size), format, length, text
    static byte[] text(int x, int y, int width, int height, int size, String s) {
        byte[] t = AppUtils.encodeString(s);
        byte[] b = new byte[16 + t.length];
        System.arraycopy(words(x, y, width, height, size, 0), 0, b, 0, 12);
        StandInSwitch.putBe(b, 12, t.length);
        System.arraycopy(t, 0, b, 16, t.length);
        return b;
    }

    // OSD packets gathered into type 5 messages
    class Packets {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void add(int type, int subType, byte[] fields) throws IOException {
            if (out.size() + 8 + fields.length > 1900)
                send();
            int len = 6 + fields.length;
            out.write(len >> 8);
            out.write(len);
            out.write(nextId++ & 0xFF);
            out.write(type);
            out.write(0);
            out.write(subType);
            out.write(0);
            out.write(0);
            out.write(fields);
        }

        void send() throws IOException {
            if (out.size() == 0)
                return;
            // unciphered: a deciphered message keeps its padding, and an odd number of pad bytes would
            // be left over in the client's OSD buffer (bufferText skips only pairs of zero bytes)
            byte[] packets = out.toByteArray();
            byte[] msg = new byte[2 + packets.length];
            msg[0] = (byte) packets.length;
            msg[1] = (byte) (0x50 | packets.length >> 8 & 7);
            System.arraycopy(packets, 0, msg, 2, packets.length);
            link.send(msg);
            out.reset();
        }
    }
}
