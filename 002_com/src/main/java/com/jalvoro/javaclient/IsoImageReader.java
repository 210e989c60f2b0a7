package com.jalvoro.javaclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IsoImageReader implements PageSource {

    RandomAccessFile file;
    byte[] sectorBuffer = new byte[2048];

    long fileLength;
    int lastSector;

    @Override
    public long open(PageMap pageMap, String filePath, int i) {
        try {

            file = new RandomAccessFile(filePath, "r");
            fileLength = file.length();
            	lastSector = -100;
            return this.getSize();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -2;
    }

    @Override
    public boolean supportsWrite() {
        return false;
    }

    @Override
    public boolean isSectorWritable(int lba) {
        return false;
    }

    @Override
    public void setWritable(boolean wr) {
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
        return fileLength;
    }

    @Override
    public byte[] readSector(int sectorIndex) {
        try {
            // sequential reads skip the seek
            if (this.lastSector + 1 != sectorIndex) {
                long pos = sectorIndex * 2048L;
                file.seek(pos);
            }
            this.lastSector = sectorIndex;
            file.readFully(sectorBuffer);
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
