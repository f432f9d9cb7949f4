/*
 * Turns one received beacon JSON node into a RUMBeacon, fills in derived fields, and feeds the
 * result into the statistics of the beacon's service. aggregate drives the whole path: it reads
 * the srn, ip and gatewayIp fields and looks up the ServiceStatistics. It then converts the node
 * with the shared ObjectMapper and parses timing measures from either the ajax measure string or
 * the param string. Next it sets page type, page group, time string and geo fields, then updates
 * the metric categories and the detail diagnostics lists. Shared state is the static ObjectMapper,
 * the static date formatter locked on itself, and the diagnostics lists locked on
 * serviceStatistics.syncDDObject.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Converts a received beacon into a RUMBeacon and updates the metrics and
 * detail diagnostics data of its service.
 */
public class BeaconAggregator{

	/**
	 * The raw beacon, set once by the constructor and read only by aggregate.
	 */
	private JsonNode jsonNode = null;
	private String beaconId = null;
	public static Logger logger = LogbackUtils.getLogger("beacon-receiver");
	
	/**
	 * Shared by all instances; in this class only the static getter and setter at the end read or
	 * write it.
	 */
	private static int beaconCounter = 0;
	private static final String dateFormat = "yyyy-MM-dd HH:mm:ss";
	/**
	 * One formatter shared by every instance; SimpleDateFormat keeps mutable state, so its use in
	 * setTimezoneStrToRUMBeacon is synchronized on it.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.US); 
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	static {
		// Set once in this static block, so a beacon carrying fields RUMBeacon does not declare
		// still converts instead of failing.
		objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public BeaconAggregator(JsonNode jsonNode) {
		this.jsonNode = jsonNode;
	}

	/**
	 * The steps depend on their order: measures are parsed before page type and group are set, and
	 * every enrichment runs before the stats and diagnostics updates, so those see the finished
	 * beacon. Exceptions that reach this method end the run and are counted as failures.
	 */
	public void aggregate(){
		/**
		 * Initializing the variables of the application name and IP address.
		 */
		ServiceStatistics serviceStatistics = null;
		String serviceName = null;
		try {

			String ip = null;
			String gatewayIp = null;
			// Each field is optional; a missing srn leaves serviceName null, and the lookup below
			// is then made with null.
			if(jsonNode.has("srn")){
				serviceName = jsonNode.get("srn").asText();
			}
			if(jsonNode.has("ip")){
				ip = jsonNode.get("ip").asText();
			}
			if(jsonNode.has("gatewayIp")){
				gatewayIp = jsonNode.get("gatewayIp").asText();
			}

			logger.trace("The IP address is {} and the gatewayIp is {}: ", ip,gatewayIp);
			/**
			 * Get the serviceStatistics Object for that serviceName from the ServiceManager class.
			 */
			serviceStatistics = ServiceManager.getManager().getServiceStatistics(serviceName);
			/*
			 * Logic to handle if the serviceStatistics is NULL
			 * */
			if(serviceStatistics == null) {
				// Returns before the task count is bumped and without recording a failure, so
				// unknown services leave no counts.
				logger.warn("{} - ServiceStatistics Object is NULL" , serviceName);
				return;
			} else {
				// Counted only once the service is known; the error count in the catch block pairs
				// with this count.
				serviceStatistics.getCounterObject().updateTaskCount();
			}

			logger.debug("The serviceStatistics Object has been assigned for ServiceName={}", serviceName);

			/**
			 * Converts the raw json node received to a data
			 * model RUMBeacon object and returns it.
			 */
			RUMBeacon rumBeacon = new RUMBeacon();
			// The passed-in empty beacon is replaced by the converted one; if conversion itself
			// throws, the empty beacon comes back instead.
			rumBeacon = convertJsonToObject(jsonNode,serviceName,rumBeacon);
			
			// Error beacons skip measure parsing entirely; ajax and fetch beacons carry
			// "name=value" pairs in am, all others "name:value" pairs in prm.
			if (rumBeacon != null && !(rumBeacon.isIserr())) {
				if(rumBeacon.isIsaj() || rumBeacon.isIsfetch()){
					String ajaxMeasures = rumBeacon.getAm();
					formatAjaxMeasureString(ajaxMeasures, rumBeacon, serviceName);
				} else {				
					formatParamString(rumBeacon.getPrm(), rumBeacon,serviceName);
				}
			}
			rumBeacon = setPageTypeToRUMBeacon(rumBeacon);
			rumBeacon = setPageGroupToRUMBeacon(rumBeacon,serviceName);
			rumBeacon = setTimezoneStrToRUMBeacon(rumBeacon,serviceName);
			// Called without a null check, so a null beacon ends here with an exception that the
			// method catches and logs.
			updateGeoDetailsToRUMBeacon(ip,gatewayIp,rumBeacon);
			
			updateMetricCounterForAllCategory(serviceStatistics, rumBeacon);
			updateDetailDiagnosticsData(serviceStatistics, rumBeacon);
			logger.trace("All metric stats have been updated for the beacon");
		
		} catch (Exception ie) {
			logger.error("The Error Encountered at run method of Task Thread ");
			logger.trace("The Error Encountered at run method of Task Thread {}", ie);

			if (serviceName != null) {
				// Per-service failure tally: the first failure stores 1, each later one adds 1; it
				// is only kept when serviceName was read.
				if (RumDataReceiver.rawBeaconFailureCountMap != null && RumDataReceiver.rawBeaconFailureCountMap.containsKey(serviceName)) {
					int count = (Integer) RumDataReceiver.rawBeaconFailureCountMap.get(serviceName);
					RumDataReceiver.rawBeaconFailureCountMap.put(serviceName, ++count);
				} else {
					RumDataReceiver.rawBeaconFailureCountMap.put(serviceName, 1);
				}
			}
			// Non-null here means the task count was already bumped, so the error count is raised
			// for the same beacon.
			if(serviceStatistics != null ) {
				serviceStatistics.getCounterObject().updateErrorTaskCount();
			}
		}
	}
	
	
	/**
	 * Convert the Json node to a model data object
	 * @param jsonNode
	 * @return
	 */
	private RUMBeacon convertJsonToObject(JsonNode jsonNode, String serviceName, RUMBeacon rumBeacon) {

		try {
			// Jackson maps the node's fields onto RUMBeacon; unknown fields are ignored because of
			// the static configuration.
			rumBeacon = objectMapper.convertValue(jsonNode, RUMBeacon.class);
			//Logic to handle the RD
			if ((rumBeacon.getRt() != null) && RumPropsManager.isIgnoreRDData(serviceName)) {
				// When RumPropsManager.isIgnoreRDData holds for the service, rt is replaced by the
				// tree read from an empty string, discarding the original rt content.
				rumBeacon.setRt(objectMapper.readTree(""));
			}
			
			/*
			Count an error page view when JS errors are present, unless error details are disabled.
			 */
			if(rumBeacon.getErr() != null && rumBeacon.getErr().length() > 1){
				// A single-character err does not count. With error details disabled, err is
				// cleared and errorPageViews stays unset, so the beacon is later treated like a
				// non-error page.
				if(RumPropsManager.getDisableErrorDetails())
					rumBeacon.setErr("");
				else 
					rumBeacon.setErrorPageViews(1);
			}
		} catch (Exception e) {
			// Any failure still returns whatever rumBeacon holds at that point, so aggregate goes
			// on with partial data.
			logger.error("Error in converting JsonNode to Object {}", e);
		}
		return rumBeacon;
	}
	
	
	
