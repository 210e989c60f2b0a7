/*
 * Keeps an unbounded first-in, first-out queue of objects as a singly linked chain of QueueNode
 * objects. head is the next object to leave, tail is the last one added, and count tracks the
 * size.
 */
package com.jalvoro.javaclient;

import java.util.NoSuchElementException;

public final  class LinkedQueue
{

    QueueNode head;
    QueueNode tail;
    int count;

    public LinkedQueue()  {
        count = 0;
    }

    public void enqueue(Object obj)  {
        count++;
        if(head == null)
            tail = head = new QueueNode(this, obj, null);
        else
        {
            tail.next = new QueueNode(this, obj, null);
            tail = tail.next;
        }
    }

    public Object dequeue()
    {
        if(head == null)
            throw new NoSuchElementException("No more elements");
        count--;
        Object obj = head.value;
        QueueNode queuenode = head;
        head = head.next;
        // The removed node's link is cleared so it no longer points into the live chain. When the
        // queue empties, tail is cleared too, so the next enqueue starts a fresh chain.
        if(head == null)
            tail = null;
        else
            queuenode.next = null;
        return obj;
    }

    public Object peek()
    {
        if(head == null)
            throw new NoSuchElementException("No more elements");
        else
            return head.value;
    }

    public boolean isEmpty()
    {
        return head == null;
    }

    public int size()
    {
        return count;
    }
}
