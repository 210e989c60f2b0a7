package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.Packet;
import com.jalvoro.javaclient.BlockingMessageQueue;

public class PacketSender implements Runnable {
    boolean running;
    boolean idle;
    int posX;
    int posY;
    int deltaX;
    int deltaY;
    int lastX;
    int lastY;
    private int flags;
    private boolean paused;
    KNProductImp product;
    private int[][] xCodes;
    private int[][] yCodes;
    int[] timingTable;
    int[] reserveTable;
    private int[][] runs;
    private boolean useAltCode;
    long lastSendTime;
    private byte[] buffer;
    byte[] outBuffer;
    boolean extended;
    BlockingMessageQueue queue;

    PacketSender(final KNProductImp product, final boolean extended) {
        this.buffer = new byte[1460];
        this.lastX = 0;
        this.lastY = 0;
        this.flags = 0;
        this.runs = new int[1000][2];
        this.outBuffer = new byte[256];
        this.running = false;
        this.timingTable = new int[128];
        this.lastSendTime = 0L;
        this.idle = true;
        this.reserveTable = new int[128];
        this.queue = new BlockingMessageQueue();
        this.extended = extended;
        this.product = product;
        this.xCodes = new int[128][2];
        this.yCodes = new int[128][2];
        for (int i = 0; i < 128; ++i) {
            this.xCodes[i][0] = 127 - i;
        }
        for (int i = 0; i < 128; ++i) {
            this.yCodes[i][0] = 127 - i;
        }
        this.initTables();
        for (int i = 0; i < 128; ++i) {
            this.xCodes[i][1] = this.timingTable[127 - i];
        }
        for (int i = 0; i < 128; ++i) {
            this.yCodes[i][1] = this.timingTable[127 - i];
        }
        this.useAltCode = false;
        new Thread(this).start();
    }

    private void initTables() {
        this.timingTable[0] = 0;
        this.timingTable[1] = 1;
        this.timingTable[2] = 1;
        this.timingTable[3] = 1;
        this.timingTable[4] = 1;
        for (int k = 5; k < 128; ++k) {
            this.timingTable[k] = 1;
        }
        this.timingTable[86] = 0;
        this.timingTable[127] = 0;
        this.timingTable[126] = 0;
        this.timingTable[125] = 0;
        this.timingTable[124] = 0;
        this.timingTable[123] = 0;
        this.timingTable[121] = 0;
        this.timingTable[120] = 0;
    }

    // sends through the packet queue when it accepts type 2, otherwise writes directly
    private int sendRaw(byte[] buffer, int offs, int len) {
        if (this.product.getPacketQueue().isEnabled(2)) {
            final Packet p = new Packet();
            p.data = buffer;
            p.length = len;
            p.offset = offs;
            this.product.getPacketQueue().enqueue(2, p);
            return this.product.sendPacket(p);
        }
        return this.product.writeBytes(buffer, 0, len);
    }

    // send data
    public synchronized int sendData(byte[] buff, int offset, int cipher) {
        if (cipher > 0) {
            if (this.extended) {
                this.outBuffer[2] = -85;
                this.outBuffer[3] = 85;
                this.outBuffer[4] = (byte)(cipher & 0xFF);
                this.outBuffer[5] = (byte)(cipher >>> 8 & 0xFF);
                System.arraycopy(buff, offset, this.outBuffer, 6, cipher);
                cipher = AppUtils.cipherBlocks(this.product.cipher, this.product.crypto, this.outBuffer, 2, this.outBuffer, 2, cipher + 4);
                this.outBuffer[0] = (byte)(cipher & 0xFF);
                this.outBuffer[1] = 88;
                this.sendRaw(this.outBuffer, 0, cipher + 2);
            }
            else {
                this.outBuffer[0] = (byte)(cipher & 0xFF);
                this.outBuffer[1] = 80;
                System.arraycopy(buff, offset, this.outBuffer, 2, cipher);
                this.sendRaw(this.outBuffer, 0, cipher + 2);
            }
        }
        this.lastSendTime = System.currentTimeMillis();
        return cipher;
    }

    void onIdle() {
    }

    // the switch reports absolute pointing: updates carry the 0x56 marker
    void setAbsoluteMode(boolean absolute) {
        this.useAltCode = absolute;
    }

    // queues a position update
    public void enqueueUpdate(int flags, int dx, int dy, int wheel, int flag) {
        final SendCommand vend = new SendCommand(this);
        vend.type = 0;
        vend.value = flags;
        vend.x = dx;
        vend.y = dy;
        vend.wheel = wheel;
        vend.flag = flag;
        this.queue.put(vend);
    }

