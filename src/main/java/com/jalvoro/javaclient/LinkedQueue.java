/*
 * Singly linked FIFO of Objects: enqueue appends a QueueNode at tail, dequeue and peek read head,
 * and size counts the elements alongside the links.
 */
package com.jalvoro.javaclient;

import java.util.NoSuchElementException;

/**
 * Basic FIFO ( first in, first out ) Queue ( add new objects to the tail and
 * retrieve objects from the head ).
 */
public final class LinkedQueue {

    QueueNode head;
    QueueNode tail;
    int size;

    public LinkedQueue() {
        size = 0;
    }

    public void enqueue(Object o) {
        size++;
        if (head == null) {
            tail = new QueueNode(this, o, null);
            head = tail;
            return;
        } else {
            tail.next = new QueueNode(this, o, null);
            tail = tail.next;
        }
    }

    /**
     * Throws NoSuchElementException on an empty queue before touching size, so size never drops
     * below 0. Removing the last node also clears tail, so the next enqueue takes the head == null
     * branch.
     */
    public Object dequeue() {
        if (head == null) {
            throw new NoSuchElementException("No more elements");
        } else {
            size--;
            Object o = head.value;
            QueueNode nn = head;
            head = head.next;
            if (head == null) {
                tail = null;
            } else {
                nn.next = null;
                nn = null;
            }
            return o;
        }
    }

    public Object peek() {
        if (head == null) {
            throw new NoSuchElementException("No more elements");
        } else {
            return head.value;
        }
    }

    public boolean isEmpty() {
        return head == null;
    }

    public int getSize() {
        return size;
    }
}
