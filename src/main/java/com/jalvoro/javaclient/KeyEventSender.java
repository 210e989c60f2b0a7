/*
 * Acts as a BackingStore that forwards block reads and writes to a DiskBackingStore while
 * reporting itself as not writable. It remembers every id passed to writeBlock or
 * writeBlockDirect, and readSector consults that record, returning data only for those ids and
 * null for any other.
 */
package com.jalvoro.javaclient;

import java.util.HashSet;
import java.util.Set;

public class KeyEventSender implements BackingStore {

    DiskBackingStore buffer = new DiskBackingStore();
    /**
     * Ids seen by writeBlock and writeBlockDirect; writeSector adds nothing here.
     */
    Set recordedIds = new HashSet();

    /**
     * Opens the underlying store and returns 0 whatever that open does.
     */
    public long open(FatVolume event, String endPoint, int mtu) {
        buffer.open(event, endPoint, mtu);
        return 0L;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public void setOriginal(boolean b) {
    }

    @Override
    public void close() {
        if(buffer != null) {
            buffer.close();
        }
    }

    public byte[] readBlock(int blockSize) {
        return buffer.readBlock(blockSize);
    }

    @Override
    public boolean isSectorWritable(int typeId) {
        return false;
    }

    @Override
    public int writeBlock(int typeId, byte[] buffer, int stripeOffset) {
        recordedIds.add(new Integer(typeId));
        return this.buffer.writeBlock(typeId,buffer,stripeOffset);
    }

    @Override
    public int writeSector(int typeId, byte[] buffer, int stripeOffset) {
        // Discards the data and reports zero bytes, without touching the store or recordedIds.
        return 0;
    }

    @Override
    public int writeBlockDirect(int typeId, byte[] buffer, int stripeOffset) {
        recordedIds.add(new Integer(typeId));
        return this.buffer.writeBlockDirect(typeId,buffer,stripeOffset);
    }

    @Override
    public void readBlockDirect(int typeId, byte[] buffer, int stripeOffset) {
        this.buffer.readBlockDirect(typeId,buffer,stripeOffset);
    }

    public void writeAtOffset(byte[] buffer, int offset) {
        this.buffer.writeAtOffset(buffer, offset);
    }

    public void readAtOffset(byte[] buffer) {
        this.buffer.readAtOffset(buffer);
    }

    @Override
    public int flush() {
        return buffer.flush();
    }
    
    public byte[] readSector(int typeId) {
    	// Integer equality is by value, so a fresh box matches the one stored on write.
    	if (recordedIds.contains(new Integer(typeId))) {
            return readBlock(typeId);
    	}
    	return null;
    }

}
