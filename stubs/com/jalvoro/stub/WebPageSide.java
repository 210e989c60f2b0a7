package com.jalvoro.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the switch showing the user its web
 * page. Written from what KNProductImp.handleControlMessage does with control message 59: length (2),
 * 59, the URL's length (2, big-endian), the URL (zero-terminated); the client opens the URL in the
 * browser (AppUtils.openUrl: java.awt.Desktop, else BrowserLauncher's open/rundll32/xdg-open). It goes
 * over the control channel (packets of type 13), which MacroSide opens at the session's start.
 *
 * Usage: WebPageSide PORT USER PASSWORD [CODEC]   (a stand-in switch that shows its first session its
 * web page, a few seconds after the session started)
 */
public class WebPageSide implements StandInSwitch.Feature {

    static final byte OPEN_URL = 59;

    final StandInSwitch sw;
    volatile StandInSwitch.Link link;

    public WebPageSide(StandInSwitch sw) {
        this.sw = sw;
    }

    public static WebPageSide of(StandInSwitch sw) {
        return sw.feature(WebPageSide.class);
    }

    public static void main(String[] args) throws Exception {
        StandInSwitch sw = StandInSwitch.fromArgs("WebPageSide", args);
        if (sw == null)
            return;
        sw.start();
        while (!"session started".equals(sw.events().poll(1, TimeUnit.DAYS)))
            ;
        Thread.sleep(3000);
        of(sw).showWebPage();
        sw.join();
    }

    public void start(StandInSwitch.Link link) {
        this.link = link;
    }

    public boolean handle(StandInSwitch.Link link, int type, byte[] body) {
        return false;
    }

    // the switch's web page, on the switch's own address; sent on the latest session, returned
    public String showWebPage() throws IOException {
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + "/";
        byte[] text = url.getBytes();
        byte[] fields = new byte[2 + text.length + 1];
        fields[0] = (byte) (fields.length - 2 >> 8);
        fields[1] = (byte) (fields.length - 2);
        System.arraycopy(text, 0, fields, 2, text.length);
        MacroSide.send(link, OPEN_URL, fields);
        sw.record("web page shown: " + url);
        return url;
    }
}
