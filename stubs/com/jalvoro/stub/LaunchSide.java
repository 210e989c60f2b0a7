package com.jalvoro.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the switch asking the client for a
 * second client, written from what the client's KNProductImp (raw data 37), ViewerController
 * (drawPatch 0x10), CommandSender.deployJar and ProductConnection.login do with it.
 *
 * The switch sends a type 0 message: command 4 (raw data), 37, length 32, then a word the client skips,
 * two addresses of the switch (the client takes the one in its own /24 network) and a 20-byte session
 * token. The client launches a second copy of itself with "1=address 2=port 3=user 4=token", which logs
 * in with the user, no password ("nouse") and the token as login field 8. The switch takes that login
 * for a token it handed out (each once).
 *
 * Usage: LaunchSide PORT USER PASSWORD [CODEC]   (a stand-in switch that asks its first session for a
 * second client, a few seconds after the session started)
 */
public class LaunchSide implements StandInSwitch.Feature {

    final StandInSwitch sw;
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    volatile StandInSwitch.Link link;

    public LaunchSide(StandInSwitch sw) {
        this.sw = sw;
    }

    public static LaunchSide of(StandInSwitch sw) {
        return sw.feature(LaunchSide.class);
    }

    public static void main(String[] args) throws Exception {
        StandInSwitch sw = StandInSwitch.fromArgs("LaunchSide", args);
        if (sw == null)
            return;
        sw.start();
        while (!"session started".equals(sw.events().poll(1, TimeUnit.DAYS)))
            ;
        Thread.sleep(3000);
        of(sw).askForSecondClient();
        sw.join();
    }

    public void start(StandInSwitch.Link link) {
        this.link = link;
    }

    public boolean handle(StandInSwitch.Link link, int type, byte[] body) {
        return false;
    }

    // sends the request on the latest session and returns the token it carries
    public String askForSecondClient() throws IOException {
        byte[] random = new byte[8];
        sw.random.nextBytes(random);
        String token = StandInSwitch.hex(random, 0, random.length).replace(" ", "");
        tokens.add(token);
        byte[] address = InetAddress.getLoopbackAddress().getAddress();
        byte[] body = new byte[6 + 32];
        body[1] = 4;
        body[3] = 37;
        body[5] = 32;
        System.arraycopy(address, 0, body, 10, 4);
        System.arraycopy(address, 0, body, 14, 4);
        byte[] t = token.getBytes();
        System.arraycopy(t, 0, body, 18, t.length);
        link.sendSealed(0, body);
        sw.record("second client asked: session " + token);
        return token;
    }

    // a login that carries, as field 8, a token this switch handed out
    boolean accepts(byte[] fields) {
        for (String token : tokens) {
            if (StandInSwitch.containsField(fields, 8, token.getBytes()) && tokens.remove(token)) {
                sw.record("second client's login: session " + token);
                return true;
            }
        }
        return false;
    }
}
