/*
 * Drives a port-switching session over the product connection. Commands arrive through enqueue and
 * wait in a queue. tick runs sendPending at most every 100 ms; it flushes the queue and, once a
 * refresh is due and the deadline has passed, sends the current port and screen size. Outgoing
 * messages are built as 16-bit big-endian words in messageBuffer, and sendPacket wraps them in a
 * four-byte frame written through the product. Port results come back through onPortResult, which
 * may pass them to the product listener and uses scheduleNext to set the next deadline. start must
 * run first, and nothing is sent until the first result or stop marks the session ready.
 */
package com.jalvoro.javaclient.product.kvm;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.DisplayOptions;
import com.jalvoro.javaclient.PortInfo;

import java.awt.Dimension;
import java.util.Vector;

public class PortSession {
    /**
     * Pending DisplayOptions copies added by enqueue and drained in order by flushQueue.
     */
    Vector queue;
    boolean active;
    KNProductImp product;
    int currentPort;
    /**
     * Outer frame built by sendPacket: a two-byte header, the fixed word 2, then the message.
     */
    byte[] buffer;
    int packetLength;
    boolean scaled;
    /**
     * Scratch space where the write methods build a message before sendPacket wraps it.
     */
    byte[] messageBuffer;
    /**
     * Set when a window send is due; sendPending clears it once it sends the geometry.
     */
    boolean needsRefresh;
    /**
     * Set by each port result and cleared when geometry is sent or the size changes.
     */
    boolean dirty;
    long lastTick;
    /**
     * Write cursor shared by the message builders and sendPacket; builders pass their length as an
     * argument before sendPacket resets the cursor for the outer frame.
     */
    int writePos;
    /**
     * These four are written, A to D, into every geometry message; the shown code only sets them
     * to 0.
     */
    int statusD;
    int statusC;
    int statusB;
    int statusA;
    /**
     * False from start until stop runs; sendPending sends nothing while it is false.
     */
    boolean ready;
    /**
     * Wall-clock time in ms before which sendPending will not send; 0 means no wait.
     */
    long nextDeadline;
    Dimension screenSize;
    boolean paused;
    /**
     * In multi-view, geometry is written, and the queue is flushed only after the pause, deadline
     * and refresh checks pass.
     */
    boolean multiView;
    /**
     * Results received since the last scheduleNext; it picks the next delay.
     */
    int pollCount;
    /**
     * Set when a result has nonzero linkFlag and width; it makes scheduleNext use no delay.
     */
    boolean resultPending;
    /**
     * True while the latest result had portIndex 65535.
     */
    boolean lastPort;
    /**
     * Encoded id of the previous result, -1 when there is none; an id not above it ends a round.
     */
    int lastResult;
    boolean mirrored;

    PortSession(KNProductImp knProductImp) {
        this.queue = new Vector();
        this.buffer = new byte[50];
        this.messageBuffer = new byte[100];
        this.dirty = false;
        this.packetLength = 0;
        this.lastTick = 0L;
        this.lastPort = false;
        this.lastResult = -1;
        this.nextDeadline = 0L;
        this.active = false;
        this.ready = false;
        this.writePos = 0;
        this.screenSize = new Dimension();
        this.product = knProductImp;
        this.statusD = 0;
        this.statusC = 0;
        this.statusB = 0;
        this.statusA = 0;
        this.currentPort = 0;
        this.paused = false;
    }

    /**
     * Every call updates the screen size and mode flags and clears pause, poll count and ready.
     * The start message goes out only on the first call while inactive; later calls just re-arm
     * the session.
     */
    public synchronized void start(boolean multiView, boolean mirrored, boolean scaled, Dimension dimension) {
        this.screenSize.width = dimension.width;
        this.screenSize.height = dimension.height;
        this.multiView = multiView;
        this.scaled = scaled;
        this.mirrored = mirrored;
        this.pollCount = 0;
        this.paused = false;
        this.ready = false;
        if(this.active) {
            return;
        }

        this.active = true;
        this.writeStart();
    }

    /**
     * Marks the session ready and due for a refresh and clears all polling state. In multi-view
     * the port becomes -1, so incoming results are dropped until a window send resets it to 0.
     */
    public synchronized void stop() {
        this.ready = true;
        this.needsRefresh = true;
        this.lastResult = -1;
        this.currentPort = 0;
        this.pollCount = 0;
        this.resultPending = false;
        this.nextDeadline = 0L;
        this.currentPort = 0;
        if(this.multiView) {
            this.setCurrentPort(-1);
        }

        this.ignoreBounds(-1, -1, 0, 0);
    }

