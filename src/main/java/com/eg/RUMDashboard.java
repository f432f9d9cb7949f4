/*
 * Serves dashboard data for the beacon collector as JSON, and stores a chosen list of default
 * table columns in a properties file. A GET with no q parameter builds summary cards (mapped
 * sites, queue and thread-pool use, blocked IPs, receiver failures) and a per-site table. The card
 * and table values come from static counters in RumPropsManager, RumDataReceiver, RumMeasureData
 * and Utility, and from each site's ServiceStatistics. A POST reads a JSON body, takes its
 * defaultHeaders array and saves it to Dashboard.properties, and later GETs send that list back as
 * defaultHeaders. The shared configuration object is loaded in init, before either request type
 * reads or writes it.
 */
package com.eg;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Servlet implementation class RUMDashboard
 */
public class RUMDashboard extends HttpServlet {

	/**
	 * Fifteen minutes in milliseconds (15 * 60 * 1000 = 900,000). A site whose last agent poll is
	 * older than this is shown as In-active.
	 */
	private static final long default_inactiveTime = 15 * 60 * 1000;
	/**
	 * DecimalFormat is not thread-safe and requests run on many threads, so each thread gets its
	 * own instance. Locale.US fixes the decimal separator as '.', so the formatted text can be
	 * parsed back with Double.valueOf.
	 */
	private static final ThreadLocal<DecimalFormat> formatter = ThreadLocal
			.withInitial(() -> new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)));
	/**
	 * Shared by all requests. It is set in init, and replaced by createDefaultHeaderProps whenever
	 * the file already exists, including on each POST. Both generateDefaultCollumnsArray and
	 * updateDefaultHeaderColumns read it.
	 */
	private static PropertiesConfiguration defaultHeaderColumnProp = null;
	private static final ObjectMapper objMapper = new ObjectMapper();
	private static JsonFactory jsonFactory = new JsonFactory();
	/**
	 * The collector path is joined directly to "lib" with no separator added, so that path must
	 * already end with a separator for the file to land inside lib.
	 */
	private static final String defaultHeaderColumnsProp = RumPropsManager.getRumCollectorPath().concat("lib")
			.concat(File.separator).concat("Dashboard.properties");

	/**
	 * Runs once before any request, so the header configuration is in place before doGet or doPost
	 * read it.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		try {
			super.init(config);
			// Failures here are only printed, so the servlet still starts. In that case the header
			// configuration may be null or empty.
			// If the file exists, this loads it. If not, it creates an empty file, loaded below.
			createDefaultHeaderProps();
			defaultHeaderColumnProp = new PropertiesConfiguration(defaultHeaderColumnsProp);
		} catch (Exception e) {
			System.out.println("Exception while initializing the servlet ".concat(e.toString()));
		}
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The writer is taken before the try block so that the finally block can close it on every
		// path, including after an exception.
		PrintWriter out = response.getWriter();
		try {
			JSONObject jsonObject = new JSONObject();
			String parameter = request.getParameter("q");

			// Only an exact, case-insensitive match on one of the two names picks a branch. Any
			// other non-empty q leaves the empty object in place, so the response is {}.
			if (parameter != null && parameter.length() > 0) {
				if (parameter.equalsIgnoreCase("CollectorLevelStats")) {

					jsonObject = getOverallDetails();

				} else if (parameter.equalsIgnoreCase("AllSiteDetails")) {
					jsonObject = getAllSiteDetails();
				}

			} else {
				// A missing or empty q gives the full dashboard: widget cards plus the per-site
				// table.
				jsonObject = getCompleteDetails();

			}
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");

			// JSONObject prints itself through its toString, which writes the JSON text.
			// Exceptions are only printed, so a failed request can send an empty body.
			out.print(jsonObject);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Here we are showing all the details on the dash board.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getCompleteDetails() {
		// The result has two keys: widgetData, an array of cards, and tableData, the site table.
		// Any exception is logged and the partly built object is returned. For example, if the
		// table step fails, the response still carries widgetData but has no tableData.
		JSONObject jsonObject = new JSONObject();
		try {

			JSONArray jsonArray = new JSONArray();
			JSONObject cardsJSONObject = new JSONObject();
			cardsJSONObject.put("type", "CARD");
			cardsJSONObject.put("header", "Number of Sites Mapped");
			cardsJSONObject.put("iconValue", String.valueOf(RumPropsManager.getMappedSitesCount()));
			cardsJSONObject.put("iconColor", "primary.main");
			jsonArray.add(cardsJSONObject);
			BeaconProcessorExecutorPool executorPool = BeaconProcessorExecutorPool.getExecutor();
			// These four values are read one at a time from a live pool, so they are a snapshot
			// that can drift slightly between reads.
			int queueSize = executorPool.getQueue().size();
			int capacity = RumPropsManager.getThreadQueueCapacity();
			int maximumPoolSize = executorPool.getMaximumPoolSize();
			int threadsActiveCount = executorPool.getActiveCount();
			double queueUsedPercent = 0, threadPoolusedPercent = 0;
			// The guards leave the percentages at 0 when nothing is queued or active. Example: 25
			// queued of capacity 200 gives (100.0 * 25) / 200 = 12.5, shown as "12.5%". Zero gives
			// "0.0%".
			if (queueSize > 0) {
				queueUsedPercent = (100.0 * queueSize) / capacity;
			}
			if (threadsActiveCount > 0) {
				threadPoolusedPercent = (100.0 * threadsActiveCount) / maximumPoolSize;
			}

			cardsJSONObject = new JSONObject();
			cardsJSONObject.put("type", "CARD");
			cardsJSONObject.put("header", "Queue Utilization");
			// The percentage is not rounded, so a value such as 1 of 3 shows every digit
			// String.valueOf gives for the double.
			cardsJSONObject.put("iconValue", String.valueOf(queueUsedPercent) + "%");
			cardsJSONObject.put("iconColor", "#009988");
			JSONArray columnsJSONArray = new JSONArray();
			JSONObject columnsChildJSONObject = new JSONObject();
			columnsChildJSONObject.put("key", "max");
			columnsChildJSONObject.put("value", String.valueOf(capacity));
			columnsJSONArray.add(columnsChildJSONObject);

			columnsChildJSONObject = new JSONObject();
			columnsChildJSONObject.put("key", "used");
			columnsChildJSONObject.put("value", String.valueOf(queueSize));
			columnsJSONArray.add(columnsChildJSONObject);
			cardsJSONObject.put("columns", columnsJSONArray);
			jsonArray.add(cardsJSONObject);

			cardsJSONObject = new JSONObject();
			cardsJSONObject.put("type", "CARD");
			cardsJSONObject.put("header", "ThreadPool Utilization");
			cardsJSONObject.put("iconValue", String.valueOf(threadPoolusedPercent) + "%");
			cardsJSONObject.put("iconColor", "success.dark");
			columnsJSONArray = new JSONArray();
			columnsChildJSONObject = new JSONObject();
			columnsChildJSONObject.put("key", "max");
			columnsChildJSONObject.put("value", String.valueOf(maximumPoolSize));
			columnsJSONArray.add(columnsChildJSONObject);

			columnsChildJSONObject = new JSONObject();
			columnsChildJSONObject.put("key", "used");
			columnsChildJSONObject.put("value", String.valueOf(threadsActiveCount));
			columnsJSONArray.add(columnsChildJSONObject);

			cardsJSONObject.put("columns", columnsJSONArray);
			jsonArray.add(cardsJSONObject);

			// This card's popup carries a small table: the headers IP and Count, then one [ip,
			// count] row per entry in the blocked-IP map.
			Utility utilityInstance = Utility.getUtilityInstance();
			cardsJSONObject = new JSONObject();
			cardsJSONObject.put("type", "CARD");
			cardsJSONObject.put("header", "Blocked IP wise beacons");
			cardsJSONObject.put("iconValue", String.valueOf(utilityInstance.getBlockedIPCount()));
			cardsJSONObject.put("iconColor", "success.dark");
			columnsChildJSONObject = new JSONObject();
			
			columnsChildJSONObject.put("header", "Blocked IP wise beacon");
			JSONObject blockedIPColumnJSONObject = new JSONObject();
			JSONArray  blockedIPColumnJSONArray = new JSONArray();
			blockedIPColumnJSONArray.add("IP");
			blockedIPColumnJSONArray.add("Count");
			blockedIPColumnJSONObject.put("columnHeaders",blockedIPColumnJSONArray);
			
			blockedIPColumnJSONArray = new JSONArray();
			ConcurrentHashMap blockedIPCountMap = utilityInstance.getBlockedIPcountMap();
			Iterator iterator = blockedIPCountMap.entrySet().iterator();
			while (iterator.hasNext()) {
				// Each row is a two-element array. The count is looked up again with get on the
				// concurrent map rather than taken from the entry.
				JSONArray blockedIPDetails = new JSONArray();
				Map.Entry element = (Map.Entry) iterator.next();
				blockedIPDetails.add(element.getKey());
				blockedIPDetails.add(blockedIPCountMap.get(element.getKey()));
				blockedIPColumnJSONArray.add(blockedIPDetails);
				
			}
			blockedIPColumnJSONObject.put("rows",blockedIPColumnJSONArray);
			
			columnsChildJSONObject.put("tableData",blockedIPColumnJSONObject);
			cardsJSONObject.put("popup",columnsChildJSONObject);
			jsonArray.add(cardsJSONObject);

			// This card has no iconValue or iconColor, only two key/value columns for the
			// receiver's general-failure and invalid-beacon counters.
			cardsJSONObject = new JSONObject();
			cardsJSONObject.put("type", "CARD");
			cardsJSONObject.put("header", "RDR Failures");
			columnsJSONArray = new JSONArray();

			columnsChildJSONObject = new JSONObject();
			columnsChildJSONObject.put("key", "General Failures");
			columnsChildJSONObject.put("value", String.valueOf(RumDataReceiver.getRdrGeneralFailedBeacons()));
			columnsJSONArray.add(columnsChildJSONObject);

			columnsChildJSONObject = new JSONObject();
			columnsChildJSONObject.put("key", "Invalid Beacon");
			columnsChildJSONObject.put("value", String.valueOf(RumDataReceiver.getInvalidBeaconCount()));
			columnsJSONArray.add(columnsChildJSONObject);

			cardsJSONObject.put("columns", columnsJSONArray);
			jsonArray.add(cardsJSONObject);

			jsonObject.put("widgetData", jsonArray);
			// Site names are copied from the raw-beacon map's keys into a list. The table
			// therefore has one row per site that has received raw beacons, in that map's
			// iteration order.
			Iterator itr = RumDataReceiver.rawBeaconReceived.keySet().iterator();
			ArrayList serviceNameList = new ArrayList<>();
			while (itr.hasNext()) {
				serviceNameList.add(itr.next());
			}

			JSONObject tableDataJSONObject = new JSONObject();
			JSONArray columnSuperHeaderJSONArray = new JSONArray();
			// The colspans add up to 6+3+4+4+3+3+5+3 = 31, matching the 31 column headers below
			// and the 31 cells each row adds. Adding or moving a column means changing all three
			// together.
			Map columnSuperHeader = new HashMap<>();
			columnSuperHeader.put("name", "");
			columnSuperHeader.put("colspan", 6);
			columnSuperHeaderJSONArray.add(columnSuperHeader);

			columnSuperHeader = new HashMap<>();
			columnSuperHeader.put("name", "Beacon Processor");
			columnSuperHeader.put("colspan", 3);
			columnSuperHeaderJSONArray.add(columnSuperHeader);

			columnSuperHeader = new HashMap<>();
			columnSuperHeader.put("name", "Proccessed Beacon Summmary");
			columnSuperHeader.put("colspan", 4);
			columnSuperHeaderJSONArray.add(columnSuperHeader);

			columnSuperHeader = new HashMap<>();
			columnSuperHeader.put("name", "Page Groups");
			columnSuperHeader.put("colspan", 4);
			columnSuperHeaderJSONArray.add(columnSuperHeader);

			columnSuperHeader = new HashMap<>();
			columnSuperHeader.put("name", "Devices");
			columnSuperHeader.put("colspan", 3);
			columnSuperHeaderJSONArray.add(columnSuperHeader);

			columnSuperHeader = new HashMap<>();
			columnSuperHeader.put("name", "Proccessed DD Summary");
			columnSuperHeader.put("colspan", 3);
			columnSuperHeaderJSONArray.add(columnSuperHeader);

			columnSuperHeader = new HashMap<>();
			columnSuperHeader.put("name", "Agent Metric");
			columnSuperHeader.put("colspan", 5);
			columnSuperHeaderJSONArray.add(columnSuperHeader);

			columnSuperHeader = new HashMap<>();
			columnSuperHeader.put("name", "Unique data");
			columnSuperHeader.put("colspan", 3);
			columnSuperHeaderJSONArray.add(columnSuperHeader);

			// These header names are positional. The loop below must add its cells in this same
			// order, and the repeated Normal/Slow/Error names are told apart only by their super
			// header.
			ArrayList columnHeadersArray = new ArrayList<>();
			columnHeadersArray.add("Site Name");
			columnHeadersArray.add("Raw Beacons Received");
			columnHeadersArray.add("Raw Beacons Failures");
			columnHeadersArray.add("Blocked Site");
			columnHeadersArray.add("Invalid MSMT Beacons ");
			columnHeadersArray.add("Count of filtered URLs");
			columnHeadersArray.add("Beacon Processor(Success)");
			columnHeadersArray.add("Beacon Processor(Failure)");
			columnHeadersArray.add("Discarding of stats Object");
			columnHeadersArray.add("Total");
			columnHeadersArray.add("Normal");
			columnHeadersArray.add("Slow");
			columnHeadersArray.add("Error");
			columnHeadersArray.add("Ajax");
			columnHeadersArray.add("Page");
			columnHeadersArray.add("IFrame");
			columnHeadersArray.add("Virtual Page");
			columnHeadersArray.add("Desktop");
			columnHeadersArray.add("Tablets");
			columnHeadersArray.add("Mobile Phone");
			columnHeadersArray.add("Normal");
			columnHeadersArray.add("Slow");
			columnHeadersArray.add("Error");
			columnHeadersArray.add("Poll Status");
			columnHeadersArray.add("Agent Metric Poll Avg duration");
			columnHeadersArray.add("Last agent poll");
			columnHeadersArray.add("Data Transfer time");
			columnHeadersArray.add("Data size in bytes");
			columnHeadersArray.add("Count of Unique IP");
			columnHeadersArray.add("Count of Unique URL");
			columnHeadersArray.add("Count of Unique Browser");

			// Every branch inside adds exactly one cell per column, with a "0" or "-" placeholder
			// when data is missing, so each row stays 31 cells long.
			JSONArray rowsJSONArray = new JSONArray();
			for (int i = 0; i < serviceNameList.size(); i++) {
				String serviceName = (String) serviceNameList.get(i);

				ArrayList dashboardDetails = new ArrayList<>();
				// The site's component name is shown when one is set. Otherwise the raw service
				// name is used.
				ServiceConfig serviceConfig = RumPropsManager.getServiceConfig(serviceName);
				String componentName = serviceConfig.getComponentName();
				if (componentName != null) {
					dashboardDetails.add(componentName);
				} else {
					dashboardDetails.add(serviceName);
				}
				ServiceStatistics serviceStatistics = ServiceManager.getManager().getServiceStatistics(serviceName);
				TaskCounter taskCounter = serviceStatistics.getCounterObject();
				// String.valueOf on a LongAdder uses its toString, which returns the current sum.
				LongAdder totalTasks = taskCounter.getTotalTasks();
				LongAdder errorTasks = taskCounter.getErrorTasks();
				dashboardDetails.add(String.valueOf(totalTasks));
				dashboardDetails.add(String.valueOf(errorTasks));
				// A site is marked Yes only when its service name appears exactly in the
				// blocked-site list.
				ArrayList blockSiteList = RumPropsManager.getBlockedSiteList();
				if (blockSiteList.contains(serviceName)) {
					dashboardDetails.add("Yes");
				} else {
					dashboardDetails.add("No");
				}

				if (RumDataReceiver.invalidMSMTBeaconMap.containsKey(serviceName)) {
					dashboardDetails.add(String.valueOf(RumDataReceiver.invalidMSMTBeaconMap.get(serviceName)));
				} else {
					dashboardDetails.add("0");
				}

				if (RumDataReceiver.filteredURLCountMap.containsKey(serviceName)) {
					dashboardDetails.add(String.valueOf(RumDataReceiver.filteredURLCountMap.get(serviceName)));

				} else {
					dashboardDetails.add("0");
				}

				// These two cells fill the Beacon Processor success and failure columns from the
				// counter's diff methods, separate from the raw totals in columns 2 and 3.
				dashboardDetails.add(String.valueOf(taskCounter.diffTotal()));
				dashboardDetails.add(String.valueOf(taskCounter.diffError()));

				long lastDiscardedStatObjectTime = serviceStatistics.getLastDiscardedStatsObjectTime();
				if (lastDiscardedStatObjectTime > 0) {
					// A new SimpleDateFormat is made here because that class is not thread-safe.
					// The output uses the JVM's default locale and time zone. A time of 0 or less
					// is shown as "-".
					DateFormat lastDiscardedStatObjectDateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss -z");
					dashboardDetails.add(lastDiscardedStatObjectDateFormat.format(lastDiscardedStatObjectTime));
				} else {
					dashboardDetails.add("-");
				}

				// The website-level aggregate is keyed by the service name itself. When it is
				// absent, the four summary columns get "-", not "0".
				Map webSiteHashMap = serviceStatistics.getWebSiteStatsMap();

				if (webSiteHashMap.containsKey(serviceName)) {
					RUMAggregateStats rumAggr = (RUMAggregateStats) webSiteHashMap.get(serviceName);
					dashboardDetails.add(String.valueOf(rumAggr.getPageViews()));
					dashboardDetails.add(String.valueOf(rumAggr.getNormalPageViews()));
					dashboardDetails.add(String.valueOf(rumAggr.getSlowPageViews()));
					dashboardDetails.add(String.valueOf(rumAggr.getErrorPageViews()));

				} else {
					dashboardDetails.add("-");
					dashboardDetails.add("-");
					dashboardDetails.add("-");
					dashboardDetails.add("-");
				}

				// Get page type stats map
				Map pageTypeMap = serviceStatistics.getPageTypesStatsMap();
				// Page-type and device counts are looked up by these exact key strings. A missing
				// key gives "0", and a differently spelled key would never match.
				Set pageTypekeys = pageTypeMap.keySet();
				if (pageTypekeys.contains("Ajax")) {
					RUMAggregateStats rumAggrStats = (RUMAggregateStats) pageTypeMap.get("Ajax");
					dashboardDetails.add(String.valueOf(rumAggrStats.getPageViews()));
				} else {

					dashboardDetails.add("0");
				}

				if (pageTypekeys.contains("Page")) {
					RUMAggregateStats rumAggrStats = (RUMAggregateStats) pageTypeMap.get("Page");
					dashboardDetails.add(String.valueOf(rumAggrStats.getPageViews()));

				} else {
					dashboardDetails.add("0");
				}

				if (pageTypekeys.contains("IFrame")) {
					RUMAggregateStats rumAggrStats = (RUMAggregateStats) pageTypeMap.get("IFrame");
					dashboardDetails.add(String.valueOf(rumAggrStats.getPageViews()));
				} else {
					dashboardDetails.add("0");
				}

				if (pageTypekeys.contains("Virtual Page")) {
					RUMAggregateStats rumAggrStats = (RUMAggregateStats) pageTypeMap.get("Virtual Page");
					dashboardDetails.add(String.valueOf(rumAggrStats.getPageViews()));
				} else {
					dashboardDetails.add("0");
				}

				// Get the devices map
				Map deviceStatsMap = serviceStatistics.getDeviceStatsMap();
				Set deviceTypeKeys = deviceStatsMap.keySet();
				if (deviceTypeKeys.contains("Desktop")) {
					RUMAggregateStats rumAggrStats = (RUMAggregateStats) deviceStatsMap.get("Desktop");
					dashboardDetails.add(String.valueOf(rumAggrStats.getPageViews()));
				} else {
					dashboardDetails.add("0");
				}

				if (deviceTypeKeys.contains("Tablets")) {
					RUMAggregateStats rumAggrStats = (RUMAggregateStats) deviceStatsMap.get("Tablets");
					dashboardDetails.add(String.valueOf(rumAggrStats.getPageViews()));
				} else {
					dashboardDetails.add("0");
				}

				if (deviceTypeKeys.contains("Mobile Phone")) {
					RUMAggregateStats rumAggrStats = (RUMAggregateStats) deviceStatsMap.get("Mobile Phone");
					dashboardDetails.add(String.valueOf(rumAggrStats.getPageViews()));
				} else {
					dashboardDetails.add("0");
				}

				// processed dd summary

				dashboardDetails.add(String.valueOf(serviceStatistics.getDiagnosisNormalDataList().size()));
				// These three cells are list sizes for normal, slow and error diagnosis data, not
				// page-view counts.
				dashboardDetails.add(String.valueOf(serviceStatistics.getDiagnosisSlowDataList().size()));
				dashboardDetails.add(String.valueOf(serviceStatistics.getDiagnosisErrorDataList().size()));

				// Agent Report
				long currentTime = System.currentTimeMillis();
				long lastAgentPollTime = serviceStatistics.getLastDataCollectedByAgent();
				// Example: a poll 20 minutes ago is 1,200,000 ms old, more than 900,000, so
				// In-active. A site that was never polled (time 0) also shows In-active, because
				// the difference is the whole current epoch time.
				if ((currentTime - lastAgentPollTime) > default_inactiveTime) {
					dashboardDetails.add("In-active");
				} else {
					dashboardDetails.add("Active");
				}

				double averageAgentPollDuration = RumMeasureData.averagePollTime(serviceName);
				// Milliseconds become minutes. For example, 100,000 ms / 60,000 is 1.6666…, which
				// "#.##" formats as "1.67" and parses back to 1.67.
				double unroundedAgentPollDurationInMin = averageAgentPollDuration / 60000;
				double averageAgentPollDurationInMin = Double.valueOf(formatter.get().format(unroundedAgentPollDurationInMin));
				// A zero average (no polls recorded) shows "-", not "0.0 mins".
				if (averageAgentPollDuration > 0) {
					dashboardDetails.add(String.valueOf(averageAgentPollDurationInMin).concat(" mins"));
				} else {
					dashboardDetails.add("-");
				}

				// last agent poll
				if (lastAgentPollTime > 0) {
					// This uses the same pattern and per-call formatter as the discarded-stats
					// column, for the same thread-safety reason.
					Date lastDataCollectedByAgent = new Date(lastAgentPollTime);
					DateFormat agentPollDateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss -z");
					dashboardDetails.add(agentPollDateFormat.format(lastDataCollectedByAgent));
				} else {
					dashboardDetails.add("-");

				}
				// RTE
				if (RumMeasureData.lastDataTransferTime.containsKey(serviceName)) {

					// The last transfer time is shown as the raw stored value, with no unit or
					// formatting.
					dashboardDetails.add(String.valueOf(RumMeasureData.lastDataTransferTime.get(serviceName)));

				} else {
					dashboardDetails.add("-");

				}
				// The data-size cell is always filled, with no placeholder case.
				dashboardDetails.add(String.valueOf(RumMeasureData.dataSize(serviceName)));
				// Unique
				Map browserStatsMap = serviceStatistics.getBrowserStatsMap();
				Set browserKeys = browserStatsMap.keySet();
				Map groupUrlStatsMap = serviceStatistics.getPageGroupStatsMap();
				Set pageGroupUrlKeys = groupUrlStatsMap.keySet();

				// The unique-IP count comes from the same website aggregate used for the summary
				// columns, and is "0" when that aggregate is absent. The unique-URL and
				// unique-browser columns are the key counts of the page-group and browser maps.
				if (webSiteHashMap.containsKey(serviceName)) {
					RUMAggregateStats rumStats = (RUMAggregateStats) webSiteHashMap.get(serviceName);
					dashboardDetails.add(rumStats.getUniqueIPCount());

				} else {
					dashboardDetails.add("0");
				}

				dashboardDetails.add(String.valueOf(pageGroupUrlKeys.size()));
				dashboardDetails.add(String.valueOf(browserKeys.size()));

				rowsJSONArray.add(dashboardDetails);

			}
			RumDataReceiver.logger.warn("rowsJsonArray {}", rowsJSONArray);
			tableDataJSONObject.put("columnSuperHeader", columnSuperHeaderJSONArray);
			tableDataJSONObject.put("columnHeaders", columnHeadersArray);
			// This lets the client know which columns to show by default. If the stored list has a
			// non-numeric entry, parsing throws here and the catch below drops tableData from the
			// response.
			JSONArray defaultHeaders = generateDefaultCollumnsArray();
			tableDataJSONObject.put("defaultHeaders", defaultHeaders);
			tableDataJSONObject.put("rows", rowsJSONArray);
			RumDataReceiver.logger.warn("tableDataJSONObject {}", tableDataJSONObject);
			jsonObject.put("tableData", tableDataJSONObject);

		} catch (Exception ee) {
			RumDataReceiver.logger.error("Error in RUMDashBoad {}", ee);
		}
		return jsonObject;

	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		updateDefaultHeaderColumns(Utility.getUtilityInstance().getBody(request));

	}

	/**
	 * Returns the stored default column positions as integers, or a fixed list of seven positions
	 * when the property is absent.
	 */
	private JSONArray generateDefaultCollumnsArray() {
		// getList returns the null default only when the key is missing. A comma-separated value
		// in the file comes back as a list of strings.
		List defaultHeaderColumnInfo = defaultHeaderColumnProp.getList("defaultHeadersColumns", null);
		JSONArray defaultHeaderColumnsValues = new JSONArray();
		if (defaultHeaderColumnInfo != null) {
			RumDataReceiver.logger.warn("defaultHeaderColumnInfo :" + defaultHeaderColumnInfo);
			for (int i = 0; i < defaultHeaderColumnInfo.size(); i++) {
				// The cast to String holds because updateDefaultHeaderColumns converts every value
				// to a string before saving it.
				defaultHeaderColumnsValues.add(Integer.parseInt((String) defaultHeaderColumnInfo.get(i)));
			}
			return defaultHeaderColumnsValues;
		} else {
			// return default columns.
			defaultHeaderColumnsValues.add(0);
			// These are the built-in positions used until a POST stores a list.
			defaultHeaderColumnsValues.add(1);
			defaultHeaderColumnsValues.add(8);
			defaultHeaderColumnsValues.add(9);
			defaultHeaderColumnsValues.add(10);
			defaultHeaderColumnsValues.add(13);
			defaultHeaderColumnsValues.add(14);
			return defaultHeaderColumnsValues;
		}
	}

	private JSONObject getOverallDetails() {
		return new JSONObject();
	}

	private JSONObject getAllSiteDetails() {
		return new JSONObject();
	}

	/**
	 * If the file exists, this reloads the shared configuration from disk. If not, it only creates
	 * an empty file and leaves the current configuration object as it is. Errors are printed and
	 * swallowed.
	 */
	private void createDefaultHeaderProps() {
		try {
			File file = new File(defaultHeaderColumnsProp);
			if (file.exists()) {
				defaultHeaderColumnProp = new PropertiesConfiguration(defaultHeaderColumnsProp);
			} else {
				// createNewFile returns false when the file appeared in the meantime. Nothing is
				// printed then, and nothing is loaded.
				if (file.createNewFile()) {
					System.out.println("Dashboard.properties file was created");
				}
			}

		} catch (Exception e) {
			System.out.println("[RumMetricHandler] Exception occured while getting data from rum.prop file: " + e);
		}
	}

	/**
	 * Expects a JSON body such as {"defaultHeaders":[0,1,5]}. Those values are stored as the
	 * strings "0","1","5" under defaultHeadersColumns and saved to Dashboard.properties.
	 */
	public void updateDefaultHeaderColumns(String defaultHeadersColumns) {
		JsonParser jsonParser = null;
		JsonNode jsonNode = null;
		// The configuration is reloaded first so that the save below starts from what is on disk.
		createDefaultHeaderProps();
		try {

			try {

				// A null or empty body leaves the parser null, so the tree-reading step below is
				// skipped.
				if (defaultHeadersColumns != null && defaultHeadersColumns.length() > 0) {
					jsonParser = jsonFactory.createParser(defaultHeadersColumns);
					jsonParser.setCodec(objMapper);
				} else {
					System.out.println("beacon params are null : " + defaultHeadersColumns);
				}

			} catch (Exception e) {
				System.out
						.println("Error while parsing the beacon params : " + defaultHeadersColumns + "\n" + e);
			}

			try {
				if (jsonParser != null) {
					jsonNode = jsonParser.readValueAsTree();
				} else {
					System.out.println("json parse is null : " + jsonParser);
				}
			} catch (Exception e) {
				System.out.println("Error while creating the jsonNode : " + defaultHeadersColumns + "\n" + e);
			}
			RumDataReceiver.logger.warn("JSONNode :" + jsonNode);

			ArrayList defaultHeaderColumnValues = new ArrayList<>();
			// A body without a defaultHeaders key leaves the list empty, and nothing is saved.
			if (jsonNode.has("defaultHeaders")) {
				JsonNode defaultHeadersColumnsValue = jsonNode.get("defaultHeaders");
				// Jackson turns JSON numbers into Integer values here, so the list holds numbers
				// until the loop below converts them.
				defaultHeaderColumnValues = objMapper.convertValue(defaultHeadersColumnsValue, ArrayList.class);
			}

			if (!defaultHeaderColumnValues.isEmpty()) {
				RumDataReceiver.logger.warn("defaultHeaderColumnValues :" + defaultHeaderColumnValues);
				// Each element is replaced with its string form, so that
				// generateDefaultCollumnsArray's cast to String and Integer.parseInt both work
				// when the list is read back.
				for (int i = 0; i < defaultHeaderColumnValues.size(); i++) {
					defaultHeaderColumnValues.set(i, String.valueOf(defaultHeaderColumnValues.get(i)));
				}
				// setProperty replaces the whole list, and save writes it back to the file the
				// configuration was loaded from. An empty array from the client leaves the stored
				// list unchanged.
				defaultHeaderColumnProp.setProperty("defaultHeadersColumns", defaultHeaderColumnValues);
				defaultHeaderColumnProp.save();
			}

		} catch (Exception e) {
			RumDataReceiver.logger.error("Exception occured while setting the data into rum.prop file: {}", e);
		}
	}
}
