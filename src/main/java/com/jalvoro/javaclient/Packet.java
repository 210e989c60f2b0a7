package com.jalvoro.javaclient;

// one packet for the packet queue: the bytes to send (data, offset, length) and the enciphered result (output)
public class Packet {
    public byte[] data;
    public int offset;
    public int length;
    public int capacity;
    public int type;
    public byte[] output;
    public int outputLength;
}
