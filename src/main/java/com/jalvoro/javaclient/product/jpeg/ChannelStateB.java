package com.jalvoro.javaclient.product.jpeg;

class ChannelStateB
{
    int[] values;
    byte[] bytes;

    byte flag;
    final JpegDecoder owner;

    public ChannelStateB(JpegDecoder decoder)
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
