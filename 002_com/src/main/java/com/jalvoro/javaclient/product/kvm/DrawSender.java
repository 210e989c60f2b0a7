/*
 * Turns pointer updates, button-mask changes, fill steps and clear requests into byte records and
 * sends them from its own thread. Callers enqueue DrawCommand objects through the queue methods.
 * run takes them one at a time, drops an update when another update is next, and paces bursts. A
 * position is sent as a target plus bounded per-axis steps from the last sent position;
 * encodeMoves builds these from the step tables the constructor fills. Every record passes through
 * write, which frames it and hands it to sendBytes. lastX/lastY, curX/curY and sent are shared by
 * these paths, and clearing resets them.
 */
package com.jalvoro.javaclient.product.kvm;

import com.jalvoro.javaclient.ClientUtils;
import com.jalvoro.javaclient.OutgoingPacket;
import com.jalvoro.javaclient.MessageQueue;

public class DrawSender implements Runnable {
    KNProductImp product;
    MessageQueue queue = new MessageQueue();
    /**
     * Scratch area where records are composed before write copies them into packet.
     */
    private byte[] buf = new byte[1460];
    /**
     * Position the far end was last moved to. encodeMoves starts from here, and sendClearScreen
     * resets it to 0,0.
     */
    int lastX = 0;
    int lastY = 0;
    /**
     * Current button/state bits. Mask commands update it, and every move cell and mask record
     * carries it as (mask | 8) & 63.
     */
    private int mask = 0;
    /**
     * Step tables with one row per candidate step size. Column 0 is the size, from 127 down to 0,
     * and column 1 is 1 when that size may be used. Rows run from largest to smallest, so the
     * first usable row that fits is the largest allowed step.
     */
    private int[][] xSteps;
    private int[][] ySteps;
    /**
     * Per-move deltas built by encodeMoves: column 0 holds x and column 1 holds y.
     */
    private int[][] pending = new int[1000][2];
    private boolean idle;
    /**
     * Framing buffer for write: two header bytes followed by the record bytes or the processed
     * chunk.
     */
    byte[] packet = new byte[256];
    boolean compressed;
    boolean running = false;
    boolean fastMode = false;
    /**
     * Usable flag per step size, indexed by size. initSteps fills it, and the constructor copies
     * it reversed into column 1 of xSteps and ySteps.
     */
    int[] steps = new int[128];
    long lastSendTime = 0L;
    /**
     * Target position. applyUpdate sets or offsets it, and flushPending encodes a move from
     * lastX/lastY to it.
     */
    int curX;
    int curY;
    /**
     * Values appended after the move list by writeOffset on each flush.
     */
    int pendingX;
    int pendingY;
    /**
     * True once curX/curY has been sent; flushPending does nothing while it is true.
     */
    boolean sent = true;
    double scaleX = 0.0D;
    double scaleY = 0.0D;
    int[] pendingSteps = new int[128];
    /**
     * Set through setState. While it is 4, run pauses 20 ms after each applied update instead of
     * using burst pacing.
     */
    int state = 0;

    /**
     * Builds the step tables and starts the sending thread at once, so the queue is consumed as
     * soon as the object exists. fastMode comes from feature 2025 of the login parameters and
     * switches off burst pacing in run.
     */
    DrawSender(KNProductImp product, boolean compressed) {
        this.compressed = compressed;
        this.product = product;
        this.xSteps = new int[128][2];
        this.ySteps = new int[128][2];
        this.fastMode = false;
        if (this.product.loginParams.getFeatures().isEnabled(2025)) {
            this.fastMode = true;
        }

        // Row i holds size 127 - i, so row 0 is 127 and row 127 is 0.
        for(int i = 0; i < 128; ++i) {
            this.xSteps[i][0] = 127 - i;
        }

        for(int i = 0; i < 128; ++i) {
            this.ySteps[i][0] = 127 - i;
        }

        this.initSteps();

        // Row i takes the flag of size 127 - i, so each row's flag matches its own size in column
        // 0.
        for(int i = 0; i < 128; ++i) {
            this.xSteps[i][1] = this.steps[127 - i];
        }

        for(int i = 0; i < 128; ++i) {
            this.ySteps[i][1] = this.steps[127 - i];
        }

        this.idle = false;
        (new Thread(this)).start();
    }

