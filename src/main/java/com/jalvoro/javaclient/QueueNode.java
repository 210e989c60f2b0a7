/*
 * Link in a LinkedQueue that holds one element, the next node and the queue it belongs to.
 */
package com.jalvoro.javaclient;

final class QueueNode {

    public Object value;
    public QueueNode next;
    final LinkedQueue owner;

    public QueueNode(LinkedQueue q, Object o, QueueNode nn) {
        owner = q;
        value = o;
        next = nn;
    }
}
