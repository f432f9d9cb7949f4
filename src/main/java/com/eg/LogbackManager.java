/*
 * Loads the logging settings (level, rolled-file count, per-file size and output pattern) for the
 * RUM loggers and pushes them into the static fields of LogbackUtils. initLogProperties reads
 * EG_LOG_HOME/WEB-INF/lib/logback.properties once. Each value that is missing or invalid falls
 * back to its own default, and defaults are used throughout when the home path or the file cannot
 * be used. updateLogProps applies a later set of properties by changing only the values that
 * differ from the current ones. When any value changed, it asks LogbackUtils to rebuild the
 * loggers once.
 */
package com.eg;

import com.eg.rum.ch.qos.logback.classic.Level;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

@SuppressWarnings("JavaDoc")
public class LogbackManager
{
  /**
   * Defaults used by setDefaultLogging and by the per-value fallbacks; the file limit is in
   * megabytes because LogbackUtils appends "MB" when it builds the triggering policy's size.
   */
  private static final Level defaultRumLogLevel = Level.INFO;
  private static final int defaultRumLogFileMaxCount = 20;
  private static final int defaultRumLogFileLimit = 5;
  private static final String defaultRumLogPattern = "%date %-5level - %msg%n";


  /**
   * Keys looked up in logback.properties and in the Properties passed to updateLogProps.
   */
  private static final String LOG_LEVEL = "LOG_LEVEL";
  private static final String LOG_FILE_COUNT = "LOG_FILE_COUNT";
  private static final String LOG_FILE_SIZE = "LOG_FILE_SIZE";
  private static final String LOG_PATTERN = "LOG_PATTERN";


  /**
   * Set by the update* helpers when a value actually differs, then read and reset in
   * updateLogProps, so the loggers are rebuilt at most once per update.
   */
  private static boolean isModified = false;
  /**
   * Set only after the properties file path was built and tried; when EG_LOG_HOME is empty it
   * stays false, so each later call applies defaults again and retries.
   */
  public static boolean isPropertiesInitialised = false;

  /**
   * Remains null until EG_LOG_HOME is known; LogbackUtils hands this path to the file tracker.
   */
  public static String logPropsFileName = null;


  /**
   * @desc : Method to read & set logging levels from   EG_LOG_HOME/WEB-INF/lib/logback.properties
   */
  public static void initLogProperties ()
  {
    if ( !isPropertiesInitialised )
    {
      // if Context path is null set default logging , otherwise read from logback.properties
      if ( LogbackUtils.EG_LOG_HOME == null || LogbackUtils.EG_LOG_HOME.length () <= 0 )
      {
        System.out.println (
          "Contetx path is not set properly....[" + LogbackUtils.EG_LOG_HOME + "] Applying default logging properties");
        setDefaultLogging ();
      } else
      {

        String logLevel;
        String logFileCount;
        String logFileSize;

        String logPattern;
        // For EG_LOG_HOME "/opt/app" on a Unix system this gives
        // "/opt/app/WEB-INF/lib/logback.properties".
        logPropsFileName =
          LogbackUtils.EG_LOG_HOME + File.separatorChar + "WEB-INF" + File.separatorChar + "lib" + File.separatorChar + "logback.properties";

        try
        {
          File logPropsFile = new File (logPropsFileName);
          Properties logProps = new Properties ();

          // Read logback.properties
          try (InputStream logPropsStream = new BufferedInputStream (new FileInputStream (logPropsFile)))
          {
            logProps.load (logPropsStream);
          }

          logLevel = logProps.getProperty (LOG_LEVEL);
          logFileCount = logProps.getProperty (LOG_FILE_COUNT);
          logFileSize = logProps.getProperty (LOG_FILE_SIZE);

          logPattern = logProps.getProperty (LOG_PATTERN);
          // Seting config props
          setLogLevel (logLevel);
          setLogFileCount (logFileCount);
          setLogFileSize (logFileSize);

          setLogPattern (logPattern);
        } catch (Exception e)
        {
          System.out.println ("Exception Occured while Reading logging properties from " + logPropsFileName);
          e.printStackTrace (System.out);
          System.out.println ("eG RUM proceeds with default logging properties ");
          // Any failure, including a missing file, gives full defaults; the flag below is still
          // set, so the file is not read again here.
          setDefaultLogging ();
        }


        isPropertiesInitialised = true;
      }

    }
  }


  /**
   * @desc : Method to set default logging properties
   */