    /**
     * Every size is usable except 0, 86, 120, 121 and 123 to 127, so the largest usable step is
     * 122. Size 1 stays usable, which lets encodeMoves cover any leftover distance. Size 0 is off,
     * so no chosen step can leave the position unchanged.
     */
    private void initSteps() {
        this.steps[0] = 0;
        this.steps[1] = 1;
        this.steps[2] = 1;
        this.steps[3] = 1;
        this.steps[4] = 1;

        for(int i = 5; i < 128; ++i) {
            this.steps[i] = 1;
        }

        this.steps[86] = 0;
        this.steps[127] = 0;
        this.steps[126] = 0;
        this.steps[125] = 0;
        this.steps[124] = 0;
        this.steps[123] = 0;
        this.steps[121] = 0;
        this.steps[120] = 0;
    }

    /**
     * When packet-queue channel 2 is inactive, the bytes go straight to writeBytes. Otherwise they
     * are wrapped in an OutgoingPacket, pushed onto channel 2 and also passed to sendPacket. The
     * result of whichever call ran is returned.
     */
    private int sendBytes(byte[] pack, int off, int len) {
        if (!this.product.getPacketQueue().isActive(2)) {
            return this.product.writeBytes(pack, 0, len);
        } else {
            OutgoingPacket queuepack = new OutgoingPacket();
            queuepack.data = pack;
            queuepack.length = len;
            queuepack.offset = off;
            this.product.getPacketQueue().push(2, queuepack);
            return this.product.sendPacket(queuepack);
        }
    }

    /**
     * Plain form: byte 0 is the low byte of len, byte 1 is 80, and the payload starts at index 2.
     * Processed form: a four-byte prefix (two fixed bytes, then len as 16-bit little-endian) plus
     * the payload is run in place through ClientUtils.processChunk from index 2, with 88 in byte
     * 1. Synchronized so two callers cannot interleave in packet. lastSendTime is updated even
     * when len is 0.
     */
    public synchronized int write(byte[] buf, int offset, int len) {
        if (len > 0) {
            if (this.compressed) {
                this.packet[2] = -85;
                this.packet[3] = 85;
                this.packet[4] = (byte)(len & 255);
                this.packet[5] = (byte)(len >>> 8 & 255);
                System.arraycopy(buf, offset, this.packet, 6, len);
                // From here len is the processed size, and both the header byte and the send
                // length use it.
                len = ClientUtils.processChunk(this.product.decoder, this.product.packetCipher, this.packet, 2, this.packet, 2, len + 4);
                this.packet[0] = (byte)(len & 255);
                this.packet[1] = 88;
                this.sendBytes(this.packet, 0, len + 2);
            } else {
                this.packet[0] = (byte)(len & 255);
                this.packet[1] = 80;
                System.arraycopy(buf, offset, this.packet, 2, len);
                this.sendBytes(this.packet, 0, len + 2);
            }
        }

        this.lastSendTime = System.currentTimeMillis();
        return len;
    }

    void flush() {
    }

    /**
     * Enqueues a position update. Bit 0 of i selects relative (j,k are added to the current
     * position) or absolute (j,k replace it), and l, i1 become pendingX/pendingY. Nothing is sent
     * until run applies it.
     */
    public void queueUpdate(int i, int j, int k, int l, int i1) {
        DrawCommand drawCommand = new DrawCommand(this);
        drawCommand.kind = 0;
        drawCommand.first = i;
        drawCommand.second = j;
        drawCommand.third = k;
        drawCommand.fourth = l;
        drawCommand.fifth = i1;
        this.queue.put(drawCommand);
    }

    /**
     * Example: a relative update with j=5, k=-3 from (100,100) gives (105,97) and calls
     * flushPending(1), which adds the 98 prefix record. An absolute update calls flushPending(0).
     */
    private void applyUpdate(int i, int j, int k, int l, int i1) {
        boolean flag = false;
        if ((i & 1) != 0) {
            flag = true;
            this.curX += j;
            this.curY += k;
        } else {
            this.curX = j;
            this.curY = k;
        }

        this.pendingX = l;
        this.pendingY = i1;
        this.sent = false;
        this.flushPending(flag ? 1 : 0);
    }

    /**
     * Enqueues a mask change. When j is 0, k is ANDed into the mask; any other j ORs it in. i goes
     * to sendPointer to choose between the 98 prefix and a position prefix. The arguments are
     * stored in first/second/third in reverse order.
     */
    public void queueMask(int i, int j, int k) {
        DrawCommand drawCommand = new DrawCommand(this);
        drawCommand.kind = 1;
        drawCommand.first = k;
        drawCommand.second = j;
        drawCommand.third = i;
        this.queue.put(drawCommand);
    }

