//********************************************************************
//
// Runs the script as a process and copies its output until it ends
//
//********************************************************************

class CommandThread extends Thread
{
   private String scriptPath;

   public CommandThread(String scriptPath)
   {
      this.scriptPath = scriptPath;
   }

   public void run()
   {
      try
      {
         // Runtime.exec with a single string splits the command on whitespace, so the script path
         // becomes the command and the words after it become its arguments.
         Process process = Runtime.getRuntime().exec(scriptPath);

         // Both pipes are read while the process runs, so the process is not left blocked on a
         // full output buffer.
         OutputPumpThread pt = new OutputPumpThread(
            process.getErrorStream(),
            process.getInputStream());

         pt.start();
         process.waitFor();
         // Waiting for the process and then draining means run returns only after all of the
         // script's output has been copied.
         pt.drain();
      }
      catch (Exception e)
      {
         // run cannot throw checked exceptions, so any failure to start or wait is reported here.
         DigiToll.reportError("Could not run " + scriptPath + ": " + e.getMessage());
      }
   }
}
