/*
 * Starts a GreenMail SMTPS server on a free loopback port and uses it to check
 * CustomSSLSocketFactory's static validation switch. With validation off, the TLS handshake
 * succeeds and CustomHostnameVerifier accepts a host name unrelated to the connected address. With
 * validation back on, the handshake of a newly made factory fails. The finally block turns
 * validation on again and stops the server, so the static switch is left on for later code.
 */
package us.quadenia.net.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** A TLS server with a self-signed certificate (GreenMail's SMTPS) is reached only with validation off. */
class CustomSSLSocketFactoryTest
{
    @Test
    void validationOffAcceptsSelfSignedServer() throws Exception
    {
        int port;
        // Binding port 0 makes the system choose a free port; the socket is closed right away so
        // GreenMail can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GreenMail tls = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        tls.start();
        try {
            CustomSSLSocketFactory.setValidateCertificates(false);
            try (SSLSocket s = (SSLSocket) CustomSSLSocketFactory.getDefault().createSocket("127.0.0.1", port)) {
                s.startHandshake();
                assertTrue(new CustomHostnameVerifier().verify("other.host", s.getSession()));
            }
            CustomSSLSocketFactory.setValidateCertificates(true);
            try (SSLSocket s = (SSLSocket) new CustomSSLSocketFactory().createSocket("127.0.0.1", port)) {
                assertThrows(SSLHandshakeException.class, s::startHandshake);
            }
        } finally {
            CustomSSLSocketFactory.setValidateCertificates(true);
            tls.stop();
        }
    }
}