  private static void setDefaultLogging ()
  {
    LogbackUtils.setRumLogFileLimit (defaultRumLogFileLimit);

    LogbackUtils.setRumLogLevel (defaultRumLogLevel);

    LogbackUtils.setRumLogFileMaxCount (defaultRumLogFileMaxCount);

    LogbackUtils.setRumLogPattern (defaultRumLogPattern);
  }

  /**
   * @param logProps : logback properties to apply
   *
   * Update the LogBack properties
   */
  public static void updateLogProps(Properties logProps)
  {
    String logLevel;
    String logFileCount;
    String logFileSize;

    String logPattern;


    // Unlike initLogProperties, absent or empty keys leave the current setting in place instead of
    // restoring its default.
    logLevel = logProps.getProperty (LOG_LEVEL);
    logFileCount = logProps.getProperty (LOG_FILE_COUNT);
    logFileSize = logProps.getProperty (LOG_FILE_SIZE);

    logPattern = logProps.getProperty (LOG_PATTERN);

    // Seting config props
    if(logLevel!=null && logLevel.length () > 0)
    {
      updateLogLevel (logLevel);
    }

    if(logFileCount!=null &&  logFileCount.length () > 0)
    {
      updateLogFileCount (logFileCount);
    }

    if(logFileSize!=null && logFileSize.length () > 0)
    {
      updateLogFileSize (logFileSize);
    }

    if(logPattern!=null &&  logPattern.length () > 0)
    {
      updateLogPattern (logPattern);
    }

    // All changed values are applied with one rebuild; clearing the flag afterwards keeps the next
    // update from rebuilding without cause.
    if(isModified)
    {
      LogbackUtils.reInitializeRUMLogger ();
      isModified = false;
    }
  }


  /**
   * Update log level if there is change in variable LOG_LEVEL
   * @param logLevel
   */
  private static void updateLogLevel(String logLevel)
  {
    // An unrecognised level name yields null and is ignored, so the current level is kept.
    Level newLevel = getLevelFromProps (logLevel);
    if(newLevel!=null)
    {
      Level nowLevel = LogbackUtils.getRumLogLevel ();
      if( !   newLevel.equals (nowLevel) )
      {
        isModified = true;
        LogbackUtils.setRumLogLevel (newLevel);
      }
    }
  }


  /**
   * Update log file size if there is change in variable LOG_FILE_SIZE
   * @param logFileSize
   */
  private static void updateLogFileSize (String logFileSize)
  {
    try
    {
      int newSize = Integer.parseInt (logFileSize);
      int nowSize = LogbackUtils.getRumLogFileLimit ();
      // A value of zero or below, or text that does not parse, leaves the current limit unchanged;
      // for example, "0" and "ten" are ignored, and "8" replaces 5.
      if ( newSize > 0 && ( newSize != nowSize ) )
      {
        isModified = true;
        LogbackUtils.setRumLogFileLimit (newSize);
      }
    } catch ( NumberFormatException ignore ) {}
  }


  /**
   * Update Pattern if there is change in variable LOG_PATTERN
   * @param newPattern
   */
  private static void updateLogPattern (String newPattern)
  {
    try
    {
      String nowPattern = LogbackUtils.getRumLogPattern ();
      if ( newPattern != null && newPattern.length () > 0 && !newPattern.equals (nowPattern) )
      {
        isModified = true;
        LogbackUtils.setRumLogPattern (newPattern);
      }
    } catch ( NumberFormatException ignore ) {}
  }


  /**
   * Update log file count if there is change in variable LOG_FILE_COUNT
   * @param logFileCount
   */
  private static void updateLogFileCount (String logFileCount)
  {
    try
    {
      int newCount = Integer.parseInt (logFileCount);
      int nowCount = LogbackUtils.getRumLogFileMaxCount ();
      if ( newCount > 0 && ( newCount != nowCount ) )
      {
        isModified = true;
        LogbackUtils.setRumLogFileMaxCount (newCount);
      }
    } catch (NumberFormatException ignore){}
  }


