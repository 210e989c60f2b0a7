package com.jalvoro.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the switch's sound, written from what
 * the client's product/jpeg/DeviceProtocol sends and KNProductImp.run, KNProductImp.handleDongleCommand9,
 * ViewerController.drawPatch and AudioPlayer parse.
 *
 * Client to switch: type 0, body 0x00 0x07, then the device command 0x0a, the dongle id and
 *  0 / 1   speaker off / on (DeviceProtocol.sendByteCommand; the client's audio mode)
 *  4 / 5   microphone on / off
 *  8       microphone data: a reserved byte, then up to 512 bytes of PCM (DeviceProtocol.sendData:
 *          16-bit little-endian stereo at the rate the client's AudioCapture opens, 22050 Hz here)
 * Switch to client:
 *  - while the speaker is on, a tone: type 0, command 9 (2 bytes), two zero bytes, then 1200 bytes of
 *    PCM, 16-bit big-endian stereo at 22050 Hz (AudioPlayer's format), at the pace it plays;
 *  - after a microphone command, the microphone state: type 0, command 7, then 10 (cmd), the dongle,
 *    the state and 7; the client shows state 1 with its "Microphone off" button (the next press turns
 *    the microphone off) and 2 with its "Microphone on" button (the next press turns it on).
 */
public class AudioSide implements StandInSwitch.Feature {

    static final float RATE = 22050f;
    static final int FRAMES = 300;          // a packet: 300 frames of 4 bytes, what AudioBuffer holds
    static final double PITCH = 440.0;
    static final int LOUDNESS = 8000;

    final StandInSwitch sw;
    private StandInSwitch.Link link;
    private Thread tone;
    private long frame;
    final List<byte[]> sent = new ArrayList<byte[]>();
    final ByteArrayOutputStream microphone = new ByteArrayOutputStream();

    public AudioSide(StandInSwitch sw) {
        this.sw = sw;
    }

    // the audio side of a running stand-in
    public static AudioSide of(StandInSwitch sw) {
        return sw.feature(AudioSide.class);
    }

    public void start(StandInSwitch.Link link) {
        synchronized (this) {
            this.link = link;
        }
    }

    public boolean handle(StandInSwitch.Link link, int type, byte[] body) throws IOException {
        if (type != 0 || body.length < 5 || body[0] != 0 || body[1] != 7 || body[2] != 0x0a)
            return false;
        int dongle = body[3] & 0xFF;
        int command = body[4] & 0xFF;
        switch (command) {
        case 0:
            sw.record("speaker off");
            speaker(false);
            break;
        case 1:
            sw.record("speaker on");
            speaker(true);
            break;
        case 4:
            sw.record("microphone on");
            sendState(link, dongle, 1);
            break;
        case 5:
            sw.record("microphone off");
            sendState(link, dongle, 2);
            break;
        case 8:
            int before, after;
            synchronized (microphone) {
                before = microphone.size();
                microphone.write(body, 6, body.length - 6);
                after = microphone.size();
            }
            // one line a second of sound
            if (before / 88200 != after / 88200 || before == 0)
                sw.record("microphone data: " + after + " bytes");
            break;
        default:
            sw.record("audio command " + command);
        }
        return true;
    }

    // the PCM bytes of the microphone the switch received so far
    public byte[] microphoneData() {
        synchronized (microphone) {
            return microphone.toByteArray();
        }
    }

    // true where these bytes are the PCM of one of the tone packets sent
    public boolean sentTone(byte[] pcm, int offset, int length) {
        synchronized (sent) {
            for (byte[] s : sent) {
                if (s.length == length && java.util.Arrays.equals(s, 0, length, pcm, offset, offset + length))
                    return true;
            }
        }
        return false;
    }

    void sendState(StandInSwitch.Link link, int dongle, int state) throws IOException {
        link.send(new byte[] { 6, 0, 0, 7, 10, (byte) dongle, (byte) state, 7 });
    }

    synchronized void speaker(boolean on) {
        if (!on) {
            tone = null;
            return;
        }
        if (tone != null)
            return;
        final StandInSwitch.Link out = link;
        tone = new Thread("stand-in tone") {
            public void run() {
                long begin = System.nanoTime();
                long packets = 0;
                try {
                    while (isPlaying(this)) {
                        out.send(tonePacket());
                        packets++;
                        long due = begin + (long) (packets * FRAMES * 1e9 / RATE);
                        long wait = due - System.nanoTime();
                        if (wait > 0)
                            Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                    }
                } catch (Exception e) {
                    sw.record("tone stopped: " + e.getMessage());
                    // its session ended: the next session's speaker starts a tone of its own
                    synchronized (AudioSide.this) {
                        if (tone == this)
                            tone = null;
                    }
                }
            }
        };
        tone.setDaemon(true);
        tone.start();
    }

    synchronized boolean isPlaying(Thread t) {
        return tone == t;
    }

    // type 0, command 9: two zero bytes and the next 300 frames of a 440 Hz sine on both channels
    byte[] tonePacket() {
        byte[] msg = new byte[2 + 2 + 2 + FRAMES * 4];
        int length = msg.length - 2;
        msg[0] = (byte) length;
        msg[1] = (byte) (length >> 8 & 7);
        msg[3] = 9;
        byte[] pcm = new byte[FRAMES * 4];
        for (int i = 0; i < FRAMES; i++, frame++) {
            short v = (short) Math.round(LOUDNESS * Math.sin(2 * Math.PI * PITCH * frame / RATE));
            for (int c = 0; c < 2; c++) {
                pcm[i * 4 + c * 2] = (byte) (v >> 8);
                pcm[i * 4 + c * 2 + 1] = (byte) v;
            }
        }
        System.arraycopy(pcm, 0, msg, 6, pcm.length);
        synchronized (sent) {
            sent.add(pcm);
            if (sent.size() > 2000)
                sent.remove(0);
        }
        return msg;
    }
}