    // send update with flags (absolute or relative), dx and dy
    private void applyUpdate(int flags, int dx, int dy, int wheel, int flag) {
        boolean send_flags = false;
        if ((flags & 0x1) != 0) {
            // relative move
            this.posX += dx;
            this.posY += dy;
            send_flags = true;
        } else {
            this.posX = dx;
            this.posY = dy;
        }
        this.deltaX = wheel;
        this.deltaY = flag;
        this.idle = false;
        this.flush(send_flags);
    }

    // queues a flag change: state 0 ands the flags with the mask, any other state ors it in
    public void enqueueFlags(int state, int mask) {
        final SendCommand vend = new SendCommand(this);
        vend.type = 1;
        vend.value = mask;
        vend.x = state;
        this.queue.put(vend);
    }

    private void sendFlags(int newFlags) {
        this.flags = newFlags;
        newFlags |= 0x8;
        this.buffer[0] = (byte)(newFlags & 0x3F);
        this.buffer[1] = 0;
        this.buffer[2] = 0;
        this.buffer[3] = 0;
        this.sendData(this.buffer, 0, 4);
    }

    // queues a step of which only the sign is sent
    public void enqueueSpeed(int speed) {
        final SendCommand vend = new SendCommand(this);
        vend.type = 2;
        vend.value = speed;
        this.queue.put(vend);
    }

    private void sendSpeed(int step) {
        this.buffer[0] = 8;
        this.buffer[1] = 0;
        this.buffer[2] = 0;
        if (step == 0) {
            this.buffer[3] = 0;
        }
        if (step > 0) {
            this.buffer[3] = 1;
        }
        if (step < 0) {
            this.buffer[3] = 15;
        }
        this.sendData(this.buffer, 0, 4);
    }

    // writes the 0x56 marker followed by a three-byte value, returns the new offset
    private int writeHeader(byte[] data, int start, int flags, int origin) {
        data[start] = 86;
        ++start;
        VideoMessageHandler.writeUint24(data, start, flags, origin);
        start += 3;
        return start;
    }

    // sends the pending position update; relative updates start with a 0x62 block
    public synchronized void flush(final boolean sync) {
        final int x = this.posX;
        final int y = this.posY;
        if (this.idle) {
            return;
        }
        int start = 0;
        if (sync) {
            this.buffer[start] = 98;
            ++start;
            this.buffer[start] = 0;
            ++start;
            this.buffer[start] = 0;
            ++start;
            this.buffer[start] = 0;
            ++start;
        }
        int end = this.encodeRuns(this.buffer, start, (byte)this.flags, this.lastX, this.lastY, 0, x, y, 0);
        if (end < 0) {
            return;
        }
        if (!sync) {
            end = this.writeHeader(this.buffer, end, this.deltaX, this.deltaY);
        }
        this.sendData(this.buffer, 0, end);
        this.lastX = x;
        this.lastY = y;
        this.idle = true;
    }

    public void enqueueReset() {
        final SendCommand vend = new SendCommand(this);
        vend.type = 3;
        this.queue.put(vend);
    }

    private void sendReset() {
        int offs = 0;
        if (this.product.isSupported(34)) {
            this.buffer[0] = 96;
            this.buffer[1] = 0;
            this.buffer[2] = 0;
            this.buffer[3] = 0;
            this.sendData(this.buffer, 0, 4);
            this.lastX = 0;
            this.lastY = 0;
            this.idle = false;
            return;
        }
        for (int count = 0; count < 18; ++count) {
            this.buffer[offs + 0] = 24;
            this.buffer[offs + 1] = -127;
            this.buffer[offs + 2] = 127;
            this.buffer[offs + 3] = 0;
            offs += 4;
        }
        this.sendData(this.buffer, 0, offs);
        this.lastX = 0;
        this.lastY = 0;
        this.idle = false;
    }

