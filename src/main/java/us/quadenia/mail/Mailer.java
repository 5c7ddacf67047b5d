package us.quadenia.mail;

import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
   Sends email messages over the SMTP protocol, also from the
   command-line prompt.

   <p>
   The SMTP server used by the shorter sendMessage variants is set with the
   static method "setDefaultServer"; it must be set before sending.
   
   <p>
   The class can also be set to use SSL Connections instead of normal connections. 
   This class can also be set to authenticate the user before attempting to send the message.
   See the documentation of Mailer.sendMessage for more information on configuring this feature.
   
   @see #sendMessage
   @see #setDefaultServer
 */
public class Mailer
{
	/**
	  The default SMTP port (25).
	 */
	public static int DEFAULT_SMTP_PORT = 25;

	/**
	  The default SMTP host.
	 */
	public static String DEFAULT_SMTP_HOST = null;

	/**
	  Sets static values required for connecting to the mail server.

	  @param server the name of the SMTP server. Null is allowed.

	  @see #sendMessage
	  @see #DEFAULT_SMTP_HOST
	 */
	public static void setDefaultServer(String server)
	{
		DEFAULT_SMTP_HOST = server;
	}
	
	public static void setDefaultPort(int port)
	{
		if (port < 0)
			throw new IllegalArgumentException("invalid port number: "+port);
		
		DEFAULT_SMTP_PORT = port;
	}
	
	/**
	  Sends a message through a host running an SMTP mail server
	  (e.g. sendmail).

	  @param toAddress
	  Destination address of the mail message

	  @param from
	  Value of the sender's "From:" header

	  @param subject
	  Message subject

	  @param msg
	  Message body (plain text).

	  @return
	  True, if the mail message could be sent. Otherwise, False.
	 */
	public static boolean sendMessage(String toAddress, String from, String subject, String msg)
	{
		String[] toAddressAr = { toAddress };
		return sendMessage(toAddressAr, from, subject, msg);
	}
	
	/**
	  Sends a message through a host running an SMTP mail server
	  (e.g. sendmail).

	  @param recipients
	  An array of destination addresses of the mail message. Must not be null.

	  @param from
	  Value of the sender's "From:" header. Must not be null.

	  @param subject
	  Message subject.

	  @param msg
	  Message body (plain text).

	  @return
	  True, if the mail message could be sent. Otherwise, False.
	 */
	public static boolean sendMessage(String[] recipients, String from, String subject, String msg)
	{
		return sendMessage(recipients, from, subject, msg, null);
	}
	
	public static boolean sendMessage(String toAddress, String from, String subject, String msg, String[] fileNames)
	{
		String[] toAddressAr = { toAddress };
		return sendMessage(toAddressAr, from, subject, msg, fileNames);
	}
	
	public static boolean sendMessage(String[] recipients, String from, String subject, String msg, String[] fileNames)
	{
		return sendMessage(DEFAULT_SMTP_HOST, DEFAULT_SMTP_PORT, recipients,
		                   from, subject, msg, fileNames);
	}
	
	/**
	  Sends a message through a host running an SMTP mail server
	  (e.g. sendmail).

	  @param smtpServer
	  The smtp server name. Must not be null.

	  @param recipients
	  An array of destination addresses of the mail message. Must not be null.

	  @param from
	  Value of the sender's "From:" header. Must not be null.

	  @param subject
	  Message subject.

	  @param msg
	  Message body (plain text).
	  
	  @param smtpPort
	  The port the SMTP server is running on. The default is 25.

	  @return
	  True, if the mail message could be sent. Otherwise, False.
	 */
	public static boolean sendMessage(String smtpServer, int smtpPort, String[] recipients, String from, String subject, String msg, String[] fileNames)
	{
		return sendMessage(smtpServer, smtpPort, -1, recipients, from, subject, msg, Mailer.TRANSPORT_NORMAL, null, null, fileNames);
	}
	
