/*
 * Collects real-user-monitoring beacons for one service into two bodies of state. The update
 * methods fold each beacon's counters and timings into keyed aggregates in eight maps: browser,
 * device, country, city, region, page type, page group and website. handOverCompleteHashMap caps
 * the city, region and page-group maps, converts all eight to JSON nodes and then swaps in empty
 * maps. Separately, the diagnosis beacon lists are drained under syncDDObject by sendDDToAgent and
 * sendJSDDToAgent, and the first of these marks a matching slow or healthy beacon with a JS error
 * first. dropAndReset discards both bodies of state at once.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceStatistics {

	/**
	 * Static, so every instance logs through the one logger obtained under the name "Task-Thread".
	 */
	public static final Logger logger = LogbackUtils.getLogger("Task-Thread");
	/**
	 * The send methods and ddInit replace these lists with new ones instead of clearing them, so a
	 * list reference taken from a getter before a send still points at the old list.
	 */
	List<RUMBeacon> diagnosisNormalDataList = new ArrayList<>();
	List<RUMBeacon> diagnosisSlowDataList = new ArrayList<>();
	List<RUMBeacon> diagnosisErrorDataList = new ArrayList<>();
	List<RUMBeacon> diagnosisJSErrorDataList = new ArrayList<>();
	Map<String, String> serviceNameFrameworkDetailsMapping = new HashMap<>();
	/**
	 * Stamped by reInit, which runs after each hand-over and each drop. It stays 0 until the first
	 * of these.
	 */
	private long lastDataCollectedByAgent = 0;
	/**
	 * Static defaults shared by all instances, so the static setters change them for every
	 * instance. defaultMaxAllowedKeys is the key cap that handOverCompleteHashMap and the limit
	 * methods apply. 1800000 ms is 30 minutes.
	 */
	private static int defaultMaxDDLimit = 10;
	private static int defaultMaxAllowedKeys = 250;
	private static long defaultMaxWaitTime = 1800000L; // 30 Min

	/**
	 * Per-instance diagnosis limits, each 10 by default. They change only through the
	 * package-private setters below.
	 */
	int maxSlowDDLimit = 10;

	int maxErrorDDLimit = 10;
	int maxHealthyDDLimit = 10;
	private long maxWaitTime = 1800000L; // 30 Min by default
	/**
	 * Shared by all instances. convertValue turns a bean into a JsonNode tree without writing
	 * text.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Each wrapper synchronizes single calls on the map. reInit replaces all eight fields rather
	 * than clearing them, so a map handed out earlier keeps its contents.
	 */
	private Map<String, RUMAggregateStats> browserStatsMap = Collections
			.synchronizedMap(new HashMap<String, RUMAggregateStats>());
	private Map<String, RUMAggregateStats> deviceStatsMap = Collections
			.synchronizedMap(new HashMap<String, RUMAggregateStats>());
	private Map<String, RUMAggregateStats> countryStatsMap = Collections
			.synchronizedMap(new HashMap<String, RUMAggregateStats>());
	private Map<String, RUMAggregateStats> cityStatsMap = Collections
			.synchronizedMap(new HashMap<String, RUMAggregateStats>());
	private Map<String, RUMAggregateStats> regionStatsMap = Collections
			.synchronizedMap(new HashMap<String, RUMAggregateStats>());
	private Map<String, RUMAggregateStats> pageTypesStatsMap = Collections
			.synchronizedMap(new HashMap<String, RUMAggregateStats>());
	private Map<String, RUMAggregateStats> pageGroupStatsMap = Collections
			.synchronizedMap(new HashMap<String, RUMAggregateStats>());
	private Map<String, RUMAggregateStats> webSiteStatsMap = Collections
			.synchronizedMap(new HashMap<String, RUMAggregateStats>());

	/**
	 * Built with new String so the monitor is a distinct object and not the interned literal that
	 * other code could lock. getSyncObject exposes it, so callers can hold the same lock that
	 * aggregateStats takes.
	 */
	final String syncObject = new String("aggregate");
	/**
	 * Guards the read, convert and replace sequence of the diagnosis lists in both send methods.
	 */
	final String syncDDObject = new String("dddata");
	private TaskCounter taskCounterObject = new TaskCounter();

	public TaskCounter getCounterObject() {
		return taskCounterObject;
	}

	public String getSyncObject() {
		return syncObject;
	}

	private String serviceName;

	/**
	 * Set to the current time only by dropAndReset, and 0 until the first drop.
	 */
	private long lastDiscardedStatsObjectTime;

	public ServiceStatistics(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * limit the data of DD to given int value, it will sort the list in descending order and then
	 * deletes the extra data
	 */
	void limitDiagnosisData(List dataList, int maxLimit) {
		// Lists at or below the limit are left in their original order. Larger lists are sorted by
		// reverse natural order, so their elements must be Comparable.
		if (dataList.size() > maxLimit) {
			Collections.sort(dataList, Collections.reverseOrder());
			int size = dataList.size();
			// Removes from the tail, so the indices still to be visited stay valid. For example,
			// size 13 and limit 10 remove indices 12, 11 and 10, which leaves the ten largest.
			for (int i = size - 1; i >= maxLimit; i--) {
				dataList.remove(i);
			}
		} else
			return;
	}

	/**
	 * send the collected Detaisl DD data to Agent, also after sending it will reinit data lists
	 */
	public List sendDDToAgent() {

		// The result always holds three lists in the order error, slow, normal. A caller tells
		// them apart by position only.
		ArrayList<List<JsonNode>> ddDataList = new ArrayList<>();

		// The JS-error matching, the conversion and the replacement all happen under one hold of
		// syncDDObject. No other holder of the lock can see the lists between conversion and
		// replacement.
		synchronized (syncDDObject) {
			// This method will first update all the old DD which contains the error ( to make aware of agent that
			// transaction is failed)
			updateOldDetailDiagnostics();

			// The JS-error list is read by updateOldDetailDiagnostics but is not reset here.
			// Calling this method before sendJSDDToAgent lets the JS errors mark diagnosis beacons
			// before they are drained.
			List<JsonNode> finalDiagnosisErrorDataList = convertBeaconStatsToJsonNode(diagnosisErrorDataList);
			List<JsonNode> finalDiagnosisSlowDataList = convertBeaconStatsToJsonNode(diagnosisSlowDataList);
			List<JsonNode> finalDiagnosisNormalDataList = convertBeaconStatsToJsonNode(diagnosisNormalDataList);
			ddDataList.add(finalDiagnosisErrorDataList);
			ddDataList.add(finalDiagnosisSlowDataList);
			ddDataList.add(finalDiagnosisNormalDataList);

			// Once data sent to queue of agent then reinit the list
			diagnosisNormalDataList = new ArrayList<>();
			diagnosisSlowDataList = new ArrayList<>();
			diagnosisErrorDataList = new ArrayList<>();
		}

		return ddDataList;
	}

	/**
	 * The parameter name notwithstanding, this converts any of the diagnosis lists. If a
	 * conversion throws, the error is logged and the nodes converted so far are returned. For
	 * example, a failure on the third beacon yields two nodes.
	 */
	private List<JsonNode> convertBeaconStatsToJsonNode(List<RUMBeacon> diagnosisErrorDataList) {
		List<JsonNode> finalDDDataList = new ArrayList<>();
		try {
			for (int i = 0; i < diagnosisErrorDataList.size(); i++) {
				RUMBeacon rumBeacon = diagnosisErrorDataList.get(i);
				JsonNode jsonNode = objectMapper.convertValue(rumBeacon, JsonNode.class);
				// At this point the list has size i, so inserting at i is the same as appending.
				finalDDDataList.add(i, jsonNode);
			}
			return finalDDDataList;
		} catch (Exception e) {
			logger.error("Error while converting RUMBeacon to JsonNode for DD {}", e);
		}

		return finalDDDataList;
	}

	/**
	 * Send JS Error Details DD to Agent
	 */
	public List sendJSDDToAgent() {
		// Wraps the single converted list in an outer list, giving the same shape as the
		// sendDDToAgent result with one element.
		ArrayList<List<JsonNode>> jsErrorDDList = new ArrayList<>();
		synchronized (syncDDObject) {

			List<JsonNode> finalDiagnosisJSErrorDataList = convertBeaconStatsToJsonNode(diagnosisJSErrorDataList);
			jsErrorDDList.add(finalDiagnosisJSErrorDataList);
			diagnosisJSErrorDataList = new ArrayList<>();
		}
		return jsErrorDDList;
	}

	/**
	 * Debug output covers only the healthy, slow and error lists. The JS-error list size is not
	 * logged.
	 */
	public void showDDDetails() {
		int slow = diagnosisSlowDataList.size();
		int error = diagnosisErrorDataList.size();
		int normal = diagnosisNormalDataList.size();

		logger.debug("Printing DD size for serviceName {} - Healthy:{}, Slow:{}, Error:{}",
				new Object[] { this.serviceName, normal, slow, error });
	}

	public Map<String, RUMAggregateStats> websiteTestHashMap() {
		// Wraps the current website map. Writes through the returned view reach that map object
		// until reInit replaces the field.
		return Collections.synchronizedMap(this.webSiteStatsMap);
	}

	/**
	 * This method will return the list of all the HashMaps
	 */
	public ArrayList<Map<String, JsonNode>> handOverCompleteHashMap() {
		// Holds the eight converted maps in the fixed order website, browser, device, country,
		// city, region, page group, page type.
		ArrayList<Map<String, JsonNode>> dataList = new ArrayList<>();

		// Only the region, city and page-group maps are capped. Each is first sorted in descending
		// order so that the largest keys keep their names. For example, with 260 region keys and a
		// cap of 250, the top 250 stay and the other 10 are summed into "Others (Others)", giving
		// 251 keys.
		if (regionStatsMap.size() > defaultMaxAllowedKeys) {
			regionStatsMap = sortLargeTestDescriptors(regionStatsMap);
			regionStatsMap = limitRegionStatsMapKey(regionStatsMap);
		}
		if (cityStatsMap.size() > defaultMaxAllowedKeys) {
			cityStatsMap = sortLargeTestDescriptors(cityStatsMap);
			cityStatsMap = limitCityStatsMapKey(cityStatsMap);
		}
		if (pageGroupStatsMap.size() > defaultMaxAllowedKeys) {
			pageGroupStatsMap = sortLargeTestDescriptors(pageGroupStatsMap);
			pageGroupStatsMap = limitPageGroupMapKey(pageGroupStatsMap);
		}
		// The maps are converted before reInit, so the returned JSON reflects them as they stood
		// at this point.
		Map<String, JsonNode> finalWebsiteStatsMap = convertAggregateStatsToJsonNode(this.webSiteStatsMap);
		Map<String, JsonNode> finalbrowserStatsMap = convertAggregateStatsToJsonNode(this.browserStatsMap);
		Map<String, JsonNode> finaldeviceStatsMap = convertAggregateStatsToJsonNode(this.deviceStatsMap);
		Map<String, JsonNode> finalcountryStatsMap = convertAggregateStatsToJsonNode(this.countryStatsMap);
		Map<String, JsonNode> finalcityStatsMap = convertAggregateStatsToJsonNode(this.cityStatsMap);
		Map<String, JsonNode> finalregionStatsMap = convertAggregateStatsToJsonNode(this.regionStatsMap);
		Map<String, JsonNode> finalpageGroupStatsMap = convertAggregateStatsToJsonNode(this.pageGroupStatsMap);
		Map<String, JsonNode> finalpageTypesStatsMap = convertAggregateStatsToJsonNode(this.pageTypesStatsMap);

		dataList.add(finalWebsiteStatsMap);
		dataList.add(finalbrowserStatsMap);
		dataList.add(finaldeviceStatsMap);
		dataList.add(finalcountryStatsMap);
		dataList.add(finalcityStatsMap);
		dataList.add(finalregionStatsMap);
		dataList.add(finalpageGroupStatsMap);
		dataList.add(finalpageTypesStatsMap);

		logger.debug(
				"browserStatsMap : {} , deviceStatsMap : {} , countryStatsMap : {} , cityStatsMap : {} ,  regionStatsMap : {} , pageTypeStatsMap : {} , pageGroupStatsMap : {} , websiteStatsMap : {} ",
				new Object[] { browserStatsMap, deviceStatsMap, countryStatsMap, cityStatsMap, regionStatsMap,
						pageTypesStatsMap, pageGroupStatsMap, webSiteStatsMap });
		// Swaps in eight empty maps, which starts a new collection window, and stamps
		// lastDataCollectedByAgent.
		reInit();

		return dataList;
	}

	/**
	 * The result is backed by a HashMap, so the key order from the sort step does not carry into
	 * it.
	 */
	private Map<String, JsonNode> convertAggregateStatsToJsonNode(Map<String, RUMAggregateStats> map) {
		Map<String, JsonNode> convertedMap = Collections.synchronizedMap(new HashMap<String, JsonNode>());
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			RUMAggregateStats rumAggrStats = map.get(key);
			JsonNode jsonNode = objectMapper.convertValue(rumAggrStats, JsonNode.class);
			convertedMap.put(key, jsonNode);
		}
		return convertedMap;
	}

	/**
	 * Discards the aggregates and every diagnosis list, including the JS errors. It records the
	 * discard time and resets the pool's count of beacons dropped because the queue was full.
	 * reInit also stamps lastDataCollectedByAgent.
	 */
	void dropAndReset() {
		reInit();
		ddInit();
		lastDiscardedStatsObjectTime = System.currentTimeMillis();
		BeaconProcessorExecutorPool.resetDiscardedBeaconsDueToQueueFull();
	}

	/**
	 * to reinitialize all the DD lists, including the JS error list
	 */
	private void ddInit() {
		diagnosisNormalDataList = new ArrayList<>();
		diagnosisSlowDataList = new ArrayList<>();
		diagnosisErrorDataList = new ArrayList<>();
		diagnosisJSErrorDataList = new ArrayList<>();
	}

	private void reInit() {
		browserStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
		deviceStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
		countryStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
		cityStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
		regionStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
		pageTypesStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
		pageGroupStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
		webSiteStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());

		// updating last data collection time
		lastDataCollectedByAgent = System.currentTimeMillis();
	}

	/**
	 * Every call adds exactly one page view, whatever the beacon's own counters say, and sums
	 * every other counter and timing. For example, two beacons with page-load times of 1200 and
	 * 800 leave pageViews at 2 and pageLoadTime at 2000. One monitor per instance covers the
	 * aggregates of all eight maps.
	 */
	private void aggregateStats(RUMBeacon rumBeacon, RUMAggregateStats aggRumStats) {
		synchronized (syncObject) {
			aggRumStats.setPageViews(aggRumStats.getPageViews() + 1);
			aggRumStats.setNormalPageViews(aggRumStats.getNormalPageViews() + rumBeacon.getNormalPageViews());
			aggRumStats.setToleratingPageViews(aggRumStats.getToleratingPageViews() + rumBeacon.getToleratingPageViews());
			aggRumStats.setSlowPageViews(aggRumStats.getSlowPageViews() + rumBeacon.getSlowPageViews());
			aggRumStats.setFrustratedPageViews(aggRumStats.getFrustratedPageViews() + rumBeacon.getFrustratedPageViews());
			aggRumStats.setSatisfiedPageViews(aggRumStats.getSatisfiedPageViews() + rumBeacon.getSatisfiedPageViews());
			aggRumStats.setErrorPageViews(aggRumStats.getErrorPageViews() + rumBeacon.getErrorPageViews());
			aggRumStats.setPageLoadTime(aggRumStats.getPageLoadTime() + rumBeacon.getPageLoadTime());
			aggRumStats.setAppCacheTime(aggRumStats.getAppCacheTime() + rumBeacon.getAppCacheTime());
			aggRumStats.setResponseAvailableTime(aggRumStats.getResponseAvailableTime() + rumBeacon.getResponseAvailableTime());
			aggRumStats.setFirstbyteTime(aggRumStats.getFirstbyteTime() + rumBeacon.getFirstbyteTime());
			aggRumStats.setDocumentReadyTime(aggRumStats.getDocumentReadyTime() + rumBeacon.getDocumentReadyTime());
			aggRumStats.setDocumentDownloadTime(aggRumStats.getDocumentDownloadTime() + rumBeacon.getDocumentDownloadTime());
			aggRumStats.setDocumentProcessingTime(aggRumStats.getDocumentProcessingTime() + rumBeacon.getDocumentProcessingTime());
			aggRumStats.setRedirectionTime(aggRumStats.getRedirectionTime() + rumBeacon.getRedirectionTime());
			aggRumStats.setPageRenderTime(aggRumStats.getPageRenderTime() + rumBeacon.getPageRenderTime());
			aggRumStats.setBrowserWaitTime(aggRumStats.getBrowserWaitTime() + rumBeacon.getBrowserWaitTime());
			aggRumStats.setDnsLookupTime(aggRumStats.getDnsLookupTime() + rumBeacon.getDnsLookupTime());
			aggRumStats.setServerConnectionTime(aggRumStats.getServerConnectionTime() + rumBeacon.getServerConnectionTime());
			aggRumStats.setTcpConnectTime(aggRumStats.getTcpConnectTime() + rumBeacon.getTcpConnectTime());
			aggRumStats.setSslHandshakeTime(aggRumStats.getSslHandshakeTime() + rumBeacon.getSslHandshakeTime());
			// The execution time is summed from getBtet on the beacon.
			aggRumStats.setBtmExecTime(aggRumStats.getBtmExecTime() + rumBeacon.getBtet());
			aggRumStats.setUnLoadTime(aggRumStats.getUnLoadTime() + rumBeacon.getUnLoadTime());
			aggRumStats.setProcessingTime(aggRumStats.getProcessingTime() + rumBeacon.getProcessingTime());
			aggRumStats.setOnLoadEventDuration(aggRumStats.getOnLoadEventDuration() + rumBeacon.getOnLoadEventDuration());
			aggRumStats.setChildrenTime(aggRumStats.getChildrenTime() + rumBeacon.getChildrenTime());
			aggRumStats.setFp(aggRumStats.getFp() + rumBeacon.getFp());
			aggRumStats.setFcp(aggRumStats.getFcp() + rumBeacon.getFcp());
			// The beacon's IP is passed to setUniqueIPCount rather than being added. How the count
			// is kept is up to RUMAggregateStats.
			aggRumStats.setUniqueIPCount(rumBeacon.getIp());
		}
	}

	/**
	 * Returns a new object and leaves both inputs untouched. It sums the listed fields only, so
	 * the unique-IP count is not carried into the result.
	 */
	private RUMAggregateStats aggregateExtraKeys(RUMAggregateStats rumAggrStats1,
			RUMAggregateStats rumAggrStats2) {

		RUMAggregateStats tempAggrStats = new RUMAggregateStats();

		tempAggrStats.setPageViews(rumAggrStats1.getPageViews() + rumAggrStats2.getPageViews());
		tempAggrStats.setNormalPageViews(rumAggrStats1.getNormalPageViews() + rumAggrStats2.getNormalPageViews());
		tempAggrStats.setToleratingPageViews(rumAggrStats1.getToleratingPageViews() + rumAggrStats2.getToleratingPageViews());
		tempAggrStats.setSlowPageViews(rumAggrStats1.getSlowPageViews() + rumAggrStats2.getSlowPageViews());
		tempAggrStats.setFrustratedPageViews(rumAggrStats1.getFrustratedPageViews() + rumAggrStats2.getFrustratedPageViews());
		tempAggrStats.setSatisfiedPageViews(rumAggrStats1.getSatisfiedPageViews() + rumAggrStats2.getSatisfiedPageViews());
		tempAggrStats.setErrorPageViews(rumAggrStats1.getErrorPageViews() + rumAggrStats2.getErrorPageViews());
		tempAggrStats.setPageLoadTime(rumAggrStats1.getPageLoadTime() + rumAggrStats2.getPageLoadTime());
		tempAggrStats.setAppCacheTime(rumAggrStats1.getAppCacheTime() + rumAggrStats2.getAppCacheTime());
		tempAggrStats.setResponseAvailableTime(rumAggrStats1.getResponseAvailableTime() + rumAggrStats2.getResponseAvailableTime());
		tempAggrStats.setFirstbyteTime(rumAggrStats1.getFirstbyteTime() + rumAggrStats2.getFirstbyteTime());
		tempAggrStats.setDocumentReadyTime(rumAggrStats1.getDocumentReadyTime() + rumAggrStats2.getDocumentReadyTime());
		tempAggrStats.setDocumentDownloadTime(rumAggrStats1.getDocumentDownloadTime() + rumAggrStats2.getDocumentDownloadTime());
		tempAggrStats.setDocumentProcessingTime(rumAggrStats1.getDocumentProcessingTime() + rumAggrStats2.getDocumentProcessingTime());
		tempAggrStats.setFirstbyteTime(rumAggrStats1.getFirstbyteTime() + rumAggrStats2.getFirstbyteTime());
		tempAggrStats.setRedirectionTime(rumAggrStats1.getRedirectionTime() + rumAggrStats2.getRedirectionTime());
		tempAggrStats.setPageRenderTime(rumAggrStats1.getPageRenderTime() + rumAggrStats2.getPageRenderTime());
		tempAggrStats.setBrowserWaitTime(rumAggrStats1.getBrowserWaitTime() + rumAggrStats2.getBrowserWaitTime());
		tempAggrStats.setDnsLookupTime(rumAggrStats1.getDnsLookupTime() + rumAggrStats2.getDnsLookupTime());
		tempAggrStats.setServerConnectionTime(rumAggrStats1.getServerConnectionTime() + rumAggrStats2.getServerConnectionTime());
		tempAggrStats.setTcpConnectTime(rumAggrStats1.getTcpConnectTime() + rumAggrStats2.getTcpConnectTime());
		tempAggrStats.setSslHandshakeTime(rumAggrStats1.getSslHandshakeTime() + rumAggrStats2.getSslHandshakeTime());
		tempAggrStats.setBtmExecTime(rumAggrStats1.getBtmExecTime() + rumAggrStats2.getBtmExecTime());
		tempAggrStats.setUnLoadTime(rumAggrStats1.getUnLoadTime() + rumAggrStats2.getUnLoadTime());
		tempAggrStats.setProcessingTime(rumAggrStats1.getProcessingTime() + rumAggrStats2.getProcessingTime());
		tempAggrStats.setOnLoadEventDuration(rumAggrStats1.getOnLoadEventDuration() + rumAggrStats2.getOnLoadEventDuration());
		tempAggrStats.setChildrenTime(rumAggrStats1.getChildrenTime() + rumAggrStats2.getChildrenTime());
		tempAggrStats.setFp(rumAggrStats1.getFp() + rumAggrStats2.getFp());
		tempAggrStats.setFcp(rumAggrStats1.getFcp() + rumAggrStats2.getFcp());

		return tempAggrStats;
	}

	public Map<String, RUMAggregateStats> getBrowserStatsMap() {
		return this.browserStatsMap;
	}

	public void updateBrowserStat(RUMBeacon rumBeacon) {
		// Error beacons are skipped. A name such as "Chrome 120" is cut at its last space to
		// "Chrome", and "Mobile Safari 17" becomes "Mobile Safari". The > 0 test leaves a name
		// unchanged when its only space is at index 0.
		String name = rumBeacon.getBdt();
		if (rumBeacon.isIserr()) {
			return;
		}
		ArrayList browserListProps = RumPropsManager.getBrowserListProps();
		if (name != null) {
			if (name.lastIndexOf(" ") > 0) {
				name = name.substring(0, name.lastIndexOf(" "));
			}

			// A name missing from the configured browser list becomes "Others". When the list
			// itself is null, the name is kept unfiltered.
			if ((browserListProps != null) && (browserListProps.contains(name) == false)) {
				name = "Others";
			}

		} else {
			name = "Others";
		}

		// The synchronized map creates a new key's aggregate in one step, so two threads inserting
		// the same new key share one aggregate. The same applies to every update method below.
		RUMAggregateStats aggStat = this.browserStatsMap.computeIfAbsent(name, k -> new RUMAggregateStats());
		aggregateStats(rumBeacon, aggStat);
	}

	public Map<String, RUMAggregateStats> getCountryStatsMap() {
		return this.countryStatsMap;
	}

	public void updateCountryStat(RUMBeacon rumBeacon) {
		String name = rumBeacon.getCountry();
		// Beacons with no country and error beacons are skipped.
		if ((name == null) || (rumBeacon.isIserr())) {
			return;
		}
		RUMAggregateStats aggStat = this.countryStatsMap.computeIfAbsent(name, k -> new RUMAggregateStats());
		aggregateStats(rumBeacon, aggStat);
	}

	public Map<String, RUMAggregateStats> getDeviceStatsMap() {
		return this.deviceStatsMap;
	}

	public void updateDeviceStat(RUMBeacon rumBeacon) {
		String name = rumBeacon.getDvdt();
		// Beacons with no device value and error beacons are skipped.
		if ((name == null) || (rumBeacon.isIserr())) {
			return;
		}
		RUMAggregateStats aggStat = this.deviceStatsMap.computeIfAbsent(name, k -> new RUMAggregateStats());
		aggregateStats(rumBeacon, aggStat);
	}

	public Map<String, RUMAggregateStats> getCityStatsMap() {
		return this.cityStatsMap;
	}

	public void updateCityStat(RUMBeacon rumBeacon) {
		String name = rumBeacon.getCity();
		if ((name == null) || (rumBeacon.isIserr())) {
			return;
		}
		String region = rumBeacon.getRegion();
		String country = rumBeacon.getCountry();
		// The key has the form "City (Region - Country)", for example "Paris (Ile-de-France -
		// France)". StringBuilder appends a null region or country as the text "null".
		String key = name.concat(new StringBuilder(" (").append(region).append(" - ").append(country).append(")").toString());
		RUMAggregateStats aggStat = this.cityStatsMap.computeIfAbsent(key, k -> new RUMAggregateStats());
		aggregateStats(rumBeacon, aggStat);
	}

	public Map<String, RUMAggregateStats> getRegionStatsMap() {
		return this.regionStatsMap;
	}

	public void updateRegionStat(RUMBeacon rumBeacon) {
		String name = rumBeacon.getRegion();
		if ((name == null) || (rumBeacon.isIserr())) {
			return;
		}
		String country = rumBeacon.getCountry();
		// The key has the form "Region (Country)". limitRegionStatsMapKey builds its overflow key
		// in the same form.
		String key = name.concat(new StringBuilder(" (").append(country).append(")").toString());
		RUMAggregateStats aggStat = this.regionStatsMap.computeIfAbsent(key, k -> new RUMAggregateStats());
		aggregateStats(rumBeacon, aggStat);
	}

	public Map<String, RUMAggregateStats> getPageTypesStatsMap() {
		return this.pageTypesStatsMap;
	}

	public void updatePageTypeStat(RUMBeacon rumBeacon) {
		String name = rumBeacon.getPageType();
		// Beacons with no page type and error beacons are skipped.
		if ((name == null) || (rumBeacon.isIserr())) {
			return;
		}
		RUMAggregateStats aggStat = this.pageTypesStatsMap.computeIfAbsent(name, k -> new RUMAggregateStats());
		aggregateStats(rumBeacon, aggStat);
	}

	public Map<String, RUMAggregateStats> getPageGroupStatsMap() {
		return this.pageGroupStatsMap;
	}

	public void updatePageGroupStat(RUMBeacon rumBeacon) {
		String name = rumBeacon.getPageGroup();
		// Unlike the other update methods, this one does not skip error beacons. Only a null page
		// group is skipped.
		if (name == null) {
			return;
		}

		RUMAggregateStats aggStat = this.pageGroupStatsMap.computeIfAbsent(name, k -> new RUMAggregateStats());
		aggregateStats(rumBeacon, aggStat);
	}

	public Map<String, RUMAggregateStats> getWebSiteStatsMap() {
		return this.webSiteStatsMap;
	}

	private Map<String, RUMAggregateStats> sortLargeTestDescriptors(Map layerTestMap) {

		// B'coz we can't sort synchronized maps(sorting of map is not possible directly, so we are sorting list and
		// converting to new map)
		Map<String, RUMAggregateStats> layerTestMapCopy = Collections.synchronizedMap(layerTestMap);

		// Sorting happens on this list copy of the entries. The LinkedHashMap built from it keeps
		// the sorted order, and the limit methods rely on that order when they choose which keys
		// to keep.
		List list = new LinkedList(layerTestMapCopy.entrySet());
		Collections.sort(list, new MapComparator());

		Map sortedHashMap = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sortedHashMap.put(entry.getKey(), entry.getValue());
		}
		return sortedHashMap;
	}

	/**
	 * Collections.sort is stable, so entries that compare equal keep their map iteration order.
	 */
	class MapComparator implements Comparator<Map.Entry<String, RUMAggregateStats>> {
		public int compare(Map.Entry<String, RUMAggregateStats> o1, Map.Entry<String, RUMAggregateStats> o2) {
			// Sorts in descending order, by page-load time when the configured criterion is
			// "pageLoadTime" (case ignored) and by page views otherwise. The criterion is read on
			// every comparison, and a null criterion throws NullPointerException.
			if (RumPropsManager.getHashMapSortByCriteria().equalsIgnoreCase("pageLoadTime")) {
				return Long.compare(o2.getValue().getPageLoadTime(), o1.getValue().getPageLoadTime());
			} else {
				return Long.compare(o2.getValue().getPageViews(), o1.getValue().getPageViews());
			}
		}
	}

	public void updateWebSiteStat(RUMBeacon rumBeacon) {
		String name = rumBeacon.getSrn();
		// Only error beacons are skipped here. A null site name is not filtered, and HashMap
		// accepts it as a key.
		if (rumBeacon.isIserr()) {
			return;
		}

		RUMAggregateStats aggStat = this.webSiteStatsMap.computeIfAbsent(name, k -> new RUMAggregateStats());
		aggregateStats(rumBeacon, aggStat);
	}

	private Map<String, RUMAggregateStats> limitRegionStatsMapKey(Map<String, RUMAggregateStats> regionStatsMap) {

		Map<String, RUMAggregateStats> finalRegionStatsMap = Collections
				.synchronizedMap(new LinkedHashMap<String, RUMAggregateStats>());

		try {

			Iterator itr = regionStatsMap.keySet().iterator();
			int updatingCountOfKeys = 0;
			while (itr.hasNext()) {
				String originalKey = (String) itr.next();

				// Keys arrive in sorted order, so the first defaultMaxAllowedKeys keys are kept as
				// they are. With a cap of 0, every key folds into the single overflow key.
				if (updatingCountOfKeys < defaultMaxAllowedKeys) {
					finalRegionStatsMap.put(originalKey, regionStatsMap.get(originalKey));
					updatingCountOfKeys++;

				} else {
					// The overflow key follows the "Region (Country)" form. The first overflow
					// entry is stored by reference. Each later one is summed with it into a new
					// object through aggregateExtraKeys.
					String key = "Others".concat(" (Others)");
					if (finalRegionStatsMap.containsKey(key)) {
						RUMAggregateStats rumAggrStats = finalRegionStatsMap.get(key);
						RUMAggregateStats rumAggrStats2 = regionStatsMap.get(originalKey);
						RUMAggregateStats finalAggrStats = aggregateExtraKeys(rumAggrStats, rumAggrStats2);
						finalRegionStatsMap.put(key, finalAggrStats);
					} else {
						finalRegionStatsMap.put(key, regionStatsMap.get(originalKey));
					}
				}

			}
			return finalRegionStatsMap;
		} catch (Exception e) {
			logger.error("Exception occured while limiting Region Descriptors", e);
		}

		// Reached only after an exception, in which case the sorted input is returned without any
		// cap.
		return regionStatsMap;
	}

	private Map<String, RUMAggregateStats> limitCityStatsMapKey(Map<String, RUMAggregateStats> cityStatsMap) {

		Map<String, RUMAggregateStats> finalCityStatsMap = Collections
				.synchronizedMap(new LinkedHashMap<String, RUMAggregateStats>());
		try {

			Iterator itr = cityStatsMap.keySet().iterator();
			int updatingCountOfKeys = 0;
			while (itr.hasNext()) {
				String originalKey = (String) itr.next();

				if (updatingCountOfKeys < defaultMaxAllowedKeys) {
					finalCityStatsMap.put(originalKey, cityStatsMap.get(originalKey));
					updatingCountOfKeys++;

				} else {
					// The overflow key follows the "City (Region - Country)" key form. It is
					// filled the same way as in the region method.
					final String key = "Others".concat(" (Others - Others)");
					if (finalCityStatsMap.containsKey(key)) {
						RUMAggregateStats rumAggrStats = finalCityStatsMap.get(key);
						RUMAggregateStats rumAggrStats2 = cityStatsMap.get(originalKey);
						RUMAggregateStats finalAggrStats = aggregateExtraKeys(rumAggrStats, rumAggrStats2);
						finalCityStatsMap.put(key, finalAggrStats);
					} else {
						finalCityStatsMap.put(key, cityStatsMap.get(originalKey));
					}
				}

			}
			return finalCityStatsMap;

		} catch (Exception e) {
			logger.error("Exception occured while limiting City Descriptors", e);
		}

		// Reached only after an exception, in which case the sorted input is returned without any
		// cap.
		return cityStatsMap;
	}

	private Map<String, RUMAggregateStats> limitPageGroupMapKey(Map<String, RUMAggregateStats> pageGroupStatsMap) {

		Map<String, RUMAggregateStats> finalPageGroupStatsMap = Collections
				.synchronizedMap(new LinkedHashMap<String, RUMAggregateStats>());
		try {

			Iterator itr = pageGroupStatsMap.keySet().iterator();
			int updatingCountOfKeys = 0;
			while (itr.hasNext()) {
				String originalKey = (String) itr.next();

				if (updatingCountOfKeys < defaultMaxAllowedKeys) {
					finalPageGroupStatsMap.put(originalKey, pageGroupStatsMap.get(originalKey));
					updatingCountOfKeys++;

				} else {
					// Page-group overflow goes under "/Others", filled the same way as in the
					// region method.
					String key = "/Others";
					if (finalPageGroupStatsMap.containsKey(key)) {
						RUMAggregateStats rumAggrStats = finalPageGroupStatsMap.get(key);
						RUMAggregateStats rumAggrStats2 = pageGroupStatsMap.get(originalKey);
						RUMAggregateStats finalAggrStats = aggregateExtraKeys(rumAggrStats, rumAggrStats2);
						finalPageGroupStatsMap.put(key, finalAggrStats);
					} else {
						finalPageGroupStatsMap.put(key, pageGroupStatsMap.get(originalKey));
					}
				}

			}
			return finalPageGroupStatsMap;

		} catch (Exception e) {
			logger.error("Exception occured while limiting Page Group Descriptors ", e);
		}

		// Reached only after an exception, in which case the sorted input is returned without any
		// cap.
		return pageGroupStatsMap;
	}

	public String getServiceName() {
		return serviceName;
	}

	void setMaxSlowDDLimit(int maxSlowDDLimit) {
		this.maxSlowDDLimit = maxSlowDDLimit;
	}

	void setMaxErrorDDLimit(int maxErrorDDLimit) {
		this.maxErrorDDLimit = maxErrorDDLimit;
	}

	void setMaxHealthyDDLimit(int maxHealthyDDLimit) {
		this.maxHealthyDDLimit = maxHealthyDDLimit;
	}

	long getMaxWaitTime() {
		return maxWaitTime;
	}

	void setMaxWaitTime(long maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}

	static void setMaxDDLimit(int maxLimit) {
		defaultMaxDDLimit = maxLimit;
	}

	static int getMaxDDLimit() {
		return defaultMaxDDLimit;
	}

	/**
	 * Changes the cap for every instance, starting with the next handOverCompleteHashMap call.
	 */
	static void setMaxAllowedKeys(int maxKeys) {
		defaultMaxAllowedKeys = maxKeys;
	}

	static void setMaxWaitDefaultTime(long maxTime) {
		defaultMaxWaitTime = maxTime;
	}

	static long getMaxWaitDefaultTime() {
		return defaultMaxWaitTime;
	}

	long getLastDataCollectedByAgent() {
		return lastDataCollectedByAgent;
	}

	public long getLastDiscardedStatsObjectTime() {
		return lastDiscardedStatsObjectTime;
	}

	/**
	 * Returns the live list, which sendDDToAgent and dropAndReset replace rather than clear.
	 */
	public List<RUMBeacon> getDiagnosisNormalDataList() {
		return diagnosisNormalDataList;
	}

	public List<RUMBeacon> getDiagnosisSlowDataList() {
		return diagnosisSlowDataList;
	}

	public List<RUMBeacon> getDiagnosisErrorDataList() {
		return diagnosisErrorDataList;
	}

	/**
	 * This method will update the all the old DDs (which are getting pageRequestGroupId from incoming RUMBeacon list) ,
	 * to have the same error pagerequestGroupId
	 */
	private void updateOldDetailDiagnostics() {

		// JS errors are taken in list order, and each is matched when a beacon's getRgd() equals
		// the error's getRpgd(). The first slow match is marked and the method returns, so at most
		// one beacon is marked per call. The healthy list is searched only when no JS error
		// matches any slow beacon. For example, if error A matches only a healthy beacon and B
		// matches a slow one, only the slow match is marked.
		boolean DDUpdated = false;

		/*****************************************************
		 * * checking if slow list has any same entry for JS error * *
		 ****************************************************/
		for (int j = 0; j < diagnosisJSErrorDataList.size(); j++) {
			int diagnosisSlowDataListSize = diagnosisSlowDataList.size();
			RUMBeacon errorRumBeacon = diagnosisJSErrorDataList.get(j);
			String errorBeaconRpgd = errorRumBeacon.getRpgd();
			for (int i = 0; i < diagnosisSlowDataListSize; i++) {
				RUMBeacon tempRumBeacon = diagnosisSlowDataList.get(i);
				String oldBeaconRgd = tempRumBeacon.getRgd();

				// Compares the diagnosis beacon's getRgd() against the JS-error beacon's
				// getRpgd(). A slow beacon without rgd matches no error.
				if (oldBeaconRgd != null && oldBeaconRgd.equals(errorBeaconRpgd)) {
					// The error count is set to 1, not incremented, and the error's message is
					// copied onto the beacon.
					tempRumBeacon.setErrorPageViews(1);
					tempRumBeacon.setErr(errorRumBeacon.getErrmsg());
					DDUpdated = true;
					diagnosisSlowDataList.set(i, tempRumBeacon);
					break;
				}
			}
			if (DDUpdated) {
				return;
			}
		}

		/*****************************************************
		 * * checking if healty list has any same entry for JS error * *
		 ****************************************************/
		for (int j = 0; j < diagnosisJSErrorDataList.size(); j++) {
			int diagnosisNormalDataListSize = diagnosisNormalDataList.size();
			RUMBeacon errorRumBeacon = diagnosisJSErrorDataList.get(j);
			String errorBeaconRpgd = errorRumBeacon.getRpgd();
			for (int i = 0; i < diagnosisNormalDataListSize; i++) {
				RUMBeacon tempRumBeacon = diagnosisNormalDataList.get(i);
				String oldBeaconRgd = tempRumBeacon.getRgd();
				// A healthy beacon without rgd matches no error, as in the slow-list search.
				if (oldBeaconRgd != null && oldBeaconRgd.equals(errorBeaconRpgd)) {
					// The beacon is changed in place, so no write-back to the list is needed.
					tempRumBeacon.setErrorPageViews(1);
					tempRumBeacon.setErr(errorRumBeacon.getErrmsg());
					DDUpdated = true;
					break;
				}
			}
			if (DDUpdated) {
				return;
			}
		}
	}

}
