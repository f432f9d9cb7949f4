/*
 * Timer task that polls one tracked file per instance, chosen by the action string, and reacts
 * when the file's last-modified time changes. A changed logback properties file is reloaded into
 * LogbackManager, and a changed MaxMind database starts an updater thread. A changed geo map XML
 * refreshes the master IPAddressRangeSet, and a changed rum properties file makes RumPropsManager
 * re-apply each setting. The two static maps are shared by all instances and hold each key's file
 * path and the modification time seen on the previous run.
 */
package com.eg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimerTask;

public class TrackerTask extends TimerTask {
	/**
	 * Plain HashMaps shared across instances; each track method reads and then overwrites only its
	 * own key.
	 */
	static final HashMap<String, Long> trackingFileLastModTime = new HashMap<String, Long>();
	static final HashMap<String, String> trackingFilePath = new HashMap<String, String>();

	private String action = null;
	
	static {
		// Only XML, MMDB and RUM_PROP are registered here with their starting times; the LOGBACK
		// entries that trackLogProps reads have to be in both maps before that task runs.
		trackingFilePath.put(RumConstants.XML, RumConstants.GEO_MAP_XML);
		trackingFilePath.put(RumConstants.MMDB, RumConstants.GEO_MMDB_FILE);
		trackingFilePath.put(RumConstants.RUM_PROP, RumConstants.RUM_PROPERTIES);

		trackingFileLastModTime.put(RumConstants.XML, getLastModifiedTime(RumConstants.GEO_MAP_XML));
		trackingFileLastModTime.put(RumConstants.MMDB, getLastModifiedTime(RumConstants.GEO_MMDB_FILE));
		trackingFileLastModTime.put(RumConstants.RUM_PROP, getLastModifiedTime(RumConstants.RUM_PROPERTIES));
	}

	public TrackerTask(String action) {
		this.action = action;
	}

	public TrackerTask() {

	}

	/**
	 * action must be non-null; a value matching none of the four constants makes the run do
	 * nothing.
	 */
	public void run() {
		if (action.equals(RumConstants.LOGBACK)) {
			trackLogProps();
		} else if (action.equals(RumConstants.MMDB)) {
			trackMaxMindDB();
		} else if (action.equals(RumConstants.XML)) {
			trackGeoXML();
		} else if (action.equals(RumConstants.RUM_PROP)) {
			trackRumProps();
		}
	}

	private void trackLogProps() {
		try {
			// Unboxing a missing LOGBACK entry throws NullPointerException, which the catch below
			// logs.
			long lastModLogProps = trackingFileLastModTime.get(RumConstants.LOGBACK);
			long currLastMod = getLastModifiedTime(trackingFilePath.get(RumConstants.LOGBACK));
			PropFilesTracker.logger.info("Checking logback properties file last modified time  " + lastModLogProps + "  " + currLastMod);
			// The new time is stored before comparing, so each change triggers one reload, and a
			// stored time of zero or less only records the baseline. Example: stored 0 and current
			// 5000 store 5000 and return, and a later 6000 then triggers a reload.
			trackingFileLastModTime.put(RumConstants.LOGBACK, currLastMod);
			if (lastModLogProps <= 0)
				return;
			if (lastModLogProps != currLastMod) {
				PropFilesTracker.logger.info("Changes detected for logback properties file for " + trackingFilePath.get(RumConstants.LOGBACK));
				Properties logProps = new Properties();
				try {
					logProps.load(new BufferedInputStream(new FileInputStream(trackingFilePath.get(RumConstants.LOGBACK))));
					LogbackManager.updateLogProps(logProps);
				} catch (IOException ioe) {
					PropFilesTracker.logger.error("Error in file detection ", ioe);
				}
				logProps.clear();

			}
		} catch (Exception ex) {
			PropFilesTracker.logger.error("Error in Task Tracking Log Properties files ", ex);
		} catch (Throwable ex) {
			PropFilesTracker.logger.error("Error in Task Tracking Log Properties files ");
		}
	}

