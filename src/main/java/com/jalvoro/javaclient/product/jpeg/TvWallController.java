/*
 * Drives a TV-wall session over the product connection by framing short big-endian command packets
 * and reporting progress to the product's listener. start sends command 0 once, until finish or
 * clearStarted, and finish sends command 1. stop, also reached from the first port result, sets
 * active, and only while started and active does pump, run by tick at most every 100 ms, flush
 * queued events and send a region request when needsUpdate is set and nextAllowedTime has passed.
 * enqueue copies events into pending, except that 106 and 107 toggle pause at once, and dispatch
 * turns them into channel moves, resizes, finish or port packets. onPortResult updates lastResult,
 * retryCount and the throttle, and the listener receives types 3, 4 and 5.
 */
package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.KeyEventMessage;
import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.PortInfo;

import java.awt.Dimension;
import java.util.Vector;

public class TvWallController {
    /**
     * Framed output: a length byte, a zero byte, the word 2, then the payload.
     */
    byte[] sendBuffer = new byte[50];
    int sendLength = 0;
    int sourceX;
    int sourceY;
    int sourceWidth;
    int sourceHeight;
    /**
     * Shared cursor for building commandBuffer and sendBuffer; sendPacket resets it, so a command
     * must be complete before it is sent.
     */
    int writeOffset = 0;
    byte[] commandBuffer = new byte[100];
    Dimension size = new Dimension();
    int currentChannel;
    boolean started = false;
    /**
     * Earliest time in milliseconds at which pump may send the next region request; 0 means no
     * wait.
     */
    long nextAllowedTime = 0L;
    /**
     * Set by stop and cleared by start and finish; pump does nothing while it is false.
     */
    boolean active = false;
    KNProductImp product;
    boolean needsUpdate;
    boolean paused;
    /**
     * Port results since the last requestNext, which uses the count to pick its delay.
     */
    int retryCount;
    boolean resultPending;
    boolean interactive;
    boolean multiScreen;
    /**
     * Events queued by enqueue and dispatched in order by flushPending.
     */
    Vector pending = new Vector();
    long lastTickTime;
    boolean dirty = false;
    boolean endOfList = false;
    /**
     * encode() of the previous port result, -1 after a reset; a result not above it means the
     * sequence started over.
     */
    int lastResult = -1;

    TvWallController(KNProductImp product) {
        this.product = product;
        this.sourceHeight = 0;
        this.sourceWidth = 0;
        this.sourceY = 0;
        this.sourceX = 0;
        this.currentChannel = 0;
        this.paused = false;
    }

    /**
     * Clears pause, retries and active, so pump stays idle until stop or a port result sets
     * active; the start command goes out only on the first call after construction, finish or
     * clearStarted.
     */
    public synchronized void start(boolean interactive, boolean multiScreen, Dimension dim) {
        this.size.width = dim.width;
        this.size.height = dim.height;
        this.interactive = interactive;
        this.multiScreen = multiScreen;
        this.retryCount = 0;
        this.paused = false;
        this.active = false;
        if (!this.started) {
            this.started = true;
            this.sendStartCommand();
        }

    }

    /**
     * Sets active, which pump requires, and resets retries, throttle and lastResult; in
     * interactive mode the channel becomes -1, so the next port result takes the reset branch of
     * onPortResult.
     */
    public synchronized void stop() {
        this.active = true;
        this.needsUpdate = true;
        this.lastResult = -1;
        this.currentChannel = 0;
        this.retryCount = 0;
        this.resultPending = false;
        this.nextAllowedTime = 0L;
        this.currentChannel = 0;
        if (this.interactive) {
            this.setChannel(-1);
        }

        this.ignoreRegion(-1, -1, 0, 0);
    }

    /**
     * Clears started and active so pump stops, then sends command 1; a later start sends command 0
     * again.
     */
    public synchronized void finish() {
        this.needsUpdate = true;
        this.started = false;
        this.active = false;
        this.sendStopCommand();
    }

    public void clearStarted() {
        this.started = false;
    }

