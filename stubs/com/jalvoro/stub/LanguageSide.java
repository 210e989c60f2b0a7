package com.jalvoro.stub;

import java.io.IOException;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the language of the switch's menus,
 * which the client takes for its own labels. Written from what the client's VideoMessageHandler parses:
 * the video status (frame id 6, the current resolution) with the item 0x0A, whose value 3 makes the
 * client switch to simplified Chinese (its language 4) and any other value to English (language 1).
 *
 * Calls for tests: {@link #reportLanguage}. For runs by hand, the system property
 * {@code standin.language} lists the values with the seconds after the session's start,
 * e.g. {@code -Dstandin.language=3@6,0@20}.
 */
public class LanguageSide implements StandInSwitch.Feature {

    final StandInSwitch sw;
    private StandInSwitch.Link link;

    public LanguageSide(StandInSwitch sw) {
        this.sw = sw;
    }

    // the language side of a running stand-in
    public static LanguageSide of(StandInSwitch sw) {
        for (StandInSwitch.Feature f : sw.features) {
            if (f instanceof LanguageSide)
                return (LanguageSide) f;
        }
        return null;
    }

    public void start(StandInSwitch.Link link) {
        synchronized (this) {
            this.link = link;
        }
        final String script = System.getProperty("standin.language");
        if (script == null || script.trim().length() == 0)
            return;
        Thread t = new Thread("stand-in language script") {
            public void run() {
                long begin = System.currentTimeMillis();
                try {
                    for (String step : script.split(",")) {
                        String[] at = step.trim().split("@");
                        long due = begin + (long) (Double.parseDouble(at[1]) * 1000);
                        Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
                        reportLanguage(Integer.parseInt(at[0]));
                    }
                } catch (Exception e) {
                    sw.record("language script stopped: " + e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public boolean handle(StandInSwitch.Link link, int type, byte[] body) {
        return false;
    }

    /** the switch's menus are now in this language (item 0x0A of the video status; 3 = Chinese) */
    public void reportLanguage(int value) throws IOException {
        StandInSwitch.Link l;
        synchronized (this) {
            l = link;
        }
        if (l == null)
            throw new IOException("no session");
        int width = sw.screen.getWidth();
        int height = sw.screen.getHeight();
        byte[] body = {(byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8),
                0, 0, 0, 0, 60, 1, 0, 0, 0x0A, 0, (byte) value, (byte) (value >> 8)};
        sw.record("language " + value);
        l.send(ScreenEncoder.message(0x60, body, 0, body.length, body.length - 10));
    }
}
