/*
 * Turns queued pointer input into mouse report packets on a worker thread of its own. The public
 * queue methods only add events to the queue. run drains the queue, merges bursts of moves, keeps
 * the button state and calls the private senders, which fill the shared packet buffer and pass it
 * to write. A move is stored as a pending position, and flush turns the jump from the last
 * reported position into a chain of small relative steps chosen from a size table, followed by a
 * position packet. write and flush are public and synchronized, since both use the shared buffers.
 */
package com.jalvoro.javaclient.product.remoteview;

import com.jalvoro.javaclient.DataPacket;
import com.jalvoro.javaclient.EventQueue;
import com.jalvoro.javaclient.Utils;

public class MouseSender implements Runnable
{
    KNProductImp product;
    EventQueue   events;
    private byte[] packet;
    /**
     * Last position sent in a report; the steps of the next report start from here.
     */
    int            prevX;
    int            prevY;
    private int    buttons;
    /**
     * Rows of [step size, allowed flag]. Row i holds size 127 - i, so a scan from the front tries
     * the largest sizes first.
     */
    private int[][]     xTable;
    private int[][]     yTable;
    /**
     * Per-step deltas built by buildReport, with column 0 for x and column 1 for y, up to 1000
     * rows.
     */
    private int[][]     pending;
    private boolean     extended;
    byte[]              outBuf;
    /**
     * Chooses the encoded frame format in write instead of the plain one.
     */
    boolean             framed;
    boolean             running;
    private boolean     active;
    /**
     * Indexed by step size: 1 if that size may be used as a step, 0 if not.
     */
    int[]               stepTable;
    long                lastSendTime;
    /**
     * Position the next flush reports. Relative moves add to it and absolute moves replace it.
     */
    int                 pendingX;
    int                 pendingY;
    /**
     * Coordinates that sendPosition sends after each report.
     */
    int                 targetX;
    int                 targetY;
    /**
     * True when nothing is waiting to be reported; flush does nothing while it is set.
     */
    boolean             idle;
    int[]               scratch;

    MouseSender(final KNProductImp product, final boolean framed) {
        this.packet = new byte[1460];
        this.prevX = 0;
        this.prevY = 0;
        this.buttons = 0;
        this.pending = new int[1000][2];
        this.outBuf = new byte[256];
        this.running = false;
        this.stepTable = new int[128];
        this.lastSendTime = 0L;
        this.idle = true;
        this.scratch = new int[128];
        this.events = new EventQueue();
        this.framed = framed;
        this.product = product;
        this.xTable = new int[128][2];
        this.yTable = new int[128][2];
        for (int i = 0; i < 128; ++i) {
            this.xTable[i][0] = 127 - i;
        }
        for (int j = 0; j < 128; ++j) {
            this.yTable[j][0] = 127 - j;
        }
        this.initTables();
        // Copies each row's allowed flag by its size. With initTables this disables sizes 0, 86,
        // 120, 121 and 123 to 127, which leaves 122 as the largest usable step.
        for (int k = 0; k < 128; ++k) {
            this.xTable[k][1] = this.stepTable[127 - k];
        }
        for (int l = 0; l < 128; ++l) {
            this.yTable[l][1] = this.stepTable[127 - l];
        }
        this.extended = false;
        // The worker starts only after every table is filled, so run never sees a partly built
        // table.
        new Thread(this).start();
    }

    private void initTables() {
        this.stepTable[0] = 0;
        this.stepTable[1] = 1;
        this.stepTable[2] = 1;
        this.stepTable[3] = 1;
        this.stepTable[4] = 1;
        for (int i = 5; i < 128; ++i) {
            this.stepTable[i] = 1;
        }
        // Size 1 stays allowed, so the greedy search in buildReport can always finish an exact
        // distance.
        this.stepTable[86] = 0;
        this.stepTable[127] = 0;
        this.stepTable[126] = 0;
        this.stepTable[125] = 0;
        this.stepTable[124] = 0;
        this.stepTable[123] = 0;
        this.stepTable[121] = 0;
        this.stepTable[120] = 0;
    }