    public void tick() {
        long timeNow = System.currentTimeMillis();
        // lastTickTime starts at 0, so the first call pumps; later calls pump only after more than
        // 100 ms.
        if ((timeNow - this.lastTickTime) > 100L) {
            this.pump();
            this.lastTickTime = System.currentTimeMillis();
        }
    }

    void resize(Dimension dimension) {
        this.size.width = dimension.width;
        this.size.height = dimension.height;
        // Channel -1 and a zero nextAllowedTime make the next eligible pump send a region request
        // for the new size without delay.
        this.setChannel(-1);
        this.nextAllowedTime = 0L;
        this.needsUpdate = true;
        this.dirty = false;
    }

    private synchronized void setChannel(int ch) {
        this.currentChannel = ch;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    private void pump() {
        if (this.started && this.active) {
            long now;
            // In non-interactive mode queued events are dispatched on every pump, even while
            // paused.
            if (!this.interactive) {
                this.flushPending();
            }

            if (!this.paused) {
                now = System.currentTimeMillis();
                if (now < this.nextAllowedTime) {
                    return;
                }

                if (this.needsUpdate) {
                    // When events were just dispatched, needsUpdate stays set and the request goes
                    // out on a later pump with an empty queue.
                    if (this.flushPending() > 0) {
                        return;
                    }

                    this.needsUpdate = false;
                    this.sendRegion(this.currentChannel, this.size.width, this.size.height, -1);
                    // Returning the channel to 0 makes later moveChannel steps count from zero.
                    this.setChannel(0);
                    this.ignoreRegion(0, 0, 0, 0);
                }
            }
        }

    }

    public synchronized void sendRegion(int channel, int width, int height, int flags) {
        // Dropped while paused, and dirty is then left unchanged.
        if (!this.paused) {
            this.dirty = false;
            this.sendRegionPacket(channel, width, height, flags);
        }
    }

    public synchronized void beginPort(PortInfo portInfo) {
        // Pausing holds back region requests until start or event 107 clears it; needsUpdate makes
        // pump send one afterwards.
        this.paused = true;
        this.needsUpdate = true;
        this.sendPortPacket(portInfo);
    }

    protected synchronized void requestNext() {
        // Delay before the next region request: 5000 ms after at most one result, 800 ms after
        // several with none carrying a size, none once a sized result arrived.
        if (this.retryCount <= 1) {
            this.nextAllowedTime = System.currentTimeMillis() + 5000L;
        } else if (!this.resultPending) {
            this.nextAllowedTime = System.currentTimeMillis() + 800L;
        } else {
            this.nextAllowedTime = 0L;
        }

        this.retryCount = 0;

        KeyEventMessage userState = new KeyEventMessage();
        userState.type = 5;
        this.product.listener.updateState(this.product.mode, userState);
        this.resultPending = false;

    }

    public synchronized void onPortResult(PortInfo portInfo) {
        // The first result activates the session through stop; with channel -1 in interactive mode
        // only the channel is reset, otherwise the encoded result is compared with lastResult.
        this.dirty = true;
        if (!this.active) {
            this.stop();
        }

        ++this.retryCount;
        portInfo.decodeStatus();
        int result;
        if (this.currentChannel == -1 && this.interactive) {
            this.setChannel(-1);
            this.ignoreRegion(-1, -1, 0, 0);
        } else {
            this.endOfList = false;
            if (portInfo.port == 65535) {
                this.endOfList = true;
            }

            result = portInfo.encode();
            // Rescales lastResult when results drop below 100: 1234 becomes 12, and a result of 12
            // then counts as a repeat.
            if (result < 100 && this.lastResult > 100) {
                this.lastResult /= 100;
            }

            AppContext.getInstance().getLogger().log("TvWall getNextPortResult:" + result + ", pn:" + portInfo.port);

            // A result not greater than the last means the sequence started over, so endOfList is
            // cleared and requestNext schedules the next round.
            if (result <= this.lastResult) {
                this.endOfList = false;
                this.requestNext();
                this.lastResult = portInfo.encode();
            } else {
                this.lastResult = portInfo.encode();
            }

            // Results with extraBit 1 or accessMode 3 are not forwarded; they only request a fresh
            // region unless they carry the 65535 end marker.
            if (portInfo.extraBit == 1 || portInfo.accessMode == 3) {
                if (portInfo.port != 65535) {
                    this.needsUpdate = true;
                }

            } else {
                if (portInfo.width != 0 && portInfo.height != 0) {
                    this.resultPending = true;
                }

                // Forwarded as type 3 unless endOfList is still set; a 65535 port that also
                // repeated lastResult had the flag cleared above and is forwarded.
                if (!this.endOfList) {
                    KeyEventMessage userState = new KeyEventMessage();
                    userState.type = 3;
                    userState.port = portInfo;
                    this.product.listener.updateState(this.product.mode, userState);
                }

            }
        }
    }

    public synchronized void notifyComplete(int status) {
        // In interactive mode, the end of the list or a reset channel restarts the comparison at
        // -1 and schedules the next round; each completion also requests a region and sends type
        // 4.
        if (this.interactive && (this.endOfList || this.currentChannel == -1)) {
            this.lastResult = -1;
            this.requestNext();
        }
        this.needsUpdate = true;
        KeyEventMessage userState = new KeyEventMessage();
        userState.type = 4;
        this.product.listener.updateState(this.product.mode, userState);
    }

    public synchronized void ignoreRegion(int x, int y, int width, int height) {
    }

    public synchronized void moveChannel(int step) {
        // Keeps the low 19 bits before stepping; from channel 0 a step of -4 gives 4 | 0x8000 =
        // 0x8004.
        int channel = this.currentChannel & 524287;
        if (step < 0) {
            // Negative steps are flagged with bit 15.
            channel = channel + -step | 0x8000;
        } else {
            channel += step;
        }

        this.setChannel(channel);
        this.ignoreRegion(0, 0, 0, 0);
    }

    private synchronized void sendRegionPacket(int channel, int width, int height, int flags) {
        // Interactive only: opcode 2, source x, y, width and height, channel, then view width and
        // height, 16 bytes in all.
        if (this.interactive) {
            this.writeOffset = 0;
            this.writeShort(this.commandBuffer, this.writeOffset, 2);
            this.writeOffset += 2;
            this.writeShort(this.commandBuffer, this.writeOffset, this.sourceX);
            this.writeOffset += 2;
            this.writeShort(this.commandBuffer, this.writeOffset, this.sourceY);
            this.writeOffset += 2;
            this.writeShort(this.commandBuffer, this.writeOffset, this.sourceWidth);
            this.writeOffset += 2;
            this.writeShort(this.commandBuffer, this.writeOffset, this.sourceHeight);
            this.writeOffset += 2;
            this.writeShort(this.commandBuffer, this.writeOffset, channel);
            this.writeOffset += 2;
            this.writeShort(this.commandBuffer, this.writeOffset, width);
            this.writeOffset += 2;
            this.writeShort(this.commandBuffer, this.writeOffset, height);
            this.writeOffset += 2;
            this.sendPacket(this.commandBuffer, this.writeOffset);
        }
    }

    private synchronized void sendPortPacket(PortInfo portInfo) {
        // Opcode 5, sub-ports 1, 2 and 4, a zero word and the port number: 12 bytes, sent in
        // either mode.
        this.writeOffset = 0;
        this.writeShort(commandBuffer, writeOffset, 5);
        this.writeOffset += 2;
        this.writeShort(this.commandBuffer, this.writeOffset, portInfo.subPort1);
        this.writeOffset += 2;
        this.writeShort(this.commandBuffer, this.writeOffset, portInfo.subPort2);
        this.writeOffset += 2;
        this.writeShort(this.commandBuffer, this.writeOffset, portInfo.subPort4);
        this.writeOffset += 2;
        this.writeShort(this.commandBuffer, this.writeOffset, 0);
        this.writeOffset += 2;
        this.writeShort(this.commandBuffer, this.writeOffset, portInfo.port);
        this.writeOffset += 2;
        this.sendPacket(this.commandBuffer, this.writeOffset);
    }

    private synchronized void sendStartCommand() {
        // Start and stop are bare two-byte opcodes, 0 and 1.
        this.writeOffset = 0;
        this.writeShort(this.commandBuffer, this.writeOffset, 0);
        this.sendPacket(this.commandBuffer, 2);
    }

    private synchronized void sendStopCommand() {
        this.writeOffset = 0;
        this.writeShort(this.commandBuffer, this.writeOffset, 1);
        this.sendPacket(this.commandBuffer, 2);
    }

    // Writes a big-endian 16-bit value.
    private void writeShort(byte[] buffer, int offset, int value) {
        // Only the low 16 bits are kept, so -1 and 65535 are both written as FF FF.
        buffer[offset] = (byte)((value & 0xff00) >> 8);
        buffer[offset + 1] = (byte)(value & 255);
    }

    public void sendPacket(byte[] buffer, int length) {
        // Frames the payload: byte 0 is length+2 cast to a byte, byte 1 is 0, then the word 2 and
        // the payload, so the start command goes out as 04 00 00 02 00 00.
        if (length <= 0) {
            return;
        }
        this.writeOffset = 0;
        this.sendLength = length + 2;
        this.sendBuffer[this.writeOffset] = (byte)this.sendLength;
        this.sendBuffer[this.writeOffset + 1] = 0;
        this.writeOffset += 2;
        this.writeShort(this.sendBuffer, this.writeOffset, 2);
        this.writeOffset += 2;
        System.arraycopy(buffer, 0, this.sendBuffer, this.writeOffset, length);
        this.writeOffset += length;
        this.product.writeBytes(this.sendBuffer, 0, this.writeOffset);
    }

    synchronized int flushPending() {
        // Dispatches under the controller's lock and returns the number handled, which pump uses
        // to postpone its region request.
        int count = this.pending.size();
        if (count == 0) {
            return 0;
        } else {
            for(int i = 0; i < count; ++i) {
                this.dispatch((KeyEventMessage)this.pending.get(i));
            }

            this.pending.clear();
            return count;
        }
    }

    public int dispatch(KeyEventMessage event) {
        // Always returns 0; 101 to 104 move the channel by +1, +4, -1 and -4, and unknown types
        // are ignored.
        switch(event.type) {
            case 100:
                this.resize(event.size);
                break;
            case 101:
                this.moveChannel(1);
                break;
            case 102:
                this.moveChannel(4);
                break;
            case 103:
                this.moveChannel(-1);
                break;
            case 104:
                this.moveChannel(-4);
                break;
            case 105:
                this.finish();
                break;
            case 108:
                this.beginPort(event.port);
                break;
            default:
                break;
        }

        return 0;
    }

    public synchronized int enqueue(KeyEventMessage event) {
        // Events 106 and 107 only toggle pause and are not queued.
        switch(event.type) {
            case 106:
                this.setPaused(true);
                break;
            case 107:
                this.setPaused(false);
                break;
            default:
                // Queue a copy so the caller may reuse its event.
                KeyEventMessage copy = new KeyEventMessage();
                copy.enabled = event.enabled;
                copy.type = event.type;
                copy.originX = event.originX;
                copy.visible = event.visible;
                // Only the port number and sub-ports 1 to 4 are copied; the size object is the
                // caller's own.
                if (event.port != null) {
                    copy.port = new PortInfo();
                    copy.port.port = event.port.port;
                    copy.port.subPort1 = event.port.subPort1;
                    copy.port.subPort2 = event.port.subPort2;
                    copy.port.subPort3 = event.port.subPort3;
                    copy.port.subPort4 = event.port.subPort4;
                }

                copy.size = event.size;
                // While paused in interactive mode pump does not flush the queue, so finish (105)
                // and port (108) events run here at once.
                if (this.paused && this.interactive && (copy.type == 105 || copy.type == 108)) {
                    this.dispatch(copy);
                    break;
                }
                this.pending.add(copy);
        }

        return 0;
    }
}
