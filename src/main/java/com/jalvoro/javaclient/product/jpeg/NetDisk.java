package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.DataListener;
import com.jalvoro.javaclient.Packet;
import com.jalvoro.javaclient.SessionRegistry;
import com.jalvoro.javaclient.UiEvent;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * The client end of the switch's control channel (packets of type 13): the switch opens it
 * (auth), then opens numbered channels and sends the items it keeps (the system macro list)
 * over them. It also owns the session's disk file system (the images the virtual media code
 * mounts), and it is the data listener of the NOSD layer: the answer of the OSD text field
 * goes to the switch from here.
 *
 * Transport (both ways): a 2-byte header, byte 0 = n & 0xFF, byte 1 = 0xD0 | (n >> 8 & 7)
 * (type 13 in the high nibble), then n bytes (n <= 2047). A control message longer than that
 * goes on in the next type 13 packets. When the packet queue takes channel 2, the client's
 * packets go out through it, like those of the other senders.
 * Control message: length (2 bytes, big-endian, the bytes that follow it), type (1 byte), fields.
 * ch = the 2 channel bytes; numbers are big-endian.
 *
 * Switch to client (parsed by KNProductImp.handleControlMessage):
 *  0xA0 (-96) auth     sub, [param]         sub != 0: the channel is open (ready, when the product
 *                                            enabled it); sub 0: closed; both drop all channels
 *  0xA2 (-94)          ch, 1 byte           not handed here
 *  0xA7 (-89) open     ch, length(2), kind  opens channel ch for an item of length bytes
 *  0x29 (41)  named    ch, permissions, name (64, zero-padded), data
 *                                           the item's name and first data; ch becomes the current channel
 *  0x2D (45)  payload  ch, data             more data of the current channel
 *  0x32 (50)  block    ch, sub, data        more data of channel ch
 *  0x30 (48)  status   ch, status, extra(4) kept with channel ch
 *  0x31 (49)  device   ch, connection(4), text (zero-terminated)   kept with channel ch
 *  0x38 (56)  ready    ch, connection(4), text (zero-terminated)   kept with channel ch
 *  0x35 (53)  params   ch, msg(2), count(4), option(4)             kept with channel ch
 *  0x36 (54)  close    ch                   the item is complete: kind 2 is the system macro list,
 *                                           handed to the viewer (drawPatch 3); the channel is removed
 *  0x37 (55)  kill     ch                   the channel is removed, its data dropped
 *
 * Client to switch (sent only while the channel is open):
 *  0xA2 (-94) mode     ch = 0, mode         setMode: 2 = the system macro list is wanted (the switch
 *                                           answers with a channel of kind 2); other values as given
 *  0x2D (45)  answer   code(2), text        the OSD text field's answer: its code (RequestMessage.value
 *                                           of the edit request) and the text
 *
 * The system macro list (data of kind 2) is what HotkeyManager.configure reads: count(4), then per
 * macro: name length(4), name, key bytes(4), the keys (4 bytes each: bit 15 set = release,
 * bits 0-14 = KeyMapTable id).
 */
public class NetDisk implements DataListener {

    static final byte TYPE_MODE = -94;
    static final byte TYPE_PAYLOAD = 45;
    static final int KIND_SYSTEM_MACROS = 2;
    static final int MAX_PACKET = 2047;

    KNProductImp product;
    JFrame frame;
    boolean enabled;
    boolean ready;
    int mode;
    SessionRegistry fileSystem;
    Map channels;
    Channel current;

    // one channel the switch opened, keyed by its 2 bytes
    static class Channel {
        byte[] id;
        int kind;
        int length;
        int permissions;
        String name;
        ByteArrayOutputStream data;
        int status;
        int extra;
        int connectionId;
        String address;
        boolean deviceReady;
        boolean channelReady;
        int msg;
        int count;
        int option;

        Channel(byte[] id, int length, int kind) {
            this.id = id;
            this.length = length;
            this.kind = kind;
            this.data = new ByteArrayOutputStream(length);
        }
    }

    public NetDisk() {
        this.fileSystem = new SessionRegistry();
        this.channels = new LinkedHashMap();
    }

    void attach(KNProductImp product, JFrame frame) {
        this.product = product;
        this.frame = frame;
        this.enabled = false;
        this.ready = false;
        this.mode = 0;
        this.channels.clear();
        this.current = null;
    }

    void enable() {
        this.enabled = true;
    }

    boolean isReady() {
        return this.ready;
    }

    SessionRegistry getFileSystem() {
        return this.fileSystem;
    }

    void setMode(int mode) {
        this.mode = mode;
        byte[] fields = new byte[3];
        fields[0] = 0;
        fields[1] = 0;
        fields[2] = (byte) mode;
        this.sendMessage(TYPE_MODE, fields, fields.length);
    }