	/**
	 * Returns 0 for a null or empty path, and File.lastModified itself returns 0 for a missing
	 * file, which the track methods treat as no baseline yet.
	 */
	static long getLastModifiedTime(String filePath) {
		long lastModifiedTime = 0;
		try {
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				lastModifiedTime = file.lastModified();
			}
		} catch (Exception ex) {
			PropFilesTracker.logger.error("Error in getting last modified time for file in path {} ", filePath);
		}
		return lastModifiedTime;
	}

	private void trackMaxMindDB() {
		try {
			long lastModMmdb = trackingFileLastModTime.get(RumConstants.MMDB);
			long currLastMod = getLastModifiedTime(trackingFilePath.get(RumConstants.MMDB));
			PropFilesTracker.logger.info("Checking mmdb file last modified time  " + lastModMmdb + "  " + currLastMod);
			trackingFileLastModTime.put(RumConstants.MMDB, currLastMod);
			if (lastModMmdb <= 0)
				return;
			// geoMaxMindUpdater returns at once; the update runs on its own thread, so this timer
			// task is not held up by it.
			if (lastModMmdb != currLastMod) {
				// Update the mmdb in the process right away
				geoMaxMindUpdater();
			}
		} catch (Exception ex) {
			PropFilesTracker.logger.error("Error in Task Tracking GeoMap MMDB files ", ex);
		} catch (Throwable ex) {
			PropFilesTracker.logger.error("Error in Task Tracking GeoMap MMDB files ", ex.getMessage());
		}
	}

	private void trackGeoXML() {
		try {
			long lastModGeoMapFile = trackingFileLastModTime.get(RumConstants.XML);
			long currLastMod = getLastModifiedTime(trackingFilePath.get(RumConstants.XML));
			PropFilesTracker.logger.info("Checking geomap xml file last modified time  " + lastModGeoMapFile + "  " + currLastMod);
			trackingFileLastModTime.put(RumConstants.XML, currLastMod);
			if (lastModGeoMapFile <= 0)
				return;
			if (lastModGeoMapFile != currLastMod) {
				PropFilesTracker.logger.info("Changes detected for geomap xml file " + trackingFilePath.get(RumConstants.XML));
				try {
        			//Reloading GeoMaps
        			IPAddressRangeSet ipRangeSet = IPAddressRangeSet.getMasterInstance();
        			// Refreshes from the GEO_MAP_XML constant with backslashes turned into the
        			// platform separator, not from the map entry.
        			ipRangeSet.refresh(RumConstants.GEO_MAP_XML.replace("\\", File.separator));
				} catch (Exception e) {
					PropFilesTracker.logger.error("Error in GeoMap XML file detection ", e);
				}
			}
		} catch (Exception ex) {
			PropFilesTracker.logger.error("Error in Task Tracking GeoMap XML files ", ex);
		} catch (Throwable tex) {
			PropFilesTracker.logger.error("Error in Task Tracking GeoMap XML files ", tex);
		}
	}
	
	private void trackRumProps() {
		RumPropsManager.getProperty(RumConstants.RUM_DELAY);
		try {
			long lastModRumProps = trackingFileLastModTime.get(RumConstants.RUM_PROP);
			long currLastMod = getLastModifiedTime(trackingFilePath.get(RumConstants.RUM_PROP));
			// Runs on every tick, whether or not the file changed.
			RumMetricHandler.getInstance().checkBeanClearance();
			PropFilesTracker.logger.info("Checking rum properties file last modified time  " + lastModRumProps + "  " + currLastMod);
			trackingFileLastModTime.put(RumConstants.RUM_PROP, currLastMod);
			if (lastModRumProps <= 0)
				return;
			if (lastModRumProps != currLastMod) {
				PropFilesTracker.logger.info("Changes detected for rum properties file " + trackingFilePath.get(RumConstants.RUM_PROP));
				
				// Each call re-applies one group of settings in sequence, so an exception from one
				// skips every later call until the file changes again.
				PropFilesTracker.updateTrackingPeriod();
				RumPropsManager.updateCorePoolSize();
				RumPropsManager.updateMaxPoolSize();
				RumPropsManager.updateKeepAliveTime();
				RumPropsManager.updateQueueCapacity();
				
				RumPropsManager.updateServiceConfig();
				
				RumPropsManager.updateIndexPositionOfIPToBeConsidered();
				
				RumPropsManager.updateClientIPRequestHeaderName();

				RumPropsManager.updateDefaultConfig();
				RumPropsManager.updateAggrColl();
				RumPropsManager.updateResourceDetailsConfig();
				RumPropsManager.updateFileSizeDetails();
				RumPropsManager.updateInactiveSiteTime();
				RumPropsManager.updateRDRandRMDBeanClearTime();
				RumPropsManager.updateDisableAjax();
				RumPropsManager.updateDisableIframe();
				RumPropsManager.updateDisableVirtualPage();
				RumPropsManager.updateDisableErrorDetails();
				RumPropsManager.updateNoOfRequestPerSec();
				RumPropsManager.updateReferrerPolicy();
				RumPropsManager.updateBlockedSiteList();
				RumPropsManager.updateCSPHPolicy();
				RumPropsManager.updatePermissionPolicy();
				RumPropsManager.updateSamplestobeconsidered();
				RumPropsManager.updateIndexPositionofIPToBeConsidered();
				RumPropsManager.updateCSPHEnable();
				RumPropsManager.updateCSRFPreventionFilter();
				RumPropsManager.updateRefererCheck();
				RumPropsManager.updateAllowedRefererHosts();
				RumPropsManager.updateParamQueryBufferLength();
				RumPropsManager.updateCSSFilterEnabled();
				RumPropsManager.updateSQLInjPrevFilterEnabled();
				RumPropsManager.updateSkipParams();
				RumPropsManager.updateSkipPwdParams();
				RumPropsManager.updateInactiveSiteTimeBeacon();
				RumPropsManager.updateRemoveAgentRqsMonitoringThreshold();
				RumPropsManager.updateHashMapSortByCriteria();
				RumPropsManager.updateShowJsp();
				RumPropsManager.updateCollectorId();
				RumPropsManager.updateIPv4BotIpsList();
				RumPropsManager.updateIPv6BotIpsList();
				RumPropsManager.updateIgnoreBotUrlFlag();
				RumPropsManager.updateRumPropertiesHost();
				RumPropsManager.updateRumPropertiesSsl();
				RumPropsManager.updateRumPropertiesIP();
				RumPropsManager.updateBrowserListProps();
			}
		} catch (Exception ex) {
			PropFilesTracker.logger.error("Error in Task Tracking rum Properties files ", ex);
		} catch (Throwable ex) {
			PropFilesTracker.logger.error("Error in Task Tracking rum Properties files ");
		}
		
	}

	public static void geoMaxMindUpdater() {
		try{
    		GeoMaxMindUpdater maxMindUpdater = new GeoMaxMindUpdater();
    		// A fresh GeoMaxMindUpdater and thread are made per call; the daemon flag keeps this
    		// thread from holding the JVM open at shutdown.
    		Thread mmdbThread = new Thread(maxMindUpdater);
    		mmdbThread.setName("MaxMind DB Updater");
    		//Set daemon say true
    		mmdbThread.setDaemon(true);
    		mmdbThread.start();
    	}catch(Exception e) {
    		PropFilesTracker.logger.error("Error in to start geoMapMMDBHandler thread ");
    	}
	}
}
