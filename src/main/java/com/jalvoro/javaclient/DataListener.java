package com.jalvoro.javaclient;

/**
 * Receives callbacks for raw data and frames.
 */
public interface DataListener
{
    /**
     * Forwards binary data.
     * @param bytes The data array of bytes.
     * @param sourceIndex The first value passed along with the data.
     * @param count The second value passed along with the data.
     */
    void onBytes(byte[] bytes, int sourceIndex, int count);

    /**
     * Forwards a frame of data.
     * @param async The flag passed along with the frame.
     * @param sourceIndex The code passed along with the frame.
     * @param data The frame bytes.
     * @param count Number of bytes.
     */
    void onFrame(boolean async, int sourceIndex, byte[] data, int count);
}
