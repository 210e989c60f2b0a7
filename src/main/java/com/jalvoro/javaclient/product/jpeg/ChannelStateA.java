package com.jalvoro.javaclient.product.jpeg;

class ChannelStateA
{
    int[] values;
    byte[] bytes;

    byte flag;
    final FrameDecoder owner;

    public ChannelStateA(FrameDecoder decoder)
    {
        super();
        this.owner = decoder;
        this.values = null;
        this.bytes = null;
        this.flag = 0;
        this.values = new int[4];
        this.bytes = new byte[4];
    }
}
