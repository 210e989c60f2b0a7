/*
 * Records audio from a capture line and hands it to a ViewerFrame. prepare builds the format and
 * checks that the system supports a matching capture line, setting ready; startCapture then opens
 * the line and starts a thread on a PollTask. captureLoop reads blocks while capturing is true and
 * passes each to the sink through sendCommand with code 13. It reuses one AudioFrame and one array
 * for every block. stopCapture clears capturing, waits, stops the thread and closes the line.
 */
package com.jalvoro.javaclient;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class AudioCapture
{
    float sampleRate = 22050.0f;
    int sampleSizeBits = 16;
    int channels = 2;
    boolean signed = true;
    boolean bigEndian = false;
    boolean opened = false;
    boolean capturing = false;
    DataLine.Info lineInfo;
    TargetDataLine line;
    AudioFormat format;
    ViewerFrame sink;
    Thread captureThread;

    boolean ready = false;

    /**
     * Creates a new instance of AudioCapture
     */
    public AudioCapture()
    {
    }

    /**
     * Only checks support here and does not open the line. It returns false if the format is
     * unsupported or anything throws. opened is set here too, so stopCapture runs its cleanup even
     * if startCapture was never called.
     */
    public boolean prepare(ViewerFrame sink, float rate)
    {
        try
        {
            ready = false;
            this.sink = sink;
            this.sampleRate = rate;

            format = AudioPlayer.createFormat(sampleRate, sampleSizeBits, channels, signed, bigEndian);

            lineInfo = new DataLine.Info(TargetDataLine.class, format);

            if (!AudioSystem.isLineSupported(lineInfo))
            {
                return false;
            }

            ready = true;
            opened = true;

            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public void captureLoop()
    {
        // Each read is a fifth of the line's buffer; for example, a 44100-byte buffer gives
        // 8820-byte blocks, and read blocks until one is filled or the line stops.
        byte[] data = new byte[line.getBufferSize() / 5];
        AudioFrame cmd = new AudioFrame();
        cmd.data = data;

        int numBytesRead;

        while (capturing)
        {
            numBytesRead = line.read(data, 0, data.length);

            if (numBytesRead > 0)
            {
                cmd.length = numBytesRead;
                sink.sendCommand(13, cmd);
            }
        }
    }

    /**
     * Returns silently unless prepare succeeded. An unavailable line is logged, while other
     * exceptions propagate to the caller.
     */
    public void startCapture()
    {
        try
        {
            if (!ready)
            {
                return;
            }

            line = (TargetDataLine)AudioSystem.getLine(lineInfo);
            line.open(format);

            capturing = true;

            line.start();

            captureThread = new Thread(new PollTask(this));
            captureThread.start();

            opened = true;
        }
        catch (LineUnavailableException ex)
        {
            Logger.getLogger(AudioCapture.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void stopCapture()
    {
        if (opened)
        {
            // Clearing capturing lets the loop exit after its current read; the 100 ms pause gives
            // it time to do so before the thread is stopped.
            capturing = false;
            AppUtils.sleepMillis(100);

            if (captureThread != null)
            {
                captureThread.stop();
            }
            if (line != null)
            {
                line.stop();
                line.close();
            }
            captureThread = null;
            opened = false;
        }
    }
}