	/**
	 * Precedence is ajax or fetch first, then iframe, then virtual page, then plain page; error
	 * beacons get no page type.
	 */
	private RUMBeacon setPageTypeToRUMBeacon(RUMBeacon rumBeacon) {
		if (rumBeacon != null && !(rumBeacon.isIserr())) {
        	if (rumBeacon.isIsaj() || rumBeacon.isIsfetch()) {
        		rumBeacon.setPageType("Ajax");
			} else {
				if (rumBeacon.getIfr()) {
					rumBeacon.setPageType("IFrame");
				} else if (rumBeacon.isVpg()){
					rumBeacon.setPageType("Virtual Page");
				} else {
					rumBeacon.setPageType("Page");
				}
			}
        }
		return rumBeacon;
	}
	
	/**
	 * Formats the current time in the JVM zone, then convertTimeZone reparses it and reformats it
	 * in the service's zone. For example, 10:00:00 in a UTC JVM becomes 15:30:00 for a service set
	 * to UTC+05:30.
	 */
	private RUMBeacon setTimezoneStrToRUMBeacon(RUMBeacon rumBeacon, String serviceName) {
		if (rumBeacon != null) {
			String timeStr;

			Date date = new Date();
			
			String strDate;
			// Locked because df is static and SimpleDateFormat must not be used by two threads at
			// once.
			synchronized (df) {
				strDate = df.format(date);
			}

			ServiceConfig serviceConfig = null;

			String timeZone;
			try {
				serviceConfig = RumPropsManager.getServiceConfig(serviceName);
				timeZone = serviceConfig.getTimezone();
			} catch (Exception e) {
				logger.trace("error while setting timeZone, taking default value for timezone for the service {}",serviceName);
				timeZone = TimeZone.getDefault().getID();
			}
			
			// A null source zone makes convertTimeZone parse in the JVM default zone, the same
			// zone df formatted in.
			timeStr = convertTimeZone(strDate, dateFormat, null, timeZone);
			
			rumBeacon.setTimeStr(timeStr);
		}
		return rumBeacon;
	}

