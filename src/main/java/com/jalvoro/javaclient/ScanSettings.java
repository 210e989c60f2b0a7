package com.jalvoro.javaclient;

// the product's device search: the UDP probe it sends and how it reads a switch's answer
public interface ScanSettings {

    byte[] buildRequest();

    int getPort();

    int parseReply(byte[] data, int length, FileInfo fileInfo);
}
