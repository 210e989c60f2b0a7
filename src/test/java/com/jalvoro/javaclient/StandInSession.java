package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvoro.stub.StandInSwitch;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

// the program's session with the stand-in switch, opened as Main opens one for a connection request
// (after AppContext.initialize())
final class StandInSession {

    static ViewerController connect(StandInSwitch sw) {
        ViewerController session = new ViewerController(AppContext.getInstance().getDeviceTag().createController(), null);
        ConnectRequest req = AppContext.getInstance().getDeviceEntry();
        req.parseArguments(new String[] { "-a", "127.0.0.1", "-n", "" + sw.getLocalPort(), "-u", "admin", "-p", "secret" });
        req.setDeviceTag(AppContext.getInstance().getDeviceTag());
        assertEquals(0, session.connect(req));
        return session;
    }

    // the next thing the switch received, within the time, that the test waits for; null where none came
    static String nextEvent(StandInSwitch sw, Predicate<String> wanted, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            String event = sw.events().poll(200, TimeUnit.MILLISECONDS);
            if (event != null && wanted.test(event))
                return event;
        }
        return null;
    }

    // runs the step on the event dispatch thread and waits for it
    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    // whether the condition holds within ten seconds
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        return condition.getAsBoolean();
    }
}
