package com.jalvoro.javaclient.product.jpeg;

public class ProtocolConstants
{
    public static byte[] HEADER = { 1, 0, 0, 60 };
}