    /**
     * Sends a prefix record and then a four-byte mask record, and stores the mask as current. With
     * kind 0 the prefix is the current position: 4 bytes when both coordinates are below 2048,
     * otherwise 8. The total is therefore 8 or 12 bytes.
     */
    private void sendPointer(int kind, int mask) {
        int offset = 4;

        if (kind != 0) {
            this.buf[0] = 98;
            this.buf[1] = 0;
            this.buf[2] = 0;
            this.buf[3] = 0;
        } else if (this.curX < 2048 && this.curY < 2048) {
            // The compact form packs two 12-bit coordinates into 3 bytes: x's low byte; then x
            // bits 8-11 in the low nibble with y bits 0-3 in the high nibble; then y bits 4-11.
            // Example: x=300, y=200 gives 0x2C, 0x81, 0x0C.
            this.buf[0] = 85;
            this.buf[1] = (byte)(this.curX & 255);
            this.buf[2] = (byte)((this.curX >> 8 & 15) | this.curY << 4 & 240);
            this.buf[3] = (byte)(this.curY >> 4 & 255);
        } else {
            // Wide form: two records tagged 84, index 0 for x and 1 for y, each with a 16-bit
            // little-endian value; the mask record then starts at 8.
            offset *= 2;
            this.buf[0] = 84;
            this.buf[1] = 0;
            this.buf[2] = (byte)(this.curX & 255);
            this.buf[3] = (byte)(this.curX >> 8 & 255);
            this.buf[4] = 84;
            this.buf[5] = 1;
            this.buf[6] = (byte)(this.curY & 255);
            this.buf[7] = (byte)(this.curY >> 8 & 255);
        }

        this.mask = mask;
        this.buf[0 + offset] = (byte)((mask | 8) & 63);
        this.buf[1 + offset] = 0;
        this.buf[2 + offset] = 0;
        this.buf[3 + offset] = 0;
        this.write(this.buf, 0, offset + 4);
    }

    /**
     * Enqueues a fill step. Only the sign of j matters when it is sent, and i selects the prefix
     * as in queueMask.
     */
    public void queueFill(int i, int j) {
        DrawCommand drawCommand = new DrawCommand(this);
        drawCommand.kind = 2;
        drawCommand.first = j;
        drawCommand.third = i;
        this.queue.put(drawCommand);
    }

    /**
     * Always sends 8 bytes: a prefix (the 98 record when i is nonzero, else the compact position),
     * then 8, 0, 0 and a last byte taken from the sign of j. Example: j=3 gives 1, j=-7 gives 15,
     * j=0 gives 0.
     */
    private void sendFill(int i, int j) {
        if (i != 0) {
            this.buf[0] = 98;
            this.buf[1] = 0;
            this.buf[2] = 0;
            this.buf[3] = 0;
        } else {
            this.buf[0] = 85;
            this.buf[1] = (byte)(this.curX & 255);
            this.buf[2] = (byte)((this.curX >> 8 & 15) | this.curY << 4 & 240);
            this.buf[3] = (byte)(this.curY >> 4 & 255);
        }

        this.buf[4] = 8;
        this.buf[5] = 0;
        this.buf[6] = 0;
        if (j == 0) {
            this.buf[7] = 0;
        }

        if (j > 0) {
            this.buf[7] = 1;
        }

        if (j < 0) {
            this.buf[7] = 15;
        }

        this.write(this.buf, 0, 8);
    }

    /**
     * Appends a 4-byte record, tag 86 followed by the 3 bytes from CoordPacker.packCoords, and
     * returns the new end index.
     */
    private int writeOffset(byte[] packet, int len, int x, int y) {
        packet[len] = 86;
        ++len;
        CoordPacker.packCoords(packet, len, x, y);
        len += 3;
        return len;
    }

