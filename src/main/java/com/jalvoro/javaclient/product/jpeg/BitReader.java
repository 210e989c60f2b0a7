package com.jalvoro.javaclient.product.jpeg;

/**
 * Reads bits most significant first from a byte range, keeping the next bits left-aligned in the
 * 32-bit bitBuffer.
 */
public class BitReader {

    protected int bitCount;
    protected byte[] rawBuffer;
    protected int bitBuffer;
    /** current reading position. */
    protected int position;
    /** last position for reading. */
    protected int limit;

    /**
     * set the data source. it records the buffer and it's valid range.
     * Then sets the reading position to start.
     *
     * @param buffer the data buffer.
     * @param start  start position in buffer.
     * @param length end position (exclusive) of the valid area in buffer.
     */
    public void setInput(byte[] buffer, int start, int length) {
        this.rawBuffer = buffer;
        this.position = start;
        this.limit = length;

    }

    /**
     * Returns the top n bits, e.g. bitBuffer 0xABCD0000 with n 4 gives 0xA, then shifts them out
     * and refills.
     */
    public short readBits(byte n) {
        short ret = (short) (this.bitBuffer >>> (32 - n) & 0xffff);
        refill((short) n);

        return ret;
    }

    /**
     * The limit is left unchanged; setInput must be called before reading again.
     */
    public void reset() {
        bitCount = 0;
        bitBuffer = 0;
        rawBuffer = null;
        position = 0;
    }

    /**
     * Only the low 8 bits of len are used. Whole bytes are pulled in while bitCount is not
     * negative, each placed at shift bitCount.
     */
    public void refill(short len) {
        //big endian
        short l = (short) (len & 0xff);


        bitBuffer <<= l;
        bitCount += l;
        while (0 <= bitCount) {
            int b = (int) readByte() & 0xff;
            bitBuffer |= (b << bitCount);
            bitCount -= 8;
        }
    }

    public void setBitCount(int c) {
        this.bitCount = c;
    }

    /**
     * Past the limit, this yields 0 without advancing, so reads beyond the data give zero bits
     * rather than an error.
     */
    protected byte readByte() {
        byte ret = 0;
        if (this.position < this.limit) {
            ret = this.rawBuffer[this.position];
            this.position++;
        }

        return ret;
    }
}
