/*
 * Runs the background timer that periodically checks four tracked properties files, each through
 * its own TrackerTask keyed by a RumConstants name. scheduleTracking loads the periods from
 * RumPropsManager and starts all four tasks on one shared daemon Timer after a 30-second delay.
 * updateTrackingPeriod compares fresh periods with the stored ones and, for each that changed,
 * cancels that task and schedules a new one. stop cancels the timer and every task.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;

import java.util.Timer;

@SuppressWarnings ( {"JavaDoc", "FieldCanBeLocal"} )
public class PropFilesTracker
{
  public static Logger logger;

  // One Timer thread runs all four tasks, so a slow check delays the others.
  static Timer fileTrackerTimer;

  private static TrackerTask logbackTask;
  private static TrackerTask mmdbTask;
  private static TrackerTask xmlTask;
  private static TrackerTask rumPropsTask;


  // Start at -1 and hold the period each task was last scheduled with; updateTrackingPeriod
  // compares against them to decide what to reschedule.
  private static long logbackDelay;
  private static long mmdbDelay;
  private static long xmlDelay;
  private static long rumDelay;

  // 30 * 1000 ms, so every task, including a rescheduled one, first runs 30 seconds after being
  // scheduled.
  private static final long initialDelayPeriod;

  static
  {

    logger = LogbackUtils.getLogger ( "propfilestracker" );
    // A daemon thread, so the timer does not keep the JVM alive on its own.
    fileTrackerTimer = new Timer ( "PropFilesTrackerRUMColl", true );


    logbackDelay = -1;
    mmdbDelay = -1;
    xmlDelay = -1;
    rumDelay = -1;


    logbackTask = new TrackerTask ( RumConstants.LOGBACK );
    mmdbTask = new TrackerTask ( RumConstants.MMDB );
    xmlTask = new TrackerTask ( RumConstants.XML );
    rumPropsTask = new TrackerTask ( RumConstants.RUM_PROP );

    initialDelayPeriod = 30 * 1000;
  }


  private PropFilesTracker ()
  {
  }

  /**
   * Schedules the tracker tasks for the properties files, using the tracking periods from RumPropsManager
   */


  static void scheduleTracking ()
  {
    try
    {
      // The periods read below come from RumPropsManager, so its properties must be loaded first.
      RumPropsManager.initProps ( LogbackUtils.EG_LOG_HOME );

      long logBacktrackingPeriod = RumPropsManager.getLogBackTrackingPeriod ();
      long geoxmlTrackingPeriod = RumPropsManager.getXMLTrackingPeriod ();
      long geommdbTrackingPeriod = RumPropsManager.getMMDBTrackingPeriod ();
      long rumTrackingPeriod = RumPropsManager.getRUMPropsTrackingPeriod ();

      logbackDelay = logBacktrackingPeriod;
      xmlDelay = geoxmlTrackingPeriod;
      mmdbDelay = geommdbTrackingPeriod;
      rumDelay = rumTrackingPeriod;


      // Each task first runs after the initial delay and then every period in milliseconds; the
      // periods are also stored above for later comparison.
      fileTrackerTimer.schedule ( logbackTask, initialDelayPeriod, logBacktrackingPeriod );
      logger.info ( "Logback Property files being tracked every " +
                    logBacktrackingPeriod + " milliseconds." );


      fileTrackerTimer.schedule ( mmdbTask, initialDelayPeriod, geommdbTrackingPeriod );
      logger.info ( "Geo mmdb file being tracked every " + geommdbTrackingPeriod + " milliseconds." );


      fileTrackerTimer.schedule ( xmlTask, initialDelayPeriod, geoxmlTrackingPeriod );
      logger.info ( "Geo xml file being tracked every " + geoxmlTrackingPeriod + " milliseconds." );


      fileTrackerTimer.schedule ( rumPropsTask, initialDelayPeriod, rumTrackingPeriod );
      logger.info ( "RUM Property file being tracked every " + rumTrackingPeriod + " milliseconds." );

    } catch (Exception ex)
    {
      // An exception stops the scheduling of the remaining tasks, while tasks already scheduled
      // keep running.
      logger.error ( "Error in scheduling Timer ", ex );
    }


  }

  static void stop ()
  {
    // After Timer.cancel the timer accepts no new tasks, so any later schedule call throws
    // IllegalStateException.
    fileTrackerTimer.cancel ();

    logbackTask.cancel ();


    mmdbTask.cancel ();


    xmlTask.cancel ();


    rumPropsTask.cancel ();
    logger.info ( "Stopping all the tracker tasks !!!" );


  }

  // Cancels a single task and logs it; errors are logged rather than propagated so that
  // rescheduling can continue.
  private static void stop ( TrackerTask trackerTaskObject, String task )
  {
    try
    {
      trackerTaskObject.cancel ();
      logger.info ( "Stopping {} tracker ", task );
    } catch (Exception e)
    {
      logger.error ( "Error while stopping {} - {} ", task, e );
    }

  }


  /**
   * Reschedules each tracker whose tracking period has changed
   */
  static void updateTrackingPeriod ()
  {
    long logBacktrackingPeriod = RumPropsManager.getLogBackTrackingPeriod ();
    long geoxmlTrackingPeriod = RumPropsManager.getXMLTrackingPeriod ();
    long geommdbTrackingPeriod = RumPropsManager.getMMDBTrackingPeriod ();

    long rumTrackingPeriod = RumPropsManager.getRUMPropsTrackingPeriod ();


    // For example, a stored period of 60000 and a new one of 30000 trigger a reschedule of only
    // the logback task; equal values leave the running task untouched.
    if ( logbackDelay != logBacktrackingPeriod )
    {
      logbackDelay = logBacktrackingPeriod;
      logbackTask = reschedule ( logbackTask, logBacktrackingPeriod, RumConstants.LOGBACK );
    }


    if ( xmlDelay != geoxmlTrackingPeriod )
    {
      xmlDelay = geoxmlTrackingPeriod;
      xmlTask = reschedule ( xmlTask, geoxmlTrackingPeriod, RumConstants.XML );
    }

    if ( mmdbDelay != geommdbTrackingPeriod )
    {
      mmdbDelay = geommdbTrackingPeriod;
      mmdbTask = reschedule ( mmdbTask, geommdbTrackingPeriod, RumConstants.MMDB );
    }

    if ( rumDelay != rumTrackingPeriod )
    {
      rumDelay = rumTrackingPeriod;
      rumPropsTask = reschedule ( rumPropsTask, rumTrackingPeriod, RumConstants.RUM_PROP );
    }


  }

  // A cancelled TimerTask can never be scheduled again, so a fresh TrackerTask is built for the
  // same key. The caller stores the returned task so that a later change cancels the current one.
  private static TrackerTask reschedule ( TrackerTask trackerTaskObject, long trackPeriod, String propsString )
  {
    // Previous timers will be stopped before starting a new one with modified delay
    stop ( trackerTaskObject, propsString );

    try
    {
      trackerTaskObject = new TrackerTask ( propsString );
      fileTrackerTimer.schedule ( trackerTaskObject, initialDelayPeriod, trackPeriod );
      logger.info ( "Rescheduled " + propsString + " files being tracked every " + trackPeriod + " milliseconds." );
    } catch (Exception e)
    {
      logger.warn ( "Error during rescheduling " + propsString + " files with track period " + trackPeriod +
                    " milliseconds." );
      logger.error ( "Error in rescheduling ", e );
    }

    return trackerTaskObject;
  }

}
