/*
 * Runs as a background loop that, every SLEEP_TIME milliseconds, walks the service map held by
 * ServiceManager and reports on each service. For each one it logs the per-dimension
 * RUMAggregateStats maps of its ServiceStatistics at debug level. It then logs the raw beacon
 * count and the task success and failure counts at info level. Finally it drops and resets that
 * service's statistics when its agent has been silent longer than the service's max wait time.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class act as a reporter which basically collects all the statistics and then prints/logs it in regular interval.
 * 
 */
public class ServiceStatisticslogger implements Runnable {
	/**
	 * Shared by all instances; output goes to the logger named beacon-receiver, obtained through
	 * LogbackUtils.
	 */
	final static Logger logger = LogbackUtils.getLogger("beacon-receiver");

		
	/**
	 * Pause between passes in milliseconds, so 300000 ms is five minutes, counted from the end of
	 * one pass; passes drift later by however long doAction takes.
	 */
	private static final long SLEEP_TIME = 300000;

	/**
	 * This method actually print the statistics
	 * 
	 * @param serviceName
	 * @param serviceStatistics
	 */
	private void printDetails(String serviceName, ServiceStatistics serviceStatistics) {
		// The eight maps are fetched and printed only when debug is enabled, and showDDDetails is
		// gated the same way, so at other levels none of these maps are read.
		if (logger.isDebugEnabled()) {
			Map<String, RUMAggregateStats> deviceStats = serviceStatistics.getDeviceStatsMap();
			printStatistics(serviceName, deviceStats, "Device");

			Map<String, RUMAggregateStats> browserStats = serviceStatistics.getBrowserStatsMap();
			printStatistics(serviceName, browserStats, "Browser");

			Map<String, RUMAggregateStats> countryStats = serviceStatistics.getCountryStatsMap();
			printStatistics(serviceName, countryStats, "Country");

			Map<String, RUMAggregateStats> cityStats = serviceStatistics.getCityStatsMap();
			printStatistics(serviceName, cityStats, "City");

			Map<String, RUMAggregateStats> regionStats = serviceStatistics.getRegionStatsMap();
			printStatistics(serviceName, regionStats, "Region");

			Map<String, RUMAggregateStats> pageTypeStats = serviceStatistics.getPageTypesStatsMap();
			printStatistics(serviceName, pageTypeStats, "PageTypes");

			Map<String, RUMAggregateStats> pageGroupStats = serviceStatistics.getPageGroupStatsMap();
			printStatistics(serviceName, pageGroupStats, "PageGroup");

			Map<String, RUMAggregateStats> websiteStats = serviceStatistics.getWebSiteStatsMap();
			printStatistics(serviceName, websiteStats, "Website");
			
			serviceStatistics.showDDDetails();
		}
	}

	/**
	 * Simple method to print statistics.
	 * @param serviceName
	 * @param statsMap
	 * @param type
	 */
	@SuppressWarnings({ "rawtypes" })
	private void printStatistics(String serviceName, Map statsMap, String type) {

		// Raw Map: keys are cast to String and values to RUMAggregateStats one entry at a time
		// below, so a wrong type fails only that entry.
		Set keys_stats = statsMap.keySet();
		Iterator itr_stats = keys_stats.iterator();
		logger.debug("*************************");
		logger.debug("serviceName : {} , Type : {}", serviceName, type);
		logger.debug("statsMap {}", statsMap);
		logger.debug("keys_stats {}", statsMap.keySet());
		while (itr_stats.hasNext()) {
			// The try is per entry, so a ClassCastException or a failing getter is logged with the
			// service name and the loop moves on to the next key.
			try {
				String keyString = (String) itr_stats.next();
				RUMAggregateStats rumbeacons = (RUMAggregateStats) statsMap.get(keyString);

				// A key mapped to null has nothing to print and is skipped without a log line.
				if (rumbeacons == null) {
					continue;
				}
				// printing values in the one single line
				long pageViews = rumbeacons.getPageViews();
				long normalPageViews = rumbeacons.getNormalPageViews();
				long toleratingPageViews = rumbeacons.getToleratingPageViews();
				long slowPageViews = rumbeacons.getSlowPageViews();
				long frustratedPageViews = rumbeacons.getFrustratedPageViews();
				long pageLoadTime = rumbeacons.getPageLoadTime();
				long appCacheTime = rumbeacons.getAppCacheTime();
				long errorCount = rumbeacons.getErrorCount();
				long firstbyteTime = rumbeacons.getFirstbyteTime();
				long serverConnectionTime = rumbeacons.getServerConnectionTime();
				long responseAvailableTime = rumbeacons.getResponseAvailableTime();
				long frontEndTime = rumbeacons.getFrontEndTime();
				long documentReadyTime = rumbeacons.getDocumentReadyTime();
				long documentDownloadTime = rumbeacons.getDocumentDownloadTime();
				long documentProcessingTime = rumbeacons.getDocumentProcessingTime();
				long pageRenderTime = rumbeacons.getPageRenderTime();
				long dnsLookupTime = rumbeacons.getDnsLookupTime();
				long tcpConnectTime = rumbeacons.getTcpConnectTime();
				long sslHandshakeTime = rumbeacons.getSslHandshakeTime();
				long redirectionTime = rumbeacons.getRedirectionTime();
				long browserWaitTime = rumbeacons.getBrowserWaitTime();

				// The key and all twenty-one values go out as one placeholder message, so each
				// entry stays on a single log line.
				logger.debug(
						"keyString : {} , Page Views :{} , Normal Page Views : {} , Tolerating Page Views : {} , Slow Page Views : {} , Frustrated Page Views : {} , Page Load Time : {} , App Cache Time : {} , Error Count : {} , First Byte Time : {} , Server Connection Time : {} , Response Available Time : {} , Front End Time : {} , Document Ready Time : {} , Document Download Time : {} , Document Processing Time : {} , Page Render Time : {} , DNS Lookup Time : {} , TCP Connect Time : {} , SSL Handshake Time : {} , Redirection Time : {} , Browser Wait Time : {} , ",
						keyString, pageViews, normalPageViews, toleratingPageViews, slowPageViews, frustratedPageViews,
						pageLoadTime, appCacheTime, errorCount, firstbyteTime, serverConnectionTime,
						responseAvailableTime, frontEndTime, documentReadyTime, documentDownloadTime,
						documentProcessingTime, pageRenderTime, dnsLookupTime, tcpConnectTime, sslHandshakeTime,
						redirectionTime, browserWaitTime);

			} catch (Exception e) {
				logger.error("Exception while printing service statistics for the service - {} ", serviceName, e);
			}
		}

	}