    /**
     * Sends through hook 2 when one is registered: the range is wrapped in a DataPacket, the hook
     * may change it, and then it goes to sendPacket. Otherwise the bytes go straight to sendData
     * from offset 0. Returns whatever the chosen send call returns.
     */
    private int sendRaw(final byte[] array, final int n, final int n2) {
        if (this.product.getHooks().has(2)) {
            final DataPacket dataPacket = new DataPacket();
            dataPacket.data = array;
            dataPacket.length = n2;
            dataPacket.offset = n;
            this.product.getHooks().apply(2, dataPacket);
            return this.product.sendPacket(dataPacket);
        }
        return this.product.sendData(array, 0, n2);
    }

    /**
     * Wraps a payload in the outgoing frame and sends it from outBuf, so the payload plus its
     * header must fit in outBuf's 256 bytes. Returns the payload length in the plain format but
     * the encoded length in the framed format.
     */
    public synchronized int write(final byte[] array, final int n, int n2) {
        if (n2 > 0) {
            if (this.framed) {
                // 0xAB 0x55 marker and little-endian length, encoded in place after the 2-byte prefix
                this.outBuf[2] = -85;
                this.outBuf[3] = 85;
                this.outBuf[4] = (byte)(n2 & 0xFF);
                this.outBuf[5] = (byte)(n2 >>> 8 & 0xFF);
                System.arraycopy(array, n, this.outBuf, 6, n2);
                // encodeFrame rewrites the marker, length and payload in place and returns the new
                // length, which then replaces n2 both in the length byte and in the send size.
                n2 = Utils.encodeFrame(this.product.compressor, this.product.cipher, this.outBuf, 2, this.outBuf, 2, n2 + 4);
                // Only the low byte of the encoded length is stored, and it comes before the type
                // byte 88.
                this.outBuf[0] = (byte)(n2 & 0xFF);
                this.outBuf[1] = 88;
                this.sendRaw(this.outBuf, 0, n2 + 2);
            }
            else {
                // Plain format is the low byte of the payload length, type byte 80, then the
                // payload, so a 4-byte event goes out as 6 bytes.
                this.outBuf[0] = (byte)(n2 & 0xFF);
                this.outBuf[1] = 80;
                System.arraycopy(array, n, this.outBuf, 2, n2);
                this.sendRaw(this.outBuf, 0, n2 + 2);
            }
        }
        // Recorded even when n2 is zero and nothing was sent.
        this.lastSendTime = System.currentTimeMillis();
        return n2;
    }

    void onIdle() {
    }

    /**
     * Queues a move for the worker. n holds the flags (bit 0 means relative), n2 and n3 hold the
     * position or delta, and n4 and n5 hold the coordinates for sendPosition.
     */
    public void queueMove(final int n, final int n2, final int n3, final int n4, final int n5) {
        final QueuedEvent queuedEvent = new QueuedEvent(this);
        queuedEvent.type = 0;
        queuedEvent.value = n;
        queuedEvent.x = n2;
        queuedEvent.y = n3;
        queuedEvent.targetX = n4;
        queuedEvent.targetY = n5;
        this.events.put(queuedEvent);
    }

    /**
     * Updates the pending position and the targets, then reports at once through flush.
     */
    private void applyMove(final int n, final int n2, final int n3, final int n4, final int n5) {
        // bit 0 marks a relative move
        if ((n & 0x1) != 0x0) {
            this.pendingX += n2;
            this.pendingY += n3;
        }
        else {
            this.pendingX = n2;
            this.pendingY = n3;
        }
        this.targetX = n4;
        this.targetY = n5;
        this.idle = false;
        this.flush();
    }

    /**
     * Queues a button change. When n is zero, run ANDs the current buttons with the mask n2, and
     * for any other n it ORs the mask in; for example, buttons 0x3 ANDed with ~0x1 leaves 0x2.
     */
    public void queueButtonChange(final int n, final int n2) {
        final QueuedEvent queuedEvent = new QueuedEvent(this);
        queuedEvent.type = 1;
        queuedEvent.value = n2;
        queuedEvent.x = n;
        this.events.put(queuedEvent);
    }

    /**
     * Stores the buttons so later move entries carry them, then sends a 4-byte report with no
     * movement. Its first byte holds the button bits plus 0x08, masked to the low six bits.
     */
    private void sendButtons(final int n) {
        int n2 = 0;
        this.buttons = n;
        this.packet[++n2 - 1] = (byte)((n | 0x8) & 0x3F);
        this.packet[++n2 - 1] = 0;
        this.packet[++n2 - 1] = 0;
        this.packet[++n2 - 1] = 0;
        this.write(this.packet, 0, n2);
    }

