package com.jalvoro.javaclient;

// one OSD (NOSD layer) packet of the switch, as the product parses it for LayerManager.processEvent
public class RequestMessage {
    public int id;
    public int type;
    public int channel;
    public int subType;
    public int options;
    public int version;

    public int x;
    public int y;
    public int width;
    public int height;
    public int srcX;
    public int srcY;

    public int style;
    public int format;
    public int red;
    public int green;
    public int blue;
    public int alpha;

    public int value;
    public int startValue;
    public int endValue;
    public int extra;

    public int dataLength;
    public byte[] data;

    // the ExtInfo trailer of a type 18 packet
    public Object ext;

    // 1 = made by the client itself, not sent by the switch
    public int flag;
}
