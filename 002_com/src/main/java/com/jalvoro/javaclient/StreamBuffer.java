/*
 * Bytes passed to write are queued in pending between readPos and writePos. read and readFully
 * drain that queue before touching the wrapped DataInputStream.
 */
package com.jalvoro.javaclient;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

// Reads from a stream, serving pushed-back bytes first.
public class StreamBuffer {
   private DataInputStream input;
   private byte[] singleByte = new byte[1];
   private byte[] pending = null;
   private int readPos = 0;
   private int writePos = 0;

   public StreamBuffer(DataInputStream stream) {
      this.input = stream;
   }

   /**
    * Null data or a non-positive length is ignored. The buffer grows only when the new bytes do
    * not fit after writePos. For example, with a length-4 buffer, readPos 3 and writePos 4,
    * writing 2 bytes gives a 3-byte buffer holding the 1 unread byte, and writePos then ends at 3.
    */
   public void write(byte[] data, int offset, int length) {
      if (data != null && length > 0) {
         if (this.pending == null) {
            this.pending = new byte[length];
            this.readPos = 0;
            this.writePos = 0;
         } else if (this.pending.length < this.writePos + length) {
            // Compact the unread bytes into a larger buffer
            int unread = this.writePos - this.readPos;
            byte[] grown = new byte[unread + length];
            System.arraycopy(this.pending, this.readPos, grown, 0, unread);
            this.readPos = 0;
            this.writePos = unread;
            this.pending = grown;
         }

         System.arraycopy(data, offset, this.pending, this.writePos, length);
         this.writePos += length;
      }
   }

   private int readBuffered(byte[] target, int offset, int length) {
      // The result is 0 when pending was never allocated, because both positions start at 0.
      int available = this.writePos - this.readPos;
      if (available == 0) {
         return 0;
      } else {
         int count = Math.min(length, available);
         System.arraycopy(this.pending, this.readPos, target, offset, count);
         this.readPos += count;
         return count;
      }
   }

   public final int read(byte[] target, int offset, int length) throws IOException {
      int buffered = this.readBuffered(target, offset, length);
      if (buffered == length) {
         return length;
      } else {
         int count = this.input.read(target, offset + buffered, length - buffered);
         // At end of stream, the bytes already taken from the queue are still returned. Only an
         // empty queue gives the stream's -1.
         return count < 0 ? (buffered > 0 ? buffered : count) : count + buffered;
      }
   }

   public final void readFully(byte[] target, int offset, int length) throws IOException {
      if (length < 0) {
         throw new IndexOutOfBoundsException();
      } else {
         int buffered = this.readBuffered(target, offset, length);
         if (buffered == length) {
            return;
         }

         int start = offset + buffered;
         int remaining = length - buffered;
         int total = 0;

         // Repeats the stream read until all remaining bytes are filled. If the stream ends,
         // EOFException is thrown, but bytes already copied stay in target.
         for (int count = 0; total < remaining; total += count) {
            count = this.input.read(target, start + total, remaining - total);
            if (count < 0) {
               throw new EOFException();
            }
         }

      }
   }
}
