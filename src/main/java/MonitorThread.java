import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

//********************************************************************
//
// Watches the application: a line sent to the listen port means that
// it ends on purpose; a remote port that stops answering means that it
// hangs or died, and it is stopped.
//
//********************************************************************

class MonitorThread extends Thread
{
   public volatile boolean finished;

   private volatile boolean stopRequested;
   private int remotePort;
   private int listenPort;

   public MonitorThread(int remotePort, int listenPort)
   {
      this.remotePort = remotePort;
      this.listenPort = listenPort;
   }

   public void requestStop()
   {
      stopRequested = true;
   }

   public void run()
   {
      try (ServerSocket ss = new ServerSocket(listenPort))
      {
         // Check the application every few seconds.
         ss.setSoTimeout(3000);

         while (! stopRequested)
         {
            try (Socket socket = ss.accept())
            {
               if (new BufferedReader(new InputStreamReader(
                  socket.getInputStream())).readLine() != null)
               {
                  finished = true;
                  return;
               }
            }
            catch (SocketTimeoutException e)
            {
            }

            try
            {
               new PortChecker("localhost", remotePort, 3000);
               DigiToll.enabled = true;
            }
            catch (Exception e)
            {
               if (DigiToll.enabled)
               {
                  DigiToll.reportError("No answer on port " + remotePort);
                  DigiToll.stopProcess();
                  DigiToll.enabled = false;
               }
            }
         }
      }
      catch (Exception e)
      {
         DigiToll.reportError(e.toString());
      }
   }
}
