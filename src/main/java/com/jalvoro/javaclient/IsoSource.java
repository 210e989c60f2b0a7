/*
 * Exposes a plain image file as read-only 2048-byte blocks, where block n starts at byte n*2048.
 * open returns the file length in bytes, or -2 on any failure. readBlock skips the seek when
 * blocks are read in order. Write methods do nothing and return 0 or false.
 */
package com.jalvoro.javaclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IsoSource implements BackingStore {

    byte[] buffer = new byte[2048];
    RandomAccessFile file;
    long fileLength;
    int lastSector;

    @Override
    public long open(FatVolume session, String path, int mode) {
        try {
            file = new RandomAccessFile(path, "r");
            fileLength = file.length();
            // -100 keeps the first readBlock for any non-negative index from looking sequential,
            // so it always seeks first.
            lastSector = -100;
            return getSize();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2L;
    }

    public boolean isWritable() {
        return false;
    }

    public boolean isSectorWritable(int sectorID) {
        return false;
    }

    @Override
    public void setOriginal(boolean enabled) {
    }

    @Override
    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ioe) {
            }
        }
        file = null;
    }

    public long getSize() {
        // This is the whole file length in bytes, not a count of blocks.
        return fileLength;
    }

    @Override
    public byte[] readBlock(int sectorIndex) {
        try {
            // seek only when the read is not sequential
            if (lastSector + 1 != sectorIndex) {
                // Reading block 5 right after 4 skips the seek, because the previous 2048-byte
                // read left the file pointer at 5*2048 = 10240.
                file.seek(sectorIndex * 2048L);
            }
            lastSector = sectorIndex;
            file.readFully(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The same array comes back on every call, so copy it before the next read.
        return buffer;
    }

    @Override
    public int writeBlock(int sectorID, byte[] buffer, int len) {
        return 0;
    }

    @Override
    public int writeBlockDirect(int sectorID, byte[] buffer, int len) {
        return 0;
    }

    @Override
    public void readBlockDirect(int sectorID, byte[] buffer, int len) {
    }

    public void writeAtOffset(byte[] buffer, int len) {
    }

    public void readAtOffset(byte[] buffer) {
    }

    public int flush() {
        return 0;
    }

    public byte[] readSector(int sectorID) {
        return readBlock(sectorID);
    }

    public int writeSector(int sectorID, byte[] buf, int buflen) {
        return 0;
    }
}
