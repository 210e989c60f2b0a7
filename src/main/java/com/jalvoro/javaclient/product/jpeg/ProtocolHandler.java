package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.CommandMessage;
import com.jalvoro.javaclient.UserEntry;
import com.jalvoro.javaclient.VideoDisplay;

import java.util.Vector;

public class ProtocolHandler {
    byte subType;
    CommandMessage message;
    byte userId;
    byte[] payload;
    String text;
    KNProductImp product;
    int command;
    VideoDisplay callback;
    private Vector users;
    UserEntry currentUser;
    int activeId;
    int defaultId;
    public static boolean encryptionEnabled = true;

    ProtocolHandler(KNProductImp product) {
        this.message = new CommandMessage();
        this.defaultId = 0;
        this.activeId = -1;
        this.product = product;
        this.callback = product.listener;
        this.users = product.pending;
    }

    public void dispatch(byte userId, byte handlerIndex, int type, byte[] payload) {
        this.userId = userId;
        this.subType = handlerIndex;
        this.command = type;
        this.payload = payload;
        this.text = AppUtils.decodeStringTrimmed(payload, 0, payload.length);
        switch (type) {
            case 0: {
                this.postMessage(false);
                break;
            }
            case 5: {
                this.postMessage(true);
                break;
            }
            case 1: {
                this.loadUsers();
                break;
            }
        }
    }