	/**
	 * The group comes from url, or, for ajax and fetch beacons with no url, from aju, which is
	 * also copied into url. Beacons with neither keep a null page group.
	 */
	private RUMBeacon setPageGroupToRUMBeacon(RUMBeacon rumBeacon, String serviceName) {
		if (rumBeacon != null && !(rumBeacon.isIserr())) {
			String url = rumBeacon.getUrl();
        	String url_level = null;
        	ServiceConfig serviceConfig = null;
        	if (url != null && url.length() > 0) {
        		try {
        			serviceConfig = RumPropsManager.getServiceConfig(serviceName);
        			url_level = serviceConfig.getUrl_level();
        		} catch (Exception e) {
        			logger.trace("Error while getting serviceName configs. Using default values for url_level");
        			// Without config the group is built from path levels 1 and 2.
        			url_level = "1,2";
        		}

        		String pageGroup = getGroupUrl(url, url_level);
        		rumBeacon.setPageGroup(pageGroup);

        	} else if (rumBeacon.isIsaj() || rumBeacon.isIsfetch()) {
        		String ajUrl = rumBeacon.getAju();
        		rumBeacon.setUrl(ajUrl);

        		try {
        			serviceConfig = RumPropsManager.getServiceConfig(serviceName);
        			url_level = serviceConfig.getUrl_level();
        		} catch (Exception e) {
        			logger.trace("Error while getting serviceName configs. Using default values for url_level");
        			url_level = "1,2";
        		}

        		String pageGroup = getGroupUrl(ajUrl, url_level);
        		rumBeacon.setPageGroup(pageGroup);
        	}
        }
		return rumBeacon;
	}
	

