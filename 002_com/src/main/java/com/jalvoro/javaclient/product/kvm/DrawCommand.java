/*
 * Queued drawing command for DrawSender: kind selects the action, and the five integer slots hold
 * its arguments.
 */
package com.jalvoro.javaclient.product.kvm;

class DrawCommand {
    int kind;
    int first;
    int second;
    int third;
    int fourth;
    int fifth;
    final DrawSender owner;

    DrawCommand(DrawSender owner) {
        this.owner = owner;
    }
}
