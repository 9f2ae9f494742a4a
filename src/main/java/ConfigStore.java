/*
 * Loads one properties file when constructed and serves lookups by section and key. Every typed
 * getter goes through getString, so a missing setting always throws with its full dotted name, and
 * getInt also throws NumberFormatException on non-numeric text.
 */
import java.io.FileInputStream;
import java.util.Properties;

//********************************************************************
//
// The configuration file: a properties file whose keys are section.key
//
//********************************************************************

class ConfigStore
{
   private Properties properties = new Properties();

   public ConfigStore(String fileName) throws Exception
   {
      try (FileInputStream in = new FileInputStream(fileName))
      {
         properties.load(in);
      }
   }

   // A setting; throws when it is missing.
   public String getString(String section, String key) throws Exception
   {
      // For example, section "app" and key "interval" read the property "app.interval".
      String value = properties.getProperty(section + "." + key);

      if (value == null)
         throw new Exception("Missing setting " + section + "." + key);

      return value;
   }

   public int getInt(String section, String key) throws Exception
   {
      return Integer.parseInt(getString(section, key));
   }

   public boolean getBoolean(String section, String key) throws Exception
   {
      // parseBoolean returns true only for "true" in any letter case, so any other value that is
      // present reads as false.
      return Boolean.parseBoolean(getString(section, key));
   }
}
