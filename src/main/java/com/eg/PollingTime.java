/*
 * Tracks the intervals between successive calls to updateTime and reports their average. Only the
 * most recent ten intervals are kept in a bounded queue, with the oldest dropped when a new one
 * arrives at capacity. The first call only records a start time.
 */
package com.eg;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class PollingTime
{
  private long lastPollingTime = 0l;
  private Queue agentPollTimeList = new ArrayBlockingQueue(MAX_POOLING_INTERVAL);
  private static final int MAX_POOLING_INTERVAL = 10;


  public PollingTime ()
  {
    lastPollingTime = 0l;
    agentPollTimeList = new ArrayBlockingQueue(MAX_POOLING_INTERVAL);
  }


  public void updateTime ()
  {
    // A zero timestamp marks that no call has happened yet, so the first call produces no
    // interval.
    if(lastPollingTime == 0l)
    {
      lastPollingTime = System.currentTimeMillis ();
    } else
    {
      long currentTime = System.currentTimeMillis ();
      long poolingInterval = currentTime - lastPollingTime;
      // A zero or negative interval is not stored, but the timestamp still moves forward.
      if(poolingInterval > 0l)
      {
        try
        {
          // need to remove earlier value if there is limit of 10 data in queue, then add new
          agentPollTimeList.add (poolingInterval);

        } catch (IllegalStateException ex)
        {
          // ArrayBlockingQueue.add throws IllegalStateException when full, so removing the head
          // drops the oldest interval and keeps a sliding window of ten.
          agentPollTimeList.poll ();
          agentPollTimeList.add (poolingInterval);
        }

      }
      lastPollingTime = currentTime;
    }
  }


  public double getAveragePollingTime ()
  {

    if(agentPollTimeList != null && agentPollTimeList.size () > 0)
    {
      int totalSize = agentPollTimeList.size ();
      long totalDuration = 0l;
      double avgAgentPollDuration = 0.0d;
      Iterator itr = agentPollTimeList.iterator ();
      while (itr.hasNext ())
      {
        totalDuration = totalDuration + (long)itr.next ();
      }

      // With one entry the sum is already the average; for example, intervals 1000, 2000 and 3000
      // ms give 2000.0.
      if(totalSize > 1)
      {
        avgAgentPollDuration = (double)totalDuration / totalSize;
        return avgAgentPollDuration;
      } else
      {
        return (double)totalDuration;
      }

    }
    return 0.0d;
  }
}
