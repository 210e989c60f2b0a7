/*
 * Plays received audio through a 16-bit stereo big-endian source line, using a pair of queues
 * between a producer and this thread. open creates the line and fills freeQueue with 100
 * AudioBuffers. writeSamples takes a free buffer, or allocates one, fills it and appends it to
 * playQueue. The run loop dequeues each buffer, copies it and plays it. Both sides lock on
 * playQueue and share queuedBytes, which decides when playback may begin. open must succeed before
 * startPlayback, which starts the line and starts this thread if it is not alive.
 */
package com.jalvoro.javaclient;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer extends Thread
{
    private final boolean enabled = true;

    float sampleRate = 22050.0f;
    int sampleSizeBits = 16;
    int channels = 2;
    boolean signed = true;
    boolean bigEndian = true;
    int bufferSize = 1048576;
    SourceDataLine outputLine;
    boolean ready = false;
    boolean running;
    LinkedQueue playQueue;
    LinkedQueue freeQueue;
    int bufferCount = 100;
    int queuedBytes = 0;
    /**
     * Bytes needed before playback starts: rate times 4 bytes per 16-bit stereo frame times 0.25,
     * so at 22050 Hz the gate is 22050 bytes, a quarter second.
     */
    int threshold = (int)(sampleRate * 4 * 0.25f);
    boolean discardWhenIdle = true;

    boolean drained = false;

    /**
     * Returns false if any step throws; ready is set only after the line has opened.
     */
    public boolean open(float rate)
    {
        try
        {
            sampleRate = rate;
            threshold = (int)(sampleRate * 4 * 0.25f);

            AudioFormat format = createFormat(sampleRate, sampleSizeBits, channels, signed, bigEndian);

            DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, format, bufferSize);
            outputLine = (SourceDataLine)AudioSystem.getLine(lineInfo);
            outputLine.open(format);
            ready = true;
            running = false;

            playQueue = new LinkedQueue();
            freeQueue = new LinkedQueue();

            // Preallocated pool. writeSamples allocates more only when the pool is empty, and run
            // returns each used buffer here.
            for (int i = 0; i < bufferCount; i++)
            {
                AudioBuffer buffer = new AudioBuffer(this);
                freeQueue.enqueue(buffer);
            }

            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Loops until stopPlayback clears running. Each pass either idles, holds back, or plays one
     * buffer.
     */
    @Override
    public void run()
    {
        AudioBuffer buffer;
        boolean playing = false;
        long initialHeldTime = 0;
        int idle = 0;

        while (running)
        {
            // An empty queue sleeps 20 ms per pass. After 21 empty passes in a row (about 420 ms)
            // the line is drained and paused. With discardWhenIdle set, the start gate is
            // re-armed, so playback waits for the threshold again.
            if (playQueue.getSize() <= 0)
            {
                AppUtils.sleepMillis(20);
                idle++;
                if (idle > 20)
                {
                    drainAndPause();
                    idle = 0;
                }
                if (discardWhenIdle)
                {
                    initialHeldTime = 0;
                    playing = false;
                }

                continue;
            }
            else
            {
                idle = 0;
            }

            // Hold back playback until enough data is queued; drop it if held too long
            if (!playing && queuedBytes < threshold)
            {
                AppUtils.sleepMillis(1);
                int queuedSize = playQueue.getSize();
                if (initialHeldTime == 0)
                {
                    initialHeldTime = System.currentTimeMillis();
                }

                // Data that stays below the threshold for more than 1000 ms after the first wait
                // is dropped: every queued buffer goes back to the pool, the line is flushed and
                // the count resets.
                if (System.currentTimeMillis() - initialHeldTime > 1000)
                {
                    while (playQueue.getSize() > 0)
                    {
                        AudioBuffer buf = (AudioBuffer)playQueue.dequeue();
                        freeQueue.enqueue(buf);
                    }
                    outputLine.flush();
                    queuedBytes = 0;
                    initialHeldTime = 0;
                }
                continue;
            }

            try
            {
                playing = true;
                initialHeldTime = 0;

                byte[] data = null;
                // Copying out under the lock lets the buffer return to the pool at once, so the
                // write, which may block, happens outside the lock.
                synchronized (playQueue)
                {
                    buffer = (AudioBuffer)playQueue.dequeue();
                    data = new byte[buffer.length];
                    System.arraycopy(buffer.data, 0, data, 0, buffer.length);
                    freeQueue.enqueue(buffer);
                    queuedBytes -= buffer.length;
                }

                playBuffer(data, 0, data.length);

                data = null;
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Does nothing unless open succeeded. The thread is started only when not alive, so later
     * calls just restart the line.
     */
    public void startPlayback()
    {
        if (ready)
        {
            outputLine.start();
            running = true;
            if (!isAlive())
            {
                start();
            }
        }
    }

    public void setDiscardWhenIdle(boolean discard)
    {
        discardWhenIdle = discard;
    }

    /**
     * Drains pending line data before stopping. Clearing running ends the run loop at its next
     * check.
     */
    public void stopPlayback()
    {
        if (ready)
        {
            outputLine.drain();
            outputLine.stop();
            running = false;
        }
    }

    /**
     * The drained flag makes repeat calls do nothing until writeSamples restarts the line on the
     * next packet.
     */
    public void drainAndPause()
    {
        if (drained)
        {
            return;
        }
        outputLine.drain();
        outputLine.stop();
        drained = true;
    }

    public void writeSamples(byte[] samples, int offset, int length)
    {
        if (!enabled)
        {
            return;
        }
        if (!ready)
        {
            return;
        }

        // Restarts a line paused by drainAndPause before new data is queued.
        if (drained)
        {
            outputLine.start();
            drained = false;
        }

        AudioBuffer buffer;

        // Only packets starting with two zero bytes carry audio data
        if (samples[offset] != 0)
        {
            return;
        }
        if (samples[offset + 1] != 0)
        {
            return;
        }

        // A packet of length L yields L - 2 payload bytes after the two-byte header; for example,
        // a 1202-byte packet queues 1200 bytes, and fill cuts longer payloads to 1200.
        synchronized (playQueue)
        {
            if (freeQueue.isEmpty())
            {
                buffer = new AudioBuffer(this);
            }
            else
            {
                buffer = (AudioBuffer)freeQueue.dequeue();
            }

            buffer.fill(samples, offset + 2, length - 2);
            playQueue.enqueue(buffer);
            queuedBytes += (length - 2);
        }
    }

    /**
     * With discardWhenIdle set, nothing is written: the line is drained and paused and the data is
     * dropped. Otherwise it calls write repeatedly, adding each returned count to total until
     * total reaches length.
     */
    void playBuffer(byte[] data, int offset, int length)
    {
        if (discardWhenIdle)
        {
            drainAndPause();
            return;
        }
        int total = offset;

        while (total < length)
        {
            int n = outputLine.write(data, total, length);
            total += n;
        }
    }

    /**
     * Shared with AudioCapture, so capture and playback build their formats through the same call.
     */
    static AudioFormat createFormat(float rate, int bits, int chans, boolean isSigned, boolean big)
    {
        AudioFormat fmt = new AudioFormat(rate, bits, chans, isSigned, big);

        return fmt;
    }
}