    private int encodeRuns(byte[] data, int start, byte flags, int x1, int y1, int count, final int x2, final int y2, int offset) {
        int countX = 0;
        int countY = 0;
        int startX = x1;
        if (x2 > x1) {
            while (startX < x2) {
                for (int k = 0; k < 128; ++k) {
                    if (this.xCodes[k][1] != 0 && startX + this.xCodes[k][0] * this.xCodes[k][1] <= x2) {
                        this.runs[countX++][0] = this.xCodes[k][0];
                        startX += this.xCodes[k][0] * this.xCodes[k][1];
                        break;
                    }
                }
            }
        } else {
            while (startX > x2) {
                for (int k = 0; k < 128; ++k) {
                    if (this.xCodes[k][1] != 0 && startX - this.xCodes[k][0] * this.xCodes[k][1] >= x2) {
                        this.runs[countX++][0] = -this.xCodes[k][0];
                        startX -= this.xCodes[k][0] * this.xCodes[k][1];
                        break;
                    }
                }
            }
        }
        int startY = y1;
        if (y2 > y1) {
            while (startY < y2) {
                for (int k = 0; k < 128; ++k) {
                    if (this.yCodes[k][1] != 0 && startY + this.yCodes[k][0] * this.yCodes[k][1] <= y2) {
                        this.runs[countY++][1] = -this.yCodes[k][0];
                        startY += this.yCodes[k][0] * this.yCodes[k][1];
                        break;
                    }
                }
            }
        } else {
            while (startY > y2) {
                for (int k = 0; k < 128; ++k) {
                    if (this.yCodes[k][1] != 0 && startY - this.yCodes[k][0] * this.yCodes[k][1] >= y2) {
                        this.runs[countY++][1] = this.yCodes[k][0];
                        startY -= this.yCodes[k][0] * this.yCodes[k][1];
                        break;
                    }
                }
            }
        }
        int total;
        if (countX > countY) {
            for (int i = countY; i < countX; ++i) {
                this.runs[i][1] = 0;
            }
            total = countX;
        } else {
            for (int i = countX; i < countY; ++i) {
                this.runs[i][0] = 0;
            }
            total = countY;
        }
        if (this.useAltCode) {
            data[start] = 86;
        }
        else {
            data[start] = 85;
        }
        ++start;
        data[start++] = (byte)(x2 & 0xFF);
        data[start++] = (byte)((x2 >> 8 & 0xF) | (y2 << 4 & 0xF0));
        data[start++] = (byte)(y2 >> 4 & 0xFF);
        for (int i = 0; i < total; ++i) {
            this.encodeEntry(data, start, flags, this.runs[i][0], this.runs[i][1], 0);
            start += 4;
        }
        return start;
    }

    // writes one four-byte entry, returns the number of bytes written
    private int encodeEntry(byte[] data, int start, byte flags, int x, int y, int offset) {
        int t = (flags | 0x8) & 0x3F;
        if (y < 0) {
            t |= 0x20;
        }
        if (x < 0) {
            t |= 0x10;
        }
        data[start] = (byte)t;
        data[start + 1] = (byte)x;
        data[start + 2] = (byte)y;
        data[start + 3] = (byte)offset;
        return 4;
    }

    @Override
    public void run() {
        this.running = true;
        int pending = 0;
        long startTime = System.currentTimeMillis();
        while (this.running) {
            try {
                final SendCommand cmd = (SendCommand)this.queue.take();
                if (cmd != null) {
                    if (cmd.type == -1) {
                        this.stop();
                    }
                    else {
                        if (cmd.type == 0) {
                            if (pending == 0) {
                                startTime = System.currentTimeMillis();
                            }
                            ++pending;
                            if (System.currentTimeMillis() - startTime > 80L) {
                                pending = 0;
                            }
                            final SendCommand next = (SendCommand)this.queue.peek();
                            if (next != null && next.type == 0) {
                                if ((cmd.value & 0x1) != 0) {
                                    this.posX += cmd.x;
                                    this.posY += cmd.y;
                                }
                                continue;
                            }
                            this.applyUpdate(cmd.value, cmd.x, cmd.y, cmd.wheel, cmd.flag);
                            int threshold = 9;
                            if (this.product.loginParams.getFeatures().isFeatureEnabled(2102)) {
                                threshold = 1;
                            }
                            if (pending > threshold) {
                                if (System.currentTimeMillis() - startTime < 10 * pending) {
                                    AppUtils.sleepMillis(10L);
                                    startTime = System.currentTimeMillis();
                                }
                                pending = 0;
                            }
                        }
                        else if (cmd.type == 1) {
                            pending = 0;
                            if (cmd.x == 0) {
                                this.flags &= cmd.value;
                            }
                            else {
                                this.flags |= cmd.value;
                            }
                            this.sendFlags(this.flags);
                        }
                        else if (cmd.type == 2) {
                            pending = 0;
                            this.sendSpeed(cmd.value);
                        }
                        else if (cmd.type == 3) {
                            pending = 0;
                            this.sendReset();
                            this.flush(false);
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                this.stop();
            }
        }
    }

    void stop() {
        this.running = false;
    }

    public void setPaused(final boolean paused) {
        this.paused = paused;
    }
}