    // find user by ID
    UserEntry findUser(int id) {
        for (int i = 0; i < this.users.size(); ++i) {
            UserEntry user = (UserEntry) this.users.get(i);
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    // post message
    protected void postMessage(boolean isPrivate) {
        UserEntry u = this.findUser(userId);
        if (u != null) {
            this.message.text = u.name + ":\r\n" + text;
        } else {
            this.message.text = text;
        }
        this.message.type = 2;
        if (!text.endsWith("\r\n")) {
            this.message.text += "\r\n";
        }
        this.message.users = this.users;
        this.message.kind = 1;
        if (u != null && u.isSelf()) {
            this.message.kind = 0;
        }
        if (isPrivate) {
            this.message.kind = 2;
        }
        this.callback.drawEvent(this.product.mode, this.message);
    }

    protected void resetOthers() {
        if (this.activeId < 0) {
            return;
        }
        for (int k = this.users.size(), i = 0; i < k; ++i) {
            UserEntry user = (UserEntry) this.users.get(i);
            if (user.id != this.activeId) {
                user.setPrimaryAccess(false);
                user.setSecondaryAccess(false);
            }
        }
    }

    void applyFlags(UserEntry u, int f) {
        if ((f & 0x80) != 0x0) {
            u.setEnabled(false);
        } else {
            u.setEnabled(true);
        }
        if ((f & 0x1) != 0x0) {
            u.setPrimaryAccess(true);
        } else {
            u.setPrimaryAccess(false);
            if ((f & 0x2) != 0x0) {
                u.setSecondaryAccess(true);
            } else {
                u.setSecondaryAccess(false);
            }
        }
    }

    int encodeFlags(UserEntry u) {
        int r = 0;
        if (!u.isEnabled()) {
            r |= 0x80;
        }
        if (u.isKvmLocked()) {
            r |= 0x1;
        } else if (u.isKmLocked()) {
            r |= 0x2;
        }
        return r;
    }

    // parse user info
    UserEntry parseUser(byte[] data, int offs) {
        UserEntry entry = new UserEntry();
        entry.name = "";
        for (int k = 0; k < 20; ++k) {
            if (data[offs + k] == 0 || k == 19) {
                if (data[offs + k] != 0) {
                    ++k;
                }
                entry.name = new String(data, offs, k);
                break;
            }
        }
        entry.address = AppUtils.toDottedDecimal(data, offs + 20, 4);
        entry.id = data[offs + 24];
        int flags = data[offs + 28];
        if (entry.id == this.defaultId) {
            entry.setType(4);
            this.currentUser = entry;
        } else {
            entry.setType(2);
        }
        this.applyFlags(entry, flags);
        return entry;
    }

    protected void loadUsers() {
        this.users.clear();
        this.users.add(new UserEntry(255, "All Users", 8));
        byte[] data = this.payload;
        for (int i = 0; i < data.length && i + 32 <= data.length; i += 32) {
            UserEntry user = this.parseUser(data, i);
            this.users.add(user);
        }
        (this.message = new CommandMessage()).type = 1;
        this.message.users = this.users;
        this.callback.drawEvent(this.product.mode, this.message);
    }

    UserEntry findUserById(int id) {
        for (int k = this.users.size(), i = 0; i < k; ++i) {
            UserEntry user = (UserEntry) this.users.get(i);
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    protected void handleUpdate(int userId, byte[] data, int offs, int type) {
        switch (data[offs]) {
            case 1:
            case 2: {
                UserEntry user = this.findUserById(userId);
                if (user == null) {
                    return;
                }
                int flags = data[offs + 1] & 0xFF;
                boolean oldEnabled = user.isEnabled();
                boolean oldPrimary = user.isKvmLocked();
                boolean oldSecondary = user.isKmLocked();
                this.applyFlags(user, flags);
                if (!user.isKmLocked() && !user.isKvmLocked()) {
                    if (this.activeId == userId) {
                        this.activeId = -1;
                    }
                } else {
                    this.activeId = userId;
                }
                this.resetOthers();
                this.message.users = this.users;
                this.message.id = userId;
                if (oldEnabled != user.isEnabled()) {
                    this.message.type = 3;
                    this.callback.drawEvent(this.product.mode, this.message);
                }
                if (oldPrimary != user.isKvmLocked()) {
                    this.message.type = 4;
                    this.message.host = user;
                    this.callback.drawEvent(this.product.mode, this.message);
                }
                if (oldSecondary != user.isKmLocked()) {
                    this.message.type = 5;
                    this.message.host = user;
                    this.callback.drawEvent(this.product.mode, this.message);
                }
                break;
            }
            case 0: {
                this.defaultId = data[offs + 1];
                break;
            }
        }
    }

    public void sendText(byte lifetime, String text) {
        byte[] data = AppUtils.encodeString(text);
        int cutoff = data.length;
        if (data[cutoff - 1] == 13) {
            --cutoff;
            if (data[cutoff - 2] == 2) {
                --cutoff;
            }
        }
        if (data[cutoff - 1] == 10) {
            --cutoff;
            if (data[cutoff - 1] == 2) {
                --cutoff;
            }
        }
        byte[] buff = new byte[cutoff + 8];
        int index = 0;
        buff[index++] = lifetime;
        buff[index++] = 1;
        this.putInt(buff, index, 0);
        index += 4;
        buff[index++] = 0;
        System.arraycopy(data, 0, buff, index, cutoff);
        this.sendSplit(buff, index += cutoff, 8);
    }

    // send mode data
    public void sendMode(int mode) {
        byte[] data = new byte[1];
        data[0] = (byte)mode;
        this.sendFrame(data, 1, 9);
    }

    // send user flags data
    public void sendUserFlags(UserEntry user) {
        int flags = this.encodeFlags(user);
        byte[] data = new byte[3];
        data[0] = (byte) user.id;
        data[1] = 1;
        data[2] = (byte)flags;
        this.sendFrame(data, 3, 10);
    }

    // sends the buffer, in 896-byte chunks when it is longer than 1024 bytes
    protected void sendSplit(byte[] buff, int index, int type) {
        if (index > 1024) {
            index -= 7;
            buff[6] = 0;
            int chunk = 896;
            int count = index / chunk;
            for (int i = 0; i < count; ++i) {
                this.sendFrame(buff, 7 + chunk, type);
                System.arraycopy(buff, 7 + (i + 1) * chunk, buff, 7, Math.min(chunk, index - (i + 1) * chunk));
                AppUtils.sleepMillis(1L);
            }
            buff[6] = 1;
            this.sendFrame(buff, 7 + (index %= chunk), type);
        } else {
            buff[6] = 1;
            this.sendFrame(buff, index, type);
        }
    }

    // put integer (big-endian)
    public void putInt(byte[] buff, int offs, int value) {
        buff[offs + 0] = (byte) ((value & 0xFF000000) >> 24);
        buff[offs + 1] = (byte) ((value & 0xFF0000) >> 16);
        buff[offs + 2] = (byte) ((value & 0xFF00) >> 8);
        buff[offs + 3] = (byte) (value & 0xFF);
    }

    // send frame, encrypted when encryption is enabled
    public void sendFrame(byte[] data, int cipher, int type) {
        if (cipher <= 0) {
            return;
        }
        int offset = 0;
        int size = cipher + 6;
        byte[] buff = new byte[cipher + 50];
        buff[offset] = (byte) (size & 0xFF);
        int val = offset + 1;
        buff[val] = (byte) (size >> 8 & 0xFF);
        buff[++val] = 0;
        buff[++val] = 4;
        buff[++val + 0] = (byte) ((type & 0xFF00) >> 8);
        buff[val + 1] = (byte) (type & 0xFF);
        buff[val += 2 + 0] = (byte) ((cipher & 0xFF00) >> 8);
        buff[val + 1] = (byte) (cipher & 0xFF);
        size = val + 2;
        System.arraycopy(data, 0, buff, size, cipher);
        final int len = size + cipher;
        byte[] output = buff;
        int outputLength = len;
        if (encryptionEnabled) {
            final byte[] tmp = new byte[buff.length + 10];
            final byte[] tmp2 = new byte[buff.length + 10];
            int k = this.product.cipher.encrypt(tmp2, 0, buff, 2, len - 2);
            k = this.product.crypto.process(tmp2, k, tmp);
            System.arraycopy(tmp, 0, buff, 2, k);
            buff[0] = (byte) (k & 0xFF);
            buff[1] = (byte) (k >> 8 & 0xFF);
            buff[1] |= 8;
            output = buff;
            outputLength = k + 2;
        }
        this.product.writeBytes(output, 0, outputLength);
    }

    public int handleNotice(CommandMessage message) {
        switch (message.type) {
            case 5: {
                if (message.state != 0) {
                    this.sendAccess(2);
                } else {
                    this.sendAccess(0);
                }
                return 0;
            }
            case 4: {
                if (message.state != 0) {
                    this.sendAccess(1);
                } else {
                    this.sendAccess(0);
                }
                return 0;
            }
            case 3: {
                if (message.state != 0) {
                    this.currentUser.setEnabled(true);
                } else {
                    this.currentUser.setEnabled(false);
                }
                this.sendUserFlags(this.currentUser);
                return 0;
            }
            case 2: {
                for (int i = 0; i < message.recipients.length; ++i) {
                    UserEntry user = (UserEntry) message.recipients[i];
                    byte id = (byte) user.id;
                    if (user.isAllUsers()) {
                        this.sendText((byte) 0, message.text);
                        break;
                    }
                    this.sendText(id, message.text);
                }
                break;
            }
        }
        return 0;
    }

    protected void sendAccess(int access) {
        if (!this.currentUser.isEnabled()) {
            access |= 0x80;
        }
        this.sendMode(access);
    }
}
