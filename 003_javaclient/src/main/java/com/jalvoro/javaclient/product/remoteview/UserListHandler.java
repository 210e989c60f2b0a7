/*
 * Keeps the shared chat user list in step with incoming packets and builds outgoing chat frames.
 * onPacket decodes either a user list or a text message and reports it to the product's chat
 * listener, while onStatus applies per-user flag changes and emits one event for each changed
 * flag. In the other direction, onMessage turns listener requests into text, flag or state
 * commands, which pass through sendChunked and sendFrame to the product's send call, optionally
 * compressed and encrypted. The Vector of users and the listener both come from the product, and
 * the local user found while loading the list is kept for later flag and state commands.
 */
package com.jalvoro.javaclient.product.remoteview;

import com.jalvoro.javaclient.ChatEvent;
import com.jalvoro.javaclient.ChatListener;
import com.jalvoro.javaclient.ChatUser;
import com.jalvoro.javaclient.Utils;

import java.util.Vector;

public class UserListHandler
{
    byte   command;
    byte   flags;
    int    kind;
    byte[] data;
    String text;
    ChatEvent message;
    /**
     * Static, so it switches the encoding in sendFrame for every instance at once.
     */
    public static boolean compressing = true;
    private Vector         items;
    ChatListener           sink;
    KNProductImp           product;
    /**
     * The local user, set by readItem when a record's id equals localId; onMessage types 3 to 5
     * need it.
     */
    ChatUser               current;
    /**
     * Set by onStatus sub-type 0. It has to be set before the list arrives for readItem to
     * recognise the local user.
     */
    int                    localId = 0;
    /**
     * Id of the one user allowed to stay primary or secondary, or -1 when there is none.
     */
    int                    selectedId;

    UserListHandler(final KNProductImp product) {
        this.message = new ChatEvent();
        this.selectedId = -1;
        this.product = product;
        this.sink = this.product.chatListener;
        this.items = this.product.chatUsers;
    }

    /**
     * Stores the packet fields for the handlers and decodes the payload with the platform default
     * charset. Only kinds 1, 5 and 0 are acted on; other kinds are stored and then ignored.
     */
    public void onPacket(final byte command, final byte flags, final int kind, final byte[] array) {
        this.command = command;
        this.flags = flags;
        this.kind = kind;
        this.data = array;
        this.text = new String(this.data);
        switch (kind) {
            case 1: {
                this.loadItems();
                break;
            }
            case 5: {
                this.notifyText(true);
                break;
            }
            case 0: {
                this.notifyText(false);
                break;
            }
        }
    }

