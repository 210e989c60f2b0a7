/*
 * Implements X509TrustManager by passing every check to the platform's default X509 trust manager,
 * so certificates are accepted or rejected exactly as the default trust store decides. Each call
 * builds a new TrustManagerFactory instead of keeping one.
 */
package com.jalvoro.javaclient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager
{
    @Override
    public void checkClientTrusted( X509Certificate[] certificates, String authType) throws CertificateException
    {
        platformTrustManager().checkClientTrusted(certificates, authType);
    }
    @Override
    public void checkServerTrusted( X509Certificate[] certificates, String authType) throws CertificateException
    {
        platformTrustManager().checkServerTrusted(certificates, authType);
    }
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        try
        {
            // This method declares no checked exception, so if no platform manager can be obtained
            // it returns an empty issuer list.
            return platformTrustManager().getAcceptedIssuers();
        } catch (CertificateException ex)
        {
            return new X509Certificate[0];
        }
    }

    private static X509TrustManager platformTrustManager() throws CertificateException
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            TrustManager[] managers = factory.getTrustManagers();
            // The first X509TrustManager among the factory's managers is used; factory errors are
            // wrapped in CertificateException, so callers see the same exception type as for a
            // rejected certificate.
            for (int i = 0; i < managers.length; i++)
            {
                if (managers[i] instanceof X509TrustManager)
                    return (X509TrustManager) managers[i];
            }
        } catch (GeneralSecurityException ex)
        {
            throw new CertificateException(ex);
        }
        throw new CertificateException("No X509TrustManager available");
    }
}
