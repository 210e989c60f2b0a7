/*
 * Reads exact byte counts, first draining bytes pushed in through appendBuffer and then falling
 * back to the wrapped DataInputStream. The unread bytes sit in buffer between readPos and
 * writePos, so readFully returns pushed bytes ahead of stream bytes.
 */
package com.jalvoro.javaclient;

public class BufferedDataReader {

    private java.io.DataInputStream stream;

    private byte[] singleByte = new byte[1];

    private byte[] buffer = null;

    private int readPos;

    private int writePos;

    /** Creates a new instance of BufferedDataReader */
    public BufferedDataReader(java.io.DataInputStream stream) {
        buffer = null;
        readPos = 0;
        writePos = 0;
        this.stream = stream;
    }

    public void appendBuffer(byte buf[], int offset, int len) {
        if (buf == null || len <= 0) {
            return;
        }
        if (buffer == null) {
            buffer = new byte[len];
            readPos = writePos = 0;
        } else if (buffer.length < writePos + len) {
            // There is not enough room after writePos, so the unread part moves into a new array
            // sized for it plus the new data. For example, length 8, readPos 5, writePos 8 and len
            // 4 give a 7-byte array with the 3 unread bytes at 0..2 and writePos 3.
            int canUse = writePos - readPos;
            byte[] newBuffer = new byte[canUse + len];
            System.arraycopy(buffer, readPos, newBuffer, 0, canUse);
            writePos = canUse;
            readPos = 0;
            buffer = newBuffer;
        }
        System.arraycopy(buf, offset, buffer, writePos, len);
        writePos += len;
    }

    private int readBuffered(byte buf[], int off, int len) {
        int canUse = writePos - readPos;
        if (canUse == 0) {
            return 0;
        }
        int readLen = Math.min(len, canUse);
        System.arraycopy(buffer, readPos, buf, off, readLen);
        readPos += readLen;
        return readLen;
    }

    public final void readFully(byte b[], int off, int len) throws java.io.IOException {
        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }
        int leftLen = len;
        int hasRead = readBuffered(b, off, len);
        if (hasRead == len) {
            return;
        }
        off += hasRead;
        leftLen -= hasRead;
        hasRead = 0;
        int readed;
        // Loops because one stream read may return fewer bytes than asked. A -1 before leftLen is
        // reached throws EOFException, and the bytes already copied stay in b.
        while (hasRead < leftLen) {
            readed = stream.read(b, off + hasRead, leftLen - hasRead);
            if (readed < 0) {
                throw new java.io.EOFException();
            }
            hasRead += readed;
        }
    }
}
