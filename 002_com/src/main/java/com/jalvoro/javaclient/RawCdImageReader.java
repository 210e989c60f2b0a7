package com.jalvoro.javaclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RawCdImageReader implements PageSource {

    RandomAccessFile file;
    byte[] sectorBuffer = new byte[2352+720];
    int sectorStride;
    int dataOffset;
    int eccSize;
    private final byte[] syncHeader = {0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0};
    long fileLength;

    @Override
    public long open(PageMap pageMap, String filePath, int i) {
        try {
            file = new RandomAccessFile(filePath, "r");
            fileLength = file.length();
            file.readFully(this.sectorBuffer, 0, 16);
            // raw sectors start with a sync pattern; without it the image uses 2336-byte sectors
            boolean identical = true;
            int j = 0;
            for (; j < this.syncHeader.length; j++) {
                if (this.syncHeader[j] != this.sectorBuffer[j]) {
                    identical = false;
                    break;
                }
            }
            if (identical == false) {
                this.dataOffset = 8;
                this.eccSize = 280;
                this.sectorStride = 2336;
            } else {
                switch (this.sectorBuffer[15]) {
                    case 1:
                        this.dataOffset = 16;
                        this.eccSize = 288;
                        this.sectorStride = 2352;
                        break;
                    case 2:
                        this.dataOffset = 24;
                        this.eccSize = 280;
                        this.sectorStride = 2352;
                        break;
                    default:
                        return -2;
                }
            }
            return this.getSize();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return -2;
    }

    @Override
    public boolean supportsWrite() {
        return false;
    }

    @Override
    public void setWritable(boolean wr) {
    }

    @Override
    public boolean isSectorWritable(int lba) {
        return false;
    }

    @Override
    public void close() {
        if (file != null ) {
            try {
                file.close();
            } catch (IOException e) {
            }
        }
        file = null;
    }

    public long getSize() {
        return (fileLength / sectorStride) * 2048L;
    }

    @Override
    public byte[] readSector(int sectorIndex) {
        long pos = sectorIndex * sectorStride + dataOffset;
        try {
            file.seek(pos);
            file.readFully(sectorBuffer, 0, 2048);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
	
        return sectorBuffer;
    }

    @Override
    public int writeSector(int lba, byte[] buf, int offset) {
        return 0;
    }

    @Override
    public int readSectorInto(int lba, byte[] buf, int offset) {
        return 0;
    }

    @Override
    public void writeSectorAt(int pos, byte[] buf, int offset) {
	
    }

    @Override
    public void setKeyAt(byte[] buf, int offset) {
    }
	@Override
	public void setKey(byte[] key){
		
	}
    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public byte[] fetchSector(int lba) {
        return this.readSector(lba);
        
    }

    @Override
    public int writeSectorFrom(int lba, byte[] buf, int offset) {
        return 0;
    }
}
