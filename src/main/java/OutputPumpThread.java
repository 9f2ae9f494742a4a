/*
 * Copies a child process's two output streams into this JVM's System.err and System.out, one on a
 * helper thread and the other on this thread, so neither pipe fills up. Each copy ends at end of
 * stream, and run waits for both to end, so drain's join returns once all output is copied.
 */
import java.io.InputStream;
import java.io.PrintStream;

//********************************************************************
//
// Copies a process's error output and standard output to our own
//
//********************************************************************

class OutputPumpThread extends Thread
{
   private InputStream errorStream;
   private InputStream inputStream;

   public OutputPumpThread(InputStream errorStream, InputStream inputStream)
   {
      this.errorStream = errorStream;
      this.inputStream = inputStream;
   }

   public void run()
   {
      // transferTo blocks until end of stream, so the error stream needs its own thread to be read
      // at the same time as standard output.
      Thread errorPump = new Thread(() -> copy(errorStream, System.err));

      errorPump.start();
      copy(inputStream, System.out);

      try
      {
         // If this thread is interrupted, the wait ends early and the error copy may still be
         // running.
         errorPump.join();
      }
      catch (InterruptedException e)
      {
      }
   }

   private static void copy(InputStream in, PrintStream out)
   {
      try
      {
         // A read error ends the copy without a report, but the flush below still pushes out
         // whatever was copied.
         in.transferTo(out);
      }
      catch (Exception e)
      {
      }

      out.flush();
   }

   // Returns once all of both outputs has been copied.
   public void drain() throws InterruptedException
   {
      join();
   }
}