    public void queueWheel(final int n) {
        final QueuedEvent queuedEvent = new QueuedEvent(this);
        queuedEvent.type = 2;
        queuedEvent.value = n;
        this.events.put(queuedEvent);
    }

    /**
     * Sends a 4-byte report with no buttons and no movement. Its last byte gives the wheel
     * direction: 1 for positive, 15 for negative and 0 for zero. Exactly one branch appends, so
     * the length is always 4.
     */
    private void sendWheel(final int n) {
        int n2 = 0;
        this.packet[++n2 - 1] = 8;
        this.packet[++n2 - 1] = 0;
        this.packet[++n2 - 1] = 0;
        if (n == 0) {
            this.packet[++n2 - 1] = 0;
        }
        if (n > 0) {
            this.packet[++n2 - 1] = 1;
        }
        if (n < 0) {
            this.packet[++n2 - 1] = 15;
        }
        this.write(this.packet, 0, n2);
    }

    /**
     * Sends a 4-byte packet: type byte 86, then PositionCodec fills the bytes from index 1 with
     * the given coordinates.
     */
    private void sendPosition(final int n, final int n2) {
        int n3 = 0;
        final byte[] array = new byte[4];
        array[++n3 - 1] = 86;
        PositionCodec.write(array, 1, n, n2);
        this.write(array, 0, 4);
    }

    /**
     * Reports the jump from (prevX, prevY) to the pending position, then the target coordinates,
     * and marks the sender idle. The pending values are read once and used both for the report and
     * for the new prev values, so the next report starts from exactly what was sent.
     */
    public synchronized void flush() {
        int n = 0;
        final int pendingX = this.pendingX;
        final int pendingY = this.pendingY;
        if (this.idle) {
            return;
        }
        final int report = this.buildReport(this.packet, (byte)this.buttons, this.prevX, this.prevY, 0, pendingX, pendingY, 0);
        if (report < 0) {
            return;
        }
        this.write(this.packet, 0, report);
        this.sendPosition(this.targetX, this.targetY);
        // The start point moves only after both packets are written, so each report is relative to
        // the last one sent.
        this.prevX = pendingX;
        this.prevY = pendingY;
        this.idle = true;
    }

    /**
     * Queues a reset. run handles it by sending the corner moves and then flushing the pending
     * position.
     */
    public void queueReset() {
        final QueuedEvent queuedEvent = new QueuedEvent(this);
        queuedEvent.type = 3;
        this.events.put(queuedEvent);
    }

    private void sendReset() {
        // repeated maximal moves to the top-left corner
        this.packet[0] = 24;
        this.packet[1] = -127;
        this.packet[2] = 127;
        this.packet[3] = 0;
        this.packet[4] = 24;
        this.packet[5] = -127;
        this.packet[6] = 127;
        this.packet[7] = 0;
        this.packet[8] = 24;
        this.packet[9] = -127;
        this.packet[10] = 127;
        this.packet[11] = 0;
        this.packet[12] = 24;
        this.packet[13] = -127;
        this.packet[14] = 127;
        this.packet[15] = 0;
        this.packet[16] = 24;
        this.packet[17] = -127;
        this.packet[18] = 127;
        this.packet[19] = 0;
        this.packet[20] = 24;
        this.packet[21] = -127;
        this.packet[22] = 127;
        this.packet[23] = 0;
        this.packet[24] = 24;
        this.packet[25] = -127;
        this.packet[26] = 127;
        this.packet[27] = 0;
        this.packet[28] = 24;
        this.packet[29] = -127;
        this.packet[30] = 127;
        this.packet[31] = 0;
        this.packet[32] = 24;
        this.packet[33] = -127;
        this.packet[34] = 127;
        this.packet[35] = 0;
        this.packet[36] = 24;
        this.packet[37] = -127;
        this.packet[38] = 127;
        this.packet[39] = 0;
        this.packet[40] = 24;
        this.packet[41] = -127;
        this.packet[42] = 127;
        this.packet[43] = 0;
        this.packet[44] = 24;
        this.packet[45] = -127;
        this.packet[46] = 127;
        this.packet[47] = 0;
        this.packet[48] = 24;
        this.packet[49] = -127;
        this.packet[50] = 127;
        this.packet[51] = 0;
        this.packet[48] = 24;
        this.packet[49] = -127;
        this.packet[50] = 127;
        this.packet[51] = 0;
        this.packet[52] = 24;
        this.packet[53] = -127;
        this.packet[54] = 127;
        this.packet[55] = 0;
        this.packet[56] = 24;
        this.packet[57] = -127;
        this.packet[58] = 127;
        this.packet[59] = 0;
        this.packet[60] = 24;
        this.packet[61] = -127;
        this.packet[62] = 127;
        this.packet[63] = 0;
        this.packet[64] = 24;
        this.packet[65] = -127;
        this.packet[66] = 127;
        this.packet[67] = 0;
        this.packet[68] = 24;
        this.packet[69] = -127;
        this.packet[70] = 127;
        this.packet[71] = 0;
        this.write(this.packet, 0, 72);
        // After the corner moves the reported position is taken to be 0,0 and idle is cleared, so
        // the flush that run calls next steps from the origin to the pending position.
        this.prevX = 0;
        this.prevY = 0;
        this.idle = false;
    }