	private void updateGeoDetailsToRUMBeacon(String ip, String gatewayIp, RUMBeacon rumBeacon) {
		try {
			String serviceName = rumBeacon.getSrn();
			
			ArrayList<String> geoDetails = null;
			
			rumBeacon.setIp(ip);
			rumBeacon.setGatewayIp(gatewayIp);

			IPAddressRangeSet ipRangeSet = IPAddressRangeSet.getThreadInstance();

			try {
				// The file name is built from serviceName, so it is checked against the folder
				// before use; a failed check throws into the fallback below.
				String geoFolder = LogbackUtils.EG_LOG_HOME + File.separator + "WEB-INF" + File.separator + "lib";
				String geoFile = geoFolder + File.separator + serviceName + "-geolocation-local-map.xml";
				if (!isInsideFolder(geoFolder, geoFile)) {
					throw new IOException("Geo Location XML file is not in " + geoFolder);
				}
				// On any failure here, such as a missing file or a failed folder check, the catch
				// queries the same thread instance without refreshing it.
				ipRangeSet.refresh(geoFile);
				geoDetails = ipRangeSet.getGeoLocDetails(ip);
				logger.trace("GeoDetails from Geo Location XML:{} - {}", ip, geoDetails);
			} catch (Exception e) {
				logger.trace("Service Specific Geo Location XML file was not found, using default Geo Location XML");
				geoDetails = ipRangeSet.getGeoLocDetails(ip);
				logger.trace("GeoDetails from Geo Location XML:{} - {}", ip, geoDetails);
			}


	
			String country = "";
			String country_code = "";
			String region = "";
			String city = "";
			String latitude = "";
			String longitude = "";

			/*
			 *  Logic for fetching geographical details from database
			 */
			boolean isDefaultGeoDetail = true;
			if (geoDetails != null) {
				int geoDetailArrSize = geoDetails.size();
				// The last list entry is read as a boolean that defaults to true, and true marks a
				// default result; either a default result or no result triggers the database
				// lookup below.
				isDefaultGeoDetail = IPAddressRangeSet.getValidBoolean(
						((ArrayList) geoDetails).get(geoDetailArrSize - 1) + "", true);
			}

			ArrayList<String> geoDetailsDB = null;

			if (geoDetails == null || isDefaultGeoDetail) {
				GeoLocationDetails geoObj = GeoLocationDetails.getInstance();
				geoDetailsDB = geoObj.getGeoLocDetails(ip);
				logger.trace("GeoDetails after getting from GeoLite2-City.mmdb: {}", geoDetailsDB);
			}

			if (geoDetailsDB != null) {
				int geoDetailDBArrSize = geoDetailsDB.size();
				// The database result replaces the XML one only when it has at least six entries.
				if(geoDetailDBArrSize>=6){
					geoDetails = geoDetailsDB;
				}
			}

			logger.trace("GeoDetails result for the IP - {} = {}", ip, geoDetails);

			// Entries 0 to 5 are read in fixed order; a shorter or null list leaves the beacon's
			// geo fields untouched and only the empty values are logged.
			if (geoDetails != null && geoDetails.size() >= 6) {
				country = geoDetails.get(0);
				country_code = geoDetails.get(1);
				region = geoDetails.get(2);
				city = geoDetails.get(3);
				latitude = geoDetails.get(4);
				longitude = geoDetails.get(5);

				rumBeacon.setCountry(country);
				rumBeacon.setCountry_code(country_code);
				rumBeacon.setRegion(region);
				rumBeacon.setCity(city);
				rumBeacon.setLatitude(latitude);
				rumBeacon.setLongitude(longitude);

			}
			logger.trace("country {} , country_code {} , region {} , city {} , latitude {} , longitude {} ", new Object[]{country, country_code, region, city, latitude, longitude});

		} catch (Exception e) {
			// Errors are only logged; ip and gatewayIp, set first, stay on the beacon.
			logger.error("error occured in updateGeoLocation", e);
		}
	}
	

