package com.jalvoro.javaclient.product.jpeg;

class CounterRef
{
    int count;
    final FrameDecoder owner;

    CounterRef(FrameDecoder decoder)
    {
        super();
        this.owner = decoder;
        this.count = 0;
    }
}
