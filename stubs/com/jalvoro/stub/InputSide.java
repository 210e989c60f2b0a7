package com.jalvoro.stub;

import com.jalvoro.javaclient.KeyCodeTable;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in switch (StandInSwitch), for runs and tests of the client: NOT part of the product.
 *
 * The keyboard and mouse side of the switch, written from what the client's code sends and parses:
 *
 * - Mouse messages (type 5, PacketSender) are 4-byte entries, printed decoded, one line a message:
 *   0x50/0x51 window and video size (VideoMessageHandler.sendResolution), 0x57 sync mode (KNProductImp
 *   sendCommand 1), 0x60 or eighteen moves to the top left corner: reset (PacketSender.sendReset),
 *   0x62 relative update, 0x55/0x56 target position (two 12-bit values), then PS/2-like entries
 *   (bit 3 set; bits 0-2 left, right, middle; bits 4/5 the signs; dx, dy with y up, wheel nibble);
 *   a position update ends with a 0x56 entry repeating the pointer's position. A lone entry is a
 *   button change ("buttons left", "buttons none") or, with a wheel nibble, a wheel step.
 * - Key messages (type 4) are left to the switch, which prints their scan codes; a press of a lock key
 *   (the codes the client's KeyCodeTable sends for Num, Caps and Scroll Lock) toggles that lock, as the
 *   remote computer does, and the switch reports its LEDs back: message type 7 [0xED, leds], leds
 *   bit 0 scroll, bit 1 num, bit 2 caps (what VideoMessageHandler reads into setSyncFlags).
 */
public class InputSide implements StandInSwitch.Feature {

    static final int SCROLL = 1;
    static final int NUM = 2;
    static final int CAPS = 4;

    final StandInSwitch owner;
    final byte[][] lockCodes = new byte[3][];
    final int[] lockBits = { NUM, CAPS, SCROLL };
    int leds;

    public InputSide(StandInSwitch owner) {
        this.owner = owner;
        KeyCodeTable table = new KeyCodeTable();
        int[] keys = { KeyEvent.VK_NUM_LOCK, KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_SCROLL_LOCK };
        for (int i = 0; i < keys.length; i++) {
            byte[] buf = new byte[8];
            lockCodes[i] = Arrays.copyOf(buf, table.keyDown(keys[i], 0, buf));
        }
    }

    public void start(StandInSwitch.Link link) {
        leds = 0;
    }

    public boolean handle(StandInSwitch.Link link, int type, byte[] body) throws IOException {
        if (type == 4 && body.length >= 4 && (body[0] & 0xFF) == 0xAA && body[1] == 0x55) {
            int n = Math.min((body[2] & 0xFF) | (body[3] & 0xFF) << 8, body.length - 4);
            int changed = lockPresses(body, 4, n);
            if (changed != 0) {
                leds ^= changed;
                link.send(new byte[] { 2, 0x70, (byte) 0xED, (byte) leds });
                owner.record("leds" + ledNames(leds));
            }
            return false;
        }
        if (type != 5)
            return false;
        if (body.length >= 4 && (body[0] & 0xFF) == 0xAB && body[1] == 0x55) {
            int n = (body[2] & 0xFF) | (body[3] & 0xFF) << 8;
            owner.record("mouse " + decodeMouse(body, 4, Math.min(n, body.length - 4)));
        } else {
            owner.record("mouse " + decodeMouse(body, 0, body.length));
        }
        return true;
    }

    // the lock bits whose key is pressed in these scan codes
    int lockPresses(byte[] b, int off, int len) {
        int bits = 0;
        for (int i = off; i < off + len; i++) {
            for (int k = 0; k < lockCodes.length; k++) {
                byte[] code = lockCodes[k];
                if (code.length > 0 && i + code.length <= off + len
                        && Arrays.equals(Arrays.copyOfRange(b, i, i + code.length), code)
                        && (code.length > 1 || i == off || (b[i - 1] & 0xFF) != 0xE0)) {
                    bits |= lockBits[k];
                    i += code.length - 1;
                    break;
                }
            }
        }
        return bits;
    }

    static String ledNames(int leds) {
        String s = "";
        if ((leds & NUM) != 0)
            s += " num";
        if ((leds & CAPS) != 0)
            s += " caps";
        if ((leds & SCROLL) != 0)
            s += " scroll";
        return s.length() == 0 ? " none" : s;
    }

    static String buttonNames(int buttons) {
        String s = "";
        if ((buttons & 1) != 0)
            s += "+left";
        if ((buttons & 2) != 0)
            s += "+right";
        if ((buttons & 4) != 0)
            s += "+middle";
        return s.length() == 0 ? "none" : s.substring(1);
    }

    // one message's entries as words: "abs 180,128", "rel 5,-3 buttons left", "buttons none", "wheel -1", ...
    static String decodeMouse(byte[] b, int off, int len) {
        List<String> parts = new ArrayList<String>();
        boolean relative = false;
        boolean positioned = false;
        int x = 0, y = 0, dx = 0, dy = 0, buttons = 0, resets = 0;
        for (int i = off; i + 4 <= off + len; i += 4) {
            int tag = b[i] & 0xFF;
            int b1 = b[i + 1] & 0xFF;
            int b2 = b[i + 2] & 0xFF;
            int b3 = b[i + 3] & 0xFF;
            // two 12-bit values (VideoMessageHandler.writeUint24, PacketSender.encodeRuns)
            int first = b1 | (b2 & 0x0F) << 8;
            int second = b2 >> 4 | b3 << 4;
            if (tag == 0x50) {
                parts.add("window " + first + "x" + second);
            } else if (tag == 0x51) {
                parts.add("video " + first + "x" + second);
            } else if (tag == 0x57) {
                parts.add("sync mode " + b1);
            } else if (tag == 0x60) {
                parts.add("reset");
            } else if (tag == 0x62) {
                relative = true;
            } else if ((tag == 0x55 || tag == 0x56) && !positioned) {
                positioned = true;
                x = first;
                y = second;
            } else if (tag == 0x56) {
                // the pointer's position again, after the moves
            } else if ((tag & 0xC8) == 0x08) {
                if (tag == 0x18 && b1 == 0x81 && b2 == 0x7F) {
                    resets++;
                } else if (positioned) {
                    dx += (byte) b1;
                    dy -= (byte) b2;
                    buttons = tag & 7;
                } else if ((b3 & 0x0F) != 0) {
                    int step = (b3 & 0x08) != 0 ? (b3 & 0x0F) - 16 : b3 & 0x0F;
                    parts.add("wheel " + (step > 0 ? "+" : "") + step);
                } else {
                    parts.add("buttons " + buttonNames(tag & 7));
                }
            } else {
                parts.add(StandInSwitch.hex(b, i, 4));
            }
        }
        if (resets > 0)
            parts.add(0, "reset");
        if (positioned)
            parts.add(0, (relative ? "rel " + dx + "," + dy : "abs " + x + "," + y) + (buttons != 0 ? " buttons " + buttonNames(buttons) : ""));
        StringBuilder s = new StringBuilder();
        for (String p : parts) {
            if (s.length() > 0)
                s.append(' ');
            s.append(p);
        }
        return s.toString();
    }
}