	/**
	 * Canonical paths resolve ".." and links before comparing. The trailing separator keeps
	 * "/x/lib" from matching "/x/libs/a.xml", so a serviceName such as "../a" cannot point the
	 * file outside the lib folder.
	 */
	private static boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * @param mesurl
	 * @param url_level
	 * @return
	 */
	private String getGroupUrl(String mesurl, String url_level) {
		String groupUrl = null;
		try {
			// Levels are sorted numerically so segments come out in path order; a non-integer
			// level throws and the method returns null.
			String[] segIndex = url_level.split(",");
			Arrays.sort(segIndex, Comparator.comparingInt(level -> Integer.parseInt(level.trim()))); // if the user enters the url level as 3,1,2

			URL url = new URL(mesurl);
			String path = url.getPath();

			String[] segments = path.split("/");

			int numOfSeg = segments.length;
			int numOfSegIndx = segIndex.length;
			StringBuilder strBuild = new StringBuilder("/");
			int lastSegIndx = 0;

			// appending proper url segments to the groupUrl
			for (int i = 0; i < numOfSegIndx; i++) {
				int nextIndex = Integer.parseInt(segIndex[i].trim());

				// Levels that are zero, negative or beyond the path are skipped; lastSegIndx keeps
				// the last one that was used.
				if ((nextIndex < numOfSeg) && nextIndex > 0) { // to check if the index given is less than the total
															   // segments

					lastSegIndx = nextIndex;
					strBuild.append(segments[nextIndex]);
					strBuild.append('/');
				}
			}

			// if none of the indexes specified by the user fits the segments of the
			// url, the last segment is taken by default
			if ((strBuild.length() == 1) && numOfSeg != 0) {
				lastSegIndx = numOfSeg - 1;
				strBuild.append(segments[numOfSeg - 1]);
				strBuild.append('/');
			}

			// if the last appended segment has a dot(".") in it, like .jsp/.html,
			// the trailing slash is dropped from the pageGroup
			if (lastSegIndx != 0 && segments[lastSegIndx].contains(".")) {
				groupUrl = strBuild.substring(0, strBuild.length() - 1);
				return groupUrl;
			} else {
				groupUrl = strBuild.toString();
				return groupUrl;
			}

		} catch (Exception ex) {
			// A malformed URL or level list returns null, and null becomes the page group.
			logger.error("Exception occured in parsing group URL : " + ex.getMessage());
			logger.trace(" Exception occured in parsing group URL : ", ex);
		}

		return groupUrl;
	}

	
	/**
	 * Parsing with a ParsePosition does not throw on bad text; parse returns null, formatting null
	 * then throws, and the method returns null.
	 */
	private String convertTimeZone(String date, String format,
			String sourceTimeZone, String destTimeZone) {
		String strDt = null;
		try {

			if (sourceTimeZone == null) {

				sourceTimeZone = TimeZone.getDefault().getID();// Present
																// machine time
																// zone
			}
			// Fresh formatters on each call, so unlike df they need no lock.
			SimpleDateFormat simpleSourceFormat = new SimpleDateFormat(format);
			simpleSourceFormat
					.setTimeZone(TimeZone.getTimeZone(sourceTimeZone));

			ParsePosition pos = new ParsePosition(0);
			Date newDate = simpleSourceFormat.parse(date, pos);
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			formatter.setTimeZone(TimeZone.getTimeZone(destTimeZone));
			strDt = formatter.format(newDate);
		} catch (Exception e) {

			logger.error("Exception occered while converting timezone : "+e.getMessage());
			logger.trace("Exception occered while converting timezone : ", e);
		}
		return strDt;
	}
	
	/*
	 * Update the RUM Beacon data to each ServiceStatistics.category.
	 */
	private void updateMetricCounterForAllCategory(ServiceStatistics serviceStatistics, RUMBeacon rumBeacon) {
		/**
		 * Call individual methods from ServiceStatistics for updating metrics for each type of
		 * metric categories
		 */
		serviceStatistics.updateBrowserStat(rumBeacon);
		// The calls run in sequence on the same beacon; an exception from any of them reaches
		// aggregate and skips the later categories and the diagnostics update.
		serviceStatistics.updateDeviceStat(rumBeacon);
		serviceStatistics.updatePageTypeStat(rumBeacon);
		serviceStatistics.updatePageGroupStat(rumBeacon);
		serviceStatistics.updateWebSiteStat(rumBeacon);
		serviceStatistics.updateCountryStat(rumBeacon);
		serviceStatistics.updateCityStat(rumBeacon);
		serviceStatistics.updateRegionStat(rumBeacon);
        logger.debug("Metrics for each category updated successfully");
	}

