package com.jalvoro.stub;

import com.jalvoro.javaclient.KeyMapTable;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the switch's system macros, kept on the
 * switch and handed to the client over the control channel (packets of type 13). Written from what the
 * client's product/jpeg/NetDisk sends and KNProductImp.handleControlMessage parses (see NetDisk's class
 * comment).
 *
 * A control message: length (2 bytes, big-endian, the bytes after it), type (1 byte), fields; one message
 * a type 13 packet here. At the session's start the switch opens the channel (0xA0 auth, sub 1): the
 * client sends control messages only while it is open. When the client asks for the system macro list
 * (0xA2 mode, ch 0, mode 2), the switch sends the list on a channel of its own: 0xA7 open (ch, length(2),
 * kind 2), 0x29 named (ch, permissions, name (64, zero-padded), the first data), 0x2D payload (ch, data)
 * while more is left, 0x36 close (ch); the client then reads it (HotkeyManager.configure).
 * The list: count(4), per macro: name length(4), name, key bytes(4), the keys (4 bytes each: bit 15
 * set = release, bits 0-14 = KeyMapTable id).
 */
public class MacroSide implements StandInSwitch.Feature {

    static final int TYPE = 13;
    static final byte AUTH = -96;
    static final byte MODE = -94;
    static final byte OPEN = -89;
    static final byte NAMED = 41;
    static final byte PAYLOAD = 45;
    static final byte CLOSE = 54;
    static final int KIND_SYSTEM_MACROS = 2;
    static final int CHUNK = 48;        // data bytes a message

    final StandInSwitch sw;
    final List<String> names = new ArrayList<String>();
    final List<int[]> keys = new ArrayList<int[]>();   // per macro: key words (KeyMapTable id, | 0x8000 = release)
    int nextChannel = 0x101;

    public MacroSide(StandInSwitch sw) {
        this.sw = sw;
        // the switch's own list: one macro pressing and releasing Ctrl+Alt+Del
        addSystemMacro("CtrlAltDel", new int[] { KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_DELETE });
    }

    // a macro that presses the keys in order and releases them in the opposite order
    public synchronized void addSystemMacro(String name, int[] keyCodes) {
        int[] words = new int[keyCodes.length * 2];
        for (int i = 0; i < keyCodes.length; i++) {
            int id = KeyMapTable.mapCodeToId(keyCodes[i]);
            words[i] = id;
            words[words.length - 1 - i] = id | 0x8000;
        }
        names.add(name);
        keys.add(words);
    }

    public void start(StandInSwitch.Link link) throws IOException {
        send(link, AUTH, new byte[] { 1 });
    }

    public boolean handle(StandInSwitch.Link link, int type, byte[] body) throws IOException {
        if (type != TYPE || body.length < 3)
            return false;
        int len = (body[0] & 0xFF) << 8 | body[1] & 0xFF;
        if (body[2] == MODE && len >= 4) {
            int mode = body[5] & 0xFF;
            sw.record("macro mode " + mode);
            if (mode == 2)
                sendSystemMacros(link);
            return true;
        }
        return false;
    }

    synchronized void sendSystemMacros(StandInSwitch.Link link) throws IOException {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        putInt(list, names.size());
        for (int i = 0; i < names.size(); i++) {
            byte[] name = names.get(i).getBytes();
            putInt(list, name.length);
            list.write(name);
            int[] words = keys.get(i);
            putInt(list, words.length * 4);
            for (int w : words)
                putInt(list, w);
        }
        byte[] data = list.toByteArray();
        int ch = nextChannel++;
        byte c0 = (byte) (ch >> 8);
        byte c1 = (byte) ch;

        send(link, OPEN, new byte[] { c0, c1, (byte) (data.length >> 8), (byte) data.length, KIND_SYSTEM_MACROS });
        int first = Math.min(CHUNK, data.length);
        byte[] named = new byte[3 + 64 + first];
        named[0] = c0;
        named[1] = c1;
        byte[] title = "System Macros".getBytes();
        System.arraycopy(title, 0, named, 3, title.length);
        System.arraycopy(data, 0, named, 3 + 64, first);
        send(link, NAMED, named);
        for (int pos = first; pos < data.length; pos += CHUNK) {
            int n = Math.min(CHUNK, data.length - pos);
            byte[] payload = new byte[2 + n];
            payload[0] = c0;
            payload[1] = c1;
            System.arraycopy(data, pos, payload, 2, n);
            send(link, PAYLOAD, payload);
        }
        send(link, CLOSE, new byte[] { c0, c1 });
        sw.record("system macros sent: " + names.size());
    }

    // one control message in one type 13 packet
    static void send(StandInSwitch.Link link, byte type, byte[] fields) throws IOException {
        int len = fields.length + 1;
        byte[] msg = new byte[2 + 2 + len];
        msg[0] = (byte) (msg.length - 2);
        msg[1] = (byte) (TYPE << 4 | (msg.length - 2) >> 8 & 7);
        msg[2] = (byte) (len >> 8);
        msg[3] = (byte) len;
        msg[4] = type;
        System.arraycopy(fields, 0, msg, 5, fields.length);
        link.send(msg);
    }

    static void putInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
