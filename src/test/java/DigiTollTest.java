/*
 * Runs DigiToll as a separate java process in a temporary folder, using a copy of
 * monitor.properties rewritten so that its log folder, ports and application arguments point at
 * this test. The tests then check its exit code, the files it writes and the mails caught by
 * GreenMail. Each test first picks two free ports, then start writes the settings and launches the
 * process, and stopMonitor kills the process and its descendants. Expected texts are read from
 * DigiToll's own string table through reflection.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.Message;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

//********************************************************************
//
// Runs the monitor by java in its own process and folder, with the
// shipped configuration and the stand-in application
//
//********************************************************************

@Timeout(90)
class DigiTollTest
{
   /**
    * GreenMail listens on the test SMTP port of this setup, 3025, which the hang test passes as
    * smtp.server.
    */
   @RegisterExtension
   static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

   /**
    * A new folder for each test serves both as the monitor's working directory and as its log
    * folder.
    */
   @TempDir
   Path dir;

   int remotePort;
   int listenPort;
   Process monitor;

   static int freePort() throws Exception
   {
      // Port 0 lets the system choose a port, and the socket is closed before returning, so the
      // port is free for now but not reserved.
      try (ServerSocket ss = new ServerSocket(0))
      {
         return ss.getLocalPort();
      }
   }

   // The monitor's own string N, as its static block decodes it.
   static String text(int n) throws Exception
   {
      // Reads a private static field, so an index outside the array throws and fails the test.
      Field strings = DigiToll.class.getDeclaredField("strings");
      strings.setAccessible(true);
      return ((String []) strings.get(null))[n];
   }

   @BeforeEach
   void choosePorts() throws Exception
   {
      // New ports for each test keep one run's sockets from meeting the next run's.
      remotePort = freePort();
      listenPort = freePort();
   }

   @AfterEach
   void stopMonitor()
   {
      // Descendants are killed first, because once the monitor itself is gone its children can no
      // longer be found through it.
      monitor.descendants().forEach(ProcessHandle::destroyForcibly);
      monitor.destroyForcibly();
   }

   // Starts the monitor, the stand-in in the given mode, with settings
   // changed by key and value pairs (a null value removes the key).
   // Mails go to a closed port unless a setting says otherwise.
   Process start(String mode, String... settings) throws Exception
   {
      Properties config = new Properties();
      // Read relative to the test's working directory, so the tests must be run from the folder
      // that holds the shipped file.
      config.load(new FileInputStream("monitor.properties"));
      config.setProperty("log.folder", dir.toString());
      // Made absolute because the monitor runs in the temporary folder, where a relative path
      // would not resolve.
      config.setProperty("app.execPath",
         new File(config.getProperty("app.execPath")).getAbsolutePath());
      config.setProperty("app.interval", "1");
      config.setProperty("app.remotePort", "" + remotePort);
      config.setProperty("app.listenPort", "" + listenPort);
      // Arguments in the application's order: the port it serves, the port to notify, then the
      // mode.
      config.setProperty("app.arguments", remotePort + " " + listenPort + " " + mode);
      // A freshly chosen port that nothing listens on, so mail sending fails unless a test
      // overrides smtp.server.
      config.setProperty("smtp.server", "localhost:" + freePort());

      // Settings come in pairs, for example ("station.id", null) removes that key; an odd count
      // throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < settings.length; i += 2)
         if (settings[i + 1] == null)
            config.remove(settings[i]);
         else
            config.setProperty(settings[i], settings[i + 1]);

      // Written into the folder the process starts in.
      config.store(new FileOutputStream(dir.resolve("monitor.properties").toFile()), null);

      // Reuses this JVM's class path, so the process runs the same compiled DigiToll.
      List<String> command = new ArrayList<>(List.of("java", "-cp",
         System.getProperty("java.class.path"), "DigiToll"));

      // The server mode's argument is passed as the mode.
      if (mode.equals(text(9)))
         command.add(mode);

      // Error output is merged into the file "out", which await and serverModePrintsLines read.
      monitor = new ProcessBuilder(command).directory(dir.toFile())
         .redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
      return monitor;
   }

   String read(String file) throws Exception
   {
      Path path = dir.resolve(file);
      // A file that does not exist yet reads as empty, so await can poll before the monitor
      // creates it.
      return Files.exists(path) ? Files.readString(path) : "";
   }

   // Waits until the file holds the text count times.
   void await(String file, String text, int count) throws Exception
   {
      // Splitting with limit -1 keeps trailing empty pieces, so there is one more piece than
      // matches: "aXbX" split on "X" gives 3. The loop therefore sleeps until there are at least
      // count matches, bounded only by the class's 90-second timeout.
      while (read(file).split(Pattern.quote(text), -1).length <= count)
         Thread.sleep(200);
   }

   @Test
   void missingSettingIsLoggedAndEnds() throws Exception
   {
      // Removing station.id must make the monitor exit with status 255 and write string 44 into
      // the file named by string 22.
      assertEquals(255, start("crash", "station.id", null).waitFor());
      assertTrue(read(text(22)).contains(text(44)));
   }

   @Test
   void crashIsRestartedAndUnsentMailLogged() throws Exception
   {
      start("crash");
      // Waits until string 30 appears twice in the log, then checks that strings 51 and 13 were
      // logged as well.
      await(text(22), text(30), 2);
      assertTrue(read(text(22)).contains(text(51)));
      assertTrue(read(text(22)).contains(text(13)));
   }

   @Test
   void hangIsStoppedRestartedAndMailed() throws Exception
   {
      // Points mail at GreenMail and gives the station and location that the subject check below
      // expects.
      start("hang", "app.interval", "4", "smtp.server", "localhost:3025",
         "station.id", "S7", "app.location", "Dock");
      await(text(22), text(30), 2);
      assertTrue(read(text(22)).contains(text(51)));

      // Each of the two addresses must have received both kinds of mail.
      for (String to : new String [] { "ops@localhost", "admin@localhost" })
      {
         String subjects = "";
         for (Message message : greenMail.getReceivedMessagesForDomain(to))
            subjects += message.getSubject() + "\n";
         // Expected subject: string 42, the station id, string 26, then the location, followed by
         // the line end added when the subjects were joined.
         assertTrue(subjects.contains(text(42) + "S7" + text(26) + "Dock\n"));
         assertTrue(subjects.contains(text(30) + text(38)));
      }
   }

   @Test
   void deliberateEndEndsWithOne() throws Exception
   {
      // In "stop" mode the application notifies the listen port and exits 0, and the monitor must
      // then exit with status 1.
      assertEquals(1, start("stop").waitFor());
      assertTrue(read(text(22)).contains(text(43)));
   }

   @Test
   void runningApplicationEndsMonitor() throws Exception
   {
      // Holding remotePort open makes that port answer from the start, and the monitor must then
      // exit 0 and log string 37.
      try (ServerSocket running = new ServerSocket(remotePort))
      {
         assertEquals(0, start("crash").waitFor());
      }
      assertTrue(read(text(22)).contains(text(37)));
   }

   @Test
   void serverModePrintsLines() throws Exception
   {
      // start also passes this mode as a program argument to DigiToll.
      start(text(9));
      // Waits for string 54 followed by the listen port in the output, then gives the server one
      // more second.
      await("out", text(54) + listenPort, 1);
      Thread.sleep(1000);

      // The server closes its side once the client has sent all.
      try (Socket socket = new Socket("localhost", listenPort))
      {
         socket.getOutputStream().write("hello monitor\n".getBytes());
         // Shutting down output sends end of stream, and the read returning -1 within 5 seconds
         // shows that the server closed its side; a timeout throws and fails the test.
         socket.shutdownOutput();
         socket.setSoTimeout(5000);
         assertEquals(-1, socket.getInputStream().read());
      }
      await("out", "hello monitor", 1);
   }

   @Test
   void scriptModeRunsScript() throws Exception
   {
      Path script = dir.resolve("app.sh");
      // The script runs the packaged application jar directly with interval 1 and "stop", so the
      // jar must be built under target before the test runs.
      Files.writeString(script, "#!/bin/sh\njava -jar " +
         new File("target/digitoll-1.0-standin.jar").getAbsolutePath() +
         " -interval 1 " + remotePort + " " + listenPort + " stop\n");

      // With script.enabled set, the monitor must still exit 1 and log string 43, just as in
      // deliberateEndEndsWithOne.
      assertEquals(1, start("stop", "script.enabled", "true",
         "script.path", script.toString()).waitFor());
      assertTrue(read(text(22)).contains(text(43)));
   }
}
