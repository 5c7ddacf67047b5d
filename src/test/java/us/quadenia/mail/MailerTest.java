package us.quadenia.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

class MailerTest
{
    /**
     * The server is recreated for each test, so getReceivedMessages holds only that test's
     * messages.
     */
    GreenMail mail;
    int smtp, smtps;

    @BeforeEach
    void start()
    {
        smtp = freePort();
        smtps = freePort();
        mail = new GreenMail(new ServerSetup[] {
            new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(smtps, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS) });
        mail.start();
    }

    @AfterEach
    void stop()
    {
        mail.stop();
    }

    /**
     * Binding port 0 lets the system pick an unused port, which is read before the socket closes
     * and GreenMail binds it.
     */
    static int freePort()
    {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void commandLineSendsWithAttachment() throws Exception
    {
        File att = File.createTempFile("note", ".txt");
        Files.writeString(att.toPath(), "attached text");
        // Main's arguments are to, from, subject, body and attachment path; the host and port go
        // in as system properties.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(smtp));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is captured to read main's success line, and it is put back in finally
        // even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            Mailer.main(new String[] { "to@example.org", "from@example.org", "Hi", "Body", att.getPath() });
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("Message sent succesfully!"), buf.toString());
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("Hi", m.getSubject());
        Multipart parts = (Multipart) m.getContent();
        // The body text and the one attachment make two parts, and the second part keeps the
        // file's name.
        assertEquals(2, parts.getCount());
        assertEquals(att.getName(), parts.getBodyPart(1).getFileName());
    }

    @Test
    void sendFormsAndAuthentication() throws Exception
    {
        Mailer.setDefaultServer("127.0.0.1");
        Mailer.setDefaultPort(smtp);
        // This short form relies on the defaults set just above.
        assertTrue(Mailer.sendMessage("a@example.org", "me@example.org", "one", "text"));
        // Two recipients give two received messages, so the count below is 1 + 2 + 1 = 4. Message
        // [1] shows that a null subject reads back as empty.
        assertTrue(Mailer.sendMessage("127.0.0.1", smtp, new String[] { "b@example.org", "c@example.org" },
            "me@example.org", null, null, null));
        mail.setUser("bob@example.org", "bob", "secret");
        // The third argument, -1 here, is the one sslWithFallbackPort fills with a second port.
        assertTrue(Mailer.sendMessage("127.0.0.1", smtp, -1, new String[] { "d@example.org" }, "bob@example.org",
            "auth", "text", Mailer.TRANSPORT_NORMAL, "bob", "secret", null));
        assertEquals(4, mail.getReceivedMessages().length);
        assertEquals("", mail.getReceivedMessages()[1].getSubject());
        // a refused send returns false: wrong password, then an unreadable attachment
        assertFalse(Mailer.sendMessage("127.0.0.1", smtp, -1, new String[] { "d@example.org" }, "bob@example.org",
            "auth", "text", Mailer.TRANSPORT_NORMAL, "bob", "wrong", null));
        assertFalse(Mailer.sendMessage("127.0.0.1", smtp, new String[] { "e@example.org" }, "me@example.org",
            "s", "m", new String[] { "/no/such/file" }));
        // The count is still four, so neither refused send delivered anything.
        assertEquals(4, mail.getReceivedMessages().length);
    }

    @Test
    void sslWithFallbackPort() throws Exception
    {
        SSLContext saved = SSLContext.getDefault();
        // A context that accepts any certificate is made default for the SMTPS connection, then
        // restored in finally so later tests get the JVM's own again.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, new SecureRandom());
        SSLContext.setDefault(trustAll);
        try {
            // Both calls name SMTPS as the main port; the first also gives the plain port as the
            // extra one, and the second gives -1.
            assertTrue(Mailer.sendMessage("127.0.0.1", smtps, smtp, new String[] { "s@example.org" },
                "me@example.org", "ssl", "text", Mailer.TRANSPORT_SSL, null, null, null));
            assertTrue(Mailer.sendMessage("127.0.0.1", smtps, -1, new String[] { "s@example.org" },
                "me@example.org", "ssl", "text", Mailer.TRANSPORT_SSL, null, null, null));
        } finally {
            SSLContext.setDefault(saved);
        }
        assertEquals(2, mail.getReceivedMessages().length);
    }

    @Test
    void inputChecks()
    {
        String[] to = { "x@example.org" };
        // Bad arguments throw, unlike the refused sends above that return false. The bad cases are
        // a null host, port 0, no recipients, a blank sender, and transport 3, which is outside
        // the 0 to 2 that transportToString names.
        assertThrows(NullPointerException.class, () -> Mailer.sendMessage(null, 25, -1, to, "f@x.org", "", "", 0, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> Mailer.sendMessage("h", 0, -1, to, "f@x.org", "", "", 0, null, null, null));
        assertThrows(NullPointerException.class, () -> Mailer.sendMessage("h", 25, -1, new String[0], "f@x.org", "", "", 0, null, null, null));
        assertThrows(NullPointerException.class, () -> Mailer.sendMessage("h", 25, -1, to, " ", "", "", 0, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> Mailer.sendMessage("h", 25, -1, to, "f@x.org", "", "", 3, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> Mailer.setDefaultPort(-1));
        assertEquals("NORMAL", Mailer.transportToString(0));
        assertEquals("SSL", Mailer.transportToString(1));
        assertEquals("TLS", Mailer.transportToString(2));
        assertNull(Mailer.transportToString(3));
    }
}
