package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvoro.stub.StandInSwitch;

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
}
