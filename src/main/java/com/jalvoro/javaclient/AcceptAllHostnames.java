package com.jalvoro.javaclient;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Returns true for every host name and session, so no host name match is required.
 */
final class AcceptAllHostnames implements HostnameVerifier {

    public boolean verify(String string, SSLSession ssls) {
        return true;
    }
}
