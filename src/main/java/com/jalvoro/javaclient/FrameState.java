/*
 * Plain holder for per-row offsets and lengths, frame size, a timestamp and a dirty flag that
 * starts false.
 */
package com.jalvoro.javaclient;

public class FrameState {

    public int[] rowOffsets;
    public int[] rowLengths;
    public int width;
    public int height;
    public long timestamp;
    public boolean dirty = false;
}