	private void formatAjaxMeasureString(String ajaxParams, RUMBeacon rumBeacon,  String serviceName) {

		// Comma-separated "name=value" tokens. Tokens without "=" and unknown names are ignored,
		// while a non-numeric value or a null string throws to aggregate.
		StringTokenizer stk = new StringTokenizer(ajaxParams, ",");
		while (stk.hasMoreElements()) {
			String param = (String) stk.nextElement();
			int idx = param.indexOf("=");

			if (idx < 0) {
				continue;
			}

			String paramName = param.substring(0, idx);
			String paramValue = param.substring(idx + 1);
			if (paramName.equals("plt")) {

				long pageLoadTime = Long.parseLong(paramValue);
				rumBeacon.setPageLoadTime(pageLoadTime);

				double slowCutOff;
				double toleratingCutOff;
				ServiceConfig serviceConfig = null;
				try {
					serviceConfig = RumPropsManager.getServiceConfig(serviceName);
					slowCutOff = serviceConfig.getSlowCutOff();
					toleratingCutOff = serviceConfig.getToleratingCutOff();
				} catch (Exception e) {
					logger.trace("Error in getting slowCutOff and ToleratingCutOff, hence using default values for both");
					slowCutOff = 4000;
					toleratingCutOff = 16000;
				}

				// With cut-offs of 4000 and 16000: 3000 counts as normal and satisfied, 10000 as
				// tolerating and slow, 20000 as frustrated and slow, and exactly 4000 as satisfied
				// only.
				if (pageLoadTime < slowCutOff) {
					rumBeacon.setNormalPageViews(1);
				}

				if ((pageLoadTime > slowCutOff) && (pageLoadTime <= toleratingCutOff)) {
					rumBeacon.setToleratingPageViews(1);
					rumBeacon.setSlowPageViews(1);
				}

				if (pageLoadTime > toleratingCutOff) {
					rumBeacon.setFrustratedPageViews(1);
					rumBeacon.setSlowPageViews(1);
				}

				// Equivalent to pageLoadTime <= slowCutOff, so satisfied covers every load that is
				// neither tolerating nor frustrated.
				if(!((pageLoadTime > slowCutOff) && (pageLoadTime <= toleratingCutOff))
						&& !(pageLoadTime > toleratingCutOff))
				{
					rumBeacon.setSatisfiedPageViews(1);
				}
			} else if (paramName.equals("dpt")) {
				long documentProcessingTime = Long.parseLong(paramValue);
				rumBeacon.setDocumentProcessingTime(documentProcessingTime);
			} else if (paramName.equals("ddt")) {
				long documentDownloadTime = Long.parseLong(paramValue);
				rumBeacon.setDocumentDownloadTime(documentDownloadTime);
			} else if (paramName.equals("fbt")) {
				long firstByteTime = Long.parseLong(paramValue);
				rumBeacon.setFirstbyteTime(firstByteTime);
			} else if (paramName.equals("bwait")) {
				long browserWaitTime = Long.parseLong(paramValue);
				rumBeacon.setBrowserWaitTime(browserWaitTime);
				// Only the presence of bwait enables correlation, which decides whether the
				// derivation after the loop runs.
				rumBeacon.setAjaxCorrelationEnabled(true);
			} else if (paramName.equals("rdir")) {
				long redirectionTime = Long.parseLong(paramValue);
				rumBeacon.setRedirectionTime(redirectionTime);
			} else if (paramName.equals("appc")) {
				long appCacheTime = Long.parseLong(paramValue);
				rumBeacon.setAppCacheTime(appCacheTime);
			} else if (paramName.equals("dlt")) {
				long dnsLookupTime = Long.parseLong(paramValue);
				rumBeacon.setDnsLookupTime(dnsLookupTime);
			} else if (paramName.equals("tct")) {
				long tcpConnectTime = Long.parseLong(paramValue);
				rumBeacon.setTcpConnectTime(tcpConnectTime);
			} else if (paramName.equals("ssl")) {
				long sslHandshakeTime = Long.parseLong(paramValue);
				rumBeacon.setSslHandshakeTime(sslHandshakeTime);
			} else if (paramName.equals("rat")) {
				long responseAvailableTime = Long.parseLong(paramValue);
				rumBeacon.setResponseAvailableTime(responseAvailableTime);
			} else if (paramName.equals("drt")) {
				long documentReadyTime = Long.parseLong(paramValue);
				rumBeacon.setDocumentReadyTime(documentReadyTime);
			} else if (paramName.equals("prt")) {
				long pageRenderTime = Long.parseLong(paramValue);
				rumBeacon.setPageRenderTime(pageRenderTime);


			} else if (paramName.equals("sct")) {
				long serverConnectionTime = Long.parseLong(paramValue); //sct: server connection time
				rumBeacon.setServerConnectionTime(serverConnectionTime);
			} else if (paramName.equals("fet")) {
				long frontEndTime = Long.parseLong(paramValue);
				rumBeacon.setFrontEndTime(frontEndTime);
			}
		}


		// Without a bwait measure, derive the times from the older measures, once all are read.
		if (!rumBeacon.isAjaxCorrelationEnabled()) {
			/*
			Put fbt to ResponseAvalableTime,
			Put ddt+dpt to DocumentReadyTime
			 */
			long firstByteTime = rumBeacon.getFirstbyteTime();

			// Runs after all tokens are read, so rat and drt from the string are overwritten. For
			// example, ddt 120 and dpt 300 give drt 420, and absent measures contribute whatever
			// the getters return.
			rumBeacon.setResponseAvailableTime(firstByteTime);

			long documentDownloadTime = rumBeacon.getDocumentDownloadTime();
			long documentProcessingTime = rumBeacon.getDocumentProcessingTime();
			rumBeacon.setDocumentReadyTime(documentDownloadTime + documentProcessingTime);
		}
	}
	
