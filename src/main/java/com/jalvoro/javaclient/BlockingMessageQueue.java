/*
 * Wraps an unbounded LinkedBlockingQueue: put never blocks, take waits until an item arrives, and
 * peek returns null when the queue is empty.
 */
package com.jalvoro.javaclient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockingMessageQueue {
   private final BlockingQueue queue = new LinkedBlockingQueue();

   public void put(Object item) {
      queue.offer(item);
   }

   public Object take() throws InterruptedException {
      return queue.take();
   }

   public Object peek() {
      return queue.peek();
   }


}
