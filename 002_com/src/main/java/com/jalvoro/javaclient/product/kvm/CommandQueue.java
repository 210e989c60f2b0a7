/*
 * Queues input commands in a ring buffer and sends them as encrypted packets. enqueueCommand adds
 * entries; pump, called repeatedly, drains the ring at most once every 10 ms into a batch that
 * flushBatch sends once the batch is old, large or urgent. sendCommand encodes, frames and
 * encrypts each command, and keeps type 0 ids in pendingIds until a type 1 for the same id
 * follows, so resendPending can release them. init must run before any send, because it supplies
 * both ciphers.
 */
package com.jalvoro.javaclient.product.kvm;

import com.jalvoro.javaclient.OutgoingPacket;
import com.jalvoro.javaclient.ChunkReader;
import com.jalvoro.javaclient.CommandEncoder;
import com.jalvoro.javaclient.BlockCipher;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

class CommandQueue {
    KNProductImp product;
    CommandEncoder encoder;
    long lastFlush;

    final int capacity = 256;

    /**
     * Each slot holds a type and two arguments; head is the next slot to read, tail the next to
     * write, and head equal to tail means empty.
     */
    private int[][] ring = new int[capacity][3];

    private int head = 0;
    private int tail = 0;
    Vector pendingArgs = new Vector();
    Vector pendingTypes = new Vector();
    long batchStart = 0;
    BlockCipher cipher;
    ChunkReader encryptor;
    byte[] packet = new byte[67];
    byte[] encoded = new byte[256];
    int packetLen = 0;

    Set pendingIds = new LinkedHashSet();
    final Object lock = new Object();
    boolean wakeup = false;

    CommandQueue(KNProductImp product) {
        this.product = product;
        this.encoder = new CommandEncoder();
    }

    void init(ChunkReader encryptor, BlockCipher cipher) {
        this.encryptor = encryptor;
        this.cipher = cipher;
        // With feature 2014 present, pump also notifies any thread waiting on lock after each
        // call.
        if (this.product.loginParams.getFeatures().has(2014)) wakeup = true;
    }

    void pump() {
        if (System.currentTimeMillis() - lastFlush > 10) {
            while (this.drainOne());
            lastFlush = System.currentTimeMillis();
        }

        if (wakeup) {
            synchronized(this.lock) {
                lock.notify();
            }
        }
    }

    void enqueueCommand (int type, int arg) {
        this.enqueueEntry(type, arg, 0);
    }

    private boolean enqueueEntry (int type, int arg, int arg2) {
        int position = this.tail;
        this.ring[position][0] = type;
        this.ring[position][1] = arg;
        this.ring[position][2] = arg2;
        position++;

        if (position == capacity)
            position = 0;
        // One slot always stays unused so a full ring can be told from an empty one: with head 0
        // and tail 255 the next index wraps to 0, equals head, and the entry is dropped without
        // moving tail.
        if (position == this.head) return false;
        
        this.tail = position;
        return true;        
    }

    public boolean drainOne() {
        int head = this.head;
        int tail = this.tail;
        // Flushing before the empty check lets an aged batch go out even when nothing new is
        // queued.
        flushBatch ();

        if (head == tail)
            return false;
        addToBatch(this.ring[head][0], this.ring[head][1]);
        flushBatch();
        
        if (++head == capacity)
            head = 0;
        this.head = head;
        return true;
    }

    void flushBatch() {
        int batchLen = pendingArgs.size();
        if (batchLen == 0) return;
        // A batch goes out when its first entry is over 500 ms old or it holds more than six
        // entries; addToBatch forces the first case by setting batchStart to 0.
        if ((System.currentTimeMillis() - batchStart > 500)||(batchLen > 6)) {
            for (int i = 0; i < batchLen; i++) {
                int arg = (Integer) this.pendingArgs.get(i);
                int type = (Integer) this.pendingTypes.get(i);
                this.sendCommand(type, arg);
            }
            pendingArgs.clear();
            pendingTypes.clear();
        }
    }

    void addToBatch(int type, int arg) {
        if (pendingArgs.size() == 0)
            batchStart = System.currentTimeMillis();
        
        int cmd = arg & 0x1FFFFFFF;
        // Any non-zero type, or type 0 with code 16, 17 or 18 in the low 29 bits, zeroes
        // batchStart so the whole batch is sent at the next flush.
        if (type != 0) {
            batchStart = 0;
        }
        else {
            if (cmd == 18 || cmd == 17 || cmd == 16) {
                batchStart = 0;
            }
        }
        pendingArgs.add(new Integer(arg));
        pendingTypes.add(new Integer(type));
    }

    private byte[] argBuf = new byte[128];
    private int argLen;

    void sendCommand(int type, int command) {
        int i=0;
        switch (type) {
            case 0:
                this.argLen = encoder.encodeOn(command, 0, argBuf);
                this.pendingIds.add(new Integer(command));
                break;
                
            case 1:
                this.argLen = encoder.encodeOff(command, 0, argBuf);
                this.pendingIds.remove(new Integer(command));
                break;

            case 2:
                this.argLen = encoder.encode(command, argBuf);
                break;
        }

        // Bytes 2-3 are a marker, bytes 4-5 the little-endian payload length, and the payload
        // starts at byte 6; those argLen + 4 bytes are processed in place, then block-encrypted
        // through encoded.
        if (argLen > 0) {
            packet[2] = (byte)0xAA;
            packet[3] = (byte)0x55;
            packet[4] = (byte) (argLen & 0x000000FF);
            packet[5] = (byte) ((argLen >>> 8)&0x000000FF);
            for (i = 0; i < argLen; ++i) {
                packet[6+i]=argBuf[i];
            }
            
            packetLen = this.encryptor.process(packet, 2, packet, 2, argLen + 4);
            System.arraycopy(packet, 2, encoded, 0, packetLen);            
            packetLen = this.cipher.encrypt(encoded, packetLen, encoded);
            System.arraycopy(encoded, 0, packet, 2, packetLen);
            // The final two-byte prefix is the encrypted length with the upper bits of its high
            // byte replaced; for 20 bytes, packet[1] goes from 0 to 0x48.
            packet[0] = (byte) (packetLen & 0x000000FF);
            packet[1] = (byte) (((packetLen >>> 8)&0x000000FF));

            packet[1] &= 7;
            packet[1] |= 64;
            packet[1] |= 8;

            if (product.getPacketQueue().isEnabled(2)) {
                OutgoingPacket pdu = new OutgoingPacket ();
                pdu.data=packet;pdu.length=packetLen+2;pdu.offset=0;
                product.getPacketQueue().add(2,pdu);
                product.sendPacket(pdu);
            }
            else
            product.writeBytes(this.packet, 0, packetLen + 2);
        }

    }

    void resendPending() {
        // Snapshots and clears the held ids first, then queues a type 1 for each in insertion
        // order; when drained, those sends remove the ids again.
        Object[] args = pendingIds.toArray();
        if (args.length > 0) {
            int[] ids = new int[args.length];
            for (int i = 0; i < args.length; i++) {
                Integer arg = (Integer) args[i];
                ids[i] = arg.intValue();
            }
            pendingIds.clear();
            for (int i = 0; i < ids.length; i++) {
                this.enqueueCommand(1, ids[i]);
            }
        }
    }
}
