/*
 * Serves JSON monitoring reports about the RUM collector over HTTP GET, with the "test" request
 * parameter choosing which report to build. doGet sends the request to one of three builders:
 * getRdrMonitorData gives per-service beacon receiver counters plus a "Summary" entry,
 * getRmdMonitorData gives per-agent measure-data counters for agents in the shared poll-time map,
 * and getRUMSitesInfo splits the managed sites into active and inactive. The metric helpers turn
 * raw long arrays into counts and zero-guarded percentages, rounded through the per-thread
 * DecimalFormat. init must run before any site report, because getRUMSitesInfo reads the
 * Others.properties configuration that init stores in a static field.
 */
package com.eg.mon;

import com.eg.BeaconProcessorExecutorPool;
import com.eg.LogbackUtils;
import com.eg.RumDataReceiver;
import com.eg.RumMeasureData;
import com.eg.RumMetricHandler;
import com.eg.RumPropsManager;
import com.eg.Utility;
import com.eg.rum.org.slf4j.Logger;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.json.simple.JSONObject;

/**
 * This Servlet is used to get Monitoring details from RUM
 */
public class RUMMonServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogbackUtils.getLogger("rum-collector-mon");
	/**
	 * DecimalFormat is not thread-safe, so each thread has its own, with a '.' separator that
	 * Double.valueOf reads back.
	 */
	private static ThreadLocal<DecimalFormat> doubleFormat = ThreadLocal
			.withInitial(() -> new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)));
	/**
	 * Built in init by appending to its current value; within this class it is only written and
	 * logged.
	 */
	private static String BEACON_FILES_PATH = "";
	private static final String fileSeparator = java.io.File.separator;
	/**
	 * Stays null until init loads it; getRUMSitesInfo refreshes it and scans its keys for per-site
	 * last agent request times.
	 */
	private static PropertiesConfiguration otherPropFile = null;
	/**
	 * Read once when the class loads and compared against a currentTimeMillis difference, so it is
	 * a millisecond age limit beyond which getRmdMonitorData drops an idle agent from the
	 * poll-time map.
	 */
	private static final long agentRmdMonitoringThreshold = RumPropsManager.getRemoveAgentRqsMonitoringThreshold();

	/**
	 * Both paths hang off the collector path, which is joined to "rum" and "lib" with no separator
	 * added, so it has to end with one already. A failure is only logged and leaves otherPropFile
	 * null; the next site report with managed sites present then throws on refresh and answers
	 * with status "error".
	 */
	public void init() {
		try {
			BEACON_FILES_PATH = BEACON_FILES_PATH.concat(RumPropsManager.getRumCollectorPath().concat("rum").concat(fileSeparator).concat("data"));
			logger.debug("BEACON_FILES_PATH = {}", BEACON_FILES_PATH);
			logger.debug("RUM_PROP_PATH = {}", RumPropsManager.getRumCollectorPath().concat("lib"));
			String otherProps = RumPropsManager.getRumCollectorPath().concat("lib").concat(File.separator).concat("Others.properties");
			otherPropFile = new PropertiesConfiguration(otherProps);
		} catch (Exception ex) {
			logger.error("[RUMMonServlet][init] Exception occured while getting data from rum.prop file: ", ex);
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		JSONObject jsonObj = new JSONObject();

		String testName = null;
		try {
			out = response.getWriter();
			testName = request.getParameter("test");
			String agentIP = request.getRemoteAddr();
			logger.debug("[RUMMonServlet][GET] Received Request from Agent IP:{}", agentIP);
			response.setContentType("application/json; charset=UTF-8");

			logger.debug("[RUMMonServlet][GET] Going to get data for TestName :{} ", testName);
			// Only the three recognised names stamp the handler with the current time; a missing
			// or unknown name leaves that time unchanged.
			if (testName != null) {
				RumMetricHandler handler = RumMetricHandler.getInstance();
				if (testName.equals("RUMCollTest")) {
					jsonObj = getRdrMonitorData();
					handler.setUpdateAgentTime(System.currentTimeMillis());
				} else if (testName.equals("RUMCollTestAgnt")) {
					jsonObj = getRmdMonitorData();
					handler.setUpdateAgentTime(System.currentTimeMillis());
				} else if (testName.equals("RUMCollSiteTest")) {
					jsonObj = getRUMSitesInfo();
					handler.setUpdateAgentTime(System.currentTimeMillis());
				} else {
					jsonObj.put("status", "fail");
					jsonObj.put("message", "Test Name is not matched");
					logger.debug("[RUMMonServlet][GET] TestName is not Matched:{} ", testName);
				}
			} else {
				// send message to caller
				jsonObj.put("status", "fail");
				jsonObj.put("message", "Test name is null, Give the proper test name.");
				logger.debug("[RUMMonServlet][GET] TestName is NULL");
			}

		} catch (Exception e) {
			jsonObj.put("status", "error");
			jsonObj.put("message", "Something went wrong at doGet method");
			logger.error("[RUMMonServlet][GET] Exception occured: ", e);
		} finally {
			logger.debug("sending jsonObj {} for testName {}", jsonObj, testName);
			out.print(jsonObj.toString());
		}
	}

	/**
	 * A site's activity comes from two sources: Others.properties keys containing
	 * "lastAgentRequest", whose value is an epoch-millis time and whose site id is the text after
	 * the first "-", and the handler's map of last beacon receipt times. A managed site is active
	 * when both ages are within their limits in seconds, and inactive otherwise. Managed sites
	 * with no such key are listed as inactive with a null beacon time. If each site id appears in
	 * only one key, active plus inactive equals the configured count.
	 */
	private JSONObject getRUMSitesInfo() {
		JSONObject jsonObj = new JSONObject();
		try {
			HashSet lastModifiedSiteIdsHSet = new HashSet();

			ArrayList activeSiteIdsDataAList = new ArrayList();
			ArrayList inactiveSiteIdsDataAList = new ArrayList();

			// Counts are held as doubles, so the JSON shows values such as 3.0 rather than 3.
			double inactiveSiteIdsCount = 0.0;
			double activeSiteIdsCount = 0.0;
			double configuredSiteIdsCount = 0.0;

			//fetching managed sites list, from RumMetricHandler
			RumMetricHandler handler = RumMetricHandler.getInstance();
			HashMap managedSiteDetails = handler.geteGManagedSiteDetails();

			if (managedSiteDetails != null) {
				// Rereads the file from disk so that times written since the last call are seen
				// before the keys are scanned.
				otherPropFile.refresh();
				long timeDiffInSec = RumPropsManager.getInactiveSiteTime();
				long timeBeaconReceivedDiffInSec = RumPropsManager.getInactiveSiteTimeBeacon();
				configuredSiteIdsCount = managedSiteDetails.size();

				Iterator propFKeys = otherPropFile.getKeys();
				while (propFKeys.hasNext()) {
					String propFileKey = (String) propFKeys.next();
					if (propFileKey != null && propFileKey.contains("lastAgentRequest")) {
						//fetching beacon last agent request time from Others.Properties file
						ConcurrentHashMap lastRDRBeaconReceivedTimeMap = handler.getLastRDRBeaconReceivedDetailsMap();

						String newLstAgntRqtTime = (String) otherPropFile.getProperty(propFileKey);
						// A value that is not a number throws here, and the whole report becomes
						// status "error" instead of skipping that site.
						long bcnNewTime = Long.parseLong(newLstAgntRqtTime);
						Long currentMillis = System.currentTimeMillis();
						// Integer division truncates to whole seconds; with now at 1,000,000 ms
						// and a stored 940,000 ms the age is 60 s.
						long currentBcnDiff = (currentMillis - bcnNewTime) / 1000L;

						// For a key "lastAgentRequest-s1" the site id is "s1"; with no "-"
						// present, indexOf gives -1 and the whole key becomes the id.
						String siteId = propFileKey.substring(propFileKey.indexOf("-") + 1);
						long lastBcnReceivedTime = 0L;
						// Stays 0 when no beacon receipt is recorded for the site, so the
						// beacon-age test passes on the agent request age alone.
						long lastBeaconReceivedTime = 0L;
						if ((lastRDRBeaconReceivedTimeMap != null) && (lastRDRBeaconReceivedTimeMap.containsKey(siteId))) {
							lastBcnReceivedTime = (Long) lastRDRBeaconReceivedTimeMap.get(siteId);
							lastBeaconReceivedTime = (currentMillis - lastBcnReceivedTime) / 1000L;
						}
						// With no recorded receipt this formats new Date(0), the epoch, rather
						// than leaving the time empty.
						String lastBcnRctTime = new Date(lastBcnReceivedTime).toString();
						// Lets the second pass skip sites that this loop has already classified;
						// ids that are not managed are recorded but never counted.
						lastModifiedSiteIdsHSet.add(siteId);

						if (managedSiteDetails.containsKey(siteId)) {
							HashMap presentSiteIdInfo = (HashMap) managedSiteDetails.get(siteId);

							// Both limits are inclusive, so an age equal to its limit still counts
							// as active.
							if ((currentBcnDiff <= timeDiffInSec) && (lastBeaconReceivedTime <= timeBeaconReceivedDiffInSec)) {
								activeSiteIdsDataAList = setActiveSiteIds(activeSiteIdsDataAList, presentSiteIdInfo,
										lastBcnRctTime);
								activeSiteIdsCount += 1.0D;
							} else {
								inactiveSiteIdsDataAList = setInactiveSiteIds(inactiveSiteIdsDataAList, presentSiteIdInfo,
										lastBcnRctTime);
								inactiveSiteIdsCount += 1.0D;
							}
						}
					}
				}

				if ((managedSiteDetails != null) && (managedSiteDetails.size() > 0)) {
					Iterator itr = managedSiteDetails.keySet().iterator();
					while (itr.hasNext()) {
						String configuredSiteId = (String) itr.next();
						// Managed sites with no last-request key in the properties count as
						// inactive, and their beacon time is null.
						if (lastModifiedSiteIdsHSet.contains(configuredSiteId) == false) {
							HashMap notYetStartedSiteIdInfo = (HashMap) managedSiteDetails.get(configuredSiteId);
							inactiveSiteIdsDataAList = setInactiveSiteIds(inactiveSiteIdsDataAList, notYetStartedSiteIdInfo,
									null);
							inactiveSiteIdsCount += 1.0D;
						}
					}
				}
				JSONObject rumActiveAndInactiveData = new JSONObject();

				rumActiveAndInactiveData.put("activeSiteIdsDataAList", activeSiteIdsDataAList);
				rumActiveAndInactiveData.put("inactiveSiteIdsDataAList", inactiveSiteIdsDataAList);
				rumActiveAndInactiveData.put("inactiveSiteIdsCount", Double.valueOf(inactiveSiteIdsCount));
				rumActiveAndInactiveData.put("activeSiteIdsCount", Double.valueOf(activeSiteIdsCount));
				rumActiveAndInactiveData.put("configuredSiteIdsCount", Double.valueOf(configuredSiteIdsCount));

				jsonObj.put("status", "success");
				jsonObj.put("data", rumActiveAndInactiveData);
			} else {
				jsonObj.put("status", "fail");
				jsonObj.put("message", "sites details not available yet!");
			}
			logger.debug("[RUMMonServlet][getRUMSitesInfo] status and sites data/message :{}", jsonObj);
		} catch (Exception e) {
			jsonObj.put("status", "error");
			jsonObj.put("message", "Something went wrong while getting sites details");
			logger.error("[RUMMonServlet][getRUMSitesInfo] Exception occured while setting active and inactive sites data: {}",
					e);
		}
		return jsonObj;
	}

	/**
	 * Copies the site's entries into a fresh map, so that adding "lastBcnRcvedTime" leaves the
	 * handler's own per-site map unchanged. The list passed in is appended to and returned, not
	 * replaced.
	 */
	private ArrayList setInactiveSiteIds(ArrayList inactiveSiteIdDataAList, HashMap presentSiteIdInfo, String lastBcnRcvedTime) {
		HashMap inactiveSiteIdsInfoHMap = new HashMap();
		inactiveSiteIdsInfoHMap.putAll(presentSiteIdInfo);
		inactiveSiteIdsInfoHMap.put("lastBcnRcvedTime", lastBcnRcvedTime);
		inactiveSiteIdDataAList.add(inactiveSiteIdsInfoHMap);
		return inactiveSiteIdDataAList;
	}

	/**
	 * Same as setInactiveSiteIds; the two differ only in which list the caller passes.
	 */
	private ArrayList setActiveSiteIds(ArrayList activeSiteIdDataAList, HashMap presentSiteIdInfo, String lastBcnRcvedTime) {
		HashMap activeSiteIdsInfoHMap = new HashMap();
		activeSiteIdsInfoHMap.putAll(presentSiteIdInfo);
		activeSiteIdsInfoHMap.put("lastBcnRcvedTime", lastBcnRcvedTime);
		activeSiteIdDataAList.add(activeSiteIdsInfoHMap);
		return activeSiteIdDataAList;
	}

	/**
	 * Reads indices 0 to 4 as requests, failed, total executing time, ignored and discarded;
	 * higher indices are left to the map builders. The processing rate is the total executing time
	 * divided by the request count, and every ratio is left at 0 when there are no requests. For
	 * example, 200 requests, 5 failed and 3000 executing time give a rate of 15.0 and 2.5 percent
	 * failed. If an exception occurs, the object built so far is returned.
	 */
	private JSONObject getRDRMetric(long[] rdrDoubleArrData) {
		JSONObject rdrJObj = new JSONObject();

		try {
			double noOfReqs = rdrDoubleArrData[0];
			double noOfFailedReqs = rdrDoubleArrData[1];
			double reqsExecutingTime = rdrDoubleArrData[2];
			double ignoredReqs = rdrDoubleArrData[3];
			double discardedReqs = rdrDoubleArrData[4];

			double reqsProcessingRate = 0.0D;
			if (noOfReqs > 0.0D) {
				reqsProcessingRate = reqsExecutingTime / noOfReqs;
			}

			double failedReqsRate = 0.0D;
			if ((noOfFailedReqs > 0.0D) && (noOfReqs > 0.0D)) {
				failedReqsRate = noOfFailedReqs / noOfReqs * 100.0D;
			}
			double ignoredReqsPercentage = 0.0D;
			double discardedReqsPercentage = 0.0D;
			if (noOfReqs > 0.0D) {
				if (ignoredReqs > 0.0D) {
					ignoredReqsPercentage = ignoredReqs / noOfReqs * 100.0D;
				}
				if (discardedReqs > 0.0D) {
					discardedReqsPercentage = discardedReqs / noOfReqs * 100.0D;
				}
			}
			// Each value is rounded to at most two decimals through the format-and-parse round
			// trip.
			rdrJObj.put("numberOfReqs", Double.valueOf(doubleFormat.get().format(noOfReqs)));
			rdrJObj.put("reqsProcessingRate", Double.valueOf(doubleFormat.get().format(reqsProcessingRate)));
			rdrJObj.put("numberOfFailedReqs", Double.valueOf(doubleFormat.get().format(noOfFailedReqs)));
			rdrJObj.put("failedReqsPercent", Double.valueOf(doubleFormat.get().format(failedReqsRate)));
			rdrJObj.put("ignoredReqs", Double.valueOf(doubleFormat.get().format(ignoredReqs)));
			rdrJObj.put("ignoredReqsPercent", Double.valueOf(doubleFormat.get().format(ignoredReqsPercentage)));
			rdrJObj.put("discardedReqs", Double.valueOf(doubleFormat.get().format(discardedReqs)));
			rdrJObj.put("discardedReqsPercent", Double.valueOf(doubleFormat.get().format(discardedReqsPercentage)));
		} catch (Exception e) {
			logger.error(
					"[RUMMonServlet][getRDRMetric] Exception occured while putting RumDataReceiver monitoring details into JSONObj: ",
					e);
		}

		return rdrJObj;
	}

	/**
	 * Index 0 is the request count and index 1 the failed count. Whole counts pass through the
	 * "#.##" format unchanged, so 1234 becomes 1234.0.
	 */
	private JSONObject getRMDMetric(long[] rmdDoubleData) {
		JSONObject rmdJObj = new JSONObject();
		try {
			long noOfReqs = rmdDoubleData[0];
			long noOfFailedReqs = rmdDoubleData[1];

			double failedReqsRate = 0.0D;
			if ((noOfFailedReqs > 0L) && (noOfReqs > 0L)) {
				// The cast comes before the division, so 1 failed out of 3 gives 33.33 percent
				// rather than the 0 that long division would produce.
				failedReqsRate = (double) noOfFailedReqs / noOfReqs * 100.0D;
			}

			rmdJObj.put("numberOfReqs", Double.valueOf(doubleFormat.get().format(noOfReqs)));
			rmdJObj.put("numberOfFailedReqs", Double.valueOf(doubleFormat.get().format(noOfFailedReqs)));
			rmdJObj.put("failedReqsPercent", Double.valueOf(doubleFormat.get().format(failedReqsRate)));
		} catch (Exception e) {
			logger.error(
					"[RUMMonServlet][getRMDMetric] Exception occured while putting RumMeasureData monitoring details into JSONObj: ",
					e);
		}

		return rmdJObj;
	}

	/**
	 * Walks every agent in the shared poll-time map. An agent that has a handler bean adds its
	 * counters to the summary and merges its failure messages. Otherwise it gets a default-bean
	 * entry if it polled within the threshold, or is removed from the map. The result is keyed by
	 * service name, each value holding an "rmd" object, plus "Summary". An empty or null poll map
	 * yields "fail". Once any agent is present, "Summary" is always added, so the status is
	 * "success" even if every agent expired.
	 */
	private JSONObject getRmdMonitorData() {
		JSONObject RmdDataAndStatusJObj = new JSONObject();
		JSONObject RmdDataJObj = new JSONObject();
		try {
			HashMap rumMeasureDataHMap = RumMetricHandler.getInstance().getRumMeasureData();
			ConcurrentHashMap agentPollingComponents = RumMeasureData.lastAgentPollTimeMap;
			if ((agentPollingComponents != null) && (agentPollingComponents.size() > 0)) {
				long[] rmdSummaryLongData = new long[2];
				HashMap failedReqsCauses = new HashMap();

				Iterator itr = agentPollingComponents.keySet().iterator();
				while (itr.hasNext()) {
					String serviceName = (String) itr.next();
					// A null measure-data map throws here and turns the whole report into status
					// "error".
					if (rumMeasureDataHMap.containsKey(serviceName)) {
						RMDMetricBean rmdBean = (RMDMetricBean) rumMeasureDataHMap.get(serviceName);
						long[] rmdLongArrData = new long[2];
						rmdLongArrData[0] = rmdBean.getNumberOfReqs();
						rmdLongArrData[1] = rmdBean.getNumberOfFailedReqs();
						for (int i = 0; i < rmdSummaryLongData.length; i++) {
							rmdSummaryLongData[i] += rmdLongArrData[i];
						}
						failedReqsCauses = updateFailedReqsCauses(failedReqsCauses, rmdBean.getExceptionMessageCount());

						JSONObject rmdJObj = getRMDMetric(rmdLongArrData);
						rmdJObj.put("Failed_reqs_reason", rmdBean.getExceptionMessageCount());

						if (RmdDataJObj.containsKey(serviceName)) {
							JSONObject rdrRmdJObj = (JSONObject) RmdDataJObj.get(serviceName);
							rdrRmdJObj.put("rmd", rmdJObj);
						} else {
							JSONObject onlyRmdJObj = new JSONObject();
							onlyRmdJObj.put("rmd", rmdJObj);
							RmdDataJObj.put(serviceName, onlyRmdJObj);
						}
					} else {
						// No traffic for this agent: report zero values while it keeps polling,
						// otherwise drop it from the poll-time map
						long agentLastPollTime = (long) agentPollingComponents.get(serviceName);
						if ((System.currentTimeMillis() - agentLastPollTime) <= agentRmdMonitoringThreshold) {
							RMDMetricBean rmdBean = new RMDMetricBean();
							long[] rmdLongArrData = new long[2];
							rmdLongArrData[0] = rmdBean.getNumberOfReqs();
							rmdLongArrData[1] = rmdBean.getNumberOfFailedReqs();
							for (int i = 0; i < rmdSummaryLongData.length; i++) {
								rmdSummaryLongData[i] += rmdLongArrData[i];
							}

							JSONObject rmdJObj = getRMDMetric(rmdLongArrData);
							rmdJObj.put("Failed_reqs_reason", rmdBean.getExceptionMessageCount());

							if (RmdDataJObj.containsKey(serviceName)) {
								JSONObject rdrRmdJObj = (JSONObject) RmdDataJObj.get(serviceName);
								rdrRmdJObj.put("rmd", rmdJObj);
							} else {
								JSONObject onlyRmdJObj = new JSONObject();
								onlyRmdJObj.put("rmd", rmdJObj);
								RmdDataJObj.put(serviceName, onlyRmdJObj);
							}

						} else {
							// Removing entries from a ConcurrentHashMap while its key-set iterator
							// is in use is allowed; the iterator is weakly consistent and does not
							// throw.
							RumMeasureData.lastAgentPollTimeMap.remove(serviceName);
						}
					}
				}
				// The summary uses the summed counts, so its failed percentage is the overall
				// ratio: an agent with 10 requests and 1 failure plus an agent with 90 requests
				// and none give 1 percent, not the 5 percent average of the two.
				JSONObject rmdSummaryJObj = getRMDMetric(rmdSummaryLongData);
				rmdSummaryJObj.put("Failed_reqs_reason", failedReqsCauses);

				if (RmdDataJObj.containsKey("Summary")) {
					JSONObject rdrRmdSummaryJObj = (JSONObject) RmdDataJObj.get("Summary");
					rdrRmdSummaryJObj.put("rmd", rmdSummaryJObj);
				} else {
					JSONObject onlyRmdsummaryJObj = new JSONObject();
					onlyRmdsummaryJObj.put("rmd", rmdSummaryJObj);
					RmdDataJObj.put("Summary", onlyRmdsummaryJObj);
				}
			}
			if ((RmdDataJObj != null) && (RmdDataJObj.size() > 0)) {
				RmdDataAndStatusJObj.put("data", RmdDataJObj);
				RmdDataAndStatusJObj.put("status", "success");
			} else {
				RmdDataAndStatusJObj.put("status", "fail");
				RmdDataAndStatusJObj.put("message", "currently no sites running");
			}
			logger.debug("[RUMMonServlet][getRmdAndRdrMonitorData] status and RDR and RMD data/message :{}",
					RmdDataAndStatusJObj);
		} catch (Exception e) {
			RmdDataAndStatusJObj.put("status", "error");
			RmdDataAndStatusJObj.put("message",
					"Something went wrong while getting RumDataReceiver and RumMeasureData monitoring details ");
			logger.error(
					"[RUMMonServlet][getRmdAndRdrMonitorData] Exception while getting RumDataReceiver and RumMeasureData monitoring details occured: {}",
					e);
		}
		logger.debug("RmdDataAndStatusJObj: {}", RmdDataAndStatusJObj);
		return RmdDataAndStatusJObj;
	}

	/**
	 * Adds one per message key for each service map merged, whatever that service's own count is.
	 * The summary therefore counts how many services reported each message: {"Timeout":7} and
	 * {"Timeout":2} merge to {"Timeout":2}. The summary map passed in is changed in place and also
	 * returned.
	 */
	private HashMap updateFailedReqsCauses(HashMap summaryFailedReqsCausesMap, HashMap failedReqsCausesMap) {
		Iterator itr = failedReqsCausesMap.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (summaryFailedReqsCausesMap.containsKey(key)) {
				int count = ((Integer) summaryFailedReqsCausesMap.get(key)).intValue();
				count++;
				summaryFailedReqsCausesMap.put(key, Integer.valueOf(count));
			} else {
				summaryFailedReqsCausesMap.put(key, Integer.valueOf(1));
			}
		}
		return summaryFailedReqsCausesMap;
	}

	/**
	 * Builds an 11-slot array per service: indices 0 to 4 feed getRDRMetric, 5 to 7 are ignore
	 * reasons, and 8 to 10 are failure reasons. Each service gets an "rdr" object with ignored and
	 * discarded breakdowns. The "Summary" entry adds collector-wide counters, the failure
	 * breakdown, rapid requests and HTTP test counts. An empty or null receiver map yields "fail".
	 */
	private JSONObject getRdrMonitorData() {
		JSONObject RdrDataAndStatusJObj = new JSONObject();
		JSONObject RdrDataJObj = new JSONObject();
		try {
			HashMap rumRcvrDataHMap = RumMetricHandler.getInstance().getRumDataRcvrData();
			if ((rumRcvrDataHMap != null) && (rumRcvrDataHMap.size() > 0)) {
				long[] rdrSummaryLongArrData = new long[11];

				Iterator itr = rumRcvrDataHMap.keySet().iterator();
				// These counters are collector-wide rather than per service, so they are read once
				// and added only to the summary after the loop.
				long beaconsDiscardedDueToFullQueue = BeaconProcessorExecutorPool.getdiscardedBeaconsDueToQueueFull();
				long httpTestDiscardedBeacon = RumDataReceiver.getHttpTestCount();
				double highContinuousRequest = Utility.getUtilityInstance().getHighContinousRequestCount();

				while (itr.hasNext()) {
					HashMap discardedBeaconsHashMap = new HashMap();
					String serviceName = (String) itr.next();

					RDRMetricBean rdrBean = (RDRMetricBean) rumRcvrDataHMap.get(serviceName);
					long[] rdrLongArrData = new long[11];
					rdrLongArrData[0] = rdrBean.getNumberOfReqs();
					rdrLongArrData[1] = rdrBean.getNumberOfFailedReqs();
					rdrLongArrData[2] = rdrBean.getReqsExecutingTime();
					rdrLongArrData[3] = rdrBean.getIgnoredReqs();
					rdrLongArrData[4] = rdrBean.getDiscardedReqs();
					rdrLongArrData[5] = rdrBean.getFilterURLReqsIgnored().longValue();
					rdrLongArrData[6] = rdrBean.getPageTypeReqsIgnored().longValue();
					rdrLongArrData[7] = rdrBean.getReqsIgnoredOnHighPlt().longValue();
					rdrLongArrData[8] = rdrBean.getReqsFailedDueToBeaconParams().longValue();
					rdrLongArrData[9] = rdrBean.getReqsFailedDueToJsonParser().longValue();
					rdrLongArrData[10] = rdrBean.getReqsFailedDueToJsonNode().longValue();

					for (int i = 0; i < rdrSummaryLongArrData.length; i++) {
						rdrSummaryLongArrData[i] += rdrLongArrData[i];
					}

					JSONObject rdrMetricsJObj = getRDRMetric(rdrLongArrData);

					HashMap ignoredBeaconHashMap = updateIgnoredBeaconHashMap(rdrLongArrData);

					// The per-service discard breakdown shows only the bean's own count;
					// queue-full and HTTP test discards appear only in the summary.
					if (rdrBean.getDiscardedReqs() > 0L) {
						discardedBeaconsHashMap.put("Beacons discarded due to invalid measurements", Long.valueOf(rdrBean.getDiscardedReqs()));
					}

					rdrMetricsJObj.put("ignoredBeaconHashMap", ignoredBeaconHashMap);
					rdrMetricsJObj.put("discardedBeaconHashMap", discardedBeaconsHashMap);

					JSONObject rdrRmdJObj = new JSONObject();
					rdrRmdJObj.put("rdr", rdrMetricsJObj);

					RdrDataJObj.put(serviceName, rdrRmdJObj);
				}
				// After this step, the summary's discarded count and percentage include queue-full
				// and HTTP test beacons, measured against the summed service requests.
				rdrSummaryLongArrData[4] += beaconsDiscardedDueToFullQueue + httpTestDiscardedBeacon;
				JSONObject rdrSummaryJObj = getRDRMetric(rdrSummaryLongArrData);
				HashMap ignoredBeaconHashMap = updateIgnoredBeaconHashMap(rdrSummaryLongArrData);
				HashMap failedBeaconHashMap = updateFailedBeaconHashMap(rdrSummaryLongArrData);
				HashMap discardedBeaconsHashMap = new HashMap();
				if (rdrSummaryLongArrData[4] > 0L) {
					if (beaconsDiscardedDueToFullQueue > 0L) {
						discardedBeaconsHashMap.put("Beacons discarded due to beacon queue being full",
								Long.valueOf(beaconsDiscardedDueToFullQueue));
					}
					if (httpTestDiscardedBeacon > 0L) {
						discardedBeaconsHashMap.put("HttpTest Beacons", Long.valueOf(httpTestDiscardedBeacon));
					}
					// The remaining amount is attributed to invalid measurements: 4 discarded
					// across services plus 3 queue-full and 2 HTTP test give 9, split as 3, 2 and
					// 4.
					if (rdrSummaryLongArrData[4] - beaconsDiscardedDueToFullQueue - httpTestDiscardedBeacon > 0L) {
						discardedBeaconsHashMap.put("Beacons discarded due to invalid measurement values",
								Long.valueOf(rdrSummaryLongArrData[4] - beaconsDiscardedDueToFullQueue - httpTestDiscardedBeacon));
					}
				}
				rdrSummaryJObj.put("ignoredBeaconHashMap", ignoredBeaconHashMap);
				rdrSummaryJObj.put("failedBeaconHashMap", failedBeaconHashMap);
				rdrSummaryJObj.put("discardedBeaconHashMap", discardedBeaconsHashMap);
				// Stored as read, without the two-decimal rounding applied to the other values.
				rdrSummaryJObj.put("rapidRequests", Double.valueOf(highContinuousRequest));
				rdrSummaryJObj.put("httpTestRequests", Long.valueOf(httpTestDiscardedBeacon));
				rdrSummaryJObj.put("beaconsDiscardedDueToFullQueue", Long.valueOf(beaconsDiscardedDueToFullQueue));
				JSONObject rdrRmdSummaryJObj = new JSONObject();
				rdrRmdSummaryJObj.put("rdr", rdrSummaryJObj);
				RdrDataJObj.put("Summary", rdrRmdSummaryJObj);
			}
			if ((RdrDataJObj != null) && (RdrDataJObj.size() > 0)) {
				RdrDataAndStatusJObj.put("data", RdrDataJObj);
				RdrDataAndStatusJObj.put("status", "success");
			} else {
				RdrDataAndStatusJObj.put("status", "fail");
				RdrDataAndStatusJObj.put("message", "currently no sites running");
			}
			logger.debug("[RUMMonServlet][getRmdAndRdrMonitorData] status and RDR and RMD data/message :{}",
					RdrDataAndStatusJObj);
		} catch (Exception e) {
			RdrDataAndStatusJObj.put("status", "error");
			RdrDataAndStatusJObj.put("message",
					"Something went wrong while getting RumDataReceiver and RumMeasureData monitoring details ");
			logger.error(
					"[RUMMonServlet][getRmdAndRdrMonitorData] Exception while getting RumDataReceiver and RumMeasureData monitoring details occured: {}",
					e);
		}
		logger.debug("rdrRmdDataAndStatusJObj: {}", RdrDataAndStatusJObj);
		return RdrDataAndStatusJObj;
	}

	/**
	 * Reads only indices 5 to 7 and omits zero counts, so an empty map means no beacons were
	 * ignored by these rules. An array shorter than 8 ends in the catch, and the entries added so
	 * far are returned.
	 */
	private HashMap updateIgnoredBeaconHashMap(long[] longArrData) {
		HashMap finalIgnoredBeaconHashMap = new HashMap();
		try {
			if (longArrData[5] > 0L) {
				finalIgnoredBeaconHashMap.put("Beacons ignored due to match found in exclusion URL list",
						Long.valueOf(longArrData[5]));
			}
			if (longArrData[6] > 0L) {
				finalIgnoredBeaconHashMap.put("Beacons ignored due to match found in  page type exclusion",
						Long.valueOf(longArrData[6]));
			}
			if (longArrData[7] > 0L) {
				finalIgnoredBeaconHashMap.put("Beacons ignored due to abnormally high Page Load Time",
						Long.valueOf(longArrData[7]));
			}
		} catch (Exception e) {
			logger.error(
					"[RUMMonServlet][updateIgnoredBeaconHashMap] Exception while getting generating Ignored Beacons HashMap {}",
					e);
		}
		return finalIgnoredBeaconHashMap;
	}

	/**
	 * Reads indices 8 to 10 and omits zero counts; getRdrMonitorData uses it only for the summary
	 * array.
	 */
	private HashMap updateFailedBeaconHashMap(long[] longArrData) {
		HashMap finalFailedBeaconHashMap = new HashMap();
		try {
			if (longArrData[8] > 0L) {
				finalFailedBeaconHashMap.put(
						"Beacons failed due to input payload being either null or error encountered in payload parsing",
						Long.valueOf(longArrData[8]));
			}
			if (longArrData[9] > 0L) {
				finalFailedBeaconHashMap.put(
						"Beacons failed due to JSON Parser being either null or encountered parsing error",
						Long.valueOf(longArrData[9]));
			}
			if (longArrData[10] > 0L) {
				finalFailedBeaconHashMap.put("Beacons failed due to JSON Node being null",
						Long.valueOf(longArrData[10]));
			}
		} catch (Exception e) {
			logger.error(
					"[RUMMonServlet][updateIgnoredBeaconHashMap] Exception while getting generating Ignored Beacons HashMap {}",
					e);
		}
		return finalFailedBeaconHashMap;
	}
}
