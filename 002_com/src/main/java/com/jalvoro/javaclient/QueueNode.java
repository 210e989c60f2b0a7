/*
 * Holds one queued value and the link to the next node; each node also records the queue that
 * created it.
 */
package com.jalvoro.javaclient;

final class QueueNode {

    final LinkedQueue owner;
    public Object value;
    public QueueNode next;

    public QueueNode(LinkedQueue linkedqueue, Object obj, QueueNode queuenode) {
        value = obj;
        next = queuenode;
        owner = linkedqueue;
    }
}
