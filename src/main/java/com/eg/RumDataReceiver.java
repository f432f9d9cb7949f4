/*
 * Receives real-user-monitoring beacons from browsers over HTTP. Each accepted beacon becomes
 * either a task for a thread pool or one record appended to a data file for its service. POSTs,
 * GETs with no query, and GETs whose query starts with "q={" go through the JSON pipeline in
 * parseResourceSupportData. Other GET queries are read as plain parameters by
 * parseNavigationSupportData. Both paths first run housekeeping: a timed file cleanup and a
 * one-time line-count scan. Static tables shared by every request hold per-service line counts,
 * cached time zones, lock objects and counters, which are exposed through public fields and
 * getters.
 */
package com.eg;

import com.eg.mon.RDRMetricBean;
import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public class RumDataReceiver extends HttpServlet {
	public static Logger logger = LogbackUtils.getLogger("beacon-receiver");
	/**
	 * Base directory for every WEB-INF path built in init; it is taken from
	 * LogbackUtils.EG_LOG_HOME or from the servlet context's real path.
	 */
	public static String webAppDir = null;
	
	/**
	 * Maps a service name, which is also the name of its data file, to a Long count of lines
	 * written. It is seeded from existing files by initializeLineCount, bumped after each
	 * successful write, and compared with maxAllowedLinesPerSite before writing.
	 */
	public static Hashtable lineCountPerSite = new Hashtable();
	/**
	 * Caches the time-zone id read from the property named after each service. Only ids that were
	 * found are cached, so a service with no such property is looked up again on every record.
	 */
	public static Hashtable timeZoneTable = new Hashtable();
	/**
	 * Holds one String lock object per service name, handed out by getReadWriteSyncObj so that
	 * appends to the same file never interleave.
	 */
	private static Hashtable readWriteSyncObjTable =new Hashtable();
	/**
	 * Overwritten from the properties before every write check, so a changed limit takes effect on
	 * the next beacon without a restart.
	 */
	private static int maxAllowedLinesPerSite = 0;
	/**
	 * Points at WEB-INF/rum/data once init has run. It stays null if init failed before the
	 * assignment, and then the housekeeping in
	 * invokeCleanUpTheUnusedFilesAndInitializeLineCountMethods is skipped.
	 */
	public static File dir = null;
	
    /**
     * Starts at 0, so the elapsed hours computed on the first request are far above any configured
     * interval and cleanup runs on the first beacon after start-up.
     */
    private static long prvFilesCleanUpTimeInMilliSec = 0l;
    /**
     * Holds the string "No" until the first housekeeping pass switches it to "Yes"; the line-count
     * scan runs only on that switch.
     */
    private static String isFileLinesCountInitialized = "No";
    
    /**
     * Counts beacons rejected for an empty body, a parser or tree failure, an invalid service name
     * or invalid measurements, across all services.
     */
    private static LongAdder rdrGeneralFailedBeacons = new LongAdder();
    private static LongAdder invalidBeaconCount = new LongAdder();
    /**
     * Counts GET probes that carry an httptest parameter; getHttpTestCount swaps in a fresh adder,
     * so each read returns only the probes since the previous read.
     */
    private static LongAdder httpTestCount = new LongAdder();
    
    /**
     * Per-service counts of beacons that carried a negative drt or dpt; values are Long and are
     * summed with merge so concurrent requests add up.
     */
    public static ConcurrentHashMap invalidMSMTBeaconMap = new ConcurrentHashMap();
    
    /**
     * Per-service counts of beacons dropped by a filter URL pattern in isBeaconDataToBeIgnored.
     */
    public static ConcurrentHashMap filteredURLCountMap = new ConcurrentHashMap();
    public static ConcurrentHashMap rawBeaconFailureCountMap = new ConcurrentHashMap();
    
    /**
     * Per-service counts of beacons handed to the executor pool on the aggregated-collection path.
     */
    public static ConcurrentHashMap rawBeaconReceived = new ConcurrentHashMap();
    
    /**
     * One mapper and factory per servlet instance, shared by concurrent requests. The mapper is
     * set as the parser's codec so that readValueAsTree can build a JsonNode.
     */
    ObjectMapper objMapper = new ObjectMapper();
	JsonFactory jsonFactory = new JsonFactory();
    
    /**
     * The first two separators rebuild prm in the browser's own "name:value," form. The other four
     * lay out a stored record: the id, then uuidSeperator, then key equalsSeperator value
     * commaSeperator pairs, and finally serviceSeperator.
     */
    String JsonCommaSeparator = ",";
    String JsonEqualsSeparator = ":";
    String commaSeperator = "~$~";
    String equalsSeperator = "#$#";
    String uuidSeperator = "$#$";
    String serviceSeperator = "~!~";
    /**
     * Maps short and lower-case long timing names to the canonical names written to the data
     * files; it is filled by the static block.
     */
    private static final Hashtable timingAbbrvMapping = new Hashtable();
    
    /**
     * Resolves the base directory, loads the properties, refreshes the local geolocation map and
     * prepares the data directory path. Properties are loaded before the geolocation refresh. A
     * failure in the geolocation or directory step is logged and start-up continues.
     */
    public void init( ServletConfig config) throws ServletException {
		super.init(config);
		logger.info("Initializing RumDataReceiver Servlet !!!");
		webAppDir = LogbackUtils.EG_LOG_HOME;
		// An unset or empty log home falls back to the web application's real path.
		if(webAppDir == null || webAppDir.length() <=0){
			logger.info("EG_LOG_HOME not set and reading form servlet Context...");
			ServletContext context = getServletContext();
			webAppDir = context.getRealPath(File.separator);
			// Dropping a trailing separator keeps later joins such as webAppDir + separator +
			// "WEB-INF" free of doubled separators.
			if(webAppDir != null && webAppDir.endsWith(File.separator)){
				webAppDir = webAppDir.substring(0,webAppDir.lastIndexOf(File.separator));
			}
			// The resolved path is written back so that later readers of EG_LOG_HOME, including
			// initProps on the next line, use the same base.
			LogbackUtils.EG_LOG_HOME = webAppDir;
		}
    	RumPropsManager.initProps(LogbackUtils.EG_LOG_HOME);
    	
		try {
			// The master instance is refreshed from the XML shipped under WEB-INF/lib; per-request
			// lookups in rumDataReceiverUtil go through getThreadInstance.
			IPAddressRangeSet ipRangeSet = IPAddressRangeSet.getMasterInstance();
			ipRangeSet.refresh(webAppDir + File.separator
					+ "WEB-INF" + File.separator
					+ "lib" + File.separator
					+ ("geolocation-local-map.xml").replace("\\", File.separator));
		} catch (Exception e) {
			logger.error("Error in local Geo map configuration : "+e.getMessage());
			logger.trace("Error in local Geo map configuration", e);
		}
    	// Ensure the rum directory exists; data files are kept in its data sub directory
    	
    	try {
			// mkdir creates only the last level, so this relies on WEB-INF already existing under
			// webAppDir.
			dir = new File(webAppDir + File.separator + "WEB-INF"+ File.separator + ("rum").replace("\\", File.separator));
			if(!dir.exists()){
				dir.mkdir();
			}
			// The data directory is not created here. Writers create it with mkdir on first use,
			// and until then listFiles returns null, so cleanup and the line-count scan return
			// early.
			dir = new File(dir + File.separator +"data");
		} catch (Exception e) {
			logger.error("Exception occured while creating data directory  : "+e.getMessage());
			logger.trace("Exception occured while creating data directory ", e);
		}						
		}
    
    /**
     * A GET with an httptest parameter is a liveness probe: it gets the body "ok", is counted, and
     * skips all beacon handling.
     */
    protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
    	String httptest = request.getParameter("httptest");
		if (httptest != null) {
			response.getWriter().println("ok");
			httpTestCount.increment();
			return;

		}
        // The 405 is sent first, and the request is then still dispatched. A query that does not
        // start with "q={" is parsed as plain parameters here. Any other GET, including one with
        // no query, goes through doPost.
        response.sendError(405,"HTTP method GET is not supported by this URL");
		long reqStartTime = System.currentTimeMillis();
		response.setContentType("image/gif");
		logger.debug("doGet is Not allowed !! redirecting to doPost");
		String queryString = request.getQueryString();
		boolean isNavigationSupportOnly = isOnlyNavigationSupport(queryString);
		if (isNavigationSupportOnly == true) {
			// Housekeeping runs before parsing so that the first write after start-up sees line
			// counts already loaded from disk.
			invokeCleanUpTheUnusedFilesAndInitializeLineCountMethods();
			// The bean is null when the service name is missing or at most one character long, so
			// timing is stamped only when a bean exists.
			RDRMetricBean rdrBean = parseNavigationSupportData(request, response);
			if(rdrBean !=null) {
				rdrBean.setReqStartTime(reqStartTime);
				rdrBean.setReqEndTime();
			}
		} else {
			doPost(request, response);
		}
    }

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The start time is taken before housekeeping, so the bean's request time includes cleanup
		// and line-count work as well as parsing.
		long reqStartTime = System.currentTimeMillis();
		invokeCleanUpTheUnusedFilesAndInitializeLineCountMethods();
		RDRMetricBean rdrBean = parseResourceSupportData(request, response);
		if (rdrBean != null) {
			rdrBean.setReqStartTime(reqStartTime);
			rdrBean.setReqEndTime();

		}

	}
	
	/**
	 * Runs the JSON pipeline: read the payload, parse it, check the service name, apply the
	 * blocked, bot, load-time, page-type, URL-filter and measurement checks, resolve the client
	 * IP, then either queue the beacon or write it to a file. It returns the service's
	 * RDRMetricBean so the caller can stamp timing. It returns null for blocked, invalid and error
	 * beacons and for parse failures, and the bean for ignored or discarded ones.
	 */
	private RDRMetricBean parseResourceSupportData(HttpServletRequest request,
			HttpServletResponse response) {
		
		// The beacon can be posted from any page origin, so a wildcard CORS header is added unless
		// one is already set.
		if (!response.containsHeader("Access-Control-Allow-Origin")) {
			response.addHeader("Access-Control-Allow-Origin", "*");
		}
		
		// Until srn is read, failures are counted against this placeholder name's bean.
		String ServiceName = "eG-default-dummy-site";
		String ip = null;
		String gatewayIp = null;
		RDRMetricBean rdrBean = null;
		try {
			response.setContentType("image/gif");

			// Create the Object here of RumMetricData
			RumMetricData rumMetDataObj = new RumMetricData();

			JsonParser jsonParser = null;
			JsonNode jsonNode = null;
			JsonNode resourceTiming = null;

			String beaconparams = null;

			String ajaxMeasures = null;
			String sessionId = null;
			String browserDetails = null;
			String params = null;
			String url = null;
			String ajaxUrl = null;

			String iFrame = null;
			String isNav = null;
			String isRsrc = null;
			String rumParentGUID = null;
			String rumBaseGUID = null;
			String rumGUID = null;
			String fromAjax = null;
			String fromFetch = null;
			String errorCount = null;
			String error = null;
			String os = null;
			String device = null;
			String userAgent = null;
			String referrer = null;
			String resourceTimingStr = null;
			String btmGuid = null;
			String btmNodeOrder = null;
			String btmExecTime = null;

			String networkDownlink = null;
			String networkEffectiveType = null;
			String networkRTT = null;
			String pageName = null;
			String meta = null;
			String status = null;
			String isVirtualPage = null;

			String reqContentType = request.getContentType();
			// A text/plain body carries the JSON directly; any other content type is expected to
			// carry it in the form parameter q.
			if (reqContentType != null && reqContentType.indexOf("text/plain") > -1) {
				logger.debug("Received the beaconparams using getBody method");
				beaconparams = Utility.getUtilityInstance().getBody(request);

			} else {
				logger.debug("Received the beaconparams using getParameter method");
				beaconparams = request.getParameter("q");
			}
			logger.debug("Received BeaconParam String : " + beaconparams);

			try {
				// A missing or empty payload counts as a failed request for the placeholder
				// service and ends processing with null.
				if (beaconparams != null && beaconparams.length() > 0) {
					jsonParser = jsonFactory.createParser(beaconparams);
					jsonParser.setCodec(objMapper);
				} else {
					logger.warn("beacon params are null : " + beaconparams);
					rdrBean = getRDRMetricBeanObject(ServiceName, true);
					rdrBean.addReqsFailedDueToBeaconParam();
					rdrGeneralFailedBeacons.increment();
					return null;
				}

			} catch (Exception e) {
				rdrBean = getRDRMetricBeanObject(ServiceName, true);
				rdrBean.addReqsFailedDueToBeaconParam();
				rdrGeneralFailedBeacons.increment();
				logger.error("Error while parsing the beacon params : " + beaconparams + "\n", e);
			}

			try {
				if (jsonParser != null) {
					// readValueAsTree needs the codec set above; a malformed document throws here
					// and is counted as a parser failure.
					jsonNode = jsonParser.readValueAsTree();
				} else {
					logger.warn("json parse is null : " + jsonParser);
					rdrBean = getRDRMetricBeanObject(ServiceName, true);
					rdrBean.addReqsFailedDueToJsonParser();
					rdrGeneralFailedBeacons.increment();
					return null;
				}
			} catch (Exception e) {
				rdrBean = getRDRMetricBeanObject(ServiceName, true);
				rdrBean.addReqsFailedDueToJsonParser();
				rdrGeneralFailedBeacons.increment();
				logger.error("Error while creating the jsonNode : " + beaconparams + "\n", e);
				return null;
			}

			if (jsonNode != null) {
				// Without srn the placeholder name remains, and the name check below rejects it.
				if (jsonNode.has("srn")) {
					ServiceName = jsonNode.get("srn").asText();
				}
			} else {
				logger.warn("jsonNode is null : " + jsonNode);
				rdrBean = getRDRMetricBeanObject(ServiceName, true);
				rdrBean.addReqsFailedDueToJsonNode();
				rdrGeneralFailedBeacons.increment();
				return null;
			}

			// A name that cannot be used as a data file name is counted as invalid and stops here,
			// before any per-service bean is taken.
			boolean validateStatus = isInvalidBeaconData(ServiceName);
			if (validateStatus) {
				invalidBeaconCount.increment();
				rdrGeneralFailedBeacons.increment();
				return null;
			}

			// Blocked services are dropped silently: no bean, no counter and a null result.
			ArrayList blockSiteList = RumPropsManager.getBlockedSiteList();
			if (blockSiteList != null && blockSiteList.contains(ServiceName)) {
				return null;
			}
			
			// From here the bean belongs to the real service, and its request count has been
			// incremented once for this beacon.
			rdrBean = getRDRMetricBeanObject(ServiceName);
			boolean ignoreBotUrlFlag = RumPropsManager.getIgnoreBotUrlFlag();
			if (ignoreBotUrlFlag) {
	            if (jsonNode.has("agt")) {
	            	// The match is a lower-case substring test, so an agent string such as
	            	// "SomeBot/1.0" is treated as a bot and counted as ignored.
	            	userAgent = jsonNode.get("agt").asText().toLowerCase();
	            }
	            if (userAgent != null && userAgent.contains("bot")) {
	            	logger.debug("User Agent : {} is from bot, hence ignoring it", userAgent);
	            	if (rdrBean != null) {
						rdrBean.addIgnoredReqs();
	            	}
	            	return rdrBean;
	            }
			}
			
			// Beacons whose plt exceeds 300000 are counted as ignored and as ignored for high load
			// time.
			boolean beaconIgnorePltStatus = checkPageLoadTime(jsonNode);
			if (beaconIgnorePltStatus) {
				logger.trace("PageLoadTime for serviceName {} is higher than 300000, hence ignoring the beacon", ServiceName);
				if (rdrBean != null) {
					rdrBean.addIgnoredReqs();
					rdrBean.addReqsIgnoredOnHighPlt();
				}
				return rdrBean;

			}
			
			// Page-type switches in the properties can drop virtual-page, iframe or ajax beacons
			// wholesale.
			boolean beaconIgnoreStatus = isBeaconToBeIgnoredOnPageType(jsonNode);
			if (beaconIgnoreStatus) {
				if (rdrBean != null) {
					rdrBean.addIgnoredReqs();
					rdrBean.addPageTypeReqsIgnored();
				}
				return rdrBean;
			}

			// A match against the service's filter URL patterns drops the beacon;
			// isBeaconDataToBeIgnored also updates filteredURLCountMap itself.
			boolean isFilterBeaconFlag = isBeaconDataToBeIgnored(jsonNode, ServiceName);
			if (isFilterBeaconFlag) {
				if (rdrBean != null) {
					rdrBean.addIgnoredReqs();
					rdrBean.addFilterURLReqsIgnored();
				}
				return rdrBean;
			}

			// Besides rejecting negative drt or dpt, this call rewrites prm in the node with
			// default timings. Both the executor path and the file path below read the rewritten
			// value.
			boolean validMeasurementsStatus = isInvalidMeasurementData(jsonNode);
			if (validMeasurementsStatus) {
				invalidMSMTBeaconMap.merge(ServiceName, 1L, (count, one) -> (Long) count + (Long) one);
				rdrGeneralFailedBeacons.increment();
				if (rdrBean != null) {
					rdrBean.addDiscardedReqs();
				}
				return rdrBean;
			}
			
			logger.trace("IP from incoming request " + request.getRemoteAddr());
			// When getIpFromRequest yields an address, the socket peer is recorded as the gateway.
			// Otherwise the peer is taken as the client and the gateway is "-".
			ip = Utility.getUtilityInstance().getIpFromRequest(request);
			logger.trace("IP From getIpFromRequest method is {} ",ip);
			if (ip == null) {
				ip = request.getRemoteAddr();
				gatewayIp = "-";
			} else {
				gatewayIp = request.getRemoteAddr();
			}
			
			boolean enhancedRumFlag;
			// A missing configuration or any failure while reading it leaves the flag false, which
			// selects the file-writing path.
			try {
				ServiceConfig serviceConfig = RumPropsManager.getServiceConfig(ServiceName);
				String aggrFlag = serviceConfig.getAggrColl();
				enhancedRumFlag = Boolean.parseBoolean(aggrFlag);
			} catch (Exception e) {
				enhancedRumFlag = false;
			}
			
			// The aggregated path adds both IPs to the node, hands it to the shared executor and
			// returns at once, without waiting for the task and without writing a file.
			if (enhancedRumFlag) {
				((ObjectNode) jsonNode).put("ip", ip);
				((ObjectNode) jsonNode).put("gatewayIp", gatewayIp);
				
				logger.trace("Final IP is being used : {}", ip);
				
				BeaconProcessorRunnable beaconProcessorRunnable = new BeaconProcessorRunnable(jsonNode);
				BeaconProcessorExecutorPool beaconProcessorExecutorPool = BeaconProcessorExecutorPool.getExecutor();
				beaconProcessorExecutorPool.submit(beaconProcessorRunnable);
				
				logger.trace("BeaconProcessorRunnable submitted to the Thread Pool Executor {}", ServiceName);
				
				// Only beacons sent to the executor are counted here; the file path leaves this
				// map unchanged.
				rawBeaconReceived.merge(ServiceName, 1L, (count, one) -> (Long) count + (Long) one);
				
				RumMetricHandler.getInstance().updateLastRDRBeaconReceivedDetailsMap(ServiceName, System.currentTimeMillis());
				
				// The raw counter is updated only while info logging is enabled for this logger.
				if (logger.isInfoEnabled()) {
					RawBeaconCounter.getInstance().updateRawCounter(ServiceName);
			}
				
				return rdrBean;
			} 

			else {
				// The name is cleared and then read again from srn below, which is always present
				// here because the name check passed.
				ServiceName = null;
				// Error beacons are written by errorBeaconHandler, and null is returned, so no
				// timing is stamped even though the bean's request count was already incremented.
				if (jsonNode.has("iserr")) {
					errorBeaconHandler(jsonNode);
					return null;
				}
				
				if (jsonNode.has("am")) {
					ajaxMeasures = jsonNode.get("am").asText();
				}
				if (jsonNode.has("sid")) {
					sessionId = jsonNode.get("sid").asText();
				}
				if (jsonNode.has("bdt")) {
					browserDetails = jsonNode.get("bdt").asText();
				}
				if (jsonNode.has("prm")) {
					params = jsonNode.get("prm").asText();
				}
				if (jsonNode.has("url")) {
					url = jsonNode.get("url").asText();
				}
				if (jsonNode.has("aju")) {
					ajaxUrl = jsonNode.get("aju").asText();
				}
				if (jsonNode.has("ifr")) {
					iFrame = jsonNode.get("ifr").asText();
				}

				if (jsonNode.has("isaj")) {
					fromAjax = jsonNode.get("isaj").asText();
				}
				if (jsonNode.has("isfetch")) {
					fromFetch = jsonNode.get("isfetch").asText();
				}
				if (jsonNode.has("erc")) {
					errorCount = jsonNode.get("erc").asText();
				}
				if (jsonNode.has("err")) {
					error = jsonNode.get("err").asText();
				}
				if (jsonNode.has("srn")) {
					ServiceName = jsonNode.get("srn").asText();
				}
				if (jsonNode.has("osd")) {
					os = jsonNode.get("osd").asText();
				}
				if (jsonNode.has("dvdt")) {
					device = jsonNode.get("dvdt").asText();
				}
				if (jsonNode.has("agt")) {
					userAgent = jsonNode.get("agt").asText();
				}
				if (jsonNode.has("ref")) {
					referrer = jsonNode.get("ref").asText();
				}
				if (jsonNode.has("rt")) {
					// rt is kept as JSON text through toString, because asText on an object or
					// array node returns an empty string.
					resourceTiming = jsonNode.get("rt");
					resourceTimingStr = resourceTiming.toString();
				}
				if (jsonNode.has("isNav")) {
					isNav = jsonNode.get("isNav").asText();
				}
				if (jsonNode.has("isRsrc")) {
					isRsrc = jsonNode.get("isRsrc").asText();
				}
				if (jsonNode.has("rgd")) {
					rumGUID = jsonNode.get("rgd").asText();
				}
				if (jsonNode.has("rpgd")) {
					rumParentGUID = jsonNode.get("rpgd").asText();
				}
				if (jsonNode.has("rbgd")) {
					rumBaseGUID = jsonNode.get("rbgd").asText();
				}
				if (jsonNode.has("btgd")) {
					btmGuid = jsonNode.get("btgd").asText();
				}
				if (jsonNode.has("btno")) {
					btmNodeOrder = jsonNode.get("btno").asText();
				}
				if (jsonNode.has("btet")) {
					btmExecTime = jsonNode.get("btet").asText();
				}
				if (jsonNode.has("nwDownlink")) {
					networkDownlink = jsonNode.get("nwDownlink").asText();
				}
				if (jsonNode.has("nwEffectiveType")) {
					networkEffectiveType = jsonNode.get("nwEffectiveType").asText();
				}
				if (jsonNode.has("nwRTT")) {
					networkRTT = jsonNode.get("nwRTT").asText();
				}
				if (jsonNode.has("pgnm")) {
					pageName = jsonNode.get("pgnm").asText();
				}
				if (jsonNode.has("meta")) {
					meta = jsonNode.get("meta").asText();
				}
				if (jsonNode.has("status")) {
					status = jsonNode.get("status").asText();
				}
				if (jsonNode.has("vpg")) {
					isVirtualPage = jsonNode.get("vpg").asText();
				}

				// set the values in RumMetricData Object
				rumMetDataObj.setAjaxMeasures(ajaxMeasures);
				// Every extracted field, including nulls for absent keys, is copied into the
				// carrier object that rumDataReceiverUtil reads back.
				rumMetDataObj.setSessionId(sessionId);
				rumMetDataObj.setBrowserDetails(browserDetails);
				rumMetDataObj.setParams(params);
				rumMetDataObj.setUrl(url);
				rumMetDataObj.setAjaxUrl(ajaxUrl);
				rumMetDataObj.setiFrame(iFrame);
				rumMetDataObj.setFromAjax(fromAjax);
				rumMetDataObj.setFromFetch(fromFetch);
				rumMetDataObj.setErrorCount(errorCount);
				rumMetDataObj.setError(error);
				rumMetDataObj.setServiceName(ServiceName);
				rumMetDataObj.setOs(os);
				rumMetDataObj.setDevice(device);
				rumMetDataObj.setUserAgent(userAgent);
				rumMetDataObj.setReferrer(referrer);
				rumMetDataObj.setIp(ip);
				rumMetDataObj.setGatewayIp(gatewayIp);
				rumMetDataObj.setNrt(resourceTimingStr);
				rumMetDataObj.setIsNavigationSupport(isNav);
				rumMetDataObj.setIsResourceSupport(isRsrc);
				rumMetDataObj.setRumGUID(rumGUID);
				rumMetDataObj.setRumParentGUID(rumParentGUID);
				rumMetDataObj.setRumBaseGUID(rumBaseGUID);
				rumMetDataObj.setBtmGuid(btmGuid);
				rumMetDataObj.setBtmNodeOrder(btmNodeOrder);
				rumMetDataObj.setBtmExecTime(btmExecTime);
				rumMetDataObj.setNetworkDownlink(networkDownlink);
				rumMetDataObj.setNetworkEffectiveType(networkEffectiveType);
				rumMetDataObj.setNetworkRTT(networkRTT);
				rumMetDataObj.setPageName(pageName);
				rumMetDataObj.setStatus(status);
				rumMetDataObj.setMeta(meta);
				rumMetDataObj.setIsVirtualPage(isVirtualPage);
				// This call does the geolocation lookup, record formatting, line-cap check and the
				// locked append.
				rumDataReceiverUtil(rumMetDataObj, rdrBean);
			}
			return rdrBean;
		} catch (Exception e) {
			// Any runtime failure in the pipeline is logged here, and the method falls through to
			// return whatever bean was obtained, possibly null.
			logger.error("Exception in parseResourceSupportData method for ServiceName : {}[", ServiceName, "]", e.getStackTrace());
			logger.trace("Exception in parseResourceSupportData method for ServiceName : {} [", ServiceName, "]", e);
		}
		return rdrBean;
	}

	/**
	 * Only the presence of a key matters, not its value. The order vpg, then ifr, then isaj means
	 * a beacon with several of these keys is judged by the first one alone. For example,
	 * {"vpg":..,"isaj":..} is dropped only when virtual pages are disabled.
	 */
	private boolean isBeaconToBeIgnoredOnPageType(JsonNode jsonNode) {
		if (jsonNode.has("vpg")) {
			boolean vpgDisbale = RumPropsManager.getDisableVirtualPage();
			if (vpgDisbale) {
				return true;
			}
			return false;
		} else if (jsonNode.has("ifr")) {
			boolean iFrameDisbale = RumPropsManager.getDisableIframe();
			if (iFrameDisbale) {
				return true;
			}
			return false;
		} else if (jsonNode.has("isaj")) {
			boolean ajaxDisable = RumPropsManager.getDisableAjax();
			if (ajaxDisable) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Picks the URL to test: url when present, aju when isaj is "true" (ignoring case), and "-"
	 * when neither url nor isaj is present. A beacon with isaj but no usable aju is tested with an
	 * empty string. It returns true on the first pattern that matches and counts that beacon in
	 * filteredURLCountMap.
	 */
	private boolean isBeaconDataToBeIgnored(JsonNode jsonNode, String ServiceName) {
		// variable declaration
		String url = "";
		String filterPatternRegex = null;
		String filterUrlPatterns = null;

		if (jsonNode.has("url")) {
			url = jsonNode.get("url").asText();
			if (url == null) {
				url = "-";
			}
		} else if (jsonNode.has("isaj")) {
			String isAjax = jsonNode.get("isaj").asText();
			if (isAjax != null && isAjax.equalsIgnoreCase("true") && jsonNode.has("aju")) {
				url = jsonNode.get("aju").asText();
			}
		} else {
			url = "-";
		}

		try {
			// If the service configuration cannot be read, the value "None" disables filtering for
			// this beacon.
			ServiceConfig serviceConfig = RumPropsManager.getServiceConfig(ServiceName);
			filterUrlPatterns = serviceConfig.getFilterURLPattern();
		} catch (Exception e) {
			logger.trace("Error while getting filter Url Patterns, hence using default values for Filter Url Patterns ");
			filterUrlPatterns = "None";
		}

		// Patterns are separated by "#~#". For example, "/health*#~#*.png" yields two patterns,
		// and the url "/health/ping" matches the first one.
		if (!filterUrlPatterns.equalsIgnoreCase("None") && filterUrlPatterns.trim().length() > 0) {
			ArrayList filterUrlPatternsList = RumMeasureData.egTokenizer(filterUrlPatterns, "#~#");
			for (Iterator filterIterator = filterUrlPatternsList.iterator(); filterIterator.hasNext();) {
				filterPatternRegex = (String) filterIterator.next();
				boolean flag = patternMatch(url, filterPatternRegex, ServiceName);
				if (flag) {

					logger.trace("filterUrlPatterns are matching so we are ignoring this rquest : {} ",
							ServiceName + " : " + url + "  : " + filterPatternRegex);
					filteredURLCountMap.merge(ServiceName, 1L, (count, one) -> (Long) count + (Long) one);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Finds the first plt in prm ("name:value" pairs split by commas) or, only when prm is absent,
	 * in am ("name=value" pairs). The first plt found decides the result. For example, prm
	 * "fbt:120,plt:450000" returns true, "plt:2000" returns false, and a beacon with no plt
	 * returns false.
	 */
	private boolean checkPageLoadTime(JsonNode jsonNode) {

		if (jsonNode.has("prm")) {
			String params = jsonNode.get("prm").asText();
			if (params != null) {
				StringTokenizer stk = new StringTokenizer(params, ",");
				while (stk.hasMoreElements()) {
					String param = (String) stk.nextElement();
					int idx = param.indexOf(":");

					// Tokens without the separator are skipped rather than treated as names.
					if (idx < 0)
						continue;

					String paramName = param.substring(0, idx);
					String paramValue = param.substring(idx + 1);

					if (paramName.equals("plt")) {
						long pageLoadTime = Long.parseLong(paramValue);
						if (pageLoadTime > 300000L) {
							return true;
						}
						return false;
					}
				}
				return false;
			}

		} else if (jsonNode.has("am")) {
			String ajaxParams = jsonNode.get("am").asText();
			if (ajaxParams != null) {
				StringTokenizer stk = new StringTokenizer(ajaxParams, ",");
				while (stk.hasMoreElements()) {
					String param = (String) stk.nextElement();
					int idx = param.indexOf("=");

					if (idx < 0)
						continue;

					String paramName = param.substring(0, idx);
					String paramValue = param.substring(idx + 1);

					if (paramName.equals("plt")) {
						long pageLoadTime = Long.parseLong(paramValue);
						if (pageLoadTime > 300000L) {
							return true;
						}
						return false;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Accepts only names of 38 to 60 characters with no slash or backslash. A 40-character name
	 * passes, while a 36-character name, null or a name containing "../" is rejected and logged.
	 */
	private boolean isInvalidBeaconData(String serviceName) {
		// The service name is used as a file name, so it must not contain path separators
		if (serviceName != null && serviceName.length() > 37 && serviceName.length() <= 60
				&& serviceName.indexOf('/') < 0 && serviceName.indexOf('\\') < 0) {
			return false;
		}
		logger.warn("Service name is null or empty, exiting from further processing" + serviceName);
		return true;
	}

	/**
	 * Returns true only when prm holds a drt or dpt that parses to a negative integer. In every
	 * other case it rewrites prm in the node. For example, "plt:900" becomes
	 * "plt:900,fbt:0,prt:0,sct:0,rat:0,ddt:0,dpt:0,". Tokens without ":" are dropped, and a beacon
	 * with no prm gets a prm holding only the defaults.
	 */
	private boolean isInvalidMeasurementData(JsonNode jsonNode) {
		String params = "";
		if (jsonNode.has("prm")) {
			params = jsonNode.get("prm").asText();
		}
		StringBuffer dataBuffer = new StringBuffer();
		if (params != null) {
			StringTokenizer stk = new StringTokenizer(params, ",");
			while (stk.hasMoreElements()) {
				String param = (String) stk.nextElement();
				if (param.indexOf(":") > -1) {
					String paramName = param.substring(0, param.indexOf(":"));
					if (paramName == null)
						continue;
					String paramValue = param.substring(param.indexOf(":") + 1);
					// Non-numeric drt or dpt values are logged at trace and kept unchanged in the
					// rebuilt string.
					try {
						if (paramName.equals("drt") || paramName.equals("dpt")) {
							if (Integer.parseInt(paramValue) < 0) {
								logger.trace("Found negative values for DocumentReadyTime || DocumentProcessingTime"
										+ paramValue);
								logger.trace("Empty response returned from Rum Collector");
								return true;
							}
						}
					} catch (Exception e) {
						logger.trace("Exception while parsing paramValue : " + paramValue, e);
					}
					dataBuffer.append(paramName + JsonEqualsSeparator + paramValue + JsonCommaSeparator);
				}
			}
			// The position of sct is taken before any defaults are appended. rat, ddt and dpt get
			// zero defaults only when sct was absent from the incoming pairs.
			int indexOfBuffer = dataBuffer.indexOf("sct");

			if (dataBuffer.indexOf("fbt") == -1) {
				dataBuffer.append("fbt" + JsonEqualsSeparator + "0" + JsonCommaSeparator);

			}
			if (dataBuffer.indexOf("prt") == -1) {
				dataBuffer.append("prt" + JsonEqualsSeparator + "0" + JsonCommaSeparator);
			}
			if (indexOfBuffer == -1) {
				dataBuffer.append("sct" + JsonEqualsSeparator + "0" + JsonCommaSeparator);
				dataBuffer.append("rat" + JsonEqualsSeparator + "0" + JsonCommaSeparator);
				dataBuffer.append("ddt" + JsonEqualsSeparator + "0" + JsonCommaSeparator);
				dataBuffer.append("dpt" + JsonEqualsSeparator + "0" + JsonCommaSeparator);
			}
			((ObjectNode) jsonNode).remove("prm");
			((ObjectNode) jsonNode).put("prm", dataBuffer.toString());
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Handles GET beacons sent as plain query parameters. It builds the same RumMetricData as the
	 * JSON path and passes it to rumDataReceiverUtil, but it skips the blocked, bot, load-time,
	 * page-type and measurement checks. The query string is non-null here, because doGet routes
	 * only non-null queries to this method.
	 */
	private RDRMetricBean parseNavigationSupportData(HttpServletRequest request, HttpServletResponse response) {
		response.addHeader("Access-Control-Allow-Origin", "*");
		String ServiceName = "eG-default-dummy-site";
		RDRMetricBean rdrBean = null;
		try {
			String queryString = request.getQueryString();
			response.setContentType("image/gif");

			// Create the Object here of RumMetricData
			RumMetricData rumMetDataObj = new RumMetricData();

			String ajaxMeasures = null;
			String sessionId = null;
			String browserDetails = null;
			String params = null;
			String url = null;
			String ajaxUrl = null;
			String iFrame = null;
			String isNav = null;
			String isRsrc = null;
			String rumParentGUID = null;
			String rumBaseGUID = null;
			String rumGUID = null;
			String fromAjax = null;
			String fromFetch = null;
			String errorCount = null;
			String error = null;
			ServiceName = null;
			String ip = null;
			String gatewayIp = null;
			String os = null;
			String device = null;
			String userAgent = null;
			String referrer = null;

			String btmGuid = null;
			String btmNodeOrder = null;
			String btmExecTime = null;

			String networkDownlink = null;
			String networkEffectiveType = null;
			String networkRTT = null;
			String pageName = null;
			String meta = null;
			String status = null;
			String isVirtualPage = null;

			// A query containing both "sid=" and "srn=" uses the short parameter names. Any other
			// query uses the long names, which leave fromFetch, the GUIDs, the network fields,
			// pageName, meta, status and vpg null.
			if (queryString.indexOf("sid=") > -1 && queryString.indexOf("srn=") > -1) {
				sessionId = request.getParameter("sid");
				browserDetails = request.getParameter("bdt");
				params = request.getParameter("prm");
				url = request.getParameter("url");
				ajaxUrl = request.getParameter("aju");
				ajaxMeasures = request.getParameter("am");
				iFrame = request.getParameter("ifr");
				fromAjax = request.getParameter("isaj");
				fromFetch = request.getParameter("isfetch");
				errorCount = request.getParameter("erc");
				error = request.getParameter("err");
				ServiceName = request.getParameter("srn");
				os = request.getParameter("osd");
				device = request.getParameter("dvdt");
				userAgent = request.getParameter("agt");
				referrer = request.getParameter("ref");
				isNav = request.getParameter("isNav");
				isRsrc = request.getParameter("isRsrc");
				rumGUID = request.getParameter("rgd");
				rumParentGUID = request.getParameter("rpgd");
				rumBaseGUID = request.getParameter("rbgd");
				btmGuid = request.getParameter("btgd");
				btmNodeOrder = request.getParameter("btno");
				btmExecTime = request.getParameter("btet");

				networkDownlink = request.getParameter("nwDownlink");
				networkEffectiveType = request.getParameter("nwEffectiveType");
				networkRTT = request.getParameter("nwRTT");
				pageName = request.getParameter("pgnm");
				meta = request.getParameter("meta");
				status = request.getParameter("status");
				isVirtualPage = request.getParameter("vpg");
			} else {
				sessionId = request.getParameter("sessId");
				browserDetails = request.getParameter("browserDetails");
				params = request.getParameter("params");
				url = request.getParameter("url");
				ajaxUrl = request.getParameter("ajaxUrl");
				ajaxMeasures = request.getParameter("AjaxMeasures");
				iFrame = request.getParameter("iFrame");
				fromAjax = request.getParameter("isAjax");
				errorCount = request.getParameter("errorCount");
				error = request.getParameter("error");
				ServiceName = request.getParameter("serviceName");
				os = request.getParameter("OSDetails");
				device = request.getParameter("deviceDetails");
				userAgent = request.getParameter("nAgt");
				referrer = request.getParameter("referrer");
			}

			logger.debug("ServiceName : " + ServiceName);
			// The bean is taken before any name validation, so a bad name can still produce a
			// bean, or a null bean when the name is null or one character long.
			rdrBean = getRDRMetricBeanObject(ServiceName);
			logger.debug("IP from incoming request " + request.getRemoteAddr());
			ip = Utility.getUtilityInstance().getIpFromRequest(request);
			logger.debug("IP From getIpFromRequest method is " + ip);
			if (ip == null) {
				ip = request.getRemoteAddr();
				gatewayIp = "-";
			} else {
				gatewayIp = request.getRemoteAddr();
			}
			logger.debug("Final IP is being used " + ip);

			// set the values in RumMetricData Object
			rumMetDataObj.setAjaxMeasures(ajaxMeasures);
			rumMetDataObj.setSessionId(sessionId);
			rumMetDataObj.setBrowserDetails(browserDetails);
			rumMetDataObj.setParams(params);
			rumMetDataObj.setUrl(url);
			rumMetDataObj.setAjaxUrl(ajaxUrl);
			rumMetDataObj.setiFrame(iFrame);
			rumMetDataObj.setFromAjax(fromAjax);
			rumMetDataObj.setFromFetch(fromFetch);
			rumMetDataObj.setErrorCount(errorCount);
			rumMetDataObj.setError(error);
			rumMetDataObj.setServiceName(ServiceName);
			rumMetDataObj.setOs(os);
			rumMetDataObj.setDevice(device);
			rumMetDataObj.setUserAgent(userAgent);
			rumMetDataObj.setReferrer(referrer);
			rumMetDataObj.setIp(ip);
			rumMetDataObj.setGatewayIp(gatewayIp);
			rumMetDataObj.setIsNavigationSupport(isNav);
			rumMetDataObj.setIsResourceSupport(isRsrc);
			rumMetDataObj.setRumGUID(rumGUID);
			rumMetDataObj.setRumParentGUID(rumParentGUID);
			rumMetDataObj.setRumBaseGUID(rumBaseGUID);
			rumMetDataObj.setBtmGuid(btmGuid);
			rumMetDataObj.setBtmNodeOrder(btmNodeOrder);
			rumMetDataObj.setBtmExecTime(btmExecTime);

			rumMetDataObj.setNetworkDownlink(networkDownlink);
			rumMetDataObj.setNetworkEffectiveType(networkEffectiveType);
			rumMetDataObj.setNetworkRTT(networkRTT);
			rumMetDataObj.setPageName(pageName);
			rumMetDataObj.setStatus(status);
			rumMetDataObj.setMeta(meta);
			rumMetDataObj.setIsVirtualPage(isVirtualPage);
			// Filtering and the service-name check happen inside rumDataReceiverUtil for this
			// path.
			rumDataReceiverUtil(rumMetDataObj, rdrBean);
		} catch (Exception e) {
			logger.error("Exception in parseNavigationSupportData method for ServiceName :[" + ServiceName + "]"
					+ e.getMessage());
			logger.trace("Exception in parseNavigationSupportData method for ServiceName :[" + ServiceName + "]", e);
		}
		return rdrBean;
	}

	/**
	 * Parses the date in the source zone, which defaults to the JVM zone when null, and formats
	 * the same instant in the destination zone. For example, "… 10:00:00" read in UTC and
	 * formatted for GMT+05:30 gives "… 15:30:00". A parse failure makes format throw; the
	 * exception is logged and null is returned.
	 */
	private String convertTimeZone(String date, String format, String sourceTimeZone, String destTimeZone) {
		String strDt = null;
		try {
			if (sourceTimeZone == null) {
				sourceTimeZone = TimeZone.getDefault().getID();
			}

			SimpleDateFormat simpleSourceFormat = new SimpleDateFormat(format);
			simpleSourceFormat.setTimeZone(TimeZone.getTimeZone(sourceTimeZone));
			ParsePosition pos = new ParsePosition(0);
			Date newDate = simpleSourceFormat.parse(date, pos);

			SimpleDateFormat formatter = new SimpleDateFormat(format);
			formatter.setTimeZone(TimeZone.getTimeZone(destTimeZone));
			strDt = formatter.format(newDate);
		} catch (Exception e) {
			logger.error("Exception occered while converting timezone : " + e.getMessage());
			logger.trace("Exception occered while converting timezone : ", e);
		}
		return strDt;
	}

	/**
	 * Counts 0x0A bytes in each regular file of the directory and stores the count under the
	 * file's name, which is the service name. Three newline-terminated records therefore count as
	 * 3, and a final line without a newline is not counted. A FileNotFoundException on any file
	 * ends the whole scan through the outer catch.
	 */
	private void initializeLineCount(File dirToScan) {
		try {
			File[] listOfFiles = dirToScan.listFiles();

			if (listOfFiles == null) {
				return;
			}
			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isFile()) {

					InputStream is = new BufferedInputStream(new FileInputStream(listOfFiles[i]));
					try {
						byte[] buffer = new byte[1024];
						long count = 0;
						int readChars = 0;
						try {
							// A read error keeps the count reached so far, which is still stored
							// below.
							while ((readChars = is.read(buffer)) != -1) {
								for (int k = 0; k < readChars; ++k) {
									if (buffer[k] == 0x0A) {
										++count;
									}
								}
							}
						} catch (IOException e) {
							logger.error("Exception in initializeLineCount : " + e.getMessage());
							logger.trace("Exception in initializeLineCount : ", e);
						}
						lineCountPerSite.put(listOfFiles[i].getName(), new Long(count));
						logger.info("Initial line count for '" + listOfFiles[i].getName() + ":" + count);

					} finally {
						// The stream is closed in finally, so it is released even after a read
						// error.
						try {
							is.close();
						} catch (IOException e) {
							logger.error("Exception1 in initializeLineCount : " + e.getMessage());
							logger.trace("Exception1 in initializeLineCount : ", e);
						}
					}
				}
			}

			logger.info("Initialization of RumDataReceiver complete !!!");
		} catch (FileNotFoundException e) {
			logger.error("File Not Found  in initializeLineCount : " + e.getMessage());
			logger.trace("File Not Found  in initializeLineCount : ", e);
		}
	}

	/**
	 * Defaults to 30000 when the property is absent. A value that does not parse is logged and the
	 * default is kept.
	 */
	private int getMaxAllowedLinesPerSite() {
		int count = 30000;
		try {
			String lineCount = RumPropsManager.getProperty("maxAllowedLinesPerSite");
			if (lineCount != null) {
				count = Integer.parseInt(lineCount);
			}
		} catch (Exception xx) {
			logger.error("Error occurs while parsing maxAllowedLinesPerSite.. " + xx.getMessage());
			logger.trace("Error occurs while parsing maxAllowedLinesPerSite.. ", xx);
		}
		logger.debug("maxAllowedLinesPerSite is " + count);
		return count;
	}

	/**
	 * Returns one String object per service for use as a lock. putIfAbsent followed by a second
	 * get means that two threads racing to create the entry end up holding the same winning
	 * object.
	 */
	public static String getReadWriteSyncObj(String serviceName) {
		String syncObject = null;
		try {
			syncObject = (String) readWriteSyncObjTable.get(serviceName);
			if (syncObject == null) {
				logger.debug("Synchronizatione object is null for service " + serviceName
						+ ", creating a new Synchronization object");
				// new String makes a distinct object, so the lock is not shared with any code that
				// synchronizes on an equal interned string.
				readWriteSyncObjTable.putIfAbsent(serviceName, new String(serviceName));
				syncObject = (String) readWriteSyncObjTable.get(serviceName);
			} else {
				logger.debug("Synchronizatione object is available  for service " + serviceName
						+ ", using a existing Synchronization object");
			}
		} catch (Exception e) {

			logger.error("Error in RumDataReceiver while getting readWriteSyncObj to service file : " + serviceName, e);
		}
		return syncObject;
	}

	/**
	 * Returns the property value, or the lower-case "none" when it is missing, empty or
	 * unreadable. Callers compare it against "None" ignoring case.
	 */
	public String getFilterUrlPatterns(String filterUrlPatternsKey) {
		String oldFilterUrlPatterns = "none";
		try {
			String tempOldFilterUrlPatterns = RumPropsManager.getProperty(filterUrlPatternsKey);

			if (tempOldFilterUrlPatterns != null && tempOldFilterUrlPatterns.length() > 0) {
				oldFilterUrlPatterns = tempOldFilterUrlPatterns;
			} else {
				logger.trace(
						"RumDataReceiver tempOldFilterUrlPatterns variable in getFilterUrlPatterns() is null or empty !!!");
			}
		} catch (Exception xx) {
			logger.error(
					"RumDataReceiver Error in getting the filterUrlPattern string from rum properties file for service : "
							+ filterUrlPatternsKey + "  " + xx.getMessage());
			logger.trace(
					"RumDataReceiver Error in getting the filterUrlPattern string from rum properties file for service : "
							+ filterUrlPatternsKey,
					xx);
		}

		return oldFilterUrlPatterns;
	}

	/**
	 * Matches outString against a pattern where "*" stands for any run of characters. A pattern
	 * without "*" is compared ignoring case, while the wildcard pieces are matched
	 * case-sensitively. A pattern of only stars other than a single "*", such as "**", yields no
	 * pieces and returns false.
	 */
	private boolean patternMatch(String outString, String searchString, String ServiceName) {

		if (searchString.equals("*")) {
			return true;
		}
		int starIndex = searchString.indexOf("*");

		if (starIndex < 0) {
			return outString.equalsIgnoreCase(searchString);

		}
		boolean matched = false;
		boolean startsWithCond = false;
		boolean endsWithCond = false;
		try {

			// The anchors record whether the pattern's first and last pieces must sit at the start
			// and at the end of the string.
			if (!searchString.startsWith("*"))
				startsWithCond = true;
			if (!searchString.endsWith("*"))
				endsWithCond = true;

			StringTokenizer st = new StringTokenizer(searchString, "*");
			int count = st.countTokens();
			if (count <= 0)
				return false;

			String newString = outString;
			String[] patterns = new String[count];
			for (int i = 0; i < count; i++) {
				patterns[i] = st.nextToken();
			}

			int index = 0;
			if (startsWithCond) {
				if (!newString.startsWith(patterns[0])) {
					return false;
				}
			}

			if (endsWithCond) {
				if (!newString.endsWith(patterns[count - 1])) {
					return false;
				}
			}

			String piece = null;
			for (int j = 0; j < count; j++) {

				piece = patterns[j];
				if ((index = newString.indexOf(piece)) == -1) {
					return false;
				}
				matched = true;
				index += piece.length();

				newString = newString.substring(index);

			}

		} catch (Exception ex) {
			// A failure inside the matching loop is logged, and the current value of matched is
			// returned.
			logger.error("[" + ServiceName + "] Exception in patternMatch() in RumDataReceiver : " + ex.getMessage());
			logger.trace("[" + ServiceName + "] Exception in patternMatch() in RumDataReceiver : ", ex);

		}
		return matched;
	}

	static {
		// Both the short code and the lower-case long name map to the same canonical name. ssl,
		// appc, rdir and bwait have only their short form.
		timingAbbrvMapping.put("fbt", "FirstbyteTime");
		timingAbbrvMapping.put("firstbytetime", "FirstbyteTime");
		timingAbbrvMapping.put("plt", "PageLoadTime");
		timingAbbrvMapping.put("pageloadtime", "PageLoadTime");
		timingAbbrvMapping.put("sct", "ServerConnectionTime");
		timingAbbrvMapping.put("serverconnectiontime", "ServerConnectionTime");
		timingAbbrvMapping.put("rat", "ResponseAvailableTime");
		timingAbbrvMapping.put("responseavailabletime", "ResponseAvailableTime");
		timingAbbrvMapping.put("fet", "FrontEndTime");
		timingAbbrvMapping.put("frontendtime", "FrontEndTime");
		timingAbbrvMapping.put("drt", "DocumentReadyTime");
		timingAbbrvMapping.put("documentreadytime", "DocumentReadyTime");
		timingAbbrvMapping.put("ddt", "DocumentDownloadTime");
		timingAbbrvMapping.put("documentdownloadtime", "DocumentDownloadTime");
		timingAbbrvMapping.put("dpt", "DocumentProcessingTime");
		timingAbbrvMapping.put("documentprocessingtime", "DocumentProcessingTime");
		timingAbbrvMapping.put("prt", "PageRenderTime");
		timingAbbrvMapping.put("pagerendertime", "PageRenderTime");
		timingAbbrvMapping.put("dlt", "DNSLookupTime");
		timingAbbrvMapping.put("dnslookuptime", "DNSLookupTime");
		timingAbbrvMapping.put("tct", "TCPConnectTime");
		timingAbbrvMapping.put("tcpconnecttime", "TCPConnectTime");
		timingAbbrvMapping.put("ssl", "SSLHandshakeTime");
		timingAbbrvMapping.put("appc", "AppCacheTime");
		timingAbbrvMapping.put("rdir", "RedirectionTime");
		timingAbbrvMapping.put("bwait", "BrowserWaitTime");

	}

	/**
	 * Lower-cases the input before the lookup, so "plt", "PLT" and "PageLoadTime" all give
	 * "PageLoadTime". It returns null for unknown names, and callers then drop that parameter.
	 */
	public String getTimingAbbrv(String paramName) {
		String timingAbbrv = null;
		// Abbreviation check
		if (paramName != null) {
			String key = paramName.toLowerCase();
			if (timingAbbrvMapping.containsKey(key)) {
				timingAbbrv = (String) timingAbbrvMapping.get(key);
			}
		}
		return timingAbbrv;
	}

	/**
	 * Turns one beacon into a stored record. It applies URL filtering and the name check, resolves
	 * geolocation, builds the record, checks the per-service line cap and appends the record under
	 * that service's lock. Each early return counts the beacon on the bean as ignored or
	 * discarded, and a write failure counts it as failed.
	 */
	private void rumDataReceiverUtil(RumMetricData rumMetDataObj, RDRMetricBean rdrBean) {

		String ajaxMeasures = rumMetDataObj.getAjaxMeasures();
		String sessionId = rumMetDataObj.getSessionId();
		String browserDetails = rumMetDataObj.getBrowserDetails();
		String params = rumMetDataObj.getParams();
		String url = rumMetDataObj.getUrl();
		String ajaxUrl = rumMetDataObj.getAjaxUrl();
		String iFrame = rumMetDataObj.getiFrame();
		String fromAjax = rumMetDataObj.getFromAjax();
		String fromFetch = rumMetDataObj.getFromFetch();
		String errorCount = rumMetDataObj.getErrorCount();
		String error = rumMetDataObj.getError();
		String ServiceName = rumMetDataObj.getServiceName();
		String ip = rumMetDataObj.getIp();
		String gatewayIp = rumMetDataObj.getGatewayIp();
		String os = rumMetDataObj.getOs();
		String device = rumMetDataObj.getDevice();
		String userAgent = rumMetDataObj.getUserAgent();
		String referrer = rumMetDataObj.getReferrer();
		String timeStr = null;
		String rt = rumMetDataObj.getNrt();
		String isNav = rumMetDataObj.getIsNavigationSupport();
		String isRsrc = rumMetDataObj.getIsResourceSupport();
		String rumGUID = rumMetDataObj.getRumGUID();
		String rumParentGUID = rumMetDataObj.getRumParentGUID();
		String rumBaseGUID = rumMetDataObj.getRumBaseGUID();

		String btmGuid = rumMetDataObj.getBtmGuid();
		String btmNodeOrder = rumMetDataObj.getBtmNodeOrder();
		String btmExecTime = rumMetDataObj.getBtmExecTime();

		String networkDownlink = rumMetDataObj.getNetworkDownlink();
		String networkEffectiveType = rumMetDataObj.getNetworkEffectiveType();
		String networkRTT = rumMetDataObj.getNetworkRTT();
		String pageName = rumMetDataObj.getPageName();
		String meta = rumMetDataObj.getMeta();
		String status = rumMetDataObj.getStatus();
		String isVirtualPage = rumMetDataObj.getIsVirtualPage();

		String filterPatternRegex = null;
		String filterUrlPatterns = null;
		String filterUrlPatternsKey = null;
		boolean isAjax = false;
		boolean isfetch = false;

		// The legacy filter list is read from a property keyed "<service>-filterUrlPatterns",
		// separate from the service configuration used by isBeaconDataToBeIgnored.
		filterUrlPatternsKey = ServiceName + "-filterUrlPatterns";

		// For ajax and fetch beacons the filtered URL is aju. When both flags are "true", the
		// beacon is treated as ajax.
		if (fromAjax != null && fromAjax.equalsIgnoreCase("true")) {
			isAjax = true;
			url = ajaxUrl;
		} else if (fromFetch != null && fromFetch.equalsIgnoreCase("true")) {
			isfetch = true;
			url = ajaxUrl;
		}

		filterUrlPatterns = getFilterUrlPatterns(filterUrlPatternsKey);

		if (!filterUrlPatterns.equalsIgnoreCase("None") && filterUrlPatterns.trim().length() > 0) {

			ArrayList filterUrlPatternsList = RumMeasureData.egTokenizer(filterUrlPatterns, "#~#");
			for (Iterator filterIterator = filterUrlPatternsList.iterator(); filterIterator.hasNext();) {
				filterPatternRegex = (String) filterIterator.next();
				boolean flag = patternMatch(url, filterPatternRegex, ServiceName);
				if (flag) {

					logger.debug("filterUrlPatterns are matching so we are ignoring this rquest : "
							+ ServiceName + " : " + url + "  : " + filterPatternRegex);
					if (rdrBean != null) {
						rdrBean.addIgnoredReqs();
					}
					return;
				}
			}
		}

		// The name is checked again because parseNavigationSupportData reaches this method without
		// validating it.
		boolean validateStatus = isInvalidBeaconData(ServiceName);
		if (validateStatus) {
			if (rdrBean != null) {
				rdrBean.addIgnoredReqs();
			}
			return;
		}

		ArrayList geoDetails = null;
		// The per-thread local map is consulted first; its last list element is a flag saying
		// whether the entry is only a default.
		IPAddressRangeSet ipRangeSet = IPAddressRangeSet.getThreadInstance();
		geoDetails = ipRangeSet.getGeoLocDetails(ip);
		logger.trace("geoDetails from Geo Location XML: " + geoDetails);

		String country = "";
		String country_code = "";
		String region = "";
		String city = "";
		String latitude = "";
		String longitude = "";
		boolean isDefaultGeoDetail;
		if (geoDetails == null) {
			isDefaultGeoDetail = true;
		} else {
			int geoDetailArrSize = geoDetails.size();
			isDefaultGeoDetail = IPAddressRangeSet
					.getValidBoolean(String.valueOf(geoDetails.get(geoDetailArrSize - 1)), true);
		}

		ArrayList geoDetailsDB = null;
		// The database lookup runs when the local map has no entry or only a default one. Its
		// result replaces the local one only if it has at least six elements.
		if (geoDetails == null || isDefaultGeoDetail) {
			GeoLocationDetails geoObj = GeoLocationDetails.getInstance();
			geoDetailsDB = geoObj.getGeoLocDetails(ip);
			logger.trace("GeoDetails after getting from GeoLite2-City.mmdb: " + geoDetailsDB);
		}

		if (geoDetailsDB != null) {
			int geoDetailDBArrSize = geoDetailsDB.size();
			if (geoDetailDBArrSize >= 6) {
				geoDetails = geoDetailsDB;
			}
		}
		logger.trace("GeoDetails Final: " + geoDetails);

		// Elements 0 to 5 are country, country code, region, city, latitude and longitude. Shorter
		// lists leave all six fields as empty strings.
		if (geoDetails != null && geoDetails.size() >= 6) {
			country = (String) geoDetails.get(0);
			country_code = (String) geoDetails.get(1);
			region = (String) geoDetails.get(2);
			city = (String) geoDetails.get(3);
			latitude = (String) geoDetails.get(4);
			longitude = (String) geoDetails.get(5);
		}
		logger.debug("country=" + country + " \t" + "country_code=" + country_code + " \t" + "region=" + region + " \t"
				+ "city=" + city + " \t" + "latitude=" + latitude + " \t" + "longitude=" + longitude + " \t");

		StringBuffer dataBuffer = new StringBuffer();

		String uuid = null;
		// The browser's rgd becomes the record id when present. Otherwise the id is a random UUID
		// followed by "-" and the current epoch milliseconds.
		if (rumGUID != null && rumGUID.length() > 0) {
			uuid = rumGUID;
		} else {
			// Generate a unique record id
			uuid = UUID.randomUUID().toString();
			uuid = uuid + "-" + System.currentTimeMillis();
		}
		dataBuffer.append(uuid + uuidSeperator);
		logger.debug("uuid is " + uuid);

		Date date = new Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strDate = df.format(date);
		// The server's local time is converted to the service's configured zone when one exists;
		// otherwise it is stored unconverted.
		String timeZone = (String) timeZoneTable.get(ServiceName);
		if (timeZone == null) {
			timeZone = RumPropsManager.getProperty(ServiceName);
			if (timeZone != null) {
				timeZoneTable.put(ServiceName, timeZone);
			} else {
				timeStr = strDate;
			}
		}
		if (timeZone != null) {
			logger.debug("Converting the time zone for the input string " + strDate);
			timeStr = convertTimeZone(strDate, "yyyy-MM-dd HH:mm:ss", null, timeZone);
			logger.debug("After conversion of the time zone string is " + timeStr);
		}
		logger.debug("Preparing the measure to add to the file");

		// These fields are always written in this order. A null value appears as the text "null",
		// and the geolocation fields appear as empty strings when unresolved.
		dataBuffer.append("ip" + equalsSeperator + ip + commaSeperator);
		dataBuffer.append("gatewayIp" + equalsSeperator + gatewayIp + commaSeperator);
		dataBuffer.append("sessionId" + equalsSeperator + sessionId + commaSeperator);
		dataBuffer.append("os" + equalsSeperator + os + commaSeperator);
		dataBuffer.append("device" + equalsSeperator + device + commaSeperator);
		dataBuffer.append("browserDetails" + equalsSeperator + browserDetails + commaSeperator);
		dataBuffer.append("country" + equalsSeperator + country + commaSeperator);
		dataBuffer.append("country_code" + equalsSeperator + country_code + commaSeperator);
		dataBuffer.append("region" + equalsSeperator + region + commaSeperator);
		dataBuffer.append("city" + equalsSeperator + city + commaSeperator);
		dataBuffer.append("latitude" + equalsSeperator + latitude + commaSeperator);
		dataBuffer.append("longitude" + equalsSeperator + longitude + commaSeperator);
		dataBuffer.append("timeStr" + equalsSeperator + timeStr + commaSeperator);

		dataBuffer.append("userAgent" + equalsSeperator + userAgent + commaSeperator);
		dataBuffer.append("referrer" + equalsSeperator + referrer + commaSeperator);
		// A zero or missing error count is stored as an empty value rather than "0".
		if (errorCount == null || errorCount.equals("0")) {
			errorCount = "";
		}
		dataBuffer.append("errorCount" + equalsSeperator + errorCount + commaSeperator);

		// prm pairs use ":". Names are turned into canonical form, and unknown names are dropped.
		// For example, "fbt:120,foo:3" stores only FirstbyteTime#$#120~$~.
		if (params != null) {
			StringTokenizer stk = new StringTokenizer(params, ",");
			while (stk.hasMoreElements()) {
				String param = (String) stk.nextElement();
				if (param.indexOf(":") > -1) {
					String paramName = param.substring(0, param.indexOf(":"));
					paramName = getTimingAbbrv(paramName);
					if (paramName == null)
						continue;
					String paramValue = param.substring(param.indexOf(":") + 1);

					try {
						if (paramName.equals("DocumentReadyTime")
								|| paramName.equals("DocumentProcessingTime")) {
							// A negative DocumentReadyTime or DocumentProcessingTime stops the
							// record and counts it as ignored. A value that does not parse is
							// logged and still stored.
							if (Integer.parseInt(paramValue) < 0) {
								logger.warn("Found negative values for DocumentReadyTime || DocumentProcessingTime"
										+ paramValue);
								if (rdrBean != null) {
									rdrBean.addIgnoredReqs();
								}
								return;
							}
						}
					} catch (Exception e) {
						logger.error("Exception while parsing paramValue : " + paramValue, e);
					}

					dataBuffer.append(paramName + equalsSeperator + paramValue + commaSeperator);
				}
			}
			// As in isInvalidMeasurementData, the position is taken before defaults are added, so
			// the four connection-related zero defaults appear only when ServerConnectionTime was
			// absent.
			int indexOfBuffer = dataBuffer.indexOf("ServerConnectionTime");

			// Add default values for missing timings
			if (dataBuffer.indexOf("FirstbyteTime") == -1) {
				dataBuffer.append("FirstbyteTime" + equalsSeperator + "0" + commaSeperator);
			}

			if (dataBuffer.indexOf("PageRenderTime") == -1) {
				dataBuffer.append("PageRenderTime" + equalsSeperator + "0" + commaSeperator);
			}

			if (indexOfBuffer == -1) {
				dataBuffer.append("ServerConnectionTime" + equalsSeperator + "0" + commaSeperator);
				dataBuffer.append("ResponseAvailableTime" + equalsSeperator + "0" + commaSeperator);
				dataBuffer.append("DocumentDownloadTime" + equalsSeperator + "0" + commaSeperator);
				dataBuffer.append("DocumentProcessingTime" + equalsSeperator + "0" + commaSeperator);
			}
		}

		// Ajax measures use "name=value" pairs. Their zero defaults are added only when the raw am
		// string lacks "sct", and each default is added only if not already in the record.
		if (isAjax || isfetch) {
			logger.debug("Received Ajax Call metrics !!!");
			StringTokenizer stk = new StringTokenizer(ajaxMeasures, ",");
			while (stk.hasMoreElements()) {
				String param = (String) stk.nextElement();
				if (param.indexOf("=") > -1) {
					String paramName = param.substring(0, param.indexOf("="));
					paramName = getTimingAbbrv(paramName);
					if (paramName == null)
						continue;
					String paramValue = param.substring(param.indexOf("=") + 1);
					dataBuffer.append(paramName + equalsSeperator + paramValue + commaSeperator);
				}
			}
			// Add default values for missing timings
			if (ajaxMeasures.indexOf("sct") == -1) {
				String[] timings = { "ServerConnectionTime", "ResponseAvailableTime", "FrontEndTime", "DocumentReadyTime", "PageRenderTime" };
				for (String timing : timings) {
					if (dataBuffer.indexOf(timing) == -1) {
						dataBuffer.append(timing + equalsSeperator + "0" + commaSeperator);
					}
				}
			}
			// Fetch beacons are also labelled Ajax, and their stored url is aju with an empty
			// error value.
			dataBuffer.append("pageType" + equalsSeperator + "Ajax" + commaSeperator);
			dataBuffer.append("url" + equalsSeperator + ajaxUrl + commaSeperator);
			dataBuffer.append("error" + equalsSeperator + commaSeperator);

		} else {
			dataBuffer.append("url" + equalsSeperator + url + commaSeperator);
			dataBuffer.append("error" + equalsSeperator + error + commaSeperator);

			// Page type precedence is virtual page, then iframe, then ordinary page, decided by
			// the "true" flag values, ignoring case.
			if (isVirtualPage != null && isVirtualPage.equalsIgnoreCase("true")) {
				dataBuffer.append("pageType" + equalsSeperator + "Virtual Page" + commaSeperator);
			} else if (iFrame != null && iFrame.equalsIgnoreCase("true")) {
				logger.debug("Received iFrame Page metrics !!!");
				dataBuffer.append("pageType" + equalsSeperator + "IFrame" + commaSeperator);
			} else {
				logger.debug("Received Base Page metrics !!!");
				dataBuffer.append("pageType" + equalsSeperator + "Page" + commaSeperator);
			}
		}

		if (rt != null) {

			// When the service is set to ignore resource data, the resourceTiming key is still
			// written but with an empty value.
			boolean isIgnoreRDData = RumPropsManager.isIgnoreRDData(ServiceName);
			if (isIgnoreRDData) {
				rt = "";
			}

			dataBuffer.append("resourceTiming" + equalsSeperator + rt + commaSeperator);
		}
		// The remaining fields are optional and are written only when present, so record length
		// varies by beacon.
		if (isNav != null) {
			dataBuffer.append("isNav" + equalsSeperator + isNav + commaSeperator);
		}

		if (isRsrc != null) {
			dataBuffer.append("isRsrc" + equalsSeperator + isRsrc + commaSeperator);
		}

		if (rumParentGUID != null) {
			dataBuffer.append("rumParentGUID" + equalsSeperator + rumParentGUID + commaSeperator);
		}

		if (rumBaseGUID != null) {
			dataBuffer.append("rumBaseGUID" + equalsSeperator + rumBaseGUID + commaSeperator);
		}

		if (btmGuid != null) {
			dataBuffer.append("btmGuid" + equalsSeperator + btmGuid + commaSeperator);
		}

		if (btmNodeOrder != null) {
			dataBuffer.append("btmNodeOrder" + equalsSeperator + btmNodeOrder + commaSeperator);
		}

		if (btmExecTime != null) {
			dataBuffer.append("btmExecTime" + equalsSeperator + btmExecTime + commaSeperator);
		}

		if (networkDownlink != null) {
			dataBuffer.append("networkDownlink" + equalsSeperator + networkDownlink + commaSeperator);
		}

		if (networkEffectiveType != null) {
			dataBuffer.append("networkEffectiveType" + equalsSeperator + networkEffectiveType + commaSeperator);
		}

		if (networkRTT != null) {
			dataBuffer.append("networkRTT" + equalsSeperator + networkRTT + commaSeperator);
		}

		if (pageName != null) {
			dataBuffer.append("pageName" + equalsSeperator + pageName + commaSeperator);
		}

		if (meta != null) {
			dataBuffer.append("meta" + equalsSeperator + meta + commaSeperator);
		}

		if (status != null) {
			dataBuffer.append("status" + equalsSeperator + status + commaSeperator);
		}

		// The end marker closes the record; the escaping below keeps the whole record on one line.
		dataBuffer.append(serviceSeperator);

		// The cap is checked against the cached count before taking the lock. A service with no
		// entry yet counts as 0, so its first record is always written.
		long currentLineCount = 0;
		Long lineCnt = (Long) lineCountPerSite.get(ServiceName);
		if (lineCnt != null) {
			currentLineCount = lineCnt.longValue();
		}

		maxAllowedLinesPerSite = getMaxAllowedLinesPerSite();
		if (currentLineCount >= maxAllowedLinesPerSite) {
			logger.debug("maxAllowedLinesPerSite limit has been reached discarding the measure");
			if (rdrBean != null) {
				rdrBean.addDiscardedReqs();
			}
			return;
		}

		// Locking on the per-service object lets different services write in parallel while
		// appends to one file stay serialized.
		synchronized (getReadWriteSyncObj(ServiceName)) {
			logger.debug("Creating Synchronization lock for file writing !!!");
			String fileName = null;

			// The data directory is created lazily here. Its parent, WEB-INF/rum, is made in init.
			if (dir.exists()) {
				fileName = dir + File.separator + ServiceName;
				logger.debug("The file name found to write measures");

			} else {
				logger.debug("Directory created to store the Rum files");
				dir.mkdir();
				logger.debug("File name found to write measures");
				fileName = dir + File.separator + ServiceName;
			}

			PrintWriter fwrite = null;
			try {
				logger.debug("Writing Measures to the EgRUM file name " + ServiceName);
				// The file is opened in append mode with UTF-8 and closed after each record.
				fwrite = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName, true), "UTF-8"));
				
				String finalString = dataBuffer.toString();
				// Newlines and other control characters inside values are escaped, so each record
				// adds exactly one 0x0A byte. initializeLineCount depends on that when it rebuilds
				// counts from disk.
				finalString = finalString.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
						.replace("\b", "\\b").replace("\f", "\\f");
				
				fwrite.println(finalString);
				// The count moves from the value read before the lock, so the map tracks lines
				// actually written.
				if (lineCountPerSite.containsKey(ServiceName)) {
					currentLineCount++;
					lineCountPerSite.put(ServiceName, currentLineCount);
				} else {
					lineCountPerSite.put(ServiceName, new Long(1));
				}
				logger.debug("Data is successfully written to the file : " + ServiceName);
			} catch (IOException e) {
				if (rdrBean != null) {
					rdrBean.addFailedReqs();
				}
				logger.error("Error while writing to service file : " + e.getMessage());
				logger.trace("Error while writing to service file : ", e);
			} finally {
				if (fwrite != null) {
					logger.debug("Closing writing of file " + ServiceName);
					fwrite.close();
				}
			}

		}
		logger.debug("Releasing the Synchronization lock !!!");
	}

	/**
	 * Returns true only for a non-null query that does not start with "q={". Those queries are
	 * read as plain parameters, while JSON queries and GETs with no query go to doPost.
	 */
	private boolean isOnlyNavigationSupport(String queryString) {
		boolean flag = false;
		try {
			if (queryString != null) {
				if (!queryString.startsWith("q={")) {
					flag = true;
				}
			}
		} catch (Exception e) {
			logger.error("Error occured in isOnlyNavigationSupport : ", e);
		}
		return flag;
	}
	
	/**
	 * Reads the error-specific keys from an iserr beacon, packs them into a RumErrorData and
	 * passes it to errorDataToFile. Absent keys stay null.
	 */
	private void errorBeaconHandler(JsonNode jsonNode) {
		
		String serviceName = null;
		String rumParentGUID = null;
		String rumBaseGUID = null;
		String errGUID = null;
		
		String errMessage = null;
		String errFileName = null;
		String errLineNumber = null;
		String errColumnNumber = null;
		String errStack = null;
		String errMetaData = null;
		
		if (jsonNode.has("srn")) {
			serviceName = jsonNode.get("srn").asText();
		}
		
		if(jsonNode.has("rbgd")) {
			rumBaseGUID = jsonNode.get("rbgd").asText();
		}
		
		if (jsonNode.has("rpgd")) {
			rumParentGUID = jsonNode.get("rpgd").asText();
		}
		
		if(jsonNode.has("errgd")) {
			errGUID = jsonNode.get("errgd").asText();
		}
		
		if(jsonNode.has("errmsg")) {
			errMessage = jsonNode.get("errmsg").asText();
		}
		
		if(jsonNode.has("errfn")) {
			errFileName = jsonNode.get("errfn").asText();
		}
				
		if(jsonNode.has("errln")) {
			errLineNumber = jsonNode.get("errln").asText();
		}
		
		if(jsonNode.has("errcol")) {
			errColumnNumber = jsonNode.get("errcol").asText();
		}
		
		if(jsonNode.has("errstack")) {
			errStack = jsonNode.get("errstack").asText();
		}
		
		if(jsonNode.has("errmeta")) {
			errMetaData = jsonNode.get("errmeta").asText();
		}
		
		RumErrorData rumErrorObj = new RumErrorData();
		
		rumErrorObj.setServiceName(serviceName);
		rumErrorObj.setRumBaseGUID(rumBaseGUID);
		rumErrorObj.setRumParentGUID(rumParentGUID);
		rumErrorObj.setErrGUID(errGUID);
		
		rumErrorObj.setErrMessage(errMessage);
		rumErrorObj.setErrFileName(errFileName);
		rumErrorObj.setErrLineNumber(errLineNumber);
		rumErrorObj.setErrColumnNumber(errColumnNumber);
		rumErrorObj.setErrStack(errStack);
		rumErrorObj.setErrMetaData(errMetaData);
		
		errorDataToFile(rumErrorObj);
		
	}

	/**
	 * Writes an error record in the same layout and to the same service file as page records,
	 * under the same line cap and lock. The record id is errgd, which is written as "null" when
	 * absent. No bean counters are updated here, so reaching the cap drops the record silently.
	 */
	private void errorDataToFile(RumErrorData rumErrorObj) {
		
		String serviceName = rumErrorObj.getServiceName();
		String rumParentGUID = rumErrorObj.getRumParentGUID();
		String rumBaseGUID = rumErrorObj.getRumBaseGUID();
		String errGUID = rumErrorObj.getErrGUID();
		
		String errMessage = rumErrorObj.getErrMessage();
		String errFileName = rumErrorObj.getErrFileName();
		String errLineNumber = rumErrorObj.getErrLineNumber();
		String errColumnNumber = rumErrorObj.getErrColumnNumber();
		String errStack = rumErrorObj.getErrStack();
		String errMetaData = rumErrorObj.getErrMetaData();
		
		String timeStr = null;
		Date date = new Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strDate = df.format(date);
		// Time zone handling is the same as in rumDataReceiverUtil: the cached zone is used, then
		// the property, and otherwise the unconverted local time.
		String timeZone = (String) timeZoneTable.get(serviceName);

		if (timeZone == null) {
			timeZone = RumPropsManager.getProperty(serviceName);
			if (timeZone != null) {
				timeZoneTable.put(serviceName, timeZone);
			} else {
				timeStr = strDate;
			}
		}

		if (timeZone != null) {
			logger.debug("Converting the time zone for the input string {}", strDate);
			timeStr = convertTimeZone(strDate, "yyyy-MM-dd HH:mm:ss", null, timeZone);
			logger.debug("After conversion of the time zone string is {}", timeStr);
		}
		
		StringBuffer dataBuffer = new StringBuffer();
		dataBuffer.append(errGUID + uuidSeperator);
		dataBuffer.append("timeStr" + equalsSeperator + timeStr + commaSeperator);
		
		if (rumParentGUID != null) {
			dataBuffer.append("rumParentGUID" + equalsSeperator + rumParentGUID + commaSeperator);
		}

		if (rumBaseGUID != null) {
			dataBuffer.append("rumBaseGUID" + equalsSeperator + rumBaseGUID + commaSeperator);
		}
		
		// The eventType field tells error records apart from page records sharing the file.
		dataBuffer.append("eventType" + equalsSeperator + "error" + commaSeperator);
		
		if (errMessage != null) {
			dataBuffer.append("errMessage" + equalsSeperator + errMessage + commaSeperator);
		}
		
		if (errFileName != null) {
			dataBuffer.append("errFileName" + equalsSeperator + errFileName + commaSeperator);
		}
		
		if (errLineNumber != null) {
			dataBuffer.append("errLineNumber" + equalsSeperator + errLineNumber + commaSeperator);
		}
		
		if (errColumnNumber != null) {
			dataBuffer.append("errColumnNumber" + equalsSeperator + errColumnNumber + commaSeperator);
		}
		
		
		if (errStack != null) {
			dataBuffer.append("errStack" + equalsSeperator + errStack + commaSeperator);
		}
		
		if (errMetaData != null) {
			dataBuffer.append("errMetaData" + equalsSeperator + errMetaData + commaSeperator);
		}
		
		dataBuffer.append(serviceSeperator);

		long currentLineCount = 0;
		Long lineCnt = (Long) lineCountPerSite.get(serviceName);
		if (lineCnt != null) {
			currentLineCount = lineCnt.longValue();
		}

		maxAllowedLinesPerSite = getMaxAllowedLinesPerSite();
		if (currentLineCount >= maxAllowedLinesPerSite) {
			logger.debug("maxAllowedLinesPerSite limit has been reached discarding the measure");
			return;
		}

		// The same per-service lock as rumDataReceiverUtil keeps error and page records from
		// interleaving within one file.
		synchronized (getReadWriteSyncObj(serviceName)) {
			logger.debug("Creating Synchronization lock for file writing !!!");
			String fileName = null;

			if (dir.exists()) {
				fileName = dir + File.separator + serviceName;
				logger.debug("The file name found to write measures");

			} else {
				logger.debug("Directory created to store the Rum files");
				dir.mkdir();
				logger.debug("File name found to write measures");
				fileName = dir + File.separator + serviceName;
			}

			PrintWriter fwrite = null;
			try {
				logger.debug("Writing Measures to the EgRUM file name {}", serviceName);
				fwrite = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName, true), "UTF-8"));
				
				String finalString = dataBuffer.toString();
				finalString = finalString.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
						.replace("\b", "\\b").replace("\f", "\\f");
				
				fwrite.println(finalString);
				if (lineCountPerSite.containsKey(serviceName)) {
					currentLineCount++;
					lineCountPerSite.put(serviceName, currentLineCount);
				} else {
					lineCountPerSite.put(serviceName, new Long(1));
				}
				logger.debug("Data is successfully written to the file : {}", serviceName);
			} catch (IOException e) {
				logger.error("Error while writing to service file : {}", e.getMessage());
				logger.trace("Error while writing to service file : ", e);
			} finally {
				if (fwrite != null) {
					logger.debug("Closing writing of file {}", serviceName);
					fwrite.close();
				}
			}

		}
		logger.debug("Releasing the Synchronization lock !!!");
	}
	
	/**
	 * Runs in two phases. First it prunes entries in RumMeasureData.activeGuids idle longer than
	 * the minute threshold and remembers their ids. Then it deletes files older than the hour
	 * threshold, plus any file named after a pruned id. For example, an id last seen 45 minutes
	 * ago is past the default 30 minutes, so both its entry and its file go.
	 */
	public void cleanUpTheUnusedFiles(File dir) {
		try {

			ArrayList yetToDeleteInactiveComponents = null;

			HashMap activeComponentsHMap = RumMeasureData.activeGuids;
			if (activeComponentsHMap != null && activeComponentsHMap.size() > 0) {

				yetToDeleteInactiveComponents = new ArrayList();

				// get the file cleanUp time in minutes by using 30 mints as a default setting
				int filesCleanUpTimeInMintues = 30;
				String filesCleanUpTimeInMintuesStr = RumPropsManager.getProperty("files_cleanUp_time_in_mintues");
				if (filesCleanUpTimeInMintuesStr != null && filesCleanUpTimeInMintuesStr.length() > 0) {
					filesCleanUpTimeInMintues = Integer.parseInt(filesCleanUpTimeInMintuesStr);
				}

				Iterator itr = activeComponentsHMap.keySet().iterator();
				while (itr.hasNext()) {
					String guid = (String) itr.next();
					Long milliSec = (Long) activeComponentsHMap.get(guid);
					// Elapsed minutes are truncated, so 30 minutes and 59 seconds counts as 30 and
					// is not yet past the default.
					int diffInMintues = (int) ((System.currentTimeMillis() - milliSec) / 1000) / 60;
					if (diffInMintues > filesCleanUpTimeInMintues) {
						yetToDeleteInactiveComponents.add(guid);
					}
				}

				// Removal happens after the key iteration ends, because removing during the
				// iteration would invalidate the iterator.
				for (int i = 0; i < yetToDeleteInactiveComponents.size(); i++) {
					String inactiveGuid = (String) yetToDeleteInactiveComponents.get(i);
					if (activeComponentsHMap.containsKey(inactiveGuid)) {
						activeComponentsHMap.remove(inactiveGuid);

					}
				}

			}

			File[] listOfFiles = dir.listFiles();

			if (listOfFiles == null) {
				return;
			}

			String currentFileName = null;

			// get the file cleanUp time in hours by using 336 hours as a default setting
			int filesCleanUpTimeInHours = 336;
			String filesCleanUpTimeInHoursStr = RumPropsManager.getProperty("files_cleanUp_time_in_hours");
			if (filesCleanUpTimeInHoursStr != null && filesCleanUpTimeInHoursStr.length() > 0) {
				filesCleanUpTimeInHours = Integer.parseInt(filesCleanUpTimeInHoursStr);
			}

			for (int i = 0; i < listOfFiles.length; i++) {
				File currentFile = listOfFiles[i];
				currentFileName = currentFile.getName();
				if (currentFile.isFile()) {

					long lastModified = currentFile.lastModified();
					long currentTimeMills = System.currentTimeMillis();

					long diff = currentTimeMills - lastModified;
					// Hours are truncated. With the default 336, a file modified 336 hours and 50
					// minutes ago is kept, and one modified 337 hours ago is deleted.
					int hours = ((int) (diff / 1000) / 60) / 60;

					if (hours > filesCleanUpTimeInHours || (yetToDeleteInactiveComponents != null
							&& yetToDeleteInactiveComponents.contains(currentFileName))) {

						// A failed delete is only logged; the file is considered again on the next
						// cleanup pass.
						if (currentFile.delete()) {
							logger.info("File Deleted Successfully :{}", currentFileName);
						} else {
							logger.warn("File Deleted Unsuccessfully :{}", currentFileName);
						}
					}
				}
			}

		} catch (Exception e) {
			logger.error("Exception occured while doing file cleanUp : " + e.getMessage());
			logger.trace("Exception occured while doing file cleanUp : {}", e);
		}
	}

	/**
	 * Runs on every beacon. Cleanup happens when at least the configured number of hours, 24 by
	 * default, has passed since the last run. For example, 23 hours 59 minutes truncates to 23 and
	 * skips it. The line-count scan runs once, after the first cleanup check, so files deleted by
	 * that first cleanup are not counted.
	 */
	private void invokeCleanUpTheUnusedFilesAndInitializeLineCountMethods() {
		try {
			if (dir != null) {

				// get the invoke time of CleanUpTheUnusedFiles() Method in hours
				// by using 24 hours as a default setting
				int invokeFilesCleanUpMethodOneInaDay = 24;
				String invokeFilesCleanUpMethodOneInaDayStr = RumPropsManager
						.getProperty("invoke_filesCleanUpMethod_one_time_for_every_24hours");
				if (invokeFilesCleanUpMethodOneInaDayStr != null && invokeFilesCleanUpMethodOneInaDayStr.length() > 0) {
					invokeFilesCleanUpMethodOneInaDay = Integer.parseInt(invokeFilesCleanUpMethodOneInaDayStr);
				}

				long currentTimeMills = System.currentTimeMillis();
				long diff = currentTimeMills - prvFilesCleanUpTimeInMilliSec;
				int hours = ((int) (diff / 1000) / 60) / 60;
				if (invokeFilesCleanUpMethodOneInaDay <= hours) {
					// The timestamp is updated before cleanup starts, so a cleanup that fails
					// still waits a full interval before it is tried again.
					prvFilesCleanUpTimeInMilliSec = currentTimeMills;
					cleanUpTheUnusedFiles(dir);

				}

				/*
				 * Below lines of code will ensure that the Initialize of linesPerSite
				 * happens only once after Application Server Start up
				 */
				if (isFileLinesCountInitialized.equals("No")) {
					isFileLinesCountInitialized = "Yes";
					initializeLineCount(dir);
				}
			}

		} catch (Exception e) {
			logger.error("Exception occured while invoking fileCleanUp and initializeLineCount methods : "
					+ e.getMessage());
			logger.trace("Exception occured while invoking fileCleanUp and initializeLineCount methods : {}", e);
		}
	}

	/**
	 * Returns null for a null or one-character name. Otherwise it fetches the service's bean from
	 * RumMetricHandler and increments its request count, so each call counts one more request.
	 */
	private RDRMetricBean getRDRMetricBeanObject(String ServiceName) {
		RDRMetricBean result = null;
		RumMetricHandler handler = RumMetricHandler.getInstance();

		if (ServiceName == null || ServiceName.length() <= 1) {
			return result;
		}

		result = handler.getRDRMetricBean(ServiceName);
		result.addReqsCount();
		return result;
	}

	/**
	 * Behaves like the one-argument form, and when failed is true it also increments the failed
	 * count on the same bean.
	 */
	private RDRMetricBean getRDRMetricBeanObject(String ServiceName, boolean failed) {
		RDRMetricBean result = null;
		RumMetricHandler handler = RumMetricHandler.getInstance();

		if (ServiceName == null || ServiceName.length() <= 1) {
			return result;
		}

		result = handler.getRDRMetricBean(ServiceName);
		result.addReqsCount();

		if (failed) {
			result.addFailedReqs();
		}
		return result;
	}


	/**
	 * Returns the live adder, so callers see later increments and may change it.
	 */
	public static LongAdder getRdrGeneralFailedBeacons() {

		return rdrGeneralFailedBeacons;
	}

	public static LongAdder getInvalidBeaconCount() {

		return invalidBeaconCount;
	}

	/**
	 * Returns the number of probes and then replaces the adder, so the next call counts from zero.
	 */
	public static long getHttpTestCount() {

		long httpTestCounter = httpTestCount.longValue();

		httpTestCount = new LongAdder();

		return httpTestCounter;
	}


}
