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
        return sw.feature(LanguageSide.class);
    }

    public void start(StandInSwitch.Link link) {
        synchronized (this) {
            this.link = link;
        }
        sw.runScript("language", System.getProperty("standin.language"), new StandInSwitch.Step() {
            public void perform(String what) throws IOException {
                reportLanguage(Integer.parseInt(what));
            }
        });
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
