/*
 * Stand-in for the SMTP server that Mailer sends through: GreenMail (a real SMTP server) on 127.0.0.1,
 * printing every message it receives. Usage: SmtpServer [port]   (default 3025)
 */
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class SmtpServer
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3025;
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        System.out.println("SMTP server listening on 127.0.0.1:" + port);
        int seen = 0;
        while (true) {
            mail.waitForIncomingEmail(Long.MAX_VALUE, seen + 1);
            MimeMessage[] messages = mail.getReceivedMessages();
            for (; seen < messages.length; seen++)
                System.out.println("---- message " + (seen + 1) + " ----\n" + GreenMailUtil.getWholeMessage(messages[seen]));
        }
    }
}