    /**
     * Works only while sent is false. It writes an optional 98 record when kind is nonzero, the
     * target header and step cells from encodeMoves, then the writeOffset record, all in one
     * write. Afterwards lastX/lastY equal the target and sent is true, so a repeat call sends
     * nothing. curX/curY are read once at entry, so the encoded target and the new lastX/lastY
     * agree.
     */
    public synchronized void flushPending(int kind) {
        int len = 0;
        int x = this.curX;
        int y = this.curY;
        if (this.sent) {
        } else {
            if (kind != 0) {
                this.buf[len] = 98;
                this.buf[len + 1] = 0;
                this.buf[len + 2] = 0;
                this.buf[len + 3] = 0;
                len += 4;
            }

            len = this.encodeMoves(this.buf, len, (byte)this.mask, this.lastX, this.lastY, 0, x, y, 0);
            if (len < 0) {
            } else {
                len = this.writeOffset(this.buf, len, this.pendingX, this.pendingY);
                this.write(this.buf, 0, len);
                this.lastX = x;
                this.lastY = y;
                this.sent = true;
            }
        }
    }

    /**
     * Enqueues a clear; run sends it and then sleeps 100 ms.
     */
    public void queueReset() {
        DrawCommand drawCommand = new DrawCommand(this);
        drawCommand.kind = 3;
        queue.put(drawCommand);
    }

    /**
     * Every branch sets lastX/lastY to 0 and sent to false, so the next flush encodes steps from
     * 0,0 to the current position. When a coordinate is at or above 2048, two records tagged 97
     * carry curX and curY. Otherwise product.stopped selects either one 4-byte record or 18
     * identical 4-byte records (72 bytes).
     */
    private void sendClearScreen() {
        if (this.curX < 2048 && this.curY < 2048) {
            if (this.product.stopped) {
                this.buf[0] = 96;
                this.buf[1] = 0;
                this.buf[2] = 0;
                this.buf[3] = 0;
                this.write(this.buf, 0, 4);
                this.lastX = 0;
                this.lastY = 0;
                this.sent = false;
            } else {
                this.buf[0] = 24;
                this.buf[1] = -127;
                this.buf[2] = 127;
                this.buf[3] = 0;
                this.buf[4] = 24;
                this.buf[5] = -127;
                this.buf[6] = 127;
                this.buf[7] = 0;
                this.buf[8] = 24;
                this.buf[9] = -127;
                this.buf[10] = 127;
                this.buf[11] = 0;
                this.buf[12] = 24;
                this.buf[13] = -127;
                this.buf[14] = 127;
                this.buf[15] = 0;
                this.buf[16] = 24;
                this.buf[17] = -127;
                this.buf[18] = 127;
                this.buf[19] = 0;
                this.buf[20] = 24;
                this.buf[21] = -127;
                this.buf[22] = 127;
                this.buf[23] = 0;
                this.buf[24] = 24;
                this.buf[25] = -127;
                this.buf[26] = 127;
                this.buf[27] = 0;
                this.buf[28] = 24;
                this.buf[29] = -127;
                this.buf[30] = 127;
                this.buf[31] = 0;
                this.buf[32] = 24;
                this.buf[33] = -127;
                this.buf[34] = 127;
                this.buf[35] = 0;
                this.buf[36] = 24;
                this.buf[37] = -127;
                this.buf[38] = 127;
                this.buf[39] = 0;
                this.buf[40] = 24;
                this.buf[41] = -127;
                this.buf[42] = 127;
                this.buf[43] = 0;
                this.buf[44] = 24;
                this.buf[45] = -127;
                this.buf[46] = 127;
                this.buf[47] = 0;
                this.buf[48] = 24;
                this.buf[49] = -127;
                this.buf[50] = 127;
                this.buf[51] = 0;
                this.buf[52] = 24;
                this.buf[53] = -127;
                this.buf[54] = 127;
                this.buf[55] = 0;
                this.buf[56] = 24;
                this.buf[57] = -127;
                this.buf[58] = 127;
                this.buf[59] = 0;
                this.buf[60] = 24;
                this.buf[61] = -127;
                this.buf[62] = 127;
                this.buf[63] = 0;
                this.buf[64] = 24;
                this.buf[65] = -127;
                this.buf[66] = 127;
                this.buf[67] = 0;
                this.buf[68] = 24;
                this.buf[69] = -127;
                this.buf[70] = 127;
                this.buf[71] = 0;
                this.write(this.buf, 0, 72);
                this.lastX = 0;
                this.lastY = 0;
                this.sent = false;
            }
        } else {
            this.buf[0] = 97;
            this.buf[1] = 0;
            this.buf[2] = (byte)(this.curX & 255);
            this.buf[3] = (byte)(this.curX >> 8 & 255);
            this.buf[4] = 97;
            this.buf[5] = 1;
            this.buf[6] = (byte)(this.curY & 255);
            this.buf[7] = (byte)(this.curY >> 8 & 255);
            this.write(this.buf, 0, 8);
            this.lastX = 0;
            this.lastY = 0;
            this.sent = false;
        }
    }

