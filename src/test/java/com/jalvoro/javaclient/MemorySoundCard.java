package com.jalvoro.javaclient;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * For tests only: a sound card in memory, which Java Sound finds through the service file
 * META-INF/services/javax.sound.sampled.spi.MixerProvider of the test resources. It offers its lines
 * only while plugged in ({@link #plugIn()}); unplugged, Java Sound finds no device, as on this machine.
 * Its output line keeps what is played; its input line (the microphone) gives a 1 kHz tone at the pace
 * of its format and keeps what it gave.
 */
public class MemorySoundCard extends MixerProvider {

    static volatile boolean plugged = false;
    static final ByteArrayOutputStream played = new ByteArrayOutputStream();
    static final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    static final Card CARD = new Card();

    public static void plugIn() {
        plugged = true;
    }

    public static byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    public static byte[] recorded() {
        synchronized (recorded) {
            return recorded.toByteArray();
        }
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { CARD.info };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == CARD.info)
            return CARD;
        throw new IllegalArgumentException("not this card: " + info);
    }

    // the card and its lines have no controls and no listeners
    abstract static class NoControls implements Line {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static class CardInfo extends Mixer.Info {
        CardInfo() {
            super("memory sound card", "tests", "a sound card in memory", "1");
        }
    }

    static class Card extends NoControls implements Mixer {
        final Mixer.Info info = new CardInfo();
        final Line.Info output = new DataLine.Info(SourceDataLine.class, (AudioFormat) null);
        final Line.Info input = new DataLine.Info(TargetDataLine.class, (AudioFormat) null);

        public Mixer.Info getMixerInfo() {
            return info;
        }

        public Line.Info[] getSourceLineInfo() {
            return plugged ? new Line.Info[] { output } : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo() {
            return plugged ? new Line.Info[] { input } : new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) && info.getLineClass() == SourceDataLine.class ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) && info.getLineClass() == TargetDataLine.class ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return plugged && (info.getLineClass() == SourceDataLine.class || info.getLineClass() == TargetDataLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info))
                throw new IllegalArgumentException("no such line: " + info);
            return new MemoryLine(info, info.getLineClass() == SourceDataLine.class);
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronisation");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }
    }

    // one line, output (it keeps what is written) or input (it gives the tone)
    static class MemoryLine extends NoControls implements SourceDataLine, TargetDataLine {
        final Line.Info info;
        final boolean output;
        AudioFormat format;
        boolean open;
        boolean running;
        long frames;
        long begin;

        MemoryLine(Line.Info info, boolean output) {
            this.info = info;
            this.output = output;
        }

        public void open(AudioFormat format, int bufferSize) {
            open(format);
        }

        public void open(AudioFormat format) {
            this.format = format;
            open = true;
        }

        public void open() {
            open(new AudioFormat(22050f, 16, 2, true, output));
        }

        public int write(byte[] b, int off, int len) {
            synchronized (played) {
                played.write(b, off, len);
            }
            frames += len / format.getFrameSize();
            return len;
        }

        // the microphone: a 1 kHz tone, handed out no faster than it would be heard
        public int read(byte[] b, int off, int len) {
            int size = format.getFrameSize();
            int n = len / size;
            if (begin == 0)
                begin = System.nanoTime();
            for (int i = 0; i < n; i++, frames++) {
                short v = (short) Math.round(6000 * Math.sin(2 * Math.PI * 1000 * frames / format.getSampleRate()));
                for (int c = 0; c < format.getChannels(); c++) {
                    int p = off + i * size + c * 2;
                    b[p + (format.isBigEndian() ? 0 : 1)] = (byte) (v >> 8);
                    b[p + (format.isBigEndian() ? 1 : 0)] = (byte) v;
                }
            }
            long due = begin + (long) (frames * 1e9 / format.getSampleRate());
            long wait = due - System.nanoTime();
            try {
                if (wait > 0)
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (recorded) {
                recorded.write(b, off, n * size);
            }
            return n * size;
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return (int) format.getSampleRate() * format.getFrameSize() / 2;
        }

        public int available() {
            return getBufferSize();
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1e6 / format.getSampleRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void close() {
            open = false;
            running = false;
        }

        public boolean isOpen() {
            return open;
        }
    }
}
