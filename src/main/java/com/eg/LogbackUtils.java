package com.eg;

import com.eg.rum.ch.qos.logback.classic.Level;
import com.eg.rum.ch.qos.logback.classic.Logger;
import com.eg.rum.ch.qos.logback.classic.LoggerContext;
import com.eg.rum.ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import com.eg.rum.ch.qos.logback.classic.spi.ILoggingEvent;
import com.eg.rum.ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import com.eg.rum.ch.qos.logback.core.rolling.RollingFileAppender;
import com.eg.rum.ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import com.eg.rum.ch.qos.logback.core.util.FileSize;
import com.eg.rum.org.slf4j.LoggerFactory;

import java.io.File;
import java.util.List;

public class LogbackUtils
{
  public static String EG_LOG_HOME = null;


  private static Level rumLogLevel;
  private static int rumLogFileMaxCount;
  private static int rumLogFileLimit;
  private static String rumLogPattern;

  private static boolean logPropListener = false;


  /**
   * Initializing rum logger
   *
   * @param rumLoggerName name of the logger, also used as log file name
   */
  private static void initRUMLogger ( String rumLoggerName )
  {
    LoggerContext loggerContext = ( LoggerContext ) LoggerFactory.getILoggerFactory ();

    // Size fileSize
    final SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<> ();
    if ( triggeringPolicy.isStarted () ) triggeringPolicy.stop ();

    // The limit is a count of megabytes, so a value of 5 becomes the string "5MB".
    FileSize fileSize = FileSize.valueOf ( Integer.toString ( rumLogFileLimit ) + "MB" );

    triggeringPolicy.setMaxFileSize ( fileSize );
    triggeringPolicy.start ();

    //pattern
    PatternLayoutEncoder encoder = new PatternLayoutEncoder ();
    if ( encoder.isStarted () ) encoder.stop ();


    encoder.setContext ( loggerContext );
    encoder.setPattern ( rumLogPattern );
    encoder.start ();

    //Appender
    RollingFileAppender<ILoggingEvent> rumRollingFileAppender = new RollingFileAppender<> ();
    if ( rumRollingFileAppender.isStarted () ) rumRollingFileAppender.stop ();

    rumRollingFileAppender.setContext ( loggerContext );
    rumRollingFileAppender.setFile (
      EG_LOG_HOME + File.separator + "WEB-INF" + File.separator + "rum" + File.separator + "logs" + File.separator +
      rumLoggerName + ".log" );

    //	Rolling Policy
    FixedWindowRollingPolicy fwRollingPolicy = new FixedWindowRollingPolicy ();
    if ( fwRollingPolicy.isStarted () ) fwRollingPolicy.stop ();

    fwRollingPolicy.setContext ( loggerContext );
    fwRollingPolicy.setFileNamePattern (
      EG_LOG_HOME + File.separator + "WEB-INF" + File.separator + "rum" + File.separator + "logs" + File.separator +
      rumLoggerName + "-%i.log" );
    fwRollingPolicy.setMinIndex ( 1 );
    fwRollingPolicy.setMaxIndex ( rumLogFileMaxCount );
    // The policy needs its parent appender before start, because it takes the active file name
    // from the appender.
    fwRollingPolicy.setParent ( rumRollingFileAppender );

    fwRollingPolicy.start ();

    rumRollingFileAppender.setEncoder ( encoder );
    rumRollingFileAppender.setRollingPolicy ( fwRollingPolicy );
    rumRollingFileAppender.setTriggeringPolicy ( triggeringPolicy );
    rumRollingFileAppender.start ();

    // Logger attach appender
    Logger logbackLogger = loggerContext.getLogger ( rumLoggerName );
    logbackLogger.addAppender ( rumRollingFileAppender );
    logbackLogger.setLevel ( rumLogLevel );
    // Keeps RUM output out of the root logger's appenders.
    logbackLogger.setAdditive ( false );
    loggerContext.start ();

    /**
     * initialize props files listener for the first time after logger creation one time only
     *
     * Create background Timer task to track properties files.
     */
    if(!logPropListener)
    {
      try
      {
        logPropListener = true;
        TrackerTask.trackingFilePath.put (RumConstants.LOGBACK, LogbackManager.logPropsFileName);
        TrackerTask.trackingFileLastModTime.put (RumConstants.LOGBACK, TrackerTask.getLastModifiedTime (LogbackManager.logPropsFileName));

        PropFilesTracker.scheduleTracking();

      } catch (Exception e)
      {
        System.out.println ("Error initilizing prperties file listener ");
        e.printStackTrace (System.out);
      }
    }
  }


