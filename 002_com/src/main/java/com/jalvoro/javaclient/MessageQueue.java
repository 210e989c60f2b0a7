/*
 * An unbounded first-in first-out queue between threads: put never blocks, take waits for an item,
 * and peek returns the head or null when the queue is empty.
 */
package com.jalvoro.javaclient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageQueue {
    private final BlockingQueue queue = new LinkedBlockingQueue();

    public void put(Object o){
        // An unbounded LinkedBlockingQueue always accepts the item, so the result of offer is not
        // checked.
        queue.offer(o);
    }

    public Object take() throws InterruptedException{
        return queue.take();
    }

    public Object peek() { return queue.peek(); }
}