	/**
	  Sends a message through a host running an SMTP mail server
	  (e.g. sendmail).

	  @param smtpServer
	  The smtp server name. Must not be null.

	  @param recipients
	  An array of destination addresses of the mail message. Must not be null.

	  @param from
	  Value of the sender's "From:" header. Must not be null.

	  @param subject
	  Message subject.

	  @param msg
	  Message body (plain text).
	  
	  @param smtpPort
	  The port the SMTP server is running on. The default is 25.
	  
	  @param fallbackPort
	  An alternate port to fallback to if setting up the SSL connection fails. 
	  To prevent any attempt at falling back, use any port <= 0.
	  
	  @param transport
	  An integer defining the type of connection to make to the server.
	  Note that you can use the values defined in this class, e.g. TRANSPORT_SSL.
	  Use the function transportToString to display the transport protocol in a human-friendly manner.
	  
	  @param authUserId
	  The userid to use when authenticating against the SMTP server. Pass in null to ignore.
	  
	  @param authPassword
	  The password to use when authenticating against the SMTP server. Pass in null to ignore.

	  @return
	  True, if the mail message could be sent. Otherwise, False.
	 */
	public static boolean sendMessage(String smtpServer, int smtpPort, int fallbackPort, String[] recipients,
		                               String from, String subject, String msg, int transport,
		                               final String authUserId, final String authPassword, String[] fileNames)
	{
		final String c = "us.quadenia.mail.Mailer::sendMessage: ";

		// Input error checking
		if (smtpServer == null)
			throw new NullPointerException("smtpHost");

		if (smtpPort <= 0)
			throw new IllegalArgumentException("invalid port number: smtpPort not a positive integer; instead "+"== "+smtpPort);

		if (recipients == null || recipients.length == 0)
			throw new NullPointerException("No recipients specified to receive the mail message.");

		if ((from == null) || (from.trim().equals("")))
			throw new NullPointerException("No \"From: \" header was specified.");

		if (subject == null)
			subject = "";

		if (msg == null)
			msg = "";

		if (transport < 0 || transport > MAX_TRANSPORT_VALUE)
			throw new IllegalArgumentException("invalid smtp transport integer requested ("+ transport+ "); "+ "in the configuration the only allowed values for "+ "mail.smtp.transport are: "+ _allowedTransportValues);

		String portString = String.valueOf(smtpPort);
		String fallbackPortString = String.valueOf(fallbackPort);
		
		Properties config = new Properties();
		// Set the host and port
		System.out.println(c + "mail.smtp.host=" + smtpServer);
		System.out.println(c + "mail.smtp.transport=" + transportToString(transport));
		System.out.println(c + "mail.smtp.port=" + portString);
		System.out.println(c + "mail.smtp.fallback.port=" + fallbackPortString);
		config.put("mail.smtp.host", smtpServer);
		config.put("mail.smtp.port", portString);
		
		config.put("mail.smtp.starttls.enable","true");
		
		if (transport == TRANSPORT_SSL)
		{
			config.put("mail.smtp.socketFactory.port", portString);
			config.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			
			if (fallbackPort > 0)
			{
				config.put("mail.smtp.socketFactory.fallback", "true");
				config.put("mail.smtp.port", fallbackPortString);
			}
			else
			{
				config.put("mail.smtp.socketFactory.fallback", "false");
			}
		}
		
		// Session
		Session session = null;

		// Setup authentication, if desired
		if ((authUserId != null && !authUserId.trim().equals(""))
		&&(authPassword != null && !authPassword.trim().equals("")))
		{
			config.put("mail.smtp.auth", "true");
			
			System.out.println(c+"Both mail.smtp.authentication.userid and "+
			                   "mail.smtp.authentication.password were set in "+
			                   "the configuration, so we will attempt to "+
			                   "authenticate.");

			if (_debug)
			{
				System.out.println(c + "finalAuthUserId == " + authUserId);
				System.out.println(c + "finalAuthPassword == " + (authPassword == null ? null : "********"));
			}

			session = Session.getInstance(config, new Authenticator()
			{
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(authUserId, authPassword);
				}
			});

		}
		else
		{
			System.out.println(c+"Apparently there is no smtp "+
			                   "authentication expected, because one or both "+
			                   "of mail.smtp.authentication.userid and "+
			                   "mail.smtp.authentication.password were not "+
			                   "specified in the configuration.");

			session = Session.getInstance(config);
		}