  /***
   * reintialize all loggers when there is any change in logback.properties , so that new values will be used
   */

  public static void reInitializeRUMLogger ()
  {
    if ( !LogbackManager.isPropertiesInitialised )
    {
      LogbackManager.initLogProperties ();
    }
    LoggerContext loggerContext = ( LoggerContext ) LoggerFactory.getILoggerFactory ();

    // List of all rum loggers ,so we can recreate each one of them
    List <Logger> list = loggerContext.getLoggerList ();
    // The list is taken before reset, because reset drops the appenders and levels that the
    // rebuild replaces.
    loggerContext.reset ();


    // Re initialize all loggers to pick up new settings while changing log properties
    for ( int i = 1; i < list.size (); i++ )
    {
      initRUMLogger ( list.get ( i ).getName () );
    }
    PropFilesTracker.logger.info ( "Changes made successfully for logback properties.");
  }


  /**
   * Get  Logger for specified name::rumLoggerName
   *
   * @param rumLoggerName ::
   * @return Logger object
   */

  public static com.eg.rum.org.slf4j.Logger getLogger ( String rumLoggerName )
  {
    LoggerContext loggerContext = ( LoggerContext ) LoggerFactory.getILoggerFactory ();
    // exists() does not create the logger, so each name is set up only the first time it is
    // requested.
    Logger logger = loggerContext.exists ( rumLoggerName );

    if ( logger == null )
    {
      if ( !LogbackManager.isPropertiesInitialised )
      {
        LogbackManager.initLogProperties ();
      }
      initRUMLogger ( rumLoggerName );
    }
    return LoggerFactory.getLogger ( rumLoggerName );
  }


  /**
   * Get Log Level for this logging context
   *
   * @return code Level  i.e level  as in  ALL(least) ,DEBUG, INFO, WARN, ERROR, OFF (greatest) order
   */


  public static Level getRumLogLevel ()
  {
    return rumLogLevel;
  }

  /**
   * Set Logging Level: ALL(least) ,DEBUG, INFO, WARN, ERROR, OFF (greatest)
   *
   * @param rumLogLevel Level
   *
   */
  public static void setRumLogLevel ( Level rumLogLevel )
  {
    LogbackUtils.rumLogLevel = rumLogLevel;
  }

  /**
   * @return Max Number of file in file ring for this logging context
   */
  public static int getRumLogFileMaxCount ()
  {
    return rumLogFileMaxCount;
  }

  /**
   * Set Max Number of file in file ring for this logging context
   *
   * @param rumLogFileMaxCount
   */

  public static void setRumLogFileMaxCount ( int rumLogFileMaxCount )
  {
    LogbackUtils.rumLogFileMaxCount = rumLogFileMaxCount;
  }

  /**
   * @return Approx Size of single file for roll over
   */

  public static int getRumLogFileLimit ()
  {
    return rumLogFileLimit;
  }

  /**
   * Set Approx Size of single file for roll over
   *
   * @param rumLogFileLimit
   *
   */
  public static void setRumLogFileLimit ( int rumLogFileLimit )
  {
    LogbackUtils.rumLogFileLimit = rumLogFileLimit;
  }

  /**
   * @return Pattern  for logging this Logging context
   */
  public static String getRumLogPattern ()
  {
    return rumLogPattern;
  }

  /**
   * Set Pattern for logging this logging context
   *
   * @param rumLogPattern %date %-5level - %msg%n
   *
   */
  public static void setRumLogPattern ( String rumLogPattern )
  {
    LogbackUtils.rumLogPattern = rumLogPattern;
  }
}