    /**
     * Linear search by id that returns null when no entry matches. notifyText passes the command
     * byte as the sender id.
     */
    ChatUser findItem(final int n) {
        for (int i = 0; i < this.items.size(); ++i) {
            final ChatUser entry = (ChatUser) this.items.get(i);
            if (entry.id == n) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Reuses the shared message object, so fields set by earlier events, such as user and userId,
     * stay in it.
     */
    protected void notifyText(final boolean logoff) {
        final ChatUser item = this.findItem(this.command);
        if (item != null) {
            // A known sender's name goes on its own line above the text.
            this.message.text = new StringBuilder().append(item.name).append(":\r\n").append(this.text).toString();
        }
        else {
            this.message.text = this.text;
        }
        this.message.type = 2;
        // The check uses the raw text, which is the tail of message.text in both branches, so a
        // single CRLF is added only when it is missing.
        if (!this.text.endsWith("\r\n")) {
            this.message.text = new StringBuilder().append(this.message.text).append("\r\n").toString();
        }
        this.message.users = this.items;
        // Mode is 1 by default and 0 for the local user's own text, and it becomes 2 whenever the
        // flag is true, which overrides both.
        this.message.mode = 1;
        if (item != null && item.isSelf()) {
            this.message.mode = 0;
        }
        if (logoff) {
            this.message.mode = 2;
        }
        this.sink.handle(this.product.id, this.message);
    }

    /**
     * Clears both selection flags on every user except selectedId, so at most that user stays
     * selected. Does nothing while nothing is selected.
     */
    protected void deselectOthers() {
        if (this.selectedId < 0) {
            return;
        }
        for (int size = this.items.size(), i = 0; i < size; ++i) {
            final ChatUser entry = (ChatUser) this.items.get(i);
            if (entry.id != this.selectedId) {
                entry.setPrimary(false);
                entry.setSecondary(false);
            }
        }
    }

    /**
     * Bit 0x80 disables the user. Bit 0x01 sets primary and leaves secondary as it was; without
     * 0x01, bit 0x02 decides secondary. Example: 0x03 sets primary and does not touch secondary.
     */
    void applyFlags(final ChatUser entry, final int n) {
        if ((n & 0x80) != 0x0) {
            entry.setEnabled(false);
        }
        else {
            entry.setEnabled(true);
        }
        if ((n & 0x1) != 0x0) {
            entry.setPrimary(true);
        }
        else {
            entry.setPrimary(false);
            if ((n & 0x2) != 0x0) {
                entry.setSecondary(true);
            }
            else {
                entry.setSecondary(false);
            }
        }
    }

    /**
     * Reverses applyFlags, except that primary wins: a user who is both primary and secondary
     * packs to 0x01, and a disabled primary user packs to 0x81.
     */
    int packFlags(final ChatUser entry) {
        int b = 0;
        if (!entry.isEnabled()) {
            b |= 0x80;
        }
        if (entry.isPrimary()) {
            b |= 0x1;
        }
        else if (entry.isSecondary()) {
            b |= 0x2;
        }
        return b;
    }

    /**
     * Reads one 32-byte record: the name in bytes 0-19, the address from the 4 bytes at 20 via
     * Utils.readInt, the id from the signed byte at 24 and the flags from byte 28. The other bytes
     * are skipped.
     */
    ChatUser readItem(final byte[] array, final int n) {
        final ChatUser entry = new ChatUser();
        entry.name = "";
        int n2 = 0;
        // the name is NUL-terminated inside a 20-byte field
        while (n2 < 20) {
            // Stops at the first NUL, but at index 19 a non-NUL byte is kept. So "abc" followed by
            // NULs gives 3 bytes, and 20 non-NUL bytes give all 20.
            if (array[n + n2] != 0 && n2 != 19) {
                ++n2;
                continue;
            }
            if (array[n + n2] != 0) {
                ++n2;
            }
            entry.name = new String(array, n, n2);
            break;
        }
        entry.address = Utils.readInt(array, n + 20, 4);
        entry.id = array[n + 24];
        final byte b = array[n + 28];
        // The record that matches localId becomes the local user with status 4; all others get
        // status 2.
        if (entry.id == this.localId) {
            entry.setStatus(4);
            this.current = entry;
        }
        else {
            entry.setStatus(2);
        }
        this.applyFlags(entry, b);
        return entry;
    }

    protected void loadItems() {
        // Clears the product's shared list in place and puts the All Users entry at index 0, ahead
        // of the records.
        this.items.clear();
        this.items.add(new ChatUser(255, "All Users", 8));
        final byte[] data = this.data;
        // one 32-byte record per user
        for (int i = 0; i < data.length; i += 32) {
            // A short tail is ignored: 70 bytes give two records and the last 6 bytes are dropped.
            if (i + 32 <= data.length) {
                final ChatUser entry = this.readItem(data, i);
                this.items.add(entry);
            }
        }
        // A fresh message object is used here, so the list event carries no fields left over from
        // earlier events.
        this.message = new ChatEvent();
        this.message.type = 1;
        this.message.users = this.items;
        this.sink.handle(this.product.id, this.message);
    }

    ChatUser lookupItem(final int n) {
        for (int size = this.items.size(), i = 0; i < size; ++i) {
            final ChatUser entry = (ChatUser) this.items.get(i);
            if (entry.id == n) {
                return entry;
            }
        }
        return null;
    }

    /**
     * n is the user id, the sub-type is at array[n2] and its argument at array[n2 + 1]. Sub-type 0
     * sets localId, 1 and 2 update that user's flags, and all others are ignored.
     */
    protected void onStatus(final int n, final byte[] array, final int n2, final int n3) {
        switch (array[0 + n2]) {
            case 0: {
                this.localId = array[n2 + 1];
                break;
            }
            default: {
                break;
            }
            case 1:
            case 2: {
                // Status for a user not in the list is ignored.
                final ChatUser entry = this.lookupItem(n);
                if (entry == null) {
                    return;
                }
                final int n4 = array[n2 + 1] & 0xFF;
                // The old flag values are saved so that only changed flags produce events: type 3
                // for enabled, 4 for primary and 5 for secondary, in that order, all on the same
                // message object.
                final boolean c = entry.isEnabled();
                final boolean d = entry.isPrimary();
                final boolean e = entry.isSecondary();
                this.applyFlags(entry, n4);
                // Selecting this user makes it selectedId. Clearing it resets selectedId only if
                // this user was the selected one.
                if (entry.isSecondary() || entry.isPrimary()) {
                    this.selectedId = n;
                }
                else if (this.selectedId == n) {
                    this.selectedId = -1;
                }
                this.deselectOthers();
                this.message.users = this.items;
                this.message.userId = n;
                if (c != entry.isEnabled()) {
                    this.message.type = 3;
                    this.sink.handle(this.product.id, this.message);
                }
                if (d != entry.isPrimary()) {
                    this.message.type = 4;
                    this.message.user = entry;
                    this.sink.handle(this.product.id, this.message);
                }
                if (e != entry.isSecondary()) {
                    this.message.type = 5;
                    this.message.user = entry;
                    this.sink.handle(this.product.id, this.message);
                }
            }
        }
    }

    /**
     * Drops a trailing CR and then a trailing LF from the encoded text. For text ending in CRLF
     * only the LF is removed, because the CR test runs first.
     */
    public void sendText(final byte b, final String text) {
        int n2 = 0;
        final byte[] bytes = text.getBytes();
        int length = bytes.length;
        if (bytes[length - 1] == 13) {
            --length;
        }
        if (bytes[length - 1] == 10) {
            --length;
        }
        // 7-byte header: target, type, 4-byte value, last-chunk flag
        final byte[] array = new byte[length + 8];
        array[0] = b;
        array[1] = 1;
        n2 += 2;
        this.putInt32(array, 2, 0);
        n2 += 4;
        array[6] = 0;
        ++n2;
        System.arraycopy(bytes, 0, array, n2, length);
        // The total length is the 7-byte header plus the text, which leaves one spare byte in the
        // buffer; it is sent with command 8.
        this.sendChunked(array, n2 + length, 8);
    }

    /**
     * Sends a single byte as the payload of command 9.
     */
    public void sendCommand(final int n) {
        int n2 = 0;
        final byte[] array = new byte[1];
        array[0 + n2] = (byte) n;
        this.sendFrame(array, 1, 9);
    }

    /**
     * Sends the user id, 1 and the packed flags as command 10.
     */
    public void sendItem(final ChatUser entry) {
        final int packFlags = this.packFlags(entry);
        final byte[] array = new byte[3];
        array[0] = (byte) entry.id;
        array[1] = 1;
        array[2] = (byte) packFlags;
        this.sendFrame(array, 3, 10);
    }

    /**
     * Payloads over 1024 bytes go out as 896-byte chunks behind the same 7-byte header, with byte
     * 6 set to 0 on every chunk but the last. After each frame the next chunk is copied down to
     * index 7. Example, n of 2007: its 2000 text bytes make two full frames of 903 bytes and a
     * last frame of 215.
     */
    protected void sendChunked(final byte[] array, final int n, final int n2) {
        final int n3 = 1024;
        final int n4 = 896;
        if (n > n3) {
            final int n5 = n - 7;
            array[5 + 1] = 0;
            for (int i = 0; i < n5 / n4; ++i) {
                this.sendFrame(array, 7 + n4, n2);
                System.arraycopy(array, 7 + (i + 1) * n4, array, 7, Math.min(n4, n - (7 + (i + 1) * n4)));
                Utils.sleep(1L);
            }
            array[5 + 1] = 1;
            // When the text length is a multiple of 896, the last frame carries only the header
            // with the flag set.
            this.sendFrame(array, 7 + n5 % n4, n2);
        }
        else {
            array[5 + 1] = 1;
            this.sendFrame(array, n, n2);
        }
    }

    /**
     * Big-endian: 0x01020304 becomes the bytes 01 02 03 04.
     */
    public void putInt32(final byte[] array, final int n, final int n2) {
        array[0 + n] = (byte)((n2 & 0xFF000000) >> 24);
        array[1 + n] = (byte)((n2 & 0xFF0000) >> 16);
        array[2 + n] = (byte)((n2 & 0xFF00) >> 8);
        array[3 + n] = (byte)(n2 & 0xFF);
    }

    /**
     * Does nothing for an empty payload.
     */
    public void sendFrame(final byte[] array, final int n, final int n2) {
        if (n <= 0) {
            return;
        }
        int n3 = 0;
        // The frame length counts everything after its own two bytes, that is three 2-byte header
        // fields plus the payload, so a 3-byte payload gives 9.
        final int n5 = n + 6;
        // The spare room lets the encoded form be copied back into this same buffer.
        final byte[] array2 = new byte[n + 50];
        // header: little-endian frame length, fixed 0x0004, big-endian command, big-endian payload length
        array2[n3] = (byte)(n5 & 0xFF);
        array2[n3 + 1] = (byte)(n5 >> 8 & 0xFF);
        n3 += 2;
        array2[n3] = 0;
        array2[n3 + 1] = 4;
        n3 += 2;
        array2[n3] = (byte)((n2 & 0xFF00) >> 8);
        array2[n3 + 1] = (byte)(n2 & 0xFF);
        n3 += 2;
        array2[n3] = (byte)((n & 0xFF00) >> 8);
        array2[n3 + 1] = (byte)(n & 0xFF);
        n3 += 2;
        System.arraycopy(array, 0, array2, n3, n);
        final int n4 = n3 + n;
        byte[] array3 = array2;
        int n6 = n4;
        if (UserListHandler.compressing) {
            final byte[] array4 = new byte[array2.length + 10];
            final byte[] array5 = new byte[array2.length + 10];
            // Everything after the length field is compressed and encrypted, then written back
            // starting at index 2.
            final int a = this.product.compressor.compress(array5, 0, array2, 0 + 2, n4 - 2);
            final int a2 = this.product.cipher.encrypt(array5, a, array4);
            System.arraycopy(array4, 0, array2, 0 + 2, a2);
            // The length is replaced by the encoded size, little-endian.
            array2[0 + 0] = (byte)(a2 & 0xFF);
            array2[0 + 1] = (byte)(a2 >> 8 & 0xFF);
            // marks the frame as encoded
            array2[0 + 1] |= 0x8;
            array3 = array2;
            n6 = a2 + 2;
        }
        // Without encoding, the full n + 8 bytes are sent.
        this.product.sendData(array3, 0, n6);
    }

    /**
     * Carries out a listener request and always returns 0.
     */
    public int onMessage(final ChatEvent event) {
        final int type = event.type;
        switch (type) {
            case 2: {
                for (int i = 0; i < event.targets.length; ++i) {
                    final ChatUser entry = (ChatUser) event.targets[i];
                    final byte b = (byte) entry.id;
                    // An All Users target sends once with target 0 and returns, so targets after
                    // it get nothing, while targets before it were already sent to.
                    if (entry.isAllUsers()) {
                        this.sendText((byte) 0, event.text);
                        return 0;
                    }
                    this.sendText(b, event.text);
                }
                return 0;
            }
            case 3: {
                // Types 3 to 5 act on current, which exists only if the loaded list held the local
                // user.
                if (event.value != 0) {
                    this.current.setEnabled(true);
                }
                else {
                    this.current.setEnabled(false);
                }
                this.sendItem(this.current);
                break;
            }
            // Type 4 sends state 1 or 0, and type 5 sends state 2 or 0.
            case 4: {
                if (event.value != 0) {
                    this.sendState(1);
                }
                else {
                    this.sendState(0);
                }
                break;
            }
            case 5: {
                if (event.value != 0) {
                    this.sendState(2);
                }
                else {
                    this.sendState(0);
                }
                break;
            }
            default: {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Adds 0x80 while the local user is disabled, the same bit packFlags uses, and sends the
     * result as a one-byte command.
     */
    protected void sendState(int n) {
        if (!this.current.isEnabled()) {
            n |= 0x80;
        }
        this.sendCommand(n);
    }
}
