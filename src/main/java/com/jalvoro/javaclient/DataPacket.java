/*
 * Serializable message record with a name, type, sequence number, length and byte payload.
 */
package com.jalvoro.javaclient;

import java.io.Serializable;

public class DataPacket implements Serializable {

    public String name;
    public int messageType;
    public int sequence;
    public int length;
    public byte[] payload;
}