    // Splits the move into table steps and writes an absolute-position header followed by 4-byte step entries.
    private int buildReport(final byte[] out, final byte b2, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        int n7 = 0;
        // Greedy x search: each pass takes the first allowed size, from largest down, that does
        // not pass n4, and records it in column 0. Example, 0 to 130: 122 is the largest allowed
        // size, so the steps are 122 and then 8, which makes two rows.
        int i = n;
        if (n4 > n) {
            while (i < n4) {
                for (int j = 0; j < 128; ++j) {
                    if (this.xTable[j][1] != 0) {
                        if (i + this.xTable[j][0] * this.xTable[j][1] <= n4) {
                            final int[] array = this.pending[n7++];
                            final int n8 = 0;
                            array[n8] = +this.xTable[j][n8];
                            i += this.xTable[j][0] * this.xTable[j][1];
                            break;
                        }
                    }
                }
            }
        }
        else {
            while (i > n4) {
                for (int k = 0; k < 128; ++k) {
                    if (this.xTable[k][1] != 0) {
                        if (i - this.xTable[k][0] * this.xTable[k][1] >= n4) {
                            final int[] array2 = this.pending[n7++];
                            final int n9 = 0;
                            array2[n9] = -this.xTable[k][n9];
                            i -= this.xTable[k][0] * this.xTable[k][1];
                            break;
                        }
                    }
                }
            }
        }
        // The y pass fills column 1 the same way but with the sign flipped: moving to a larger y
        // records negative steps and moving to a smaller y records positive ones.
        int n10 = 0;
        int l = n2;
        if (n5 > n2) {
            while (l < n5) {
                for (int n11 = 0; n11 < 128; ++n11) {
                    if (this.yTable[n11][1] != 0) {
                        if (l + this.yTable[n11][0] * this.yTable[n11][1] <= n5) {
                            final int[] array3 = this.pending[n10++];
                            final int n12 = 1;
                            array3[n12] = -this.yTable[n11][0];
                            l += this.yTable[n11][0] * this.yTable[n11][1];
                            break;
                        }
                    }
                }
            }
        }
        else {
            while (l > n5) {
                for (int n13 = 0; n13 < 128; ++n13) {
                    if (this.yTable[n13][1] != 0) {
                        if (l - this.yTable[n13][0] * this.yTable[n13][1] >= n5) {
                            final int[] array4 = this.pending[n10++];
                            final int n14 = 1;
                            array4[n14] = +this.yTable[n13][0];
                            l -= this.yTable[n13][0] * this.yTable[n13][1];
                            break;
                        }
                    }
                }
            }
        }
        // The longer axis sets the entry count, and the unused rows of the shorter axis are
        // zeroed. With 2 x steps and 1 y step, row 1 gets a y of 0 and 2 entries are written.
        int n15 = 0;
        if (n7 > n10) {
            n15 = n7;
            for (int n16 = n10; n16 < n15; ++n16) {
                this.pending[n16][1] = 0;
            }
        }
        else {
            n15 = n10;
            for (int n17 = n7; n17 < n15; ++n17) {
                this.pending[n17][0] = 0;
            }
        }
        if (this.extended) {
            out[0] = 86;
        }
        else {
            out[0] = 85;
        }
        // The header packs n4 and n5 as 12-bit values. Byte 1 is the low 8 bits of x, byte 2 has x
        // bits 8-11 in its low nibble and y bits 0-3 in its high nibble, and byte 3 is y bits
        // 4-11. Example, x 0x123 and y 0x456: 0x23, 0x61, 0x45.
        out[1] = (byte)(n4 & 0xFF);
        out[2] = (byte)((n4 >> 8 & 0xF) | (n5 << 4 & 0xF0));
        out[3] = (byte)(n5 >> 4 & 0xFF);
        for (int n18 = 0; n18 < n15; ++n18) {
            this.encodeEntry(out, n18 * 4 + 4, b2, this.pending[n18][0], this.pending[n18][1], 0);
        }
        // The length is the 4-byte header plus 4 bytes per entry.
        return n15 * 4 + 4;
    }

