/*
 * Buffers incoming bytes and writes outgoing bytes for one connection. write2 sends bytes to
 * either a DataOutputStream or a SocketChannel under the object lock, and sendPing builds a
 * six-byte keep-alive on top of it. append accumulates received bytes and removes each complete
 * length-prefixed message from the front of the buffer, keeping a partial message for the next
 * call.
 */
package com.jalvoro.javaclient;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class PacketWriter
{
   /**
    * The receive buffer; bytes 0 to length-1 hold data not yet consumed.
    */
   byte[] buffer = new byte[4096];
   int length = 0;
   Object output;

   PacketWriter(Object output)
   {
      this.output = output;
   }

   /**
    * Grows the array to the needed size plus 1024 spare bytes and keeps the existing data; with
    * length 4000 and size 200 the new array holds 5224 bytes.
    */
   void ensureCapacity(int size)
   {
      if (this.length + size > this.buffer.length) {
         byte[] newBuffer = new byte[this.length + size + 1024];
         System.arraycopy(this.buffer, 0, newBuffer, 0, this.length);
         this.buffer = newBuffer;
      }
   }

   void append(byte[] data, int counter)
   {
      ensureCapacity(counter);
      System.arraycopy(data, 0, this.buffer, this.length, counter);
      this.length += counter;

      // Each message is a 4-byte size followed by that many bytes. With 10 bytes buffered and a
      // size of 3, 7 bytes are consumed and the last 3 move to the front. A size larger than what
      // is buffered stops the loop until more data arrives.
      while (this.length > 0) {
         int messageSize = ThreadUtil.readInt32BE(this.buffer, 0);
         int offset = 4;

         if (messageSize + offset > this.length)
            break;
         offset += messageSize;
         this.length -= offset;
         dispatch(this.buffer, messageSize);
         System.arraycopy(this.buffer, offset, this.buffer, 0, this.length);
      }
   }

   private void dispatch(byte[] data, int length)
   {
      switch (ThreadUtil.readUint16BE(data, 0)) {
      default:
      }
   }

   /**
    * Returns true once every byte is written, and false for an output of any other type or on an
    * IOException.
    */
   synchronized boolean write2(byte[] data, int offset, int len)
   {
      try
      {
         if ((this.output instanceof DataOutputStream)) {
            DataOutputStream stream = (DataOutputStream)this.output;
            stream.write(data, offset, len);
         } else {
            if (!(this.output instanceof SocketChannel)) {
               return false;
            }
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(len);
            byteBuffer.put(data, offset, len);
            byteBuffer.flip();
            // A channel write may send only part of the buffer, so it repeats until nothing
            // remains.
            while (byteBuffer.remaining() > 0) {
               ((SocketChannel)this.output).write(byteBuffer);
            }
         }

         return true;
      } catch (IOException ioException) {
      }
      return false;
   }

   boolean sendPing()
   {
      // The ping is a length field of 1 followed by two zero bytes, six bytes in all.
      byte[] PingBuffer = new byte[6];
      ThreadUtil.writeInt32BE(PingBuffer, 0, 1);
      PingBuffer[4] = 0;
      PingBuffer[5] = 0;
      return write2(PingBuffer, 0, 6);
   }
}
