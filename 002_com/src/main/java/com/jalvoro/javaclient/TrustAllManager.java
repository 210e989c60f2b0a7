package com.jalvoro.javaclient;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts every certificate chain: both check methods return without throwing.
 */
public class TrustAllManager implements X509TrustManager {

    TrustAllManager() {
    }

    /**
     * Replaces the process-wide default hostname verifier and SSL socket factory, affecting every
     * later HttpsURLConnection. A failure after the verifier is set leaves it changed and the
     * socket factory unchanged.
     */
    public static void installTrustAll() {
        try {
             HttpsURLConnection.setDefaultHostnameVerifier(new AcceptAllHostnames());
            TrustAllManager tmg=new TrustAllManager();
            TrustManager[] trustAllCerts = new TrustManager[]{tmg};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkClientTrusted(
            java.security.cert.X509Certificate[] certs, String authType) {
    }

    public void checkServerTrusted(
            java.security.cert.X509Certificate[] certs, String authType) {
    }

    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
