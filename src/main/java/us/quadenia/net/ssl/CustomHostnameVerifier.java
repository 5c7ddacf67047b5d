package us.quadenia.net.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Verifies host names as the JVM does, or accepts every host when certificate checking is off
 * (CustomSSLSocketFactory.setValidateCertificates(false)).
 */
public class CustomHostnameVerifier implements HostnameVerifier
{
    public boolean verify(String hostname, SSLSession session)
    {
        return !CustomSSLSocketFactory.isValidateCertificates()
            || HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
