package com.jalvoro.javaclient.product.jpeg;

class SendCommand {
    int type;
    int value;
    int x;
    int y;
    int wheel;
    int flag;
    final PacketSender owner;

    SendCommand(final PacketSender owner) {
        super();
        this.owner = owner;
    }
}
