package com.jalvoro.stub;

import com.jalvoro.javaclient.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the switch's message board, with the
 * session's user and a second, simulated user ("guest", logged in from 10.0.0.2). Written from what the
 * client's product/jpeg/ProtocolHandler sends and what KNProductImp.handleRawData parses.
 *
 * Switch to client: message type 0, command 4 (2 bytes), then
 * <ul>
 * <li>sub-type 8: length (2), sender id, handler index, kind (4), last (1), data: kind 1 = the users
 * list (32 bytes a user: name (20, zero-padded), address (4), id at 24, flags at 28), kind 0 = a
 * message to all, kind 5 = a private message (the text);</li>
 * <li>sub-type 10: length (2), user id, then [0, id] = "this id is you", or [1, flags] = the user's new
 * flags: 0x80 chat off, 0x01 keyboard/mouse/video occupied, 0x02 keyboard/mouse occupied.</li>
 * </ul>
 * Client to switch (ProtocolHandler.sendFrame): message type 0, command 4, kind (2), length (2), data:
 * kind 8 = a message: target id (0 = all users), 1, 4 zero bytes, last (1), text; kind 9 = the user's
 * access: 0 release, 1 occupy keyboard/mouse/video, 2 occupy keyboard/mouse, | 0x80 chat off; kind 10 =
 * a user's flags: id, 1, flags.
 *
 * The switch keeps each user's flags and sends every change to the client. A message to all users goes
 * back to its sender too (the client shows it then); a message to the guest reaches the guest, who
 * answers it two seconds later ("guest read: ..."). Only one user may occupy: a request while the
 * other holds it is refused. Tests can make the guest talk or occupy: {@link #guestSays},
 * {@link #guestOccupies}; runs by hand with the system property {@code standin.board} (see {@link #script}).
 */
public class BoardSide implements StandInSwitch.Feature {

    public static final int KVM = 0x01;
    public static final int KM = 0x02;
    public static final int CHAT_OFF = 0x80;

    final StandInSwitch sw;
    final List<User> users = new ArrayList<User>();
    StandInSwitch.Link link;

    static class User {
        final int id;
        final String name;
        final byte[] address;
        int flags;

        User(int id, String name, byte[] address) {
            this.id = id;
            this.name = name;
            this.address = address;
        }
    }

    public BoardSide(StandInSwitch sw) {
        this.sw = sw;
    }

    // the board of a running stand-in
    public static BoardSide of(StandInSwitch sw) {
        return sw.feature(BoardSide.class);
    }

    public synchronized void start(StandInSwitch.Link link) throws IOException {
        this.link = link;
        users.clear();
        users.add(new User(1, sw.user, new byte[] { 127, 0, 0, 1 }));
        users.add(new User(2, "guest", new byte[] { 10, 0, 0, 2 }));
        sendUpdate(1, 0, 1);
        sendUsers();
        // for runs by hand: what the guest does, and when (seconds after the session's start), e.g.
        // -Dstandin.board=say:hello@10,occupy:km@15,release@20,all:bye@25
        sw.runScript("guest", System.getProperty("standin.board"), new StandInSwitch.Step() {
            public void perform(String step) throws IOException {
                String[] what = step.split(":", 2);
                if (what[0].equals("say") || what[0].equals("all"))
                    guestSays(what[1], what[0].equals("say"));
                else if (what[0].equals("occupy"))
                    guestOccupies(what[1].equals("kvm") ? KVM : KM);
                else if (what[0].equals("release"))
                    guestOccupies(0);
            }
        });
    }

    User self() {
        return users.get(0);
    }

    User guest() {
        return users.get(1);
    }

    User find(int id) {
        for (User u : users) {
            if (u.id == id)
                return u;
        }
        return null;
    }

    public synchronized boolean handle(StandInSwitch.Link link, int type, byte[] body) throws IOException {
        if (type != 0 || body.length < 6 || body[0] != 0 || body[1] != 4)
            return false;
        int kind = (body[2] & 0xFF) << 8 | body[3] & 0xFF;
        int len = Math.min((body[4] & 0xFF) << 8 | body[5] & 0xFF, body.length - 6);
        if (kind == 8 && len >= 7) {
            int target = body[6] & 0xFF;
            String text = AppUtils.decodeStringTrimmed(body, 13, len - 7);
            message(self(), target, text);
            return true;
        }
        if (kind == 9 && len >= 1) {
            access(self(), body[6] & 0xFF);
            return true;
        }
        if (kind == 10 && len >= 3) {
            User u = find(body[6] & 0xFF);
            if (u != null) {
                u.flags = body[8] & 0xFF;
                sw.record("board flags " + u.name + ": " + describe(u.flags));
                sendUpdate(u.id, 1, u.flags);
            }
            return true;
        }
        return false;
    }

    // a message from a user: to all (target 0), to the guest, or to the session's user
    void message(User from, int target, String text) throws IOException {
        if (target == 0) {
            sw.record("board message to all from " + from.name + ": " + text.trim());
            sendMessage(from, 0, text);
        } else if (target == guest().id) {
            sw.record("board message to guest from " + from.name + ": " + text.trim());
            answerLater("guest read: " + text.trim());
        } else if (target == self().id) {
            sw.record("board message to " + self().name + " from " + from.name + ": " + text.trim());
            sendMessage(from, 5, text);
        }
    }

    void answerLater(final String text) {
        Thread t = new Thread("stand-in guest") {
            public void run() {
                try {
                    Thread.sleep(2000);
                    guestSays(text, true);
                } catch (Exception e) {
                    sw.record("guest: " + e.getMessage());
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    // the session's user asks for (or releases) the occupation; the other user may hold it
    void access(User u, int access) throws IOException {
        int wanted = access & (KVM | KM);
        User other = u == self() ? guest() : self();
        if (wanted != 0 && (other.flags & (KVM | KM)) != 0) {
            sw.record("board occupy refused for " + u.name + ": " + other.name + " holds " + describe(other.flags));
            return;
        }
        u.flags = (access & CHAT_OFF) | wanted;
        sw.record("board access " + u.name + ": " + describe(u.flags));
        sendUpdate(u.id, 1, u.flags);
    }

    /** the guest writes to the session's user (privately) or to all users */
    public synchronized void guestSays(String text, boolean privately) throws IOException {
        sw.record("board message from guest: " + text);
        sendMessage(guest(), privately ? 5 : 0, text);
    }

    /** the guest occupies (KVM, KM) or releases (0) */
    public synchronized void guestOccupies(int flags) throws IOException {
        access(guest(), (guest().flags & CHAT_OFF) | flags);
    }

    static String describe(int flags) {
        String s = (flags & KVM) != 0 ? "kvm" : (flags & KM) != 0 ? "km" : "free";
        if ((flags & CHAT_OFF) != 0)
            s += ", chat off";
        return s;
    }

    void sendUsers() throws IOException {
        byte[] list = new byte[32 * users.size()];
        for (int i = 0; i < users.size(); i++) {
            User u = users.get(i);
            byte[] name = AppUtils.encodeString(u.name);
            System.arraycopy(name, 0, list, i * 32, Math.min(name.length, 19));
            System.arraycopy(u.address, 0, list, i * 32 + 20, 4);
            list[i * 32 + 24] = (byte) u.id;
            list[i * 32 + 28] = (byte) u.flags;
        }
        sendData(0, 1, list);
        sw.record("board users: " + users.size());
    }

    void sendMessage(User from, int kind, String text) throws IOException {
        sendData(from.id, kind, AppUtils.encodeString(text));
    }

    // sub-type 8: sender, handler 0, kind, last = 1, data
    void sendData(int from, int kind, byte[] data) throws IOException {
        byte[] body = new byte[6 + 7 + data.length];
        body[1] = 4;
        body[3] = 8;
        body[4] = (byte) ((7 + data.length) >> 8);
        body[5] = (byte) (7 + data.length);
        body[6] = (byte) from;
        body[7] = 0;
        body[8] = (byte) (kind >> 24);
        body[9] = (byte) (kind >> 16);
        body[10] = (byte) (kind >> 8);
        body[11] = (byte) kind;
        body[12] = 1;
        System.arraycopy(data, 0, body, 13, data.length);
        link.sendSealed(0, body);
    }

    // sub-type 10: user id, code, value
    void sendUpdate(int id, int code, int value) throws IOException {
        byte[] body = { 0, 4, 0, 10, 0, 3, (byte) id, (byte) code, (byte) value };
        link.sendSealed(0, body);
    }
}
