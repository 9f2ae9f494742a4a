/*
 * Keeps a child process running: after loading settings from a ConfigStore it launches a
 * configured script or executable, waits for it to exit and, with a MonitorThread running
 * alongside, either restarts it or exits. A monitor thread still unfinished when the child ends
 * leads to an alert, a stop request and a restart; a finished one leads to a final alert and exit
 * status 1. With one matching argument it instead prints every line sent to the listening port.
 * Settings, the child process and the log path are static fields shared by main, the log and alert
 * helpers and stopProcess.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

//********************************************************************
//
// Monitor to automatically restart Digi-Toll when it crashes
//
//********************************************************************

class DigiToll extends Thread
{
   private static String sourcePath;

   // Mail settings for the alert messages.
   private static String username;
   private static String smtpServer;   // The SMTP server used for alert messages.
   private static String [] recipients;

   private static String logPath;
   private static String contact;
   private static String retries;
   private static String stationId;
   private static String location;
   /**
    * Executable launched when runScript is false; it defaults to empty, and the launch command is
    * built around it.
    */
   public static String execPath;

   /**
    * Reset to false before each direct launch of the executable.
    */
   public static boolean enabled;

   private static int interval;    // Passed to the started process
   private static int listenPort;  // Port listened on in server mode
   private static int remotePort;
   private static String label;

   private static String commandArgs;
   private static String scriptPath;
   private static boolean runScript;

   private static ConfigStore config;
   private static boolean verbose;
   private static boolean serverMode;
   /**
    * The current child process. It is null until the first launch, and in script mode stopProcess
    * replaces it with the stop command's process.
    */
   private static Process process;

   public static void main(String [] args) throws Exception
   {
      SystemInfo.describe();

      try
      {
         // Any exception while reading the required settings below is caught at the end of this
         // block, logged and ends the program with status -1.
         config = new ConfigStore(strings[40]);

         // The directory of the log file.
         File logFolder = new File(config.getString(strings[36], strings[48]));
         // The log file is a fixed name inside the canonicalised folder; until this line runs,
         // writeLog uses the default set in the static initializer.
         logPath = logFolder.getCanonicalPath() + File.separator +
            strings[22];

         stationId = config.getString(strings[16], strings[33]);

         // The interval passed to the started process.
         interval = config.getInt(strings[53], strings[50]);

         // The port number listened on in server mode.
         listenPort = config.getInt(strings[53], strings[34]);

         // The port number of the remote server.
         remotePort = config.getInt(strings[53], strings[5]);

         // The location description.
         location = config.getString(strings[53], strings[2]);

         // The command line options that are passed to the started process.
         commandArgs = config.getString(strings[53], strings[29]);

         // The name of the SMTP server for notification emails.
         smtpServer = config.getString(strings[28], strings[17]);

         // The sender username for email alert messages.
         username = config.getString(strings[20], strings[18]);

         // The script that is run instead of the process.
         scriptPath = config.getString(strings[35], strings[14]);

         // Set if the script should be run.
         runScript = config.getBoolean(strings[6], strings[41]);

         sourcePath = config.getString(strings[0], strings[39]);

         try
         {
            // A failed lookup is ignored, leaving the empty default from the static initializer.
            execPath = config.getString(strings[53], strings[56]);
         }
         catch (Exception ee)
         {
         }

         // A null path is left as is; otherwise strings[23] is appended only when strings[8] does
         // not already occur in it, so an empty path also gets the suffix.
         if (execPath != null)
            if (execPath.indexOf(strings[8]) < 0)
               execPath += strings[23];

         String emailString = config.getString(strings[11], strings[12]);
         // Recipients are separated by spaces; an empty value yields a zero-length array, which
         // makes alert and reportError skip mail and only log.
         StringTokenizer tokens = new StringTokenizer(emailString, " ");

         recipients = new String[tokens.countTokens()];

         for (int i = 0; i < recipients.length; i++)
            recipients[i] = tokens.nextToken();

         try
         {
            contact = config.getString(strings[20], strings[49]);
         }
         catch (Exception ee)
         {
         }

         try
         {
            // The value is kept as a string but must parse as an int; a missing or non-numeric
            // value falls back to strings[45].
            retries = config.getString(strings[20], strings[32]);
            Integer.parseInt(retries);
         }
         catch (Exception ee)
         {
            retries = strings[45];
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         writeLog(strings[44]);
         System.exit(-1);
      }

      // Server mode needs exactly one argument equal to strings[9]; any other argument list leaves
      // the watchdog mode in effect.
      if (args.length == 1)
      {
         try
         {
            if (args[0].equals(strings[9]))
            {
               serverMode = true;
            }
         }
         catch (Exception ex)
         {
         }
      }

      if (! serverMode)
      try
      {
         // Only a PortChecker constructor that throws lets startup continue; if it completes, an
         // alert is sent and main returns without launching anything.
         new PortChecker(strings[24],remotePort,30000);
         alert(strings[37]);
         return;
      }
      catch (Exception ex)
      {
      }

      try
      {
         // A loop which restarts the monitored process.
         while (true)
         {
            if (serverMode)
            {
               // Print everything that is sent to the listening port.
               System.out.println(strings[54] + listenPort);
               // The inner loop never ends normally, so in server mode nothing below it runs; a
               // failure to bind or accept escapes to the outer catch, which alerts and ends main.
               ServerSocket ss = new ServerSocket(listenPort);

               while (true)
               {
                  Socket socket = ss.accept();
                  System.out.println(strings[46]);

                  // Clients are served one at a time; a read error only prints a notice, and the
                  // finally block closes the socket before the next accept.
                  try
                  {
                     BufferedReader reader = new BufferedReader(new
                        InputStreamReader(socket.getInputStream()));

                     while (true)
                     {
                        String line = reader.readLine();
                        if (line == null)
                           break;
                        System.out.println(line);
                     }
                  }
                  catch (Exception ioe)
                  {
                     System.out.println(strings[4]);
                  }
                  finally
                  {
                     socket.close();
                  }
               }
            }
            else
                alert(strings[30]);

            // A new monitor thread is created for every launch, since the previous one was asked
            // to stop and waited for before the loop continued.
            MonitorThread mt = new MonitorThread(remotePort, listenPort);

            mt.start();

            if (runScript)
            {
               // Runtime.exec with a single string splits it on whitespace into the command and
               // its arguments.
               process = Runtime.getRuntime().exec(strings[7] +
                  scriptPath);

               OutputPumpThread pt = new OutputPumpThread(
                  process.getErrorStream(),
                  process.getInputStream());

               pt.start();
               process.waitFor();

               // After the script exits, a CommandThread for the same script runs to completion
               // before the output pump is drained.
               CommandThread ct = new CommandThread(
                  scriptPath);

               ct.start();
               ct.join();

               pt.drain();
            }
            else
            {
               enabled = false;

               // The child gets the interval and the configured options on its command line,
               // joined to the executable path by fixed separator strings.
               process = Runtime.getRuntime().exec(strings[55] + execPath + strings[21] + interval + strings[31] +
                                                   commandArgs);

               OutputPumpThread pt = new OutputPumpThread(
                  process.getErrorStream(),
                  process.getInputStream());

               pt.start();
               process.waitFor();

               pt.drain();
            }

            // Give the monitor thread some time, then check its status.
            Thread.sleep(1000);

            // The one-second pause gives the monitor thread time to set finished; if it is still
            // unset, the watchdog waits five more seconds, alerts, stops the thread and restarts
            // the child.
            if (! mt.finished)
            {
               Thread.sleep(5000);

               alert(strings[51]);

               // Stop the monitor thread and start over.
               try
               {
                  mt.requestStop();

                  // Polls every second until the monitor thread has ended; exceptions here are
                  // ignored and the restart still happens.
                  while (mt.isAlive())
                     Thread.sleep(1000);
               }
               catch (Exception ex)
               {
               }

               continue;
            }

            // Reached only when the monitor thread finished; the watchdog then alerts and exits
            // with status 1 instead of restarting.
            alert(strings[43]);

            System.exit(1);
         }
      }
      catch (Exception e)
      {
         // Any exception escaping the loop, including a failed launch, ends main after an alert
         // carrying its message.
         alert(strings[1] + e.getMessage());
         e.printStackTrace();
      }
   }

   // Write a line to the log file, without sending an alert message.
   private static boolean writeLog(String message) throws Exception
   {
      // Each call opens the log in append mode and closes it in finally, so no handle is kept
      // between calls; errors propagate to the caller.
      FileOutputStream out = null;

      try
      {
         out = new FileOutputStream(logPath, true);

         // Each line is the current time's Date text, the separator strings[27], the message and a
         // newline.
         String s = new GregorianCalendar().getTime().toString();

         s += strings[27] + message + "\n";

         if (verbose)
            System.out.println(s);

         out.write(s.getBytes());
      }
      finally
      {
         if (out != null)
            out.close();
      }

      return true;
   }

   // Send an alert message via email.  The message
   // is also logged.
   public static synchronized void alert(String message)
   {
      try
      {
         // Mail is attempted only with at least one recipient; the message is logged afterwards
         // whether mail was sent, skipped or failed.
         if (recipients.length > 0)
         {
            // The body starts with this host's canonical name, then a newline and the message; the
            // subject appends the current year.
            String s = strings[3] + InetAddress.getLocalHost().getCanonicalHostName();

            String subject = message + strings[38] +
               new GregorianCalendar().get(Calendar.YEAR);

            MailSender.send(smtpServer, retries, username,
               contact, recipients, subject, s + "\n" + message);
         }
      }
      catch (Exception e)
      {
         // A mail failure is logged with the strings[13] prefix; logging failures here are ignored
         // so exceptions do not escape alert.
         try
         {
            writeLog(strings[13] + e.getMessage());
         }
         catch (Exception ee)
         {
         }
      }

      try
      {
         writeLog(message);
      }
      catch (Exception e)
      {
      }
   }

   // Forward the error message to any designated emails and
   // write the message to the log file.
   public static synchronized void reportError(String message)
   {
      try
      {
         try
         {
            // Unlike alert, the subject is built from the station id and location, and the mail
            // goes through AlertSender without the retry count or contact.
            if (recipients.length > 0)
               AlertSender.send(smtpServer, username, recipients,
                  strings[42] + stationId + strings[26] + location, message);
         }
         catch (Exception e)
         {
            // If logging the mail failure throws, the console echo and the final log write are
            // skipped and control goes to the outer catch.
            writeLog(strings[13] + e.getMessage());
         }

         if (verbose)
            System.out.println(strings[15] + message);

         writeLog(message);
      }
      catch (Exception e)
      {
         // As a last resort the stack trace is appended to the log file directly; if even that
         // fails, both traces go to standard error.
         try
         {
            FileOutputStream out = new FileOutputStream(logPath, true);
            e.printStackTrace(new PrintStream(out, true));
            out.close();
         }
         catch (Exception ee)
         {
            e.printStackTrace();
            ee.printStackTrace();
         }
      }
   }

   // Stop the monitored process.
   public static synchronized void stopProcess()
   {
      SystemInfo.describe();

      // In script mode the script is run again with the strings[52] prefix instead of destroying
      // anything, and the new process replaces the stored one; a failure to start it is reported.
      if (runScript)
         try
         {
            process = Runtime.getRuntime().exec(strings[52] + scriptPath);
            return;
         }
         catch (Exception ex)
         {
            reportError(strings[19]);
            return;
         }

      try
      {
         // Before the first launch process is null, so destroy throws and the failure goes to
         // reportError with strings[10].
         process.destroy();
      }
      catch (Exception ex)
      {
         reportError(strings[10]);
      }
   }

   /**
    * Filled once by the static initializer before main runs and indexed by position throughout the
    * class; indices 0 to 56 are valid.
    */
   private static final String [] strings;

   static
   {
      // count keeps advancing across both blocks, so the second block's entries follow the first
      // block's in the array.
      String [] decoded = new String[57];
      int count = 0;

      // Two packed blocks; every entry after the first one of a block
      // is preceded by a character holding its length.
      String packed = "z_pF\030W0l\020D_x[\033Y0)Vw[\003S&3\020\010e_uS\033_-g\023D_x[\033Y0)QzW\035BboBy_O\035[UwV\006X%)D~WOU-g^sQ\033_-g\020pS\006Z'm\012{U{]\033S\022fBb\006zSd[\037B\011jX{]\013\026iq\020\004'Zw@\007$Cs@\031S0\032J_c^\013\026,fD6A\033Y2)D~WOF0fSsA\034\004dQ\177^\012{Uu[\037_'gDe\017DQ\177^OX-}\020eW\001Bx)\004yQbZ\007LBd]\035\014b\007zDwF\006Y,\006zUdD\012D\006zUxV\012D\036J_c^\013\026,fD6@\032Xb}Xs\022\034B-y\020u]\002[#gT\004dQ\177^\013)\035\177\134\033S0\177Qz\022\013d_x[\033Y0'\134yU\004'Zw@\011e_uS\003^-zD\013d_x[\033Y0'\134yU\004)Qb\022\0023\020\004z]bB\011hBqG\002S,}C\030ZDw@\033_,n\020bZ\012\026#y@z[\014W6`_x\001\036\007{Ub@\006S1\002`T\012eYeF\012X\022fBb\006zSd[\037B\003e_q.]Xs\022\016F2eYuS\033_-g\020w^\035S#mI6@\032X12\020bZ\012\026/f^\177F\000Dbl^rA\004)Yx\022\006z_c@\014S\022d_x[\033Y0'@d]\037S0}YsA\007l^wP\003S&\021LBd]\035\026#}\020eF\016B+f^62]Xs\022\016F2eYuS\033_-g\020s\134\013S&)_x\022\037C0y_eWT\0266aU6_\000X+}_d\022\012X&z#]Xs\022\014Y,oYqG\035W6`_x\022\014Y7eT6\134\000BbkU6@\012W&\001\015\023J_x\134\012U6`_x\022\016U!l@bW\013\001\015\006o_zV\012D";
      int key = 117;
      int partLength = 8;

      for (int block = 0; block < 2; block++)
      {
         // The second block has its own key and its own length for its first entry.
         if (block == 1)
         {
            packed = "Ao\134d,\010ZdXm'z\031_*gbI(4|\010_cOi!e\027]*_|:|\010Vn\027(&x\031A~Ef2,\021G*Mo4e\026\011CaEd9,UU*\003Rz\134\022\177c_|0b\021]m\014g;,\010\134xX(\012YkZiu!\022Rx\014\010VrIk\005m\014[";
            key = 79;
            partLength = 5;
         }

         // Starting at -1 lets the index++ at the top of the loop skip each length character: the
         // first entry of block one occupies positions 0 to 7, the next length is read at 8, and
         // that entry starts at 9.
         int index = -1;

         while (true)
         {
            index++;
            decoded[count++] = decryptString(key,
               toChars(packed.substring(index, index + partLength)));
            index += partLength;

            if (index >= packed.length())
               break;

            partLength = packed.charAt(index);
         }
      }

      strings = decoded;

      // Defaults used until main loads the configuration, so writeLog can run before the
      // configured path is known and contact stays non-null if its lookup fails.
      logPath = strings[25];
      label = null;

      contact = "";
      retries = strings[47];

      verbose = false;
      enabled = false;

      execPath = "";
   }

   /**
    * Returns its argument unchanged.
    */
   private static Exception wrapException(Exception exception)
   {
      return exception;
   }

   private static char [] toChars(String s)
   {
      char [] cs = s.toCharArray();
      // Single-character entries get an extra XOR with '7' before decryptString.
      if (cs.length < 2) cs[0] = (char) (cs[0] ^ '7');
      return cs;
   }

   private static String decryptString(int key, char [] cs)
   {
      for (int i = 0; i < cs.length; i++)
      {
         int k;
         // Each character is XORed with key XOR a value chosen by its position modulo 7, so the
         // pattern repeats every seven characters; position 8, for example, uses case 1, the value
         // 69.
         switch (i % 7)
         {
            case 0: k = 124; break;
            case 1: k = 69; break;
            case 2: k = 99; break;
            case 3: k = 71; break;
            case 4: k = 26; break;
            case 5: k = 67; break;
            default: k = 55; break;
         }
         cs[i] = (char) (cs[i] ^ (key ^ k));
      }
      // Interning makes equal entries share one String instance.
      return new String(cs).intern();
   }
}
