package com.jalvoro.stub;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the switch's side of the video
 * settings, written from what the client's VideoMessageHandler, KNProductImp and ViewerController
 * send and parse.
 *
 * <ul>
 * <li>The 'V' command (VideoMessageHandler.startVideo: header type 6, 30 bytes) is parsed and printed
 * ("video start ..." with the size, screen position, quality, tolerance, refresh interval, grayscale
 * and colour depth it carries); the switch then sends its screen, as the plain stand-in does, in
 * gray levels when the command asks for grayscale, or the "no signal" status while it has none.</li>
 * <li>The auto-sync command (KNProductImp.isConnected: header type 2, the 4-byte width and height)
 * is printed and, after the switch's adjustment time, answered with the "reset offsets" message
 * (frame id 2, 8 bytes), which makes the client close its AutoSyncDialog and ask for the video again.</li>
 * <li>Calls for tests and runs: {@link #setResolution} (a new screen size: status and frame),
 * {@link #noSignal} (status with refresh rate 0), {@link #reportVideoSettings} (the options message,
 * type 0 command 4 sub-type 16, with option 31: the encoder settings the switch runs with).</li>
 * <li>For runs by hand, the system property {@code standin.video} lists such calls with the seconds
 * after the session's start: e.g.
 * {@code -Dstandin.video=1024x768@4,nosignal@8,640x480@12,settings:55:16@14,preset:3@16}.</li>
 * </ul>
 */
public class VideoSide implements StandInSwitch.Feature {

    static final long AUTO_SYNC_MILLIS = 1500;     // the time the switch takes to adjust its capture

    final StandInSwitch sw;
    private StandInSwitch.Link link;
    private volatile boolean signal = true;

    public VideoSide(StandInSwitch sw) {
        this.sw = sw;
    }

    // the video side of a running stand-in
    public static VideoSide of(StandInSwitch sw) {
        return sw.feature(VideoSide.class);
    }

    public void start(StandInSwitch.Link link) {
        synchronized (this) {
            this.link = link;
        }
        sw.runScript("video", System.getProperty("standin.video"), new StandInSwitch.Step() {
            public void perform(String what) throws IOException {
                VideoSide.this.perform(what);
            }
        });
    }

    void perform(String step) throws IOException {
        String[] parts = step.split(":");
        if (parts[0].equals("nosignal")) {
            noSignal();
        } else if (parts[0].equals("settings")) {
            reportVideoSettings(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), parts.length > 3 && parts[3].equals("1"));
        } else if (parts[0].equals("preset")) {
            reportVideoPreset(Integer.parseInt(parts[1]));
        } else {
            String[] size = parts[0].split("x");
            setResolution(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        }
    }

    public boolean handle(StandInSwitch.Link link, int type, byte[] body) throws IOException {
        if (type == 6 && body.length >= 30 && body[0] == 'V') {
            sw.record(describeStart(body));
            if (!signal) {
                link.send(noSignalStatus());
                return true;
            }
            // byte 26 is 0 when the client asks for grayscale
            synchronized (sw) {
                BufferedImage picture = body[26] == 0 ? gray(sw.screen) : sw.screen;
                for (byte[] msg : new ScreenEncoder(sw.codec).encode(picture))
                    link.send(msg);
            }
            return true;
        }
        if (type == 2 && body.length == 4) {
            int width = le16(body, 0);
            int height = le16(body, 2);
            sw.record("video auto-sync " + width + "x" + height);
            // frame id 2 with its 8 bytes: the synchronised area, once the adjustment has run
            final byte[] reply = new byte[10];
            reply[0] = 8;
            reply[1] = 0x20;
            put16(reply, 6, width);
            put16(reply, 8, height);
            final StandInSwitch.Link to = link;
            Thread t = new Thread("stand-in auto-sync") {
                public void run() {
                    try {
                        Thread.sleep(AUTO_SYNC_MILLIS);
                        to.send(reply);
                        sw.record("video auto-sync done");
                    } catch (Exception e) {
                        sw.record("video auto-sync failed: " + e);
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            return true;
        }
        return false;
    }

    // the fields of the 'V' command, as VideoMessageHandler.startVideo fills them
    static String describeStart(byte[] v) {
        int height = le16(v, 4);
        int y = (short) le16(v, 6);
        int width = le16(v, 8);
        int x = (short) le16(v, 10);
        int quality = le16(v, 12);
        int flags = le16(v, 16);
        int depth = 10 - (v[18] & 0xFF);
        boolean moved = v[23] != 0;
        int refresh = le16(v, 24);
        boolean gray = v[26] == 0;
        int tolerance = v[28] & 0xFF;
        boolean toleranceChanged = (v[29] & 64) != 0;
        return "video start " + width + "x" + height + " position=" + x + "," + y + (moved ? " (moved)" : "")
                + " quality=" + quality + " tolerance=" + tolerance + (toleranceChanged ? " (changed)" : "")
                + " refresh=" + refresh + " grayscale=" + (gray ? "on" : "off")
                + " colordepth=" + ((flags & 1) != 0 ? "" + depth : "off");
    }

    /** the switch's source changes to this resolution: it sends its status and the new screen */
    public void setResolution(int width, int height) throws IOException {
        StandInSwitch.Link l = link();
        synchronized (sw) {
            sw.screen = StandInSwitch.testScreen(width, height);
            signal = true;
        }
        sw.record("video resolution " + width + "x" + height);
        sw.sendScreen(l);
    }

    /** the switch's source loses its signal: the status carries refresh rate 0 and no size */
    public void noSignal() throws IOException {
        StandInSwitch.Link l = link();
        signal = false;
        sw.record("video no signal");
        l.send(noSignalStatus());
    }

    byte[] noSignalStatus() {
        byte[] body = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) sw.codec, 0};
        return ScreenEncoder.message(0x60, body, 0, body.length, body.length - 10);
    }

    // the luminance of each pixel (ITU-R BT.601 weights)
    static BufferedImage gray(BufferedImage img) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                int l = (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000;
                out.setRGB(x, y, l << 16 | l << 8 | l);
            }
        }
        return out;
    }

    /** option 31 with the custom encoder settings the switch runs with (value 32) */
    public void reportVideoSettings(int quality, int tolerance, boolean colorDepth) throws IOException {
        sw.record("video settings reported: quality=" + quality + " tolerance=" + tolerance);
        sendOption31(quality, 32, tolerance, colorDepth ? 1 : 0);
    }

    /** option 31 with one of the five network presets (values 1..5) */
    public void reportVideoPreset(int preset) throws IOException {
        sw.record("video preset reported: " + preset);
        sendOption31(0, preset, 0, 0);
    }

    // type 0, command 4 (raw data), sub-type 16 (options): id/value pairs ending with id 0;
    // option 31 carries three bytes more (KNProductImp.handleRawData)
    void sendOption31(int code, int value, int length, int offset) throws IOException {
        byte[] options = {31, (byte) code, (byte) value, (byte) length, (byte) offset, 0, 0};
        byte[] body = new byte[6 + options.length];
        body[1] = 4;
        body[3] = 16;
        body[5] = (byte) options.length;
        System.arraycopy(options, 0, body, 6, options.length);
        byte[] msg = new byte[body.length + 2];
        msg[0] = (byte) body.length;
        System.arraycopy(body, 0, msg, 2, body.length);
        link().send(msg);
    }

    synchronized StandInSwitch.Link link() throws IOException {
        if (link == null)
            throw new IOException("no session");
        return link;
    }

    static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    static void put16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }
}