    void handleAuth(byte sub, byte param) {
        this.channels.clear();
        this.current = null;
        this.ready = this.enabled && sub != 0;
    }

    void handleChannelOpen(byte[] ch, int length, byte flags) {
        Channel channel = new Channel((byte[]) ch.clone(), length, flags & 255);
        this.channels.put(key(ch), channel);
    }

    void handleNamedData(byte[] ch, byte permissions, String name, byte[] buf, int pos, int len) {
        Channel channel = (Channel) this.channels.get(key(ch));
        if (channel == null) {
            return;
        }
        channel.permissions = permissions & 255;
        channel.name = name;
        channel.data.write(buf, pos, len);
        this.current = channel;
    }

    void handlePayload(byte[] buf, int pos, int len) {
        if (this.current == null) {
            return;
        }
        this.current.data.write(buf, pos, len);
    }

    void handleBlock(byte[] ch, byte sub, byte[] buf, int len) {
        Channel channel = (Channel) this.channels.get(key(ch));
        if (channel == null) {
            return;
        }
        channel.data.write(buf, 0, len);
    }

    void handleDiskStatus(byte[] ch, byte status, int extra) {
        Channel channel = (Channel) this.channels.get(key(ch));
        if (channel == null) {
            return;
        }
        channel.status = status & 255;
        channel.extra = extra;
    }

    void handleDeviceReady(byte[] ch, int connectionId, String address) {
        Channel channel = (Channel) this.channels.get(key(ch));
        if (channel == null) {
            return;
        }
        channel.connectionId = connectionId;
        channel.address = address;
        channel.deviceReady = true;
    }

    void handleChannelReady(byte[] ch, int connectionId, String address) {
        Channel channel = (Channel) this.channels.get(key(ch));
        if (channel == null) {
            return;
        }
        channel.connectionId = connectionId;
        channel.address = address;
        channel.channelReady = true;
    }

    void handleDiskParams(byte[] ch, int msg, int count, int option) {
        Channel channel = (Channel) this.channels.get(key(ch));
        if (channel == null) {
            return;
        }
        channel.msg = msg;
        channel.count = count;
        channel.option = option;
    }

    void closeChannel(byte[] ch) {
        Channel channel = this.removeChannel(ch);
        if (channel == null) {
            return;
        }
        if (channel.kind == KIND_SYSTEM_MACROS) {
            UiEvent event = new UiEvent();
            event.bytes = channel.data.toByteArray();
            event.offset = 0;
            event.length = event.bytes.length;
            this.product.listener.drawPatch(this.product.mode, 3, event);
        }
    }

    void killChannel(byte[] ch) {
        this.removeChannel(ch);
    }

    private Channel removeChannel(byte[] ch) {
        Channel channel = (Channel) this.channels.remove(key(ch));
        if (channel != null && channel == this.current) {
            this.current = null;
        }
        return channel;
    }

    // data for the disk channel: more data of the current channel, like a payload message
    public void onBytes(byte[] bytes, int offset, int count) {
        this.handlePayload(bytes, offset, count);
    }

    // the answer of the OSD text field: its code and its text
    public void onFrame(boolean async, int code, byte[] data, int count) {
        byte[] fields = new byte[2 + count];
        fields[0] = (byte) (code >> 8);
        fields[1] = (byte) code;
        System.arraycopy(data, 0, fields, 2, count);
        this.sendMessage(TYPE_PAYLOAD, fields, fields.length);
    }

    static Integer key(byte[] ch) {
        return Integer.valueOf((ch[0] & 255) << 8 | ch[1] & 255);
    }

    // one control message, in as many type 13 packets as it needs
    int sendMessage(byte type, byte[] fields, int len) {
        if (!this.ready) {
            return -1;
        }
        byte[] message = new byte[3 + len];
        message[0] = (byte) (len + 1 >> 8);
        message[1] = (byte) (len + 1);
        message[2] = type;
        System.arraycopy(fields, 0, message, 3, len);

        int result = 0;
        for (int pos = 0; pos < message.length && result >= 0; pos += MAX_PACKET) {
            int n = Math.min(MAX_PACKET, message.length - pos);
            byte[] packet = new byte[n + 2];
            packet[0] = (byte) (n & 0xFF);
            packet[1] = (byte) (0xD0 | n >> 8 & 7);
            System.arraycopy(message, pos, packet, 2, n);
            result = this.sendPacket(packet, 0, packet.length);
        }
        return result;
    }

    int sendPacket(byte[] buf, int start, int len) {
        if (this.product.getPacketQueue().isEnabled(2)) {
            Packet pkt = new Packet();
            pkt.data = buf;
            pkt.length = len;
            pkt.offset = start;
            this.product.getPacketQueue().enqueue(2, pkt);
            return this.product.sendPacket(pkt);
        }
        return this.product.writeBytes(buf, start, len);
    }
}