  /**
   * return Level object based on string value specified  in logback.properties
   *
   * @param logLevel
   * @return
   * @throws NullPointerException
   */
  private static Level getLevelFromProps (String logLevel)
  {
    Level resultLevel = null;
    // Matching ignores case, so "DEBUG" and "debug" both give Level.DEBUG; a null argument throws,
    // which is why callers check for null first.
    String lowerCaseLevel = logLevel.toLowerCase ();
    if ( lowerCaseLevel.equals ("all") )
    {
      resultLevel = Level.ALL;
    } else if ( lowerCaseLevel.equals ("off") )
    {
      resultLevel = Level.OFF;
    } else if ( lowerCaseLevel.equals ("info") )
    {
      resultLevel = Level.INFO;
    } else if ( lowerCaseLevel.equals ("warn") )
    {
      resultLevel = Level.WARN;
    } else if ( lowerCaseLevel.equals ("debug") )
    {
      resultLevel = Level.DEBUG;
    } else if ( lowerCaseLevel.equals ("trace") )
    {
      resultLevel = Level.TRACE;
    } else if ( lowerCaseLevel.equals ("error") )
    {
      resultLevel = Level.ERROR;
    }
    return resultLevel;
  }



  private static void setLogFileSize (String logFileSize)
  {

    if ( logFileSize != null && logFileSize.length () > 0 )
    {
      int fileSize = 0;


      try
      {
        fileSize = Integer.parseInt(logFileSize);
        // For example "10" gives 10, while "0", "-3" or "abc" give the default of 5.
        if(fileSize <= 0)fileSize = getDefaultRumLogFileLimit();


      } catch ( Exception e )
      {
        fileSize = getDefaultRumLogFileLimit();
      }

      // Finally set File size
      LogbackUtils.setRumLogFileLimit(fileSize);
    } else
    {
      LogbackUtils.setRumLogFileLimit(getDefaultRumLogFileLimit());
    }

  }

  private static void setLogPattern (String logPattern)
  {

    // An empty or absent pattern restores the default pattern.
    if ( logPattern != null && logPattern.length () > 0 )
    {
      LogbackUtils.setRumLogPattern(logPattern);
    } else
    {
      LogbackUtils.setRumLogPattern(getDefaultRumLogPattern());
    }

  }



  private static void setLogFileCount (String logFileCount)
  {
    // Only null is checked here; an empty string reaches parseInt, which throws, so it also ends
    // up with the default of 20.
    if ( logFileCount != null )
    {
      int fileCount = 0;


      try
      {
        fileCount = Integer.parseInt(logFileCount);
        if(fileCount <= 0)fileCount = getDefaultRumLogFileMaxCount();

      } catch ( Exception e )
      {
        fileCount = getDefaultRumLogFileMaxCount();
      }
      //Finally Set File   Max count
      LogbackUtils.setRumLogFileMaxCount(fileCount);
    } else
    {
      LogbackUtils.setRumLogFileMaxCount(getDefaultRumLogFileMaxCount());
    }

  }

  /**
   * Uses the same names as getLevelFromProps, but an unknown name such as "verbose" falls back to
   * INFO instead of being ignored.
   */
  private static void setLogLevel (String logLevel)
  {

    if ( logLevel != null && logLevel.length () > 0 )
    {
      String lowerCaseLevel = logLevel.toLowerCase();
      if ( lowerCaseLevel.equals("all") )
      {
        LogbackUtils.setRumLogLevel(Level.ALL);
      } else if ( lowerCaseLevel.equals("off") )
      {
        LogbackUtils.setRumLogLevel(Level.OFF);
      } else if ( lowerCaseLevel.equals("info") )
      {
        LogbackUtils.setRumLogLevel(Level.INFO);
      } else if ( lowerCaseLevel.equals("warn") )
      {
        LogbackUtils.setRumLogLevel(Level.WARN);
      } else if ( lowerCaseLevel.equals("debug") )
      {
        LogbackUtils.setRumLogLevel(Level.DEBUG);
      } else if ( lowerCaseLevel.equals("trace") )
      {
        LogbackUtils.setRumLogLevel(Level.TRACE);
      } else if ( lowerCaseLevel.equals("error") )
      {
        LogbackUtils.setRumLogLevel(Level.ERROR);
      } else
      {
        LogbackUtils.setRumLogLevel(getDefaultRumLogLevel());
      }
    } else
    {
      LogbackUtils.setRumLogLevel(getDefaultRumLogLevel());
    }

  }



  public static Level getDefaultRumLogLevel ()
  {
    return defaultRumLogLevel;
  }

  public static int getDefaultRumLogFileMaxCount ()
  {
    return defaultRumLogFileMaxCount;
  }


  public static int getDefaultRumLogFileLimit ()
  {
    return defaultRumLogFileLimit;
  }


  public static String getDefaultRumLogPattern ()
  {
    return defaultRumLogPattern;
  }

}
