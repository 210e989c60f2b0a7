package com.jalvoro.javaclient;

/**
 * interface for receiving data packets.
 */
public interface PacketHandler {

    /**
     * generic data packet.
     */
    public void onData(byte[] header, int offset,int length);

    /**
     * Only the first length bytes of frameData belong to the frame.
     */
    public void onFrame(boolean fullFrame, int frameNumber, byte[] frameData, int length);
}
