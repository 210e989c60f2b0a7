/*
 * Presents a raw disc image file as read-only 2048-byte data blocks. open reads the first 16 bytes
 * to choose a sector layout, which is the raw sector size and where the data sits inside each
 * sector. readBlock then seeks by that layout, and getSize reports the usable data size. Write
 * methods do nothing and return 0 or false.
 */
package com.jalvoro.javaclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BinSource implements BackingStore {

    /**
     * Shared buffer: readBlock fills its first 2048 bytes and returns this same array, so copy the
     * data before the next read overwrites it.
     */
    byte[] buffer = new byte[3072];
    RandomAccessFile file;
    // sync pattern at the start of a raw CD sector
    private final byte[] syncHeader = {
        (byte) 0x00,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0xFF,
        (byte) 0x00
    };
    /**
     * Offset of the 2048-byte payload inside each raw sector, set by open.
     */
    int dataOffset;
    int trailerSize;
    int rawSectorSize;
    long fileLength;

    @Override
    public long open(FatVolume session, String path, int mode) {
        try {
            file = new RandomAccessFile(path, "r");
            fileLength = file.length();
            // A file shorter than 16 bytes makes readFully throw, and open then returns -2.
            file.readFully(buffer, 0, 16);
            boolean valid = true;
            for (int i = 0; i < syncHeader.length; i++) {
                if (syncHeader[i] != buffer[i]) {
                    valid = false;
                    break;
                }
            }
            // Without the sync pattern, sectors are 2336 bytes with data 8 bytes in. With it, byte
            // 15 picks 16 or 24 bytes into a 2352-byte sector, and any other value gives -2.
            if (!valid) {
                dataOffset = 8;
                trailerSize = 280;
                rawSectorSize = 2336;
            } else {
                switch (buffer[15]) {
                    case 1:
                        dataOffset = 16;
                        trailerSize = 288;
                        rawSectorSize = 2352;
                        break;
                    case 2:
                        dataOffset = 24;
                        trailerSize = 280;
                        rawSectorSize = 2352;
                        break;
                    default:
                        return -2L;
                }
            }
            return getSize();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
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
    public void setOriginal(boolean able2Write) {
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
        // Whole raw sectors times 2048, so a partial last sector is dropped. For example, 235,300
        // bytes at 2352 per sector is 100 sectors, giving 204,800.
        return (fileLength / rawSectorSize) * 2048L;
    }

    @Override
    public byte[] readBlock(int sectorIndex) {

        // Sector 3 with 2352-byte sectors and data at 16 seeks to 7072. The long cast keeps large
        // indexes from overflowing int.
        long offset = (long) sectorIndex * rawSectorSize + dataOffset;
        try {
            file.seek(offset);
            file.readFully(buffer, 0, 2048);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read returns null instead of throwing.
            return null;
        }
        return buffer;
    }

    @Override
    public int writeBlock(int sectorID, byte[] buf, int buflen) {
        return 0;
    }

    @Override
    public int writeBlockDirect(int sectorID, byte[] buf, int buflen) {

        return 0;
    }

    @Override
    public void readBlockDirect(int sectorID, byte[] buf, int buflen) {
    }

    public void writeAtOffset(byte[] buf, int buflen) {
    }

    public void readAtOffset(byte[] buf) {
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
