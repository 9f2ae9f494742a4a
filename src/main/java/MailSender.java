/*
 * Builds one MIME message from the server, sender, recipients, optional reply address, subject and
 * body, then passes it to Transport.send up to the given number of times. It returns at the first
 * success and throws the last failure otherwise.
 */
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

//********************************************************************
//
// Sends a mail through an SMTP server (host or host:port)
//
//********************************************************************

class MailSender
{
   // Tries up to retries times; throws the last error when all fail.
   public static void send(String smtpServer, String retries, String username,
      String contact, String [] recipients, String subject, String body)
      throws Exception
   {
      // For example, "localhost:3025" sets host localhost and port 3025, while a value without a
      // colon sets only the host and leaves the library's default port.
      String [] server = smtpServer.split(":");
      Properties props = new Properties();

      props.put("mail.smtp.host", server[0]);
      if (server.length > 1)
         props.put("mail.smtp.port", server[1]);

      MimeMessage message = new MimeMessage(Session.getInstance(props));
      message.setFrom(new InternetAddress(username));

      for (String recipient : recipients)
         message.addRecipient(Message.RecipientType.TO,
            new InternetAddress(recipient));

      // An empty contact sets no Reply-To, which is what AlertSender passes; parse also accepts a
      // comma-separated list.
      if (! contact.isEmpty())
         message.setReplyTo(InternetAddress.parse(contact));

      message.setSubject(subject);
      message.setText(body);

      Exception last = null;

      // retries is parsed on every pass, so a non-numeric value throws NumberFormatException
      // before any send is tried.
      for (int i = 0; i < Integer.parseInt(retries); i++)
      try
      {
         Transport.send(message);
         // Returning here skips the final throw.
         return;
      }
      catch (Exception e)
      {
         last = e;
      }

      throw last;
   }
}