	private void formatParamString(String params, RUMBeacon rumBeacon, String serviceName) {

		// Comma-separated "name:value" tokens, with ult, pt, oed and ct accepted in addition. Here
		// bwait neither enables correlation nor triggers any derivation.
		StringTokenizer stk = new StringTokenizer(params, ",");

		while (stk.hasMoreElements()) {

			String param = (String) stk.nextElement();
			int idx = param.indexOf(":");

			if (idx < 0) {
				continue;
			}

			String paramName = param.substring(0, idx);
			String paramValue = param.substring(idx + 1);

			if (paramName.equals("plt")) {
				long pageLoadTime = Long.parseLong(paramValue);

				rumBeacon.setPageLoadTime(pageLoadTime);
				double slowCutOff = 4000;
				double toleratingCutOff = 16000;
				ServiceConfig serviceConfig = null;

				try {
					serviceConfig = RumPropsManager.getServiceConfig(serviceName);
					slowCutOff = serviceConfig.getSlowCutOff();
					toleratingCutOff = serviceConfig.getToleratingCutOff();
				} catch (Exception e) {
					logger.trace("Error in getting slowCutOff and ToleratingCutOff, hence using default values for both");
					slowCutOff = 4000;
					toleratingCutOff = 16000;
				}

				// Normal is withheld when convertJsonToObject set an error page view; satisfied
				// below has no such check.
				if(rumBeacon.getErrorPageViews() == 0 && pageLoadTime < slowCutOff){
					rumBeacon.setNormalPageViews(1);
				}

				if ((pageLoadTime > slowCutOff) && (pageLoadTime <= toleratingCutOff)) {
					rumBeacon.setToleratingPageViews(1);
					rumBeacon.setSlowPageViews(1);
				}

				if (pageLoadTime > toleratingCutOff) {
					rumBeacon.setFrustratedPageViews(1);
					rumBeacon.setSlowPageViews(1);
				}

				if((pageLoadTime > slowCutOff) && (pageLoadTime <= toleratingCutOff)
						|| (pageLoadTime > toleratingCutOff))
				{
					// Slow loads skip the satisfied count; as this is the branch's last step,
					// continue only moves on to the next token.
					continue;
				}
				else
				{
					rumBeacon.setSatisfiedPageViews(1);
				}

			} else if (paramName.equals("fbt")) {
				long firstByteTime = Long.parseLong(paramValue);
				rumBeacon.setFirstbyteTime(firstByteTime);

			} else if (paramName.equals("sct")) {
				long serverConnectionTime = Long.parseLong(paramValue); //sct: server connection time
				rumBeacon.setServerConnectionTime(serverConnectionTime);

			} else if (paramName.equals("rat")) {
				long responseAvailableTime = Long.parseLong(paramValue);
				rumBeacon.setResponseAvailableTime(responseAvailableTime);

			} else if (paramName.equals("fet")) {
				long frontEndTime = Long.parseLong(paramValue);
				rumBeacon.setFrontEndTime(frontEndTime);

			} else if (paramName.equals("drt")) {
				long documentReadyTime = Long.parseLong(paramValue);
				rumBeacon.setDocumentReadyTime(documentReadyTime);
			} else if (paramName.equals("ddt")) {
				long documentDownloadTime = Long.parseLong(paramValue);
				rumBeacon.setDocumentDownloadTime(documentDownloadTime);
			} else if (paramName.equals("dpt")) {
				long documentProcessingTime = Long.parseLong(paramValue);
				rumBeacon.setDocumentProcessingTime(documentProcessingTime);
			} else if (paramName.equals("prt")) {
				long pageRenderTime = Long.parseLong(paramValue);
				rumBeacon.setPageRenderTime(pageRenderTime);
			} else if (paramName.equals("dlt")) {
				long dnsLookupTime = Long.parseLong(paramValue);
				rumBeacon.setDnsLookupTime(dnsLookupTime);
			} else if (paramName.equals("tct")) {
				long tcpConnectTime = Long.parseLong(paramValue);
				rumBeacon.setTcpConnectTime(tcpConnectTime);
			} else if (paramName.equals("ssl")) {
				long sslHandshakeTime = Long.parseLong(paramValue);
				rumBeacon.setSslHandshakeTime(sslHandshakeTime);
			} else if (paramName.equals("rdir")) {
				long redirectionTime = Long.parseLong(paramValue);
				rumBeacon.setRedirectionTime(redirectionTime);
			} else if (paramName.equals("appc")) {
				long appCacheTime = Long.parseLong(paramValue);
				rumBeacon.setAppCacheTime(appCacheTime);
			} else if (paramName.equals("bwait")) {
				long browserWaitTime = Long.parseLong(paramValue);
				rumBeacon.setBrowserWaitTime(browserWaitTime);
			} else if (paramName.equals("ult")) {
				long unLoadTime = Long.parseLong(paramValue);
				rumBeacon.setUnLoadTime(unLoadTime);
			} else if (paramName.equals("pt")) {
				long processingTime = Long.parseLong(paramValue);
				rumBeacon.setProcessingTime(processingTime);
			} else if (paramName.equals("oed")) {
				long onLoadEventDuration = Long.parseLong(paramValue);
				rumBeacon.setOnLoadEventDuration(onLoadEventDuration);
			} else if (paramName.equals("ct")) {
				long childrenTime = Long.parseLong(paramValue);
				rumBeacon.setChildrenTime(childrenTime);
			}
		}
	}

