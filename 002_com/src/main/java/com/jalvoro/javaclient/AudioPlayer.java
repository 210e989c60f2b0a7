package com.jalvoro.javaclient;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Playback thread: queueAudio fills playQueue and run() drains it into the SourceDataLine. Chunks
 * are recycled through freeQueue so steady playback allocates none.
 */
public class AudioPlayer extends Thread {

    private final boolean alwaysOn = true;
    float sampleRate = 22050.0f;
    int sampleBits = 16;
    int channelCount = 2;
    boolean signed = true;
    boolean bigEndian = true;
    int lineBufferSize = 1048576;
    SourceDataLine line;
    boolean lineOpened = false;
    boolean playing;
    LinkedQueue playQueue;
    LinkedQueue freeQueue;
    int chunkCount = 100;
    int queuedBytes = 0;
    /**
     * Start threshold in bytes is a quarter second of 16-bit stereo (4 bytes per frame): 22050 * 4
     * * 0.25 = 22050 bytes.
     */
    int startThreshold = (int) ((double) (this.sampleRate * 4.0f) * 0.25);
    boolean dropWhenFull = true;
    boolean paused = false;

    /**
     * Returns false on any exception. lineOpened is set only after the line opened, so the other
     * methods do nothing when opening failed.
     */
    public boolean open(float rate) {
        try {
            this.sampleRate = rate;
            // Recomputed because the field initializer used the default rate; 44100 Hz gives 44100
            // bytes.
            this.startThreshold = (int) ((double) (this.sampleRate * 4.0f) * 0.25);
            AudioFormat format = AudioPlayer.createFormat(this.sampleRate,
                    this.sampleBits, this.channelCount, this.signed,
                    this.bigEndian);
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format,
                    this.lineBufferSize);
            this.line = (SourceDataLine) AudioSystem.getLine(info);
            this.line.open(format);

            this.lineOpened = true;
            this.playing = false;
            // Fresh queues drop any chunks still queued; chunkCount chunks are preallocated into
            // the free pool.
            this.playQueue = new LinkedQueue();
            this.freeQueue = new LinkedQueue();
            int i = 0;
            while (i < this.chunkCount) {
                AudioChunk chunk = new AudioChunk(this);
                this.freeQueue.enqueue(chunk);
                ++i;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void run() {
        int pad = 0;
        long waitTime = 0;
        int errCount = 0;
        // Runs until stopPlayback clears playing.
        while (this.playing) {
            if (this.playQueue.size() <= 0) {
                ThreadUtil.sleep(20);
                // pause the line after a longer period without data
                if (++errCount > 20) {
                    this.pausePlayback();
                    errCount = 0;
                }
                if (this.dropWhenFull) {
                    pad = 0;
                    waitTime = 0;
                }
                continue;
            }
            errCount = 0;
            // buffer up to the threshold before starting; give up and flush after one second
            if (pad == 0 && this.queuedBytes < this.startThreshold) {
                ThreadUtil.sleep(1);
                this.playQueue.size();
                if (waitTime == 0) {
                    waitTime = System.currentTimeMillis();
                }
                // The queue stayed under the threshold for a second, so its chunks go back to the
                // pool and the line is flushed.
                if (System.currentTimeMillis() - waitTime > 1000) {
                    while (this.playQueue.size() > 0) {
                        AudioChunk chunk = (AudioChunk) this.playQueue.dequeue();
                        this.freeQueue.enqueue(chunk);
                    }
                    this.line.flush();
                    this.queuedBytes = 0;
                    waitTime = 0;
                }
                continue;
            }
            try {
                // pad marks playback as started, so the threshold is not checked again until an
                // empty poll with dropWhenFull set resets it.
                pad = 1;
                waitTime = 0;
                byte[] data;
                // The copy is taken under the lock queueAudio uses, so the chunk can be reused at
                // once. The write happens outside it so a blocking write never stalls the
                // producer.
                synchronized (this.playQueue) {
                    AudioChunk chunk = (AudioChunk) this.playQueue.dequeue();
                    data = new byte[chunk.length];
                    System.arraycopy(chunk.data, 0, data, 0, chunk.length);
                    this.freeQueue.enqueue(chunk);
                    this.queuedBytes -= chunk.length;
                }
                this.writeToLine(data, 0, data.length);
            } catch (Exception e) {
            }
        }
    }

    public void startPlayback() {
        if (this.lineOpened) {
            this.line.start();
            this.playing = true;
            // A Thread can be started only once; isAlive stops a second start while it runs.
            if (!this.isAlive()) {
                this.start();
            }
        }
    }

    public void setDropWhenFull(boolean value) {
        this.dropWhenFull = value;
    }

    public void stopPlayback() {
        if (this.lineOpened) {
            // drain blocks until buffered audio has played, and only then is the line stopped.
            this.line.drain();
            this.line.stop();
            this.playing = false;
        }
    }

    public void pausePlayback() {
        if (!this.lineOpened) {
            return;
        }
        if (this.paused) {
            return;
        }
        this.line.drain();
        this.line.stop();
        this.paused = true;
    }

    /**
     * data needs at least two bytes at offset. length includes that two-byte header, so length - 2
     * payload bytes are queued.
     */
    public void queueAudio(byte[] data, int offset, int length) {
        AudioChunk chunk;
        if (!this.lineOpened) {
            return;
        }
        if (this.paused) {
            this.line.start();
            this.paused = false;
        }
        // only packets starting with two zero bytes carry audio
        if (data[offset] != 0 || data[offset + 1] != 0) {
            return;
        }
        LinkedQueue linkedQueue = this.playQueue;
        synchronized (linkedQueue) {
            // When the pool is empty a new chunk is allocated, so the chunk count can grow past
            // chunkCount.
            if (this.freeQueue.isEmpty()) {
                chunk = new AudioChunk(this);
            } else {
                chunk = (AudioChunk) this.freeQueue.dequeue();
            }
            chunk.fill(data, offset + 2, length - 2);
            this.playQueue.enqueue(chunk);
            this.queuedBytes += length - 2;
        }
    }

    void writeToLine(byte[] data, int offset, int count) {
        if (this.dropWhenFull) {
            this.pausePlayback();
            return;
        }
        int i = offset;
        // write may take fewer bytes than asked, so it loops until all are written.
        while (i < count) {
            i += this.line.write(data, i, count - i);
        }
    }

    static AudioFormat createFormat(float sampleRate, int sampleBits, int channels, boolean signed, boolean bigEndian) {
        return new AudioFormat(sampleRate, sampleBits, channels, signed, bigEndian);
    }
}
