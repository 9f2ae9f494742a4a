//********************************************************************
//
// Sends an error mail once, without a reply address
//
//********************************************************************

class AlertSender
{
   public static void send(String smtpServer, String username,
      String [] recipients, String subject, String body) throws Exception
   {
      MailSender.send(smtpServer, "1", username, "", recipients, subject, body);
   }
}
