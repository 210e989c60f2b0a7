package com.jalvoro.javaclient;

import java.security.InvalidKeyException;

import javax.crypto.ShortBufferException;

/**
 * The per-channel enciphered packet queue of protocol command 11. Once the switch has sent its
 * settings (configure: which channels, and how many key-stream bytes each direction drops) and its
 * 256-byte key, the packets of those channels travel as command-11 messages: RC4 over the packet
 * bytes, then the session's CipherEngine. The type word of a queued packet is 0x8000 | channel.
 */
public class PacketQueue {

    private Rc4Cipher[] streams;   // [0] what the client sends, [1] what it receives
    private CipherEngine cipher;
    private int channels;          // bit n: channel n goes through the queue
    private int sendSkip;
    private int receiveSkip;
    private boolean keyed = false;

    public PacketQueue(int count) {
        streams = new Rc4Cipher[count];
        for (int i = 0; i < count; i++)
            streams[i] = new Rc4Cipher();
    }

    public void configure(int channels, int sendSkip, int receiveSkip) {
        this.channels = channels;
        this.sendSkip = sendSkip;
        this.receiveSkip = receiveSkip;
    }

    public void setKey(byte[] key) {
        try {
            for (int i = 0; i < streams.length; i++) {
                streams[i].setKey(key);
                int skip = i == 0 ? sendSkip : receiveSkip;
                byte[] drop = new byte[skip];
                streams[i].process(drop, 0, skip, drop, 0);
            }
            keyed = true;
        } catch (InvalidKeyException e) {
            keyed = false;
        } catch (ShortBufferException e) {
            keyed = false;
        }
    }

    public void setCipher(CipherEngine cipher) {
        this.cipher = cipher;
    }

    public boolean isEnabled(int channel) {
        return keyed && cipher != null && (channels & (1 << channel)) != 0;
    }

    // enciphers the packet's bytes into its output
    public synchronized void encode(int type, Packet packet) {
        byte[] plain = new byte[packet.length];
        try {
            streams[0].process(packet.data, packet.offset, packet.length, plain, 0);
        } catch (ShortBufferException e) {
            packet.outputLength = 0;
            return;
        }
        packet.output = new byte[packet.length + 32];
        packet.outputLength = Math.max(0, cipher.process(plain, plain.length, packet.output));
        packet.type = type;
    }

    public void enqueue(int channel, Packet packet) {
        encode(0x8000 | channel, packet);
    }

    // deciphers a command-11 message into its output: the protocol bytes it carries
    public synchronized void decode(Packet packet) {
        byte[] sealed = new byte[packet.length];
        System.arraycopy(packet.data, packet.offset, sealed, 0, packet.length);
        byte[] plain = new byte[packet.length + 32];
        int len = cipher.decrypt(sealed, sealed.length, plain);
        packet.output = new byte[Math.max(0, len)];
        packet.outputLength = packet.output.length;
        try {
            streams[streams.length - 1].process(plain, 0, packet.outputLength, packet.output, 0);
        } catch (ShortBufferException e) {
            packet.outputLength = 0;
        }
    }
}
