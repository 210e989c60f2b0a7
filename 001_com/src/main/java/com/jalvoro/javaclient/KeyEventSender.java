package com.jalvoro.javaclient;

import java.util.HashSet;
import java.util.Set;

public class KeyEventSender implements InputSink {

    EventBuffer buffer = new EventBuffer();
    Set recordedIds = new HashSet();

    public long post(KeyEvent2 event, String endPoint, int mtu) {
        buffer.open(event, endPoint, mtu);
        return 0L;
    }

    @Override
    public boolean isIdle() {
        return false;
    }

    @Override
    public void setEnabled(boolean b) {
    }

    @Override
    public void flush() {
        if(buffer != null) {
            buffer.close();
        }
    }

    public byte[] fetch(int blockSize) {
        return buffer.readBlock(blockSize);
    }

    @Override
    public boolean isSupported(int typeId) {
        return false;
    }

    @Override
    public int read(int typeId, byte[] buffer, int stripeOffset) {
        recordedIds.add(new Integer(typeId));
        return this.buffer.writeBlock(typeId,buffer,stripeOffset);
    }

    @Override
    public int readUnsupported(int typeId, byte[] buffer, int stripeOffset) {
        return 0;
    }

    @Override
    public int readNext(int typeId, byte[] buffer, int stripeOffset) {
        recordedIds.add(new Integer(typeId));
        return this.buffer.writeBlockDirect(typeId,buffer,stripeOffset);
    }

    @Override
    public void write(int typeId, byte[] buffer, int stripeOffset) {
        this.buffer.readBlockInto(typeId,buffer,stripeOffset);
    }

    public void sendBytes(byte[] buffer, int offset) {
        this.buffer.writeAtOffset(buffer, offset);
    }

    public void sendAll(byte[] buffer) {
        this.buffer.readAtOffset(buffer);
    }

    @Override
    public int available() {
        return buffer.reopen();
    }
    
    public byte[] fetchRecorded(int typeId) {
    	if (recordedIds.contains(new Integer(typeId))) {
            return fetch(typeId);
    	}
    	return null;
    }

}