    /**
     * Writes one 4-byte step. The flag byte holds the buttons, bit 0x08, 0x10 if dx is negative
     * and 0x20 if dy is negative; then come the low bytes of dx, dy and n4. Returns 4. Example,
     * buttons 1, dx -5, dy 3: 0x19, 0xFB, 0x03, 0x00.
     */
    private int encodeEntry(final byte[] array, final int n, final byte b, final int n2, final int n3, final int n4) {
        byte b2 = (byte)((b | 0x8) & 0x3F);
        if (n3 < 0) {
            b2 |= 0x20;
        }
        if (n2 < 0) {
            b2 |= 0x10;
        }
        int n6 = 0;
        array[n + n6++] = b2;
        array[n + n6++] = (byte)n2;
        array[n + n6++] = (byte)n3;
        array[n + n6++] = (byte)n4;
        return n6;
    }

    /**
     * Worker loop that polls the queue until running is cleared by a type -1 event, by stop or by
     * an exception.
     */
    public void run() {
        this.running = true;
        int n = 0;
        long n2 = System.currentTimeMillis();
        while (this.running) {
            try {
                final QueuedEvent queuedEvent = (QueuedEvent) this.events.poll();
                if (queuedEvent == null) {
                    continue;
                }
                if (queuedEvent.type == -1) {
                    this.stop();
                }
                else if (queuedEvent.type == 0) {
                    // n counts the moves in the current burst and n2 is when the burst began; a
                    // burst older than 80 ms starts the count over.
                    if (n == 0) {
                        n2 = System.currentTimeMillis();
                    }
                    ++n;
                    if (System.currentTimeMillis() - n2 > 80L) {
                        n = 0;
                    }
                    // moves followed by another move are coalesced
                    final QueuedEvent next = (QueuedEvent) this.events.peek();
                    // Only the last move in a run of moves is applied. Earlier relative moves were
                    // already added to pendingX and pendingY, and earlier absolute moves change
                    // nothing.
                    if (next == null || next.type != 0) {
                        this.applyMove(queuedEvent.value, queuedEvent.x, queuedEvent.y, queuedEvent.targetX, queuedEvent.targetY);
                        // Throttle: after more than 9 moves, the worker sleeps 10 ms if they came
                        // faster than 10 ms each on average. Example: 12 moves in 60 ms is under
                        // 120 ms, so it sleeps. The count restarts either way.
                        if (n > 9) {
                            if (System.currentTimeMillis() - n2 < 10 * n) {
                                System.currentTimeMillis();
                                Utils.sleep(10L);
                            }
                            n = 0;
                        }
                    }
                    else if ((queuedEvent.value & 0x1) != 0x0) {
                        this.pendingX += queuedEvent.x;
                        this.pendingY += queuedEvent.y;
                    }
                }
                else if (queuedEvent.type == 1) {
                    // Any event other than a move ends the move burst count.
                    n = 0;
                    if (queuedEvent.x == 0) {
                        this.buttons &= queuedEvent.value;
                    }
                    else {
                        this.buttons |= queuedEvent.value;
                    }
                    this.sendButtons(this.buttons);
                }
                else if (queuedEvent.type == 2) {
                    n = 0;
                    this.sendWheel(queuedEvent.value);
                }
                else if (queuedEvent.type == 3) {
                    n = 0;
                    // Because sendReset clears idle, this flush reports the pending position
                    // starting from 0,0.
                    this.sendReset();
                    this.flush();
                }
            }
            catch (Exception o) {
                // After the trace is printed the worker ends, and any events still queued are not
                // handled.
                o.printStackTrace();
                this.stop();
            }
        }
    }

    void stop() {
        this.running = false;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }
}
