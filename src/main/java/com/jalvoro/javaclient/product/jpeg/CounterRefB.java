package com.jalvoro.javaclient.product.jpeg;

class CounterRefB
{
    int count;
    final JpegDecoder owner;

    CounterRefB(JpegDecoder decoder)
    {
        super();
        this.owner = decoder;
        this.count = 0;
    }
}
