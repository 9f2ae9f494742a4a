import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

//********************************************************************
//
// Stand-in for the supervised application, a host program that can't
// be had here.  Arguments:
//    -interval SECONDS REMOTEPORT LISTENPORT stop|crash|hang
// It serves REMOTEPORT; after SECONDS, stop sends a line to LISTENPORT
// and exits 0, crash exits 1, hang closes its port and waits until it
// is killed or its parent ends.
//
//********************************************************************

class StandInApp
{
   public static void main(String [] args) throws Exception
   {
      ProcessHandle parent = ProcessHandle.current().parent().get();
      ServerSocket server = new ServerSocket(Integer.parseInt(args[2]));

      Thread serving = new Thread(() ->
      {
         try
         {
            while (true)
               server.accept().close();
         }
         catch (Exception e)
         {
         }
      });
      serving.setDaemon(true);
      serving.start();

      Thread.sleep(1000L * Integer.parseInt(args[1]));

      if (args[4].equals("stop"))
      {
         try (Socket socket = new Socket("localhost", Integer.parseInt(args[3])))
         {
            new PrintStream(socket.getOutputStream(), true).println(args[4]);
         }
         System.exit(0);
      }

      if (args[4].equals("crash"))
         System.exit(1);

      server.close();

      while (parent.isAlive())
         Thread.sleep(1000);
   }
}