		// Construct the message and send it.
		try
		{
			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));

			System.out.println(c + "from == " + from);
			
			InternetAddress[] recipientsAr = new InternetAddress[recipients.length];

			for (int ii = 0; ii < recipients.length; ++ii)
			{
				recipientsAr[ii] = new InternetAddress(recipients[ii]);
			}

			System.out.println(c + "recipients[] == " + Arrays.toString(recipientsAr));

			message.setRecipients(Message.RecipientType.TO, recipientsAr);
			message.setSubject(subject);
			
			if (fileNames != null && fileNames.length > 0)
			{
				Multipart multipart = new MimeMultipart();
				
				MimeBodyPart messagePart = new MimeBodyPart();
				messagePart.setText(msg);
				multipart.addBodyPart(messagePart);
				
				for (int ii = 0; ii < fileNames.length; ++ii)
				{
					String fname = fileNames[ii];
					MimeBodyPart attachmentPart = new MimeBodyPart();
					FileDataSource source = new FileDataSource(fname);
					attachmentPart.setDataHandler(new DataHandler(source));
					attachmentPart.setFileName(source.getName());
					multipart.addBodyPart(attachmentPart);
				}
				
				message.setContent(multipart);
			}
			else
			{
				message.setText(msg);
			}
			
			message.setSentDate(new Date());
			Transport.send(message);
			if (_debug)
				System.out.println(c + "\u0007\u0007\u0007\u0007\u0007");
			System.out.println(c + "Done");
			return true;
		}
		catch (MessagingException e)
		{
			System.out.println(c+"Failed to send the mail message.");
			e.printStackTrace ();
			return false;
		}
	}
	
	private static void printChainedException(MessagingException me)
	{
		if (me == null)
			return;

		Exception next = me.getNextException();

		if (next != null)
		{
			if (next instanceof MessagingException)
			{
				printChainedException((MessagingException)next);
			}
			else
			{
				next.printStackTrace();
			}
		}
		else
		{
			me.printStackTrace();
		}
	}

	private static boolean _debug =
		Boolean.getBoolean("us.quadenia.mail.debug");

	public static final int TRANSPORT_NORMAL = 0,
		                      TRANSPORT_SSL = 1,
		                      TRANSPORT_TLS = 2,
		                      MAX_TRANSPORT_VALUE = 2;

	public static final String _allowedTransportValues = "NORMAL, SSL, TLS";

	public static void main(String[] args)
	{
		if (args.length < 4)
		{
			System.out.println("usage: java Mailer <to> <from> <subject> "+
			                   "<message> [file1,file2,...]");
			System.exit(1);
		}

		String toAddress = args[0],
		       from = args[1],
		       subject = args[2],
		       msg = args[3];
		       
		String[] fileNames = null;
		
		if (args.length > 4)
		{
			String fileNamesStr = args[4];
			StringTokenizer st = new StringTokenizer(fileNamesStr, ";,");
			fileNames = new String[st.countTokens()];
			
			for (int ii = 0; st.hasMoreTokens(); ++ii)
			{
				fileNames[ii] = st.nextToken();
			}
		}

		setDefaultServer(System.getProperty("mail.smtp.host"));
		setDefaultPort(Integer.getInteger("mail.smtp.port", DEFAULT_SMTP_PORT).intValue());

		if (sendMessage(toAddress, from, subject, msg, fileNames))
		{
			System.out.println("Message sent succesfully!");
		}
		else
		{
			System.out.println("Message couldn't be sent.");
		}
	}
	
	public static String transportToString(int transport)
	{
		String retval = null;
		switch (transport)
		{
		default:
			break;
		case TRANSPORT_NORMAL:
			retval = "NORMAL";
			break;
		case TRANSPORT_SSL:
			retval = "SSL";
			break;
		case TRANSPORT_TLS:
			retval = "TLS";
			break;
		}
		
		return retval;
	}
}
