package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.VirtualDriveManager;
import com.jalvoro.javaclient.CipherEngine;
import com.jalvoro.javaclient.CounterModeCipher;
import com.jalvoro.javaclient.KeyCodeTable;
import com.jalvoro.javaclient.Packet;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

class KeySender
{
    KNProductImp product;
    KeyCodeTable keymap;
    long lastFlush;
    final int QUEUE_SIZE = 256;
    private int[][] queue = new int[256][3];
    private int head = 0;
    private int tail = 0;
    Vector keyCodes = new Vector();
    Vector modifiers = new Vector();
    long lastAddTime = 0L;
    CipherEngine encoder;
    CounterModeCipher keys;
    byte[] packet = new byte[67];
    byte[] scratch = new byte[256];
    int packetLen = 0;
    Set pressedKeys = new LinkedHashSet();
    final Object lock = new Object();
    boolean enabled = false;
    private byte[] keyBuf = new byte[128];
    private int keyLen;

    KeySender(KNProductImp prodImp)
    {
        super();
        this.product = prodImp;
        this.keymap = new KeyCodeTable();
    }

    void configure(CounterModeCipher cipher, CipherEngine engine)
    {
        this.keys = cipher;
        this.encoder = engine;
        if (this.product.loginParams.getFeatures().isFeatureEnabled(2014))
        {
            this.enabled = true;
        }
    }

    void pump()
    {
        if (System.currentTimeMillis() - this.lastFlush > 10L)
        {
            while (this.dequeue())
            {
            }
            this.lastFlush = System.currentTimeMillis();
        }
        if (this.enabled)
        {
            synchronized (this.lock)
            {
                this.lock.notify();
            }
        }
    }

    void enqueue(int action, int keyCode)
    {
        this.enqueueEntry(action, keyCode, 0);
    }

    private boolean enqueueEntry(int action, int keyCode, int extra)
    {
        int next = this.tail;
        this.queue[next][0] = action;
        this.queue[next][1] = keyCode;
        this.queue[next][2] = extra;
        ++next;
        if (next == 256)
        {
            next = 0;
        }
        if (next == this.head)
        {
            return false;
        }
        this.tail = next;
        return true;
    }

    public boolean dequeue()
    {
        int readIdx = this.head;
        int writeIdx = this.tail;
        this.flushPending();
        if (readIdx == writeIdx)
        {
            return false;
        }
        int action = this.queue[readIdx][0];
        int keyCode = this.queue[readIdx][1];
        this.addPending(action, keyCode);
        this.flushPending();
        ++readIdx;
        if (readIdx == 256)
        {
            readIdx = 0;
        }
        this.head = readIdx;
        return true;
    }

    void flushPending()
    {
        int count = this.keyCodes.size();
        if (count == 0)
        {
            return;
        }
        if ((System.currentTimeMillis() - this.lastAddTime > 500L) || (count > 6))
        {
            for (int idx = 0; idx < count; ++idx)
            {
                int keyCode = ((Integer) this.keyCodes.get(idx)).intValue();
                int action = ((Integer) this.modifiers.get(idx)).intValue();
                this.sendKeyEvent(action, keyCode);
            }
            this.keyCodes.clear();
            this.modifiers.clear();
        }
    }

    void addPending(int action, int keyCode)
    {
        if (this.keyCodes.size() == 0)
        {
            this.lastAddTime = System.currentTimeMillis();
        }
        int code = keyCode & 536870911;
        if ((action != 0) || (code == 18) || (code == 17) || (code == 16))
        {
            this.lastAddTime = 0L;
        }
        this.keyCodes.add(new Integer(keyCode));
        this.modifiers.add(new Integer(action));
    }

    void sendKeyEvent(int action, int keyCode)
    {
        switch (action)
        {
        case 0:
            this.keyLen = this.keymap.keyDown(keyCode, 0, this.keyBuf);
            this.pressedKeys.add(new Integer(keyCode));
            break;
        case 1:
            this.keyLen = this.keymap.keyUp(keyCode, 0, this.keyBuf);
            this.pressedKeys.remove(new Integer(keyCode));
            break;
        case 2:
            this.keyLen = this.keymap.getExtraCode(keyCode, this.keyBuf);
            break;
        }
        if (this.product.mouseHeld)
        {
            VirtualDriveManager.getInstance().getVMInterface().recordKey(this.keyBuf,this.keyLen);
        }
        if (this.keyLen > 0)
        {
            this.packet[2] = -86;
            this.packet[3] = 85;
            this.packet[4] = (byte) (this.keyLen & 255);
            this.packet[5] = (byte) (this.keyLen >>> 8 & 255);
            for (int idx = 0; idx < this.keyLen; ++idx)
            {
                this.packet[idx + 6] = this.keyBuf[idx];
            }
            this.packetLen = this.keys.encrypt(this.packet, 2, this.packet, 2,
                    this.keyLen + 4);
            System.arraycopy(this.packet, 2, this.scratch, 0, this.packetLen);
            this.packetLen = this.encoder.process(this.scratch, this.packetLen,
                    this.scratch);
            System.arraycopy(this.scratch, 0, this.packet, 2, this.packetLen);
            this.packet[0] = (byte) (this.packetLen & 255);
            this.packet[1] = (byte) (this.packetLen >>> 8 & 255);
            this.packet[1] &= 7;
            this.packet[1] |= 72;
            if (this.product.getPacketQueue().isEnabled(2))
            {
                Packet pkt = new Packet();
                pkt.data = this.packet;
                pkt.length = this.packetLen + 2;
                pkt.offset = 0;
                this.product.getPacketQueue().enqueue(2, pkt);
                this.product.sendPacket(pkt);
            }
            else
            {
                this.product.writeBytes(this.packet, 0, this.packetLen + 2);
            }
        }
    }

    void releaseAllKeys()
    {
        Object[] pressed = this.pressedKeys.toArray();
        if (pressed.length > 0)
        {
            int[] codes = new int[pressed.length];
            for (int idx = 0; idx < pressed.length; ++idx)
            {
                codes[idx] = ((Integer) pressed[idx]).intValue();
            }
            this.pressedKeys.clear();
            for (int idx = 0; idx < codes.length; ++idx)
            {
                this.enqueue(1, codes[idx]);
            }
        }
    }
    
}