    /**
     * Writes the target header at bufpos, then one 4-byte cell per move, and returns the index
     * just past them. Each axis is split greedily: the first usable row that does not pass the
     * target is taken, which is the largest allowed step. Example: x from 0 to 300 gives 122, 122,
     * then 56.
     */
    private int encodeMoves(byte[] buf, int bufpos, byte mask, int fromx, int fromy, int lastPos, int tox, int toy, int maxPending) {
        int x = fromx;
        int pendingCount = 0;
        if (tox > fromx) {
            while (x < tox) {
                for (int step = 0; step < 128; ++step) {
                    if (this.xSteps[step][1] != 0 && x + this.xSteps[step][0] * this.xSteps[step][1] <= tox) {
                        this.pending[pendingCount++][0] = this.xSteps[step][0];
                        x += this.xSteps[step][0] * this.xSteps[step][1];
                        break;
                    }
                }
            }
        } else {
            while (x > tox) {
                for (int step = 0; step < 128; ++step) {
                    if (this.xSteps[step][1] != 0 && x - this.xSteps[step][0] * this.xSteps[step][1] >= tox) {
                        this.pending[pendingCount++][0] = -this.xSteps[step][0];
                        x -= this.xSteps[step][0] * this.xSteps[step][1];
                        break;
                    }
                }
            }
        }

        // the Y delta is sent with the opposite sign
        int y = fromy;
        int pendingCnt = 0;
        if (toy > fromy) {
            while (y < toy) {
                for (int step = 0; step < 128; ++step) {
                    if (this.ySteps[step][1] != 0 && y + this.ySteps[step][0] * this.ySteps[step][1] <= toy) {
                        this.pending[pendingCnt++][1] = -this.ySteps[step][0];
                        y += this.ySteps[step][0] * this.ySteps[step][1];
                        break;
                    }
                }
            }
        } else {
            while (y > toy) {
                for (int step = 0; step < 128; ++step) {
                    if (this.ySteps[step][1] != 0 && y - this.ySteps[step][0] * this.ySteps[step][1] >= toy) {
                        this.pending[pendingCnt++][1] = this.ySteps[step][0];
                        y -= this.ySteps[step][0] * this.ySteps[step][1];
                        break;
                    }
                }
            }
        }

        int moveCount;
        // Each cell carries one x and one y step, so the shorter list is padded with zeros and the
        // longer count is used. Continuing the example, y from 0 to 200 gives -122, -78, padded to
        // three cells; with the 4-byte header the result is bufpos + 16.
        if (pendingCount > pendingCnt) {
            for (int pos = pendingCnt; pos < pendingCount; ++pos) {
                this.pending[pos][1] = 0;
            }

            moveCount = pendingCount;
        } else {
            for (int pos = pendingCount; pos < pendingCnt; ++pos) {
                this.pending[pos][0] = 0;
            }

            moveCount = pendingCnt;
        }

        int headerLen;
        if (tox < 2048 && toy < 2048) {
            // The header tag is 86 while idle is set and 85 otherwise. The compact and wide
            // layouts match sendPointer's.
            if (this.idle) {
                buf[0 + bufpos] = 86;
            } else {
                buf[0 + bufpos] = 85;
            }

            buf[1 + bufpos] = (byte)(tox & 255);
            buf[2 + bufpos] = (byte)((tox >> 8 & 15) | toy << 4 & 240);
            buf[3 + bufpos] = (byte)(toy >> 4 & 255);
            headerLen = 4;
        } else {
            buf[0 + bufpos] = 84;
            buf[1 + bufpos] = 0;
            buf[2 + bufpos] = (byte)(tox & 255);
            buf[3 + bufpos] = (byte)(tox >> 8 & 255);
            buf[4 + bufpos] = 84;
            buf[5 + bufpos] = 1;
            buf[6 + bufpos] = (byte)(toy & 255);
            buf[7 + bufpos] = (byte)(toy >> 8 & 255);
            headerLen = 8;
        }

        for (int i = 0; i < moveCount; ++i) {
            this.encodeCell(buf, bufpos + i * 4 + headerLen, mask, this.pending[i][0], this.pending[i][1], 0);
        }

        return moveCount * 4 + headerLen + bufpos;
    }