	private void updateDetailDiagnosticsData(ServiceStatistics serviceStatistics, RUMBeacon rumBeacon) {

		// Each beacon joins at most one list, chosen in the order error page, slow, normal, JS
		// error; a beacon matching none is kept nowhere.
		if(rumBeacon.getErrorPageViews() != 0){
			synchronized(serviceStatistics.syncDDObject) {
				int currentSize = serviceStatistics.diagnosisErrorDataList.size();
				// The error list stops growing at maxErrorDDLimit, so later error beacons are
				// dropped.
				if (currentSize < serviceStatistics.maxErrorDDLimit) {
					serviceStatistics.diagnosisErrorDataList.add(rumBeacon);
				}
			}
		} else if (rumBeacon.getSlowPageViews() != 0) {
			synchronized(serviceStatistics.syncDDObject) {
				// Added first, then limitDiagnosisData is applied with maxSlowDDLimit inside the
				// same lock, so no other holder of syncDDObject sees the list between the two
				// steps.
				serviceStatistics.diagnosisSlowDataList.add(rumBeacon);
				serviceStatistics.limitDiagnosisData(serviceStatistics.diagnosisSlowDataList, serviceStatistics.maxSlowDDLimit);
			}

		} else if (rumBeacon.getNormalPageViews() != 0) {
			synchronized(serviceStatistics.syncDDObject) {
				serviceStatistics.diagnosisNormalDataList.add(rumBeacon);
				// Same add-then-limit step, using maxHealthyDDLimit.
				serviceStatistics.limitDiagnosisData(serviceStatistics.diagnosisNormalDataList, serviceStatistics.maxHealthyDDLimit);
			}
		} else if(rumBeacon.isIserr()){
			synchronized(serviceStatistics.syncDDObject){
				serviceStatistics.diagnosisJSErrorDataList.add(rumBeacon);
			}
		}
	}

	

	public static int getBeaconCounter() {
		return beaconCounter;
	}

	public static void setBeaconCounter(int mBeaconCounter) {
		beaconCounter = mBeaconCounter;
	}
}
