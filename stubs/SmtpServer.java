/*
 * Stand-in for the SMTP server that Mailer sends through: GreenMail (a real SMTP server) on 127.0.0.1,
 * printing every message it receives. Usage: SmtpServer [port]   (default 3025)
 */
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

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
        // getReceivedMessages() is grouped by mailbox, not in arrival order: remember what was printed
        Set<MimeMessage> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        while (true) {
            mail.waitForIncomingEmail(Long.MAX_VALUE, printed.size() + 1);
            for (MimeMessage message : mail.getReceivedMessages())
                if (printed.add(message))
                    System.out.println("---- message " + printed.size() + " ----\n" + GreenMailUtil.getWholeMessage(message));
        }
    }
}