    /**
     * Byte 0 is the mask byte with bit 32 set for negative dy and bit 16 for negative dx; dx, dy
     * and delta follow as single bytes. Steps are at most 122, so they fit a signed byte. Always
     * returns 4.
     */
    private int encodeCell(byte[] buf, int bufIndex, byte mask, int dx, int dy, int delta) {
        byte b0 = (byte)(((mask | 8) & 63) | (dy < 0 ? 32 : 0) | (dx < 0 ? 16 : 0));
        int written = 0;
        buf[bufIndex] = b0;
        buf[bufIndex + 1] = (byte)dx;
        buf[bufIndex + 2] = (byte)dy;
        buf[bufIndex + 3] = (byte)delta;
        written += 4;
        return written;
    }

    void setState(int state) {
        this.state = state;
    }

    /**
     * Takes one command at a time until stop clears running. For updates, n counts arrivals since
     * l, and the count restarts once more than 80 ms have passed. Any exception is printed and
     * ends the loop, so later commands stay in the queue unsent.
     */
    @Override
    public void run() {
        this.running = true;
        int n = 0;
        long l = System.currentTimeMillis();

        while(this.running) {
            try {
                DrawCommand cmd = (DrawCommand)this.queue.take();
                if (cmd == null) {
                    continue;
                }

                if (cmd.kind == -1) {
                    this.stop();
                } else if (cmd.kind == 0) {
                    if (n == 0) {
                        l = System.currentTimeMillis();
                    }

                    ++n;
                    if (System.currentTimeMillis() - l > 80L) {
                        n = 0;
                    }

                    // skip this update if another one is already waiting
                    DrawCommand other = (DrawCommand)this.queue.peek();
                    // A relative update is folded into curX/curY before being dropped, so its
                    // offset is not lost and the next update flushes the combined position.
                    if (other != null && other.kind == 0) {
                        if ((cmd.first & 1) != 0) {
                            this.curX += cmd.second;
                            this.curY += cmd.third;
                        }
                        continue;
                    }

                    this.applyUpdate(cmd.first, cmd.second, cmd.third, cmd.fourth, cmd.fifth);
                    // State 4 replaces pacing with a fixed 20 ms pause after each applied update.
                    if (this.state == 4) {
                        ClientUtils.sleep(20L);
                        n = 0;
                        continue;
                    }

                    // Without fastMode, once more than 4 updates land in a window, the thread
                    // sleeps if they averaged under 9 ms each. It sleeps 30 ms if under 10 ms have
                    // passed, 20 ms if under 15, else 1 ms. Example: n=5 after 12 ms gives a 45 ms
                    // budget, and 12 < 45, so it sleeps 20 ms. The count then restarts either way.
                    if (!this.fastMode && n > 4) {
                        int wait = 9 * n;
                        long now = System.currentTimeMillis();
                        if (now - l < (long)wait) {
                            int sleepMs = 10;
                            if (now - l < 10L) {
                                sleepMs = 30;
                            } else if (now - l < 15L) {
                                sleepMs = 20;
                            } else {
                                sleepMs = 1;
                            }

                            ClientUtils.sleep((long)sleepMs);
                            System.currentTimeMillis();
                        }

                        n = 0;
                    }
                    continue;
                }

                // When second is 0, only the bits in first are kept; otherwise they are added. The
                // new mask is then sent.
                if (cmd.kind == 1) {
                    n = 0;
                    if (cmd.second == 0) {
                        this.mask &= cmd.first;
                    } else {
                        this.mask |= cmd.first;
                    }

                    this.sendPointer(cmd.third, this.mask);
                    continue;
                }

                if (cmd.kind == 2) {
                    n = 0;
                    this.sendFill(cmd.third, cmd.first);
                    continue;
                }

                if (cmd.kind == 3) {
                    n = 0;
                    this.sendClearScreen();
                    ClientUtils.sleep(100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.stop();
            }
        }
    }

    /**
     * Only clears running. The loop exits after the current command, and anything still queued is
     * not sent.
     */
    void stop() {
        this.running = false;
    }

    /**
     * Enqueues a kind -1 command, so stop runs on the sending thread after everything queued
     * before it.
     */
    void queueStop() {
        DrawCommand drawCommand = new DrawCommand(this);
        drawCommand.kind = -1;
        queue.put(drawCommand);
    }
}
