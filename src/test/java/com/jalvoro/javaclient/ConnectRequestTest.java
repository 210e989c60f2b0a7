package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConnectRequestTest {

    @Test
    void appletArgumentsAskToConnect() {
        ConnectRequest req = new ConnectRequest();
        req.parseArguments(new String[] { "-a", "localhost", "-n", "9001", "-u", "admin", "-p", "pw", "-c", "3" });
        assertEquals(2, req.getRequestType());
        assertEquals("localhost", req.getHost());
        assertEquals("9001", req.getPort());
        assertEquals("admin", req.getUser());
        assertEquals("pw", req.getPassword());
        assertEquals("3", req.getChannel());
    }

    @Test
    void secondClientArgumentsCarryUserAndSession() {
        ConnectRequest req = new ConnectRequest();
        req.parseArguments(new String[] { "1=localhost", "2=9002", "3=admin", "4=token" });
        assertEquals(2, req.getRequestType());
        assertEquals("localhost", req.getHost());
        assertEquals("9002", req.getPort());
        assertEquals("admin", req.getUser());
        assertEquals("token", req.getDisk());
    }

    @Test
    void noArgumentsShowTheServerDialog() {
        ConnectRequest req = new ConnectRequest();
        req.parseArguments(new String[0]);
        assertEquals(1, req.getRequestType());
    }
}