    /**
     * Deactivates the session and sends the reset message; a later start sends the start message
     * again because active is false.
     */
    public synchronized void reset() {
        this.needsRefresh = true;
        this.active = false;
        this.ready = false;
        this.writeReset();
    }

    /**
     * Clears active and pause locally without sending anything.
     */
    public void release() {
        this.active = false;
        this.paused = false;
    }

    /**
     * Throttles sendPending to at most one run per 100 ms; lastTick is taken after the run, so a
     * slow run pushes the next one back.
     */
    public void tick() {
        if(System.currentTimeMillis() - this.lastTick > 100L) {
            this.sendPending();
            this.lastTick = System.currentTimeMillis();
        }
    }

    /**
     * Applies a new size and makes the next refresh immediate: deadline 0 removes the wait, and
     * port -1 goes out as the word 0xFFFF.
     */
    void resize(Dimension dimension) {
        this.screenSize.width = dimension.width;
        this.screenSize.height = dimension.height;
        this.setCurrentPort(-1);
        this.nextDeadline = 0L;
        this.needsRefresh = true;
        this.dirty = false;
    }

    private synchronized void setCurrentPort(int port) {
        this.currentPort = port;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Each check must pass in this order before geometry is sent: active, ready, not paused,
     * deadline passed, refresh due, and an empty queue.
     */
    private void sendPending() {
        if(!this.active) {
            return;
        }

        if(!this.ready) {
            return;
        }

        // Outside multi-view the queue drains on every run, even while paused or before the
        // deadline.
        if(!this.multiView) {
            this.flushQueue();
        }

        if(this.paused) {
            return;
        }

        if(System.currentTimeMillis() < this.nextDeadline) {
            return;
        }

        if(!this.needsRefresh) {
            return;
        }

        // Commands that ran in this run push the window send to a later run.
        if(this.flushQueue() > 0) {
            return;
        }

        this.needsRefresh = false;
        // Sends the current port, then returns the port to 0 for the next round.
        this.sendWindow(this.currentPort, this.screenSize.width, this.screenSize.height, -1);
        this.setCurrentPort(0);
        this.ignoreBounds(0, 0, 0, 0);
    }

    /**
     * Dropped while paused; otherwise it clears dirty and writes geometry, which itself sends
     * nothing outside multi-view.
     */
    public synchronized void sendWindow(int portNumber, int width, int height, int extra) {
        if(this.paused) {
            return;
        }

        this.dirty = false;
        this.writeGeometry(portNumber, width, height, extra);
    }

    /**
     * Pauses the session and sends the port request. While paused, sendWindow drops everything
     * until enqueue code 107, release or start clears the pause.
     */
    public synchronized void startPort(PortInfo portInfo) {
        this.paused = true;
        this.needsRefresh = true;
        this.writePortRequest(portInfo);
    }

    /**
     * Sets the next deadline from this round: at most one result waits 5000 ms, several results
     * with none pending wait 800 ms, and a pending result sends at once. It then resets the
     * counters and notifies the listener with code 5.
     */
    protected synchronized void scheduleNext() {
        if(this.pollCount <= 1) {
            this.nextDeadline = System.currentTimeMillis() + 5000L;
        }
        else if(!this.resultPending) {
            this.nextDeadline = System.currentTimeMillis() + 800L;
        }
        else if(this.resultPending) {
            this.nextDeadline = 0L;
        }

        this.pollCount = 0;
        DisplayOptions displayOptions = new DisplayOptions();
        displayOptions.fontSize = 5;
        this.product.listener.onDisplayEvent(this.product.productId, displayOptions);
        this.resultPending = false;
    }

    /**
     * Handles one port result: it updates the round state and forwards normal results to the
     * listener as code 3 with the PortInfo as layout.
     */
    public synchronized void onPortResult(PortInfo portInfo) {
        this.dirty = true;
        // The first result after start makes the session ready through stop.
        if(!this.ready) {
            this.stop();
        }

        ++this.pollCount;
        portInfo.decodeFlags();
        // In multi-view with port -1, the result is dropped until a window send resets the port.
        if(this.currentPort == -1 && this.multiView) {
            this.setCurrentPort(-1);
            this.ignoreBounds(-1, -1, 0, 0);
            return;
        }

        this.lastPort = false;
        if(portInfo.portIndex == 65535) {
            this.lastPort = true;
        }

        int encodedId = portInfo.getEncodedId();
        // Rescales the previous id when ids drop below 100. For example, lastResult 345 and id 3
        // give lastResult 3, so the check below sees 3 <= 3 and ends the round.
        if(encodedId < 100 && this.lastResult > 100) {
            this.lastResult /= 100;
        }

        AppContext.getInstance().getConsole().log("TvWall getNextPortResult:" + encodedId + ", pn:" + portInfo.portIndex);
        // An id that does not increase ends the round; scheduleNext sets the deadline and the new
        // id becomes the base for comparison.
        if(encodedId <= this.lastResult) {
            this.lastPort = false;
            this.scheduleNext();
            this.lastResult = portInfo.getEncodedId();
        }
        else {
            this.lastResult = portInfo.getEncodedId();
        }

        // Results with extended 1 or accessMode 3 are not forwarded; they only flag a refresh,
        // unless portIndex is 65535.
        if(portInfo.extended != 1 && portInfo.accessMode != 0x3) {
            if(portInfo.linkFlag != 0 && portInfo.width != 0) {
                this.resultPending = true;
            }

            if(!this.lastPort) {
                DisplayOptions displayOptions = new DisplayOptions();
                displayOptions.fontSize = 3;
                displayOptions.layout = portInfo;
                this.product.listener.onDisplayEvent(this.product.productId, displayOptions);
                return;
            }

            return;
        }
        else {
            if(portInfo.portIndex != 65535) {
                this.needsRefresh = true;
                return;
            }

            return;
        }
    }

    /**
     * In multi-view, when the last result was the final port or no port is selected, lastResult -1
     * keeps the next result from ending a round and scheduleNext runs at once. A refresh is always
     * flagged, and the listener gets code 4.
     */
    public synchronized void requestRefresh(int code) {
        if(this.multiView && (this.lastPort || this.currentPort == -1)) {
            this.lastResult = -1;
            this.scheduleNext();
        }

        this.needsRefresh = true;
        DisplayOptions displayOptions = new DisplayOptions();
        displayOptions.fontSize = 4;
        this.product.listener.onDisplayEvent(this.product.productId, displayOptions);
    }

    public synchronized void ignoreBounds(int x, int y, int width, int height) {
    }

    /**
     * Moves the port by delta from its masked value. For example, port 3 with delta 4 gives 7, and
     * delta -4 gives 7 | 0x8000 = 0x8007. The mask keeps bit 0x8000, so a flag from an earlier
     * negative step stays set.
     */
    public synchronized void adjustPort(int delta) {
        int newPort = this.currentPort & 0x7FFFF;
        // Negative steps are sent as their magnitude with bit 0x8000 set
        if(delta < 0) {
            newPort = (newPort + -delta | 0x8000);
        }
        else {
            newPort += delta;
        }

        this.setCurrentPort(newPort);
        this.ignoreBounds(0, 0, 0, 0);
    }

    /**
     * Builds the 16-byte geometry message: type 2, statusA to statusD, port, width and height,
     * each as a big-endian word. Outside multi-view nothing is sent.
     */
    private synchronized void writeGeometry(int portNumber, int width, int height, int extra) {
        if(!this.multiView) {
            return;
        }

        this.writePos = 0;
        this.putWord(this.messageBuffer, this.writePos, 2);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, this.statusA);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, this.statusB);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, this.statusC);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, this.statusD);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, portNumber);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, width);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, height);
        this.writePos += 2;
        this.sendPacket(this.messageBuffer, this.writePos);
    }

    /**
     * Builds the 12-byte port request: type 5, the port's subIndex1, subIndex2 and subIndex4, a
     * zero word, and portIndex.
     */
    private synchronized void writePortRequest(PortInfo portInfo) {
        this.writePos = 0;
        this.putWord(this.messageBuffer, this.writePos, 5);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, portInfo.subIndex1);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, portInfo.subIndex2);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, portInfo.subIndex4);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, 0);
        this.writePos += 2;
        this.putWord(this.messageBuffer, this.writePos, portInfo.portIndex);
        this.writePos += 2;
        this.sendPacket(this.messageBuffer, this.writePos);
    }

    /**
     * A start message is only the type word 0.
     */
    private synchronized void writeStart() {
        this.writePos = 0;
        this.putWord(this.messageBuffer, this.writePos, 0);
        this.sendPacket(this.messageBuffer, 2);
    }

    /**
     * A reset message is only the type word 1.
     */
    private synchronized void writeReset() {
        this.writePos = 0;
        this.putWord(this.messageBuffer, this.writePos, 1);
        this.sendPacket(this.messageBuffer, 2);
    }

    /**
     * Writes the low 16 bits big-endian and drops higher bits. For example, 0x1234 gives 0x12,
     * 0x34, and -1 gives 0xFF, 0xFF.
     */
    private void putWord(byte[] arr, int index, int value) {
        arr[index] = (byte)((value & 0x0000FF00) >> 8);
        arr[index + 1] = (byte)(value & 0x000000FF);
    }

    /**
     * Byte 0 holds length + 2, counting the fixed word 2 at bytes 2-3; byte 1 is 0, and the
     * message follows. For example, the 16-byte geometry message goes out as 20 bytes with 18 in
     * byte 0. A zero or negative length sends nothing.
     */
    public void sendPacket(byte[] scratchBuffer, int length) {
        if(length <= 0) {
            return;
        }

        this.writePos = 0;
        this.packetLength = length + 2;
        this.buffer[this.writePos] = (byte)this.packetLength;
        this.buffer[this.writePos + 1] = 0;
        this.writePos += 2;
        this.putWord(this.buffer, this.writePos, 2);
        this.writePos += 2;
        System.arraycopy(scratchBuffer, 0, this.buffer, this.writePos, length);
        this.writePos += length;
        this.product.writeBytes(this.buffer, 0, this.writePos);
    }

    /**
     * Runs every queued command in order, clears the queue, and returns how many ran, or 0 when it
     * is empty. sendPending treats a nonzero count as a reason to defer the window send.
     */
    synchronized int flushQueue() {
        int size = this.queue.size();
        if(size == 0) {
            return 0;
        }

        for(int i = 0; i < size; ++i) {
            DisplayOptions displayOptions = (DisplayOptions)this.queue.get(i);
            this.handleCommand(displayOptions);
        }

        this.queue.clear();
        return size;
    }

    /**
     * Maps codes to actions: 100 resize, 105 reset, 108 port request, 101 and 102 step forward 1
     * and 4, 103 and 104 step back 1 and 4. Other codes are ignored, and 0 is always returned.
     */
    public int handleCommand(DisplayOptions command) {
        switch (command.fontSize) {
            case 100: {
                this.resize(command.size);
                break;
            }
            case 105: {
                this.reset();
                break;
            }
            case 108: {
                this.startPort(command.layout);
                break;
            }
            case 101: {
                this.adjustPort(1);
                break;
            }
            case 102: {
                this.adjustPort(4);
                break;
            }
            case 103: {
                this.adjustPort(-1);
                break;
            }
            case 104: {
                this.adjustPort(-4);
                break;
            }
            default:
                break;
        }
        return 0;
    }

    public synchronized int enqueue(DisplayOptions command) {
        // Codes 106 and 107 pause and resume at once instead of being queued.
        switch (command.fontSize) {
            case 106: {
                this.setPaused(true);
                return 0;
            }
            case 107: {
                this.setPaused(false);
                return 0;
            }
        }

        // The queued copy gets its own PortInfo with the five index fields, while size still
        // refers to the caller's Dimension.
        DisplayOptions copy = new DisplayOptions();
        copy.fontSize = command.fontSize;
        copy.compact = command.compact;
        copy.visible = command.visible;
        copy.rows = command.rows;
        if(command.layout != null) {
            copy.layout = new PortInfo();
            copy.layout.portIndex = command.layout.portIndex;
            copy.layout.subIndex1 = command.layout.subIndex1;
            copy.layout.subIndex2 = command.layout.subIndex2;
            copy.layout.subIndex3 = command.layout.subIndex3;
            copy.layout.subIndex4 = command.layout.subIndex4;
        }

        copy.size = command.size;
        // While paused in multi-view, sendPending stops before it flushes, so reset and port
        // requests run here at once instead of waiting in the queue.
        if(this.paused && this.multiView && (copy.fontSize == 105 || copy.fontSize == 108)) {
            this.handleCommand(copy);
            return 0;
        }

        this.queue.add(copy);
        return 0;
    }
}
