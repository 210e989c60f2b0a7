package com.jalvoro.javaclient;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Wraps a DataInputStream and adds an internal buffer. Data appended to
 * the buffer is consumed first by readFully(), the rest comes from the
 * stream.
 */
public class BufferedStreamReader {

    private DataInputStream stream;
    private byte single[] = new byte[1];
    private byte[] buffer = null;
    private int readOffset = 0;
    private int writeOffset = 0;

    /**
     * Construct new buffered stream reader
     * @param d Input stream provided
     */
    public BufferedStreamReader(DataInputStream d) {
        buffer = null;
        readOffset = 0;
        writeOffset = 0;
        stream = d;
    }

    /**
     * Append bytes obtained to the end of the internal buffer.
     * @param value Buffer to append to internal buffer.
     * @param offset Start index on value to begin read
     * @param count Number of bytes to append
     */
    public void appendData(byte[] value, int offset, int count) {
        if (value == null || count <= 0) {
            return;
        }

        // The first append allocates exactly count bytes. Later appends grow the buffer only when
        // the tail lacks room.
        if (buffer == null) {
            buffer = new byte[count];
            readOffset = 0;
            writeOffset = 0;
        }
        else if (buffer.length < writeOffset + count) {
            // allocate new buffer with new size
            int size = writeOffset - readOffset;
            // Only unread bytes are kept, so consumed space is reclaimed. For example, with length
            // 8, readOffset 5, writeOffset 8 and count 4, the 3 unread bytes move to the front and
            // the new buffer holds 7.
            byte[] newBuffer = new byte[size + count];

            // copy unread portion to front of new buffer
            System.arraycopy(buffer, readOffset, newBuffer, 0, size);
            readOffset = 0;
            writeOffset = size;
            buffer = newBuffer;
        }

        // copy new data to buffer and advance write offset
        System.arraycopy(value, offset, buffer, writeOffset, count);
        writeOffset += count;
    }


    /**
     * Removes data from the internal buffer. At most count bytes are
     * copied; if fewer are available, only the available bytes are copied.
     *
     * @param buf Destination buffer to copy
     * @param offset Start index offset in buf
     * @param count Count of bytes to copy
     * @return Number of bytes removed from the internal buffer, and copied to buf.
     */
    private int drainBuffer(byte[] buf, int offset, int count) {

        // return zero on empty buffer
        int available = writeOffset - readOffset;
        // This also covers a null buffer, since both offsets are 0 then.
        if (available == 0) {
            return 0;
        }

        // min number of bytes that copied
        count = Math.min(count, available);
        System.arraycopy(buffer, readOffset, buf, offset, count);
        readOffset += count;
        return count;
    }

    /**
     * readFully method performs equivalently as DataInputStream.readFully
     * However, it initially takes data from the internal buffer
     *
     * @param buf Destination buffer to load data from bytes read
     * @param offset Start index offset provided on buf
     * @param len Count of bytes to read
     * @throws java.io.IOException
     */
    public final void readFully(byte[] buf, int offset, int len)
            throws IOException {

        // Checked up front because, with an empty buffer, a negative len would otherwise return
        // silently.
        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }
        
        // drain from the internal buffer the available data up to len bytes, if any
        int copied = drainBuffer(buf, offset, len);
        // The buffer satisfied the whole request, so the stream is not read and cannot block.
        if (copied == len) {
            // loaded entire array
            return;
        }
        
        // advance offset by copied bytes from the internal buffer (could be 0 bytes)
        offset += copied;
        len -= copied; // reduce length by as many bytes as were copied

        // read remaining from the stream until all len bytes are read
        for (int count, i = 0; i < len; i += count) {
            // throw EOF if nothing left to read in stream
            if ((count = stream.read(buf, offset + i, len - i)) < 0) {
                // Bytes already placed in buf stay there, and drained bytes are not put back.
                throw new EOFException();
            }
        }
    }

}