	/**
	 * Do action for this reporter.
	 */
	private void doAction() {

		try {

			// The whole pass shares one try, so an exception for one service ends the pass and the
			// remaining services wait for the next cycle.
			HashMap allmap = ServiceManager.getManager().getAllServiceMap();
			Set keys_allmap = allmap.keySet();
			Iterator itr_map = keys_allmap.iterator();
			while (itr_map.hasNext()) {

				String serviceName = (String) itr_map.next();
				ServiceStatistics serviceStatistics = (ServiceStatistics) allmap.get(serviceName);
				printDetails(serviceName, serviceStatistics);

				if (logger.isInfoEnabled()) {
					// The count logged is whatever diff() returns before swap() is called on the
					// same object; a service with no RawCount gets a not-available line instead.
					RawCount rawCount =  RawBeaconCounter.getInstance().getRawCount(serviceName);
					if(rawCount != null){
						long diff = rawCount.diff();
						logger.info("Raw Beacons received and added to queue for website-id={}, count={}",serviceName,diff);	
						rawCount.swap();
					}else{
						logger.info("Raw Beacons received and added to queue for website-id={}, not avilable",serviceName);
					}

					// getTaskCounts also moves the TaskCounter baselines forward, so any other
					// caller would shrink the counts logged here.
					String taskCount = serviceStatistics.getCounterObject().getTaskCounts();
					logger.info("Beacon processing status for website-id {} for the service {}", serviceName, taskCount);
				}
				// Runs after the logging above, so the statistics of a silent agent are still
				// logged once before they are dropped.
				checkLastTime(serviceStatistics);
			}
		} catch (Exception e) {
			logger.warn("Exception occured while updating statistics ", e);
		}
	}

	/**
	 * Drops and resets the statistics when the agent has not sent data within the max wait time.
	 * @param serviceStatistics
	 */
	private void checkLastTime(ServiceStatistics serviceStatistics) {
		try {
			boolean drop = false;
			long currentTime = System.currentTimeMillis();
			long lastCollectedTime = serviceStatistics.getLastDataCollectedByAgent();
			// Example: current time 1,000,000, last collection 400,000 and max wait 500,000 give a
			// diff of 600,000, which exceeds the limit, so the statistics are dropped and reset; a
			// diff exactly equal to the max wait keeps them.
			long diff = currentTime - lastCollectedTime;
			if (diff > serviceStatistics.getMaxWaitTime()) {
				drop = true;
			}
			if (drop) {
				serviceStatistics.dropAndReset();
			}
		} catch (Exception e) {
			logger.warn("Exception occured while checking agent last contact time ", e);
		}
	}

	/** Run method for the thread **/
	public void run() {
		try {
			// doAction catches its own exceptions, so the loop normally ends only when the sleep
			// is interrupted; the catch then lets run return and reporting stops for good.
			while (true) {
				doAction();
				Thread.sleep(SLEEP_TIME);
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

}
