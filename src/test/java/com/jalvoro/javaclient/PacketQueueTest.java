package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PacketQueueTest {

    static PacketQueue queue(int sendSkip, int receiveSkip) {
        byte[] key = new byte[256];
        byte[] aes = new byte[32];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (i * 13);
        CipherEngine cipher = new CipherEngine();
        cipher.init(1, aes, 2, null);
        PacketQueue q = new PacketQueue(2);
        q.configure(1 << 2, sendSkip, receiveSkip);
        q.setKey(key);
        q.setCipher(cipher);
        return q;
    }

    @Test
    void aQueuedPacketIsEncipheredAndReadBackByThePeer() {
        PacketQueue client = queue(3, 5);
        PacketQueue peer = queue(5, 3);
        assertTrue(client.isEnabled(2));
        assertFalse(client.isEnabled(3));

        byte[] message = { 6, 0x48, 1, 2, 3, 4, 5, 6 };
        Packet out = new Packet();
        out.data = message;
        out.length = message.length;
        client.enqueue(2, out);
        assertEquals(0x8002, out.type);
        assertFalse(Arrays.equals(message, Arrays.copyOf(out.output, message.length)));

        Packet in = new Packet();
        in.data = out.output;
        in.length = out.outputLength;
        peer.decode(in);
        assertArrayEquals(message, Arrays.copyOf(in.output, in.outputLength));
    }
}
