//********************************************************************
//
// Prints one line on the machine and the JVM
//
//********************************************************************

class SystemInfo
{
   /**
    * Prints, for example, "Linux 6.1, Java 21, free memory 1000 of 4000", the last two being the
    * current free and total heap in bytes.
    */
   public static void describe()
   {
      Runtime runtime = Runtime.getRuntime();

      // totalMemory can grow while the JVM runs, so both numbers describe only the moment of the
      // call.
      System.out.println(System.getProperty("os.name") + " " +
         System.getProperty("os.version") + ", Java " +
         System.getProperty("java.version") + ", free memory " +
         runtime.freeMemory() + " of " + runtime.totalMemory());
   }
}
