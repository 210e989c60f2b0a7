/*
 * Holds a read position as a byte index and a bit index within a data array; reset rewinds both
 * but keeps sector and data.
 */
package com.jalvoro.javaclient;

import java.io.Serializable;

public class BufferState implements Serializable {
    public int bitPos;
    public int bytePos;
    public byte[] data;
    public int sectorIndex;

    public BufferState() {
        this.sectorIndex = 0;
        this.bytePos = 0;
        this.bitPos = 0;
    }

    public void reset() {
        this.bitPos = 0;
        this.bytePos = 0;
    }
}
