/*
 * Loads a properties file kept under WEB-INF/lib, copies each setting into a static field with a
 * fallback default, and serves those values through static getters. initProps has to run first: it
 * creates the configuration, records the file's size and modification time, and then calls the
 * update methods one after another. The cached getters return whatever the last matching update
 * stored, while getProperty and the login-lock methods read the configuration live. Most update
 * methods swallow their own parsing failures and fall back to a default. The class also writes
 * back to the same file, both when it normalizes list-valued keys and when it stores invalid-login
 * counters and timestamps. Keys ending in "-slowCutOff" are grouped by service name into
 * ServiceConfig objects held in a map.
 */
package com.eg;

import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.lang.StringUtils;

public class RumPropsManager {

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private RumPropsManager() {
	}

	/**
	 * Stays null until initProps builds it, and any getProperty call before then throws a
	 * NullPointerException. The reloading strategy makes later reads see an edited file, but the
	 * cached static fields only change when an update method runs again.
	 */
	static PropertiesConfiguration configFile = null;

	/**
	 * Holds site IDs, or the single key "All", whose resource-detail data is ignored.
	 * updateResourceDetailsConfig replaces the whole map rather than editing it, so readers never
	 * see a half-built map.
	 */
	private static HashMap ignoreRDSites = new HashMap();
	private static int threadCorePoolSize;
	private static final int DEFAULT_THREAD_CORE_POOL_SIZE = 8;
	private static int threadMaxPoolSize;
	private static final int DEFAULT_THREAD_MAX_POOL_SIZE = 16;
	private static long threadKeepAliveTime;
	private static final long DEFAULT_THREAD_KEEP_ALIVE_TIME = 0L;
	private static int threadQueueCapacity;
	private static final int DEFAULT_THREAD_QUEUE_CAPACITY = 50;

	/**
	 * Maps a service name (the text before the last '-' of a "-slowCutOff" key) to its settings.
	 * Entries are only added or replaced, so a service whose keys disappear from the file keeps
	 * its earlier entry.
	 */
	private static HashMap<String, ServiceConfig> serviceConfigMap = new HashMap<String, ServiceConfig>();
	private static ArrayList headerNamesList;
	private static int indexToBeConsidered;
	private static final int DEFAULT_INDEX_TO_BE_CONSIDERED = 0;
	private static long largeFileSize;
	private static long VeryLargeFileSize;
	private static long inactive_site_time_difference;
	private static long inactive_site_time_difference_beacon;
	private static boolean AggrColl;
	private static long RDRandRMDBeanClearTime;
	private static ArrayList blockedSiteList;
	private static boolean DisableIframe;
	private static boolean DisableAjax;
	private static boolean DisableVirtualPage;
	private static boolean DisableErrorDetails;
	private static String referrerPolicy;
	private static ArrayList permissionPolicy;
	private static String securityPolicy;
	private static String indexPositionOfIPToBeConsidered;
	private static String samplestobeconsidered;
	private static String noOfRequestPerSec;
	private static String enableCSPH;
	private static String CSRFPreventionFilter;
	private static String RefererCheck;
	private static String AllowedRefererHosts;
	private static String paramQueryBufferLength;
	private static String CSSFilterEnabled;
	private static String SQLInjPrevFilterEnabled;
	private static String SkipParams;
	private static String SkipPwdParams;
	/**
	 * Holds the full "-slowCutOff" keys seen by updateServiceConfig, each at most once;
	 * getMappedSitesCount reports how many there are.
	 */
	private static ArrayList mappedSites = new ArrayList();
	private static ArrayList componentNameforServiceNameAsGuid = new ArrayList();
	private static long removeAgentRqsMonitoringThreshold;
	private static String OthersDescriptorSortRule;
	/**
	 * Set by initProps to logHome plus "WEB-INF" and a trailing separator; stays null until then.
	 */
	private static String WEB_INF_PATH = null;
	private static final long DEFAULT_LARGE_FILE_SIZE = 300;
	private static final long DEFAULT_VERY_LARGE_FILE_SIZE = 1000;
	private static boolean showJspFlag = false;
	private static String codeHash;
	private static ArrayList IPv4BotIpsList = new ArrayList();
	private static ArrayList IPv6BotIpsList = new ArrayList();
	private static boolean ignoreBotURLFlag = false;
	private static String propsIp = null;
	private static String propsPort = null;
	private static String propsSsl = null;
	private static ArrayList browserListProps = new ArrayList();
	/**
	 * Upper bound used when a "greater than or equal to" browser rule is expanded into one map key
	 * per version.
	 */
	private static final int maxBrowserVersion = 250;
	/**
	 * Lower bound used when a "lesser than or equal to" browser rule is expanded downwards.
	 */
	private static final int leastBrowserVersion = 1;

	// load config file once while starting.
	static void initProps(String logHome) {
		// The outer null check avoids taking the lock once loading is done, and the inner recheck
		// stops a second waiting thread from loading again. A null logHome, or a failing
		// constructor, leaves configFile null, so a later call can try again.
		if (configFile == null) {
			synchronized (RumPropsManager.class) {
				if (configFile == null && logHome != null) {
					try {
						WEB_INF_PATH = logHome + File.separator + "WEB-INF"
								+ File.separator;
						// File.separator.replace("\\", File.separator) gives back the separator
						// unchanged, so the path ends with one; for example, logHome "/opt/x" on
						// Unix gives "/opt/x/WEB-INF/lib/".
						String path = logHome + File.separator + "WEB-INF"
								+ File.separator + "lib"
								+ File.separator.replace("\\", File.separator);
						configFile = new PropertiesConfiguration(path
								+ "rum.properties");
						configFile
								.setReloadingStrategy(new FileChangedReloadingStrategy());
						// Both size fields start at the current size, so checkForUpdate reports no
						// change until the file is edited. These helpers build their path from
						// LogbackUtils.EG_LOG_HOME, not from logHome.
						length = getLastSize();
						lastSize = getLastSize();
						lastModifiedTime = getLastModifiedTime();
						// Every update reads configFile, so none of them can run before the
						// assignment above. An exception that escapes one update skips all the
						// later ones.
						updateResourceDetailsConfig();
						updateFileSizeDetails();
						updateCorePoolSize();
						updateMaxPoolSize();
						updateKeepAliveTime();
						updateQueueCapacity();
						updateServiceConfig();
						updateIndexPositionOfIPToBeConsidered();
						updateClientIPRequestHeaderName();
						updateDefaultConfig();
						updateInactiveSiteTime();
						updateRDRandRMDBeanClearTime();
						updateDisableAjax();
						updateDisableIframe();
						updateDisableVirtualPage();
						updateDisableErrorDetails();
						updateNoOfRequestPerSec();
						updateAggrColl();
						updateBlockedSiteList();
						updateReferrerPolicy();
						updateCSPHPolicy();
						updatePermissionPolicy();
						updateSamplestobeconsidered();
						updateIndexPositionofIPToBeConsidered();
						updateCSPHEnable();
						updateCSRFPreventionFilter();
						updateRefererCheck();
						updateAllowedRefererHosts();
						updateParamQueryBufferLength();
						updateCSSFilterEnabled();
						updateSQLInjPrevFilterEnabled();
						updateSkipParams();
						updateSkipPwdParams();
						updateInactiveSiteTimeBeacon();
						updateRemoveAgentRqsMonitoringThreshold();
						updateHashMapSortByCriteria();
						updateShowJsp();
						updateCollectorId();
						updateIPv4BotIpsList();
						updateIPv6BotIpsList();
						updateIgnoreBotUrlFlag();
						updateRumPropertiesHost();
						updateRumPropertiesSsl();
						updateRumPropertiesIP();
						updateBrowserListProps();

					} catch (Exception e) {
						// Only the message is logged at error level; the full stack trace goes to
						// trace.
						PropFilesTracker.logger
								.error("Error in local rum properties configuration : "
										+ e.getMessage());
						PropFilesTracker.logger.trace(
								"Error in local rum properties configuration",
								e);
					}
				}
			}
		}
	}

	

	/**
	 * Reads the "port" key into propsPort. A missing key makes trim throw, and the catch then
	 * keeps the previous value (null at first).
	 */
	public static void updateRumPropertiesHost() {
		try {
			String propsPortStr = getProperty("port");
			propsPortStr = propsPortStr.trim();
			propsPort = propsPortStr;
		} catch (Exception e) {
		}

	}

	public static String getRumPropertiesPort() {
		return propsPort;
	}

	/**
	 * A missing "ssl" key keeps the previous value, because the trim failure is caught silently.
	 */
	public static void updateRumPropertiesSsl() {
		try {
			String propsSslStr = getProperty("ssl");
			propsSslStr = propsSslStr.trim();
			propsSsl = propsSslStr;
		} catch (Exception e) {
		}
	}

	public static String getRumPropertiesSsl() {
		return propsSsl;
	}

	/**
	 * A missing "ip" key keeps the previous value, because the trim failure is caught silently.
	 */
	public static void updateRumPropertiesIP() {
		try {
			String propsIpStr = getProperty("ip");
			propsIpStr = propsIpStr.trim();
			propsIp = propsIpStr;
		} catch (Exception e) {
		}
	}

	public static String getRumPropertiesIP() {
		return propsIp;
	}

	/**
	 * getPropertyList returns null for a missing key without throwing, so in that case null is
	 * stored here.
	 */
	public static void updateBrowserListProps() {
		try {
			ArrayList browserList;
			browserList = getPropertyList("Browser_List");
			browserListProps = browserList;
		} catch (Exception e) {
		}
	}

	public static ArrayList getBrowserListProps() {
		return browserListProps;
	}

	/**
	 * As with the browser list, a missing key stores null.
	 */
	public static void updateIPv4BotIpsList() {
		try {
			ArrayList BotIps;
			BotIps = getPropertyList("Bot_IPv4s");
			IPv4BotIpsList = BotIps;
		} catch (Exception e) {
		}
	}

	public static ArrayList getIPv4BotIpsList() {
		return IPv4BotIpsList;
	}

	/**
	 * A missing key stores null, the same as for the IPv4 list.
	 */
	public static void updateIPv6BotIpsList() {
		try {
			ArrayList BotIps;
			BotIps = getPropertyList("Bot_IPv6s");
			IPv6BotIpsList = BotIps;
		} catch (Exception e) {
		}
	}

	public static ArrayList getIPv6BotIpsList() {
		return IPv6BotIpsList;
	}

	public static void updateIgnoreBotUrlFlag() {
		try {
			String isIgnoreBotUrlStr;
			isIgnoreBotUrlStr = getProperty("Ignore_Bot_URL_Flag");
			// Boolean.parseBoolean is true only for "true" in any case, and the value is not
			// trimmed, so " true" and a missing key both give false.
			ignoreBotURLFlag = Boolean.parseBoolean(isIgnoreBotUrlStr);
		} catch (Exception e) {
		}

	}

	public static boolean getIgnoreBotUrlFlag() {
		return ignoreBotURLFlag;
	}



	/**
	 * The value is in minutes and is stored in milliseconds; for example, "5" gives 300000. A
	 * missing or non-numeric value gives the default of 30 minutes, 1800000 ms.
	 */
	public static void updateRemoveAgentRqsMonitoringThreshold() {
		try {
			String agentReqsMonitoringThreshold = getProperty("Agent_Requests_Monitoring_Threshold");
			agentReqsMonitoringThreshold = agentReqsMonitoringThreshold.trim();
			removeAgentRqsMonitoringThreshold = Long
					.parseLong(agentReqsMonitoringThreshold) * 60000;
		} catch (Exception ee) {
			PropFilesTracker.logger
					.trace("Error in updating Agent Requests Monitoring Threshold {}",
							ee.getMessage());
			removeAgentRqsMonitoringThreshold = 30 * 60000;
		}
	}

	public static long getRemoveAgentRqsMonitoringThreshold() {
		return removeAgentRqsMonitoringThreshold;
	}

	/**
	 * Counts the distinct "-slowCutOff" keys recorded by updateServiceConfig.
	 */
	public static int getMappedSitesCount() {
		return mappedSites.size();
	}
	
	
	/**
	 * A missing key, or any failure, gives false; otherwise the trimmed text is parsed with
	 * Boolean.parseBoolean.
	 */
	public static void updateShowJsp(){
		try {
			String showjspFlagString = getProperty("Show_JSP_Flag");
			if (showjspFlagString != null) {
				showjspFlagString = showjspFlagString.trim();
				showJspFlag = Boolean.parseBoolean(showjspFlagString);
			} else {
				showJspFlag = false;

			}
		} catch (Exception e) {
			showJspFlag = false;
		}
	}
	
	
	public static boolean getShowJspFlag(){
		return showJspFlag;
	}
	
	
	/**
	 * A missing key leaves codeHash unchanged (null before the first successful read); only an
	 * exception resets it to "".
	 */
	public static void updateCollectorId(){

		try {
			String codeHashString = getProperty("Collector_Id");
			if(codeHashString != null){
				codeHashString = codeHashString.trim();
				codeHash = codeHashString;
			}
		} catch (Exception e) {
			codeHash  ="";
		}
	}
	
	public static String getCollectorId(){
		return  codeHash;
	}
	
	/**
	 * A missing key or a failure falls back to "pageLoadTime".
	 */
	public static void updateHashMapSortByCriteria(){
		try{
			String sortByCriteria  = getProperty("Others_Descriptor_Aggregation_Sort_Rule");
			if(sortByCriteria != null){
				sortByCriteria = sortByCriteria.trim();
				OthersDescriptorSortRule = sortByCriteria;
			}else{
				OthersDescriptorSortRule = "pageLoadTime";
			}
		}catch (Exception e) {
			OthersDescriptorSortRule = "pageLoadTime";
		}
	}
	
	public static String getHashMapSortByCriteria(){
		return OthersDescriptorSortRule;
	}
	
	
	/**
	 * A missing key makes trim throw, and the catch then stores "".
	 */
	public static void updateReferrerPolicy() {
		String rrPolicy = "";
		try {
			rrPolicy = getProperty("RR.referrer-policy");
			rrPolicy = rrPolicy.trim();
			referrerPolicy = rrPolicy;
		} catch (Exception ee) {
			PropFilesTracker.logger
					.trace("Error in updating Referrer Policy {}",
							ee.getMessage());
			referrerPolicy = "";
		}
	}

	public static String getReferrerPolicy() {
		return referrerPolicy;
	}

	public static ArrayList getPermissionPolicy() {
		return permissionPolicy;
	}

	/**
	 * getPropertyList catches its own errors and returns null for a missing key, so a missing key
	 * usually stores null here rather than reaching the catch.
	 */
	public static void updatePermissionPolicy() {
		ArrayList permissionPol = new ArrayList();
		try {
			permissionPol = getPropertyList("Permission-Policy");
			permissionPolicy = permissionPol;
		} catch (Exception ee) {
			PropFilesTracker.logger.error(
					"Error in updating Permission Policy {}", ee.getMessage());
			permissionPolicy.add("()");
			permissionPolicy.add("()");
			permissionPolicy.add("()");
			permissionPolicy.add("()");
			permissionPolicy.add("()");
			permissionPolicy.add("()");
			permissionPolicy.add("()");
			permissionPolicy.add("()");
		}
	}

	public static String getCSPHPolicy() {
		return securityPolicy;
	}

	/**
	 * A missing key makes trim throw, and the catch then stores the built-in policy text.
	 */
	public static void updateCSPHPolicy() {
		String csphPolicy;
		try {
			csphPolicy = getProperty("securityPolicy");
			csphPolicy = csphPolicy.trim();
			securityPolicy = csphPolicy;
		} catch (Exception ee) {
			PropFilesTracker.logger.error(
					"Error in updating CSPH Policy {}", ee.getMessage());
			securityPolicy = "default-src 'self'; report-uri CSPReporting";
		}
	}

	public static String getIndexPositionofIPToBeConsidered() {
		return indexPositionOfIPToBeConsidered;
	}

	/**
	 * Reads the same key as updateIndexPositionOfIPToBeConsidered but keeps the raw trimmed text;
	 * a non-numeric value is kept as it is, and only a missing key gives "0".
	 */
	public static void updateIndexPositionofIPToBeConsidered() {
		try {
			String indexValue = getProperty("Index_Position_Of_IP_To_Be_Considered");
			indexValue = indexValue.trim();
			indexPositionOfIPToBeConsidered = indexValue;
		} catch (Exception e) {
			PropFilesTracker.logger.error("Error in updating Index Position of IP To Be Considered {}", e.getMessage());
			indexPositionOfIPToBeConsidered = "0";
		}
	}

	public static String getSamplestobeconsidered() {
		return samplestobeconsidered;
	}

	/**
	 * A missing key gives "0"; the value is kept as text and is not checked to be numeric.
	 */
	public static void updateSamplestobeconsidered() {
		try {
			String samplesToBeConsidered = getProperty("no_of_samples_to_be_considered");
			samplesToBeConsidered = samplesToBeConsidered.trim();
			samplestobeconsidered = samplesToBeConsidered;
		} catch (Exception ee) {
			PropFilesTracker.logger.error("Error in updating No of Samples to be considered {}", ee.getMessage());
			samplestobeconsidered = "0";
		}
	}

	public static String getNoOfRequestPerSec() {
		return noOfRequestPerSec;
	}

	public static String getCSPHEnable() {
		return enableCSPH;
	}

	/**
	 * A missing key gives "false"; any other text is kept as written.
	 */
	public static void updateCSPHEnable() {
		try {
			String csphEnable = getProperty("includeContentSecurityPolicy");
			csphEnable = csphEnable.trim();
			enableCSPH = csphEnable;
		} catch (Exception ee) {
			PropFilesTracker.logger.error("Error in updating Enable CSPH Flag {}", ee.getMessage());
			enableCSPH = "false";
		}
	}
	
	
/**
 * A missing key gives "0"; the value is kept as text and is not checked to be numeric.
 */
public static void updateNoOfRequestPerSec() {
		
		try {
			String requestPerSec = getProperty("no_of_request_per_sec");
			requestPerSec = requestPerSec.trim();
			noOfRequestPerSec = requestPerSec;
		} catch (Exception ee) {
			PropFilesTracker.logger.error("Exception in noOfRequestPerSec {}", ee.getMessage());
			noOfRequestPerSec = "0";
		}
	}



	public static String getCSRFPreventionFilter() {
		return CSRFPreventionFilter;
	}


	/**
	 * A missing key makes trim throw, and the catch stores "false".
	 */
	public static void updateCSRFPreventionFilter() {
		try {
			String csrfPreventionFilter = getProperty("Security_Filters.CSRFPreventionFilter");
			csrfPreventionFilter = csrfPreventionFilter.trim();
			CSRFPreventionFilter = csrfPreventionFilter;
		} catch (Exception ee) {
			PropFilesTracker.logger.error("Exception while updating CSRF Prevention Filter {} ", ee.getMessage());
			CSRFPreventionFilter = "false";
		}
	}

	public static String getRefererCheck() {
		return RefererCheck;
	}
	
	/**
	 * A missing key makes trim throw, and the catch stores "false".
	 */
	public static void updateRefererCheck() {
		try {
			String referrerCheck = getProperty("Security_Filters.RefererCheck");
			referrerCheck = referrerCheck.trim();
			RefererCheck = referrerCheck;
		} catch (Exception ee) {
			PropFilesTracker.logger.error("Exception while updating Referer Check {} ", ee.getMessage());
			RefererCheck = "false";
		}
	}

	public static String getAllowedRefererHosts() {
		return AllowedRefererHosts;
	}

	public static void updateAllowedRefererHosts() {
		try {
			// Joins the list entries with commas; for example, entries a.com and b.com give
			// "a.com,b.com". Any exception stores "false".
			String allowedReferrerHosts = StringUtils.join(configFile.getList("Security_Filters.AllowedRefererHosts", null), ",");
			allowedReferrerHosts = allowedReferrerHosts.trim();
			AllowedRefererHosts = allowedReferrerHosts;
		} catch (Exception ee) {
			PropFilesTracker.logger.error("Exception while updating Allowed Referer Hosts {} ", ee.getMessage());
			AllowedRefererHosts = "false";
		}
	}

	public static String getParamQueryBufferLength() {
		return paramQueryBufferLength;
	}

	/**
	 * A missing key gives "-1"; the value is kept as text.
	 */
	public static void updateParamQueryBufferLength() {
		try {
			String paramQryBufferLength = getProperty("Security_Filters.ParamQueryBufferLength");
			paramQryBufferLength = paramQryBufferLength.trim();
			paramQueryBufferLength = paramQryBufferLength;
		} catch (Exception ee) {
			PropFilesTracker.logger.error("Exception while updating Param Query Buffer Length {} ", ee.getMessage());
			paramQueryBufferLength = "-1";
		}
	}

	public static String getCSSFilterEnabled() {
		return CSSFilterEnabled;
	}

	 /**
	  * Reads the EnableXSSFilter key. A missing key gives "false".
	  */
	 public static void updateCSSFilterEnabled() {
	     try {
	         String cssFilterEnabled = getProperty("Security_Filters.EnableXSSFilter");
	         cssFilterEnabled = cssFilterEnabled.trim();
	         CSSFilterEnabled = cssFilterEnabled;
	     } catch (Exception ee) {
	         PropFilesTracker.logger.error("Exception while updating CSS Filter Enabled {} ", ee.getMessage());
	         CSSFilterEnabled = "false";
	     }
	 }

	public static String getSQLInjPrevFilterEnabled() {
		return SQLInjPrevFilterEnabled;
	}
	/**
	 * A missing key makes trim throw, and the catch stores "false".
	 */
	public static void updateSQLInjPrevFilterEnabled() {
		try {
			String sqlInjPrevFilterEnabled = getProperty("Security_Filters.SQLInjectionPreventionFilter");
			sqlInjPrevFilterEnabled = sqlInjPrevFilterEnabled.trim();
			SQLInjPrevFilterEnabled = sqlInjPrevFilterEnabled;
		} catch (Exception ee) {
			PropFilesTracker.logger.error("Exception while updating SQL InjPrev Filter Enabled {} ", ee.getMessage());
			SQLInjPrevFilterEnabled = "false";
		}
	}

	public static String getSkipParams() {
		return SkipParams;
	}

	/**
	 * On failure the previous SkipParams value is kept; the local "" default is never stored.
	 */
	public static void updateSkipParams() {
		String skipParams = "";
		try {
			skipParams = getProperty("Filter_Skip_Parameters.Params");
			skipParams = skipParams.trim();
			SkipParams = skipParams;
		} catch (Exception ee) {
			PropFilesTracker.logger.error("Exception while updating Skip {} ", ee.getMessage());
		}
	}

	public static String getSkipPwdParams() {
		return SkipPwdParams;
	}

	/**
	 * On failure the previous SkipPwdParams value is kept; the local "" default is never stored.
	 */
	public static void updateSkipPwdParams() {
		String skipPwdParams = "";
		try {
			skipPwdParams = getProperty("Filter_Skip_Parameters.password");
			skipPwdParams = skipPwdParams.trim();
			SkipPwdParams = skipPwdParams;
		} catch (Exception ee) {
			PropFilesTracker.logger.error("Exception while updating Skip Password {} ", ee.getMessage());
		}
	}

	
	public static boolean isAggrColl() {
		return AggrColl;
	}

	public static long getRDRandRMDBeanClearTime() {
		return RDRandRMDBeanClearTime;
	}

	public static long getInactiveSiteTime() {
		return inactive_site_time_difference;
	}
	
	public static long getInactiveSiteTimeBeacon() {
        return inactive_site_time_difference_beacon;
    }
	

	public static boolean getDisableErrorDetails() {
		return DisableErrorDetails;
	}

	/**
	 * trim runs before the null check, so a missing key throws and the catch sets false; an empty
	 * value also gives false.
	 */
	public static void updateDisableErrorDetails() {
		try {
			String disableErrorDetails = getProperty("DisableErrorDetails");
			disableErrorDetails = disableErrorDetails.trim();
			if (disableErrorDetails != null
					&& disableErrorDetails.length() > 0)
				DisableErrorDetails = Boolean
						.parseBoolean(disableErrorDetails);
			else
				DisableErrorDetails = false;
		} catch (Exception ee) {
			PropFilesTracker.logger.trace("Error in parsing DisableErrorDetails" + ee.getMessage());
			DisableErrorDetails = false;
		}
	}

	/**
	 * The value is in minutes and is stored in milliseconds; for example, "10" gives 600000. A
	 * missing, blank or non-numeric value gives 30 minutes, 1800000 ms.
	 */
	public static void updateRDRandRMDBeanClearTime() {
		try {
			String beanClearTime = getProperty("RDRandRMDBeanClearTime");
			beanClearTime = beanClearTime.trim();
			if (beanClearTime != null && beanClearTime.length() > 0)
				RDRandRMDBeanClearTime = Long.parseLong(beanClearTime) * 60000;
			else
				RDRandRMDBeanClearTime = 30 * 60000;
		} catch (Exception e) {
			PropFilesTracker.logger.trace("error in parsing RDRandRMDBeanClearTime" + e.getMessage());
			RDRandRMDBeanClearTime = 30 * 60000;
		}
	}

	public static ArrayList getBlockedSiteList() {
		return blockedSiteList;
	}

	/**
	 * A missing key stores null, because getPropertyList returns null rather than throwing.
	 */
	public static void updateBlockedSiteList() {
		try {
			ArrayList blockedSite = getPropertyList("blocked_sites");
			blockedSiteList = blockedSite;
		} catch (Exception e) {
			PropFilesTracker.logger
					.trace("error in parsing blocked site list");
		}

	}

	/**
	 * The value is stored as written, with no unit conversion. A missing, blank or non-numeric
	 * value gives 3600.
	 */
	public static void updateInactiveSiteTime() {
		try {
			String inActiveSiteTime = getProperty("inactive_site_time_difference");
			inActiveSiteTime = inActiveSiteTime.trim();
			if (inActiveSiteTime != null && inActiveSiteTime.length() > 0)
				inactive_site_time_difference = Long
						.parseLong(inActiveSiteTime);
			else
				inactive_site_time_difference = 3600;
		} catch (Exception e) {
			PropFilesTracker.logger
					.trace("error in parsing inactive_site_time_difference");
			inactive_site_time_difference = 3600;
		}
	}
	
	/**
	 * Same parsing as updateInactiveSiteTime but with its own key and a default of 43200.
	 */
	public static void updateInactiveSiteTimeBeacon() {
        try {
            String inActiveSiteTime = getProperty("inactive_site_time_difference_beacon");
            inActiveSiteTime = inActiveSiteTime.trim();
            if (inActiveSiteTime != null && inActiveSiteTime.length() > 0)
                inactive_site_time_difference_beacon = Long
                        .parseLong(inActiveSiteTime);
            else
                inactive_site_time_difference_beacon = 43200;
        } catch (Exception e) {
            PropFilesTracker.logger
                    .trace("error in parsing inactive_site_time_difference");
            inactive_site_time_difference_beacon = 43200;
        }
    }

	/**
	 * Returns the WEB-INF directory with a trailing separator, or null before initProps has set
	 * it.
	 */
	public static String getRumCollectorPath() {
		return WEB_INF_PATH;
	}

	public static long getLargeFileSize() {
		return largeFileSize;
	}

	public static long getVeryLargeFileSize() {
		return VeryLargeFileSize;
	}

	public static boolean getDisableIframe() {
		return DisableIframe;
	}

	public static boolean getDisableAjax() {
		return DisableAjax;
	}

	public static boolean getDisableVirtualPage() {
		return DisableVirtualPage;
	}

	/**
	 * Both sizes are parsed with Integer.parseInt, so a value outside the int range fails and
	 * falls back to the default (300 or 1000), even though the fields are long.
	 */
	public static void updateFileSizeDetails() {
		try {
			String lrg_file_size = getProperty("large_files");
			lrg_file_size = lrg_file_size.trim();
			if (lrg_file_size != null && lrg_file_size.length() > 0)
				largeFileSize = Integer.parseInt(lrg_file_size);
			else
				largeFileSize = DEFAULT_LARGE_FILE_SIZE;
		} catch (Exception e) {
			PropFilesTracker.logger.trace("error in parsing large file size");
			largeFileSize = DEFAULT_LARGE_FILE_SIZE;
		}
		try {
			String vry_lrg_file_size = getProperty("very_large_files");
			vry_lrg_file_size = vry_lrg_file_size.trim();
			if (vry_lrg_file_size != null && vry_lrg_file_size.length() > 0)
				VeryLargeFileSize = Integer.parseInt(vry_lrg_file_size);
			else
				VeryLargeFileSize = DEFAULT_VERY_LARGE_FILE_SIZE;
		} catch (Exception e) {
			PropFilesTracker.logger.trace("error in parsing large file size");
			VeryLargeFileSize = DEFAULT_VERY_LARGE_FILE_SIZE;
		}
	}

	/**
	 * A null siteID is never ignored. The "All" entry matches every non-null siteID, while any
	 * other site ID must match exactly, including case.
	 */
	public static boolean isIgnoreRDData(String siteID) {
		if (siteID == null)
			return false;
		else if (ignoreRDSites.containsKey("All") || ignoreRDSites.containsKey(siteID))
			return true;
		else
			return false;
	}

	/**
	 * Builds a new map and publishes it in finally, which runs even after the early returns. For
	 * example, [s1, All] gives {s1, All}, so every site is ignored; [s1, none, s2] gives an empty
	 * map, because "none" clears the map and stops the scan; a missing key also gives an empty
	 * map.
	 */
	static void updateResourceDetailsConfig() {
		HashMap map = new HashMap();
		try {
			ArrayList resourceDetailsList = getPropertyList("ignore_Resource_Details_Data");
			if (resourceDetailsList != null) {
				for (int i = 0; i < resourceDetailsList.size(); i++) {
					String siteID_local = (String) resourceDetailsList.get(i);
					// "All" and "none" are compared ignoring case, but the map always stores the
					// literal "All" that isIgnoreRDData looks up.
					if (siteID_local.equalsIgnoreCase("All")) {
						map.put("All", "true");
						return;
					} else if (siteID_local.equalsIgnoreCase("none")) {
						map.clear();
						return;
					} else
						map.put(siteID_local, "true");
				}
			}
		} catch (Exception xx) {
			xx.printStackTrace();
		}
		finally {
			ignoreRDSites = map;
		}
	}

	/**
	 * The cast to String throws ClassCastException when the value is held as a list. Many callers
	 * rely on that exception, or on the null returned for a missing key, to reach their defaults.
	 */
	public static String getProperty(String key) {
		return (String) configFile.getProperty(key);
	}

	// Aggregate collector flag: false unless set to true in rum.properties
	public static void updateAggrColl() {
		// trim runs before the null check, so a missing key throws; unlike most updates, the catch
		// keeps the previous AggrColl value.
		try {
			String aggrCollString = getProperty("AggrColl");
			aggrCollString = aggrCollString.trim();
			if (aggrCollString != null && aggrCollString.length() > 0) {
				AggrColl = Boolean.parseBoolean(aggrCollString);
			} else {
				AggrColl = false;
			}
		} catch (Exception e) {
			PropFilesTracker.logger
					.trace("error in parsing Aggregate Collector Flag");
		}
	}

	/**
	 * A missing, blank or non-numeric value gives 8. The value is not checked against the max pool
	 * size.
	 */
	public static void updateCorePoolSize() {
		try {
			String corePoolSize = getProperty("corePoolSize");
			corePoolSize = corePoolSize.trim();
			if (corePoolSize != null && corePoolSize.length() > 0)
				threadCorePoolSize = Integer.parseInt(corePoolSize);
			else
				threadCorePoolSize = DEFAULT_THREAD_CORE_POOL_SIZE;
		} catch (Exception e) {
			PropFilesTracker.logger.trace("error in parsing Core Pool Size");
			threadCorePoolSize = DEFAULT_THREAD_CORE_POOL_SIZE;
		}
	}

	public static int getThreadQueueCapacity() {
		return threadQueueCapacity;
	}

	public static int getThreadCorePoolSize() {
		return threadCorePoolSize;
	}

	/**
	 * A missing, blank or non-numeric value gives 16.
	 */
	public static void updateMaxPoolSize() {
		try {
			String maxPoolSize = getProperty("maxPoolSize");
			maxPoolSize = maxPoolSize.trim();
			if (maxPoolSize != null && maxPoolSize.length() > 0)
				threadMaxPoolSize = Integer.parseInt(maxPoolSize);
			else
				threadMaxPoolSize = DEFAULT_THREAD_MAX_POOL_SIZE;
		} catch (Exception e) {
			PropFilesTracker.logger
					.trace("error in parsing Max Pool Size, hence using default value");
			threadMaxPoolSize = DEFAULT_THREAD_MAX_POOL_SIZE;
		}
	}

	/**
	 * Always leaves a non-null list: an empty or missing configured list is replaced by a new
	 * empty list.
	 */
	public static void updateClientIPRequestHeaderName() {
		try {
			ArrayList tempHeaderNamesList = getPropertyList("Client_IP_Header_To_Read");
			if (tempHeaderNamesList != null && tempHeaderNamesList.size() > 0)
				headerNamesList = tempHeaderNamesList;
			else
				headerNamesList = new ArrayList();
		} catch (Exception ee) {
			PropFilesTracker.logger
					.trace("error in parsing , headerNamesList hence using default value");
			headerNamesList = new ArrayList();
		}
	}

	public static ArrayList getClientIPRequestHeaderName() {
		return headerNamesList;
	}

	/**
	 * Integer form of the same key that the String variant reads; a missing or non-numeric value
	 * gives 0.
	 */
	public static void updateIndexPositionOfIPToBeConsidered() {
		try {
			String indexValue = getProperty("Index_Position_Of_IP_To_Be_Considered");
			indexValue = indexValue.trim();
			if (indexValue != null && indexValue.length() > 0)
				indexToBeConsidered = Integer.parseInt(indexValue);
			else
				indexToBeConsidered = DEFAULT_INDEX_TO_BE_CONSIDERED;
		} catch (Exception e) {
			indexToBeConsidered = DEFAULT_INDEX_TO_BE_CONSIDERED;
			PropFilesTracker.logger
					.trace("Error in getting IndexPositionOfIPToBeConsidered, hence using default values");
		}
	}

	public static int getIndexPositionOfIPToBeConsidered() {
		return indexToBeConsidered;
	}

	public static int getThreadMaxPoolSize() {
		return threadMaxPoolSize;
	}

	/**
	 * A missing, blank or non-numeric value gives 0; the unit is not shown here.
	 */
	public static void updateKeepAliveTime() {
		try {
			String keepAliveTime = getProperty("keepAliveTime");
			keepAliveTime = keepAliveTime.trim();
			if (keepAliveTime != null && keepAliveTime.length() > 0)
				threadKeepAliveTime = Long.parseLong(keepAliveTime);
			else
				threadKeepAliveTime = DEFAULT_THREAD_KEEP_ALIVE_TIME;
		} catch (Exception e) {
			PropFilesTracker.logger
					.trace("error in parsing Keep Alive Time, hence using default value");
			threadKeepAliveTime = DEFAULT_THREAD_KEEP_ALIVE_TIME;
		}
	}

	public static long getKeepAliveTime() {
		return threadKeepAliveTime;
	}

	/**
	 * Only "true", in any case, disables iframes. A missing key throws on trim and ends up false.
	 */
	public static void updateDisableIframe() {
		try {
			String disabledIFrame = getProperty("Disable_Iframe");
			disabledIFrame = disabledIFrame.trim();
			if (disabledIFrame != null && disabledIFrame.length() > 0)
				DisableIframe = Boolean.parseBoolean(disabledIFrame);
			else
				DisableIframe = false;
		} catch (Exception e) {
			PropFilesTracker.logger
					.warn("error in parsing Disable_Iframe hence using Parsing");
			DisableIframe = false;
		}
	}

	/**
	 * Only "true", in any case, disables Ajax. A missing key throws on trim and ends up false.
	 */
	public static void updateDisableAjax() {
		try {
			String disabledAjax = getProperty("Disable_Ajax");
			disabledAjax = disabledAjax.trim();
			if (disabledAjax != null && disabledAjax.length() > 0)
				DisableAjax = Boolean.parseBoolean(disabledAjax);
			else
				DisableAjax = false;
		} catch (Exception e) {
			PropFilesTracker.logger
					.warn("error in parsing Disable_Ajax hence using Parsing");
			DisableAjax = false;
		}
	}

	/**
	 * Only "true", in any case, disables virtual pages. A missing key throws on trim and ends up
	 * false.
	 */
	public static void updateDisableVirtualPage() {
		try {
			String disabledVirtualPage = getProperty("Disable_VirtualPage");
			disabledVirtualPage = disabledVirtualPage.trim();
			if (disabledVirtualPage != null && disabledVirtualPage.length() > 0)
				DisableVirtualPage = Boolean.parseBoolean(disabledVirtualPage);
			else
				DisableVirtualPage = false;
		} catch (Exception e) {
			PropFilesTracker.logger
					.warn("error in parsing Disable_VirtualPage hence using Parsing");
			DisableVirtualPage = false;
		}
	}

	// Getting serviceName specific data
	public static void updateServiceConfig() {
		// These locals are reassigned for each matching key, in either the try or the catch, so
		// values never carry over between services. mappedSite is read but never used afterwards.
		String timeZoneId = null;
		String url_level = null;
		String AggrColl = null;
		String componentName = null;
		String mappedSite = null;
		HashMap oldBrowserJsErrorIgnoreMap = null;
		try {
			// Walks every key in the file. Only keys containing "-slowCutOff" build a service
			// entry; all other keys are passed over.
			Iterator itr = configFile.getKeys();
			String key = null;
			while (itr.hasNext()) {
				ServiceConfig serviceConfig = new ServiceConfig();
				key = (String) itr.next();
				if (key.contains("-slowCutOff")) {
					// The service name is everything before the last '-'; for example,
					// "my-shop-slowCutOff" gives "my-shop", and its other settings are then looked
					// up as "my-shop-toleratingCutOff" and so on.
					String serviceName = key.substring(0,
							key.lastIndexOf("-"));
					double slowCutOff;
					double toleratingCutOff;
					String filterUrlPatterns;
					// A fresh map for each service keeps one service's browser rules from leaking
					// into another's.
					oldBrowserJsErrorIgnoreMap = new HashMap();

					try {
						filterUrlPatterns = getProperty(serviceName
								+ "-filterUrlPatterns");
						filterUrlPatterns = filterUrlPatterns.trim();
					} catch (Exception e) {
						filterUrlPatterns = "None";
					}
					boolean timeZoneExceptionFlag = false;
					try {
						// The time zone ID is stored under the bare service name. A missing key,
						// or a read failure, falls back to the JVM default zone through Calendar
						// in the finally block.
						timeZoneId = getProperty(serviceName);

						if (timeZoneId == null)
							timeZoneExceptionFlag = true;

					} catch (Exception e) {
						timeZoneExceptionFlag = true;
					} finally {
						if (timeZoneExceptionFlag) {
							Calendar calendar = Calendar.getInstance();
							TimeZone timeZoneStr = calendar.getTimeZone();
							timeZoneId = timeZoneStr.getID();
						}
					}

					try {
						String tempSlowCutOff = getProperty(serviceName
								+ "-slowCutOff");
						tempSlowCutOff = tempSlowCutOff.trim();
						slowCutOff = Double.parseDouble(tempSlowCutOff);
					} catch (Exception e) {
						// A missing or unparsable slow cutoff gives 4000.0.
						slowCutOff = 4000.0;
					}

					try {
						String tempToleratingCutOff = getProperty(serviceName
								+ "-toleratingCutOff");
						tempToleratingCutOff = tempToleratingCutOff.trim();
						toleratingCutOff = Double
								.parseDouble(tempToleratingCutOff);
					} catch (Exception e) {
						// A missing or unparsable tolerating cutoff gives 16000.0.
						toleratingCutOff = 16000.0;
					}

					try {
						// The String cast fails when the value is held as a list, which gives
						// "1,2". The getPropertyList call may rewrite the key as a list and save
						// the file.
						url_level = getProperty(serviceName + "-url_level");
						getPropertyList(serviceName + "-url_level");
					} catch (Exception e) {
						url_level = "1,2";
					}
					
					
					try {
						// This local shadows the static AggrColl field. A missing key throws on
						// trim and gives "false".
						AggrColl = getProperty(serviceName + "-AggrColl");
						AggrColl = AggrColl.trim();
					} catch (Exception e) {
						AggrColl = "false";
					}
					
					try {
						// A missing key gives null; a value held as a list throws, and the service
						// then has no component name either.
						componentName = getProperty(serviceName
								.concat("-componentName"));
						componentName = componentName.trim();
					} catch (Exception e) {
						componentName = null;
					}
					
					
					
					try {
						// Records the "-slowCutOff" key itself, not the service name, and skips it
						// if already present. A cast failure on the "-AggrColl" value skips the
						// recording.
						mappedSite = getProperty(serviceName.concat("-AggrColl"));
						if (!mappedSites.contains(key)) {
							mappedSites.add(key);
						}
					} catch (Exception e) {
						
					}
					
					
					try {
						// A missing list comes back as null, so size() throws and the map stays
						// empty. Any exception inside the loop skips the remaining entries but
						// keeps the keys already added.
						ArrayList oldBrowserJsErrorIgnoreListFromProps = getPropertyList(serviceName
								+ "-oldBrowserJsIgnoreList");

						for (int i = 0; i < oldBrowserJsErrorIgnoreListFromProps
								.size(); i++) {
							String completeBrowserDetail = (String) oldBrowserJsErrorIgnoreListFromProps
									.get(i);
							// Entry format: browserName:matchingCriteria:browserDetail
							int index = completeBrowserDetail.indexOf(":");

							String browserName = completeBrowserDetail
									.substring(0, index);
							// An entry whose browser name is "none", in any case, adds nothing.
							if (browserName != null
									&& !(browserName
											.equalsIgnoreCase("none"))) {
								String matchingCriteria = completeBrowserDetail
										.substring(index + 1);

								// Splits the rest at its first ':'. With no second ':',
								// substring(0, -1) below throws and ends the loop.
								index = matchingCriteria.indexOf(":");

								String browserDetail = matchingCriteria
										.substring(index + 1);

								matchingCriteria = matchingCriteria.substring(
										0, index);

								// A '-' after the first character selects the range branch
								// whatever the criteria text says.
								if (browserDetail == null
										|| browserDetail.indexOf("-") <= 0) {
									if (matchingCriteria != null
											&& (matchingCriteria
													.equalsIgnoreCase("greater than or equal to"))) {
										// Version onwards
										int browserVersion = Integer
												.parseInt(browserDetail);
										// For example, "Chrome:greater than or equal to:245" adds
										// Chrome245 through Chrome250, which is six keys. A
										// starting version above 250 adds none.
										for (int j = browserVersion; j <= maxBrowserVersion; j++) {
											String oldBrowserJsErrorIgnoreListKey = browserName
													+ j;
											oldBrowserJsErrorIgnoreMap.put(oldBrowserJsErrorIgnoreListKey, "Yes");
										}

									} else if (matchingCriteria != null
											&& (matchingCriteria
													.equalsIgnoreCase("lesser than or equal to"))) {
										// Version and down
										int browserVersion = Integer
												.parseInt(browserDetail);
										// For example, "Edge:lesser than or equal to:3" adds
										// Edge3, Edge2 and Edge1.
										for (int j = browserVersion; j >= leastBrowserVersion; j--) {
											String oldBrowserJsErrorIgnoreListKey = browserName
													+ j;
											oldBrowserJsErrorIgnoreMap.put(oldBrowserJsErrorIgnoreListKey, "Yes");
										}
									} else {
										// Only that version
										String oldBrowserJsErrorIgnoreListKey = browserName
												+ browserDetail;
										oldBrowserJsErrorIgnoreMap.put(oldBrowserJsErrorIgnoreListKey, "Yes");
									}
								} else {
									// Version range, e.g. lower-higher
									int separatorIndex = browserDetail
											.indexOf("-");
									// For example, "Firefox:between:10-12" adds Firefox10,
									// Firefox11 and Firefox12. A lower bound above the upper bound
									// adds nothing.
									int lowerRange = Integer.parseInt(browserDetail.substring(0,separatorIndex));
									int higherRange = Integer.parseInt(browserDetail.substring(separatorIndex + 1));
									for (int j = lowerRange; j <= higherRange; j++) {
										String oldBrowserJsErrorIgnoreListKey = browserName + j;
										oldBrowserJsErrorIgnoreMap.put(
												oldBrowserJsErrorIgnoreListKey,"Yes");
									}
								}
							}
						}
					} catch (Exception e) {
					}

					serviceConfig.setComponentName(componentName);
					serviceConfig.setTimezone(timeZoneId);
					serviceConfig.setFilterURLPattern(filterUrlPatterns);
					serviceConfig.setSlowCutOff(slowCutOff);
					serviceConfig.setToleratingCutOff(toleratingCutOff);
					serviceConfig.setUrl_level(url_level);
					serviceConfig.setAggrColl(AggrColl);
					serviceConfig.setOldBrowserJsErrorIgnoreList(oldBrowserJsErrorIgnoreMap);
					// Replaces any earlier entry with the same service name.
					serviceConfigMap.put(serviceName, serviceConfig);

				}

			}
		} catch (Exception ee) {
			// Only an exception outside the per-field try blocks lands here, and it stops the walk
			// over the remaining keys.
			System.err.println("error in getting config for service name");
		}
	}

	/**
	 * Returns null for a service name with no "-slowCutOff" key.
	 */
	public static ServiceConfig getServiceConfig(String serviceName) {
		return serviceConfigMap.get(serviceName);
	}

	public static void updateQueueCapacity() {
		try {
			String queueCapacity = getProperty("queueCapacity");
			queueCapacity = queueCapacity.trim();
			// A missing, blank or non-numeric value gives 50.
			if (queueCapacity != null && queueCapacity.length() > 0)
				threadQueueCapacity = Integer.parseInt(queueCapacity);
			else
				threadQueueCapacity = DEFAULT_THREAD_QUEUE_CAPACITY;
		} catch (Exception e) {
			PropFilesTracker.logger.trace("error in parsing Queue Capacity");
			threadQueueCapacity = DEFAULT_THREAD_QUEUE_CAPACITY;
			PropFilesTracker.logger
					.trace("threadQueueCapacity  {} ",
							threadQueueCapacity);
		}
	}

	/**
	 * Returns a list for a String or ArrayList value and null for a missing key or any other type.
	 * Some paths also rewrite the key in the file.
	 */
	public static ArrayList getPropertyList(String key) {
		ArrayList headerNamesList = null;
		try {
			Object headerNamesObj = configFile.getProperty(key);
			if (headerNamesObj instanceof String) {
				String headerNamesStr = (String) headerNamesObj;
				// A string containing a comma is split into trimmed, non-empty parts; for example,
				// "a, b,,c" gives [a, b, c].
				headerNamesList = parsePropertyList(headerNamesStr);
				if (headerNamesList != null && headerNamesList.size() > 0) {
					// Stores the split list back and saves the file, so later reads get the list
					// form directly.
					setProperty(key, headerNamesList);

				} else {
					// A string without a comma, or one made only of empty parts, becomes a
					// one-element list holding the original text.
					headerNamesList = new ArrayList();
					headerNamesList.add(headerNamesStr);
				}
			} else if (headerNamesObj instanceof ArrayList) {
				headerNamesList = (ArrayList) headerNamesObj;
				// Only lists that contain an empty string are cleaned and saved back; the cleaning
				// changes the list in place.
				boolean emptyElementCheck = headerNamesList.contains("");
				if (emptyElementCheck) {
					headerNamesList = validatePropertyValue(headerNamesList);
					setProperty(key, headerNamesList);
				}

			}
		} catch (Exception e) {
			PropFilesTracker.logger
					.trace("Exception occured while reading data from rum properties file: {} ",
							e);
		}
		return headerNamesList;

	}

	/**
	 * Each tracking period falls back to RumConstants.DEFAULT_TRACKING_PERIOD when its key is
	 * missing or not a valid long.
	 */
	static long getLogBackTrackingPeriod() {
		return RumPropsManager.stringToLong(getProperty(RumConstants.LOGBACK_DELAY), RumConstants.DEFAULT_TRACKING_PERIOD);
	}

	static long getXMLTrackingPeriod() {
		return RumPropsManager.stringToLong(getProperty(RumConstants.XML_DELAY), RumConstants.DEFAULT_TRACKING_PERIOD);
	}

	static long getMMDBTrackingPeriod() {
		return RumPropsManager.stringToLong(getProperty(RumConstants.MMDB_DELAY), RumConstants.DEFAULT_TRACKING_PERIOD);
	}

	static long getRUMPropsTrackingPeriod() {
		return RumPropsManager.stringToLong(getProperty(RumConstants.RUM_DELAY), RumConstants.DEFAULT_TRACKING_PERIOD);
	}

	/**
	 * Long.valueOf throws for null or non-numeric text, so defaultValue covers both a missing key
	 * and a bad value; for example, ("abc", 60) gives 60.
	 */
	public static long stringToLong(String input, long defaultValue) {
		long result = 0;
		try {
			result = Long.valueOf(input).longValue();
		} catch (Exception e) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Returns null when the text has no comma; callers treat that as a single value.
	 * StringTokenizer already skips empty tokens between two commas.
	 */
	private static ArrayList parsePropertyList(String strValue) {
		ArrayList valueList = null;
		StringTokenizer valueElementTokens = null;
		try {
			int commaIndex = strValue.indexOf(",");
			if (commaIndex > -1) {
				valueList = new ArrayList();
				valueElementTokens = new StringTokenizer(strValue, ",");
				while (valueElementTokens.hasMoreElements()) {
					String element = (String) valueElementTokens.nextElement();
					element = element.trim();
					int length = element.length();
					if (length > 0) {
						valueList.add(element);
					}
				}
			}
		} catch (Exception e) {
			PropFilesTracker.logger
					.trace("Exception occured while parsing :{} ",
							e);
		}
		return valueList;
	}

	/**
	 * Removes empty strings in place and returns the same list; for example, [a, "", b] becomes
	 * [a, b].
	 */
	public static ArrayList validatePropertyValue(ArrayList valueList) {
		try {

			ListIterator valueListItr = valueList.listIterator();
			while (valueListItr.hasNext()) {
				String valueStr = (String) valueListItr.next();
				if (valueStr.length() < 1) {
					valueListItr.remove();
				}
			}

		} catch (Exception e) {
			PropFilesTracker.logger
					.trace("Exception occured while validating list property :{} ",
							e);
		}
		return valueList;
	}

	/**
	 * Saving writes the whole file each time. Failures are logged only at trace level, so the
	 * in-memory value may differ from the file.
	 */
	public static void setProperty(String key, ArrayList obj) {
		try {
			configFile.setProperty(key, obj);
			configFile.save();
		} catch (Exception e) {
			PropFilesTracker.logger.trace("Exception occured while updating rum properties file :{} ", e);
		}
	}

	// Account locking
	public static int getTimePeriod() {
		// The value is in minutes, clamped to 1..30; a missing or non-numeric value gives 30. For
		// example, "45" becomes 30 and "0" becomes 1.
		int timePeriod = -1;
		try {
			String attemptTimeStr = getProperty("ACC_LOCK.TP");
			timePeriod = Integer.parseInt(attemptTimeStr);
			if (timePeriod < 1)
				timePeriod = 1;
			else if (timePeriod > 30)
				timePeriod = 30;

		} catch (Exception e) {
			timePeriod = 30;
		}
		return timePeriod;
	}

	public static long getUnlockTime() {
		// Converts the window to milliseconds; for example, 30 minutes gives 1800000.
		return (getTimePeriod() * 60 * 1000);
	}

	public static int getNumberOfAttemptLogin() {
		// Clamped to 3..10; a missing or non-numeric value gives 3.
		int numberOfAttemptLogin = -1;
		try {
			String attemptLoginCountStr = getProperty("ACC_LOCK.NA");
			numberOfAttemptLogin = Integer.parseInt(attemptLoginCountStr);
			if (numberOfAttemptLogin < 3)
				numberOfAttemptLogin = 3;
			else if (numberOfAttemptLogin > 10)
				numberOfAttemptLogin = 10;
		} catch (Exception e) {
			numberOfAttemptLogin = 3;
		}
		return numberOfAttemptLogin;
	}

	public static boolean isLockAttemptLogin() {
		boolean isLockAttemptLogin = false;
		// Locking is on only for "true" or "yes", in any case, after trimming.
		String lockAttemptStr = getProperty("ACC_LOCK.AL");
		if (lockAttemptStr != null) {
			lockAttemptStr = lockAttemptStr.trim();
		}
		if (lockAttemptStr != null && (lockAttemptStr.length() > 0)
				&& (lockAttemptStr.equalsIgnoreCase("true") || lockAttemptStr.equalsIgnoreCase("yes"))) {
			isLockAttemptLogin = true;
		} else
			isLockAttemptLogin = false;
		return isLockAttemptLogin;
	}

	public static int getInvalidLoginAttemptCount() {
		int invalidCount = -1;
		getProperty("INVALID_LOGIN_ATTEMPT.InvalidCount");
		return invalidCount;
	}

	public static long getLastAttemptTime() {
		long time = 0;
		// A missing, blank or non-numeric timestamp gives 0, which getLoginAttemptStatus reads as
		// no recorded attempt.
		String lastAccessTimeStr = getProperty("INVALID_LOGIN_ATTEMPT.LastAccessedTime");
		if (lastAccessTimeStr != null)
			lastAccessTimeStr = lastAccessTimeStr.trim();
		if (lastAccessTimeStr != null && lastAccessTimeStr.length() > 0) {
			try {
				time = Long.parseLong(lastAccessTimeStr);
			} catch (Exception e) {
				time = 0;
			}

		}

		return time;
	}

	public static String getLoginAttemptStatus() {
		String status = "unknown";
		// Returns "unknown" straight away when locking is disabled, without reading the counters.
		if (!isLockAttemptLogin())
			return status;

		// The result is ignored; the call only refreshes the tracked modification time and size.
		checkForUpdate();

		int attemptCount = 0;
		String countStr = getProperty("INVALID_LOGIN_ATTEMPT.InvalidCount");
		if (countStr != null && countStr.length() > 0) {
			try {
				attemptCount = Integer.parseInt(countStr);
			} catch (Exception e) {
				attemptCount = 0;
			}
		}

		long loginTime = getLastAttemptTime();

		// For example, with a threshold of 3, a stored count of 3, a last attempt 10 minutes ago
		// and a 30-minute window, 600000 is less than 1800000, so the result is "locked". A
		// difference exactly equal to the window leaves "unknown".
		if (attemptCount >= getNumberOfAttemptLogin()) {
			long currentTime = System.currentTimeMillis();
			long diffTime = currentTime - loginTime;

			if ((diffTime < getUnlockTime())) {
				status = "locked";
			} else if (diffTime > getUnlockTime()) {
				status = "unlocked";
			}
		} else if (attemptCount > 0 || loginTime > 0) {
			status = "unlocked";
		}
		return status;
	}

	public static boolean setLoginAttempt(boolean reset) {
		boolean update = false;
		// Returns false only when locking is disabled; otherwise the counters change and true is
		// returned.
		if (!isLockAttemptLogin())
			return update;

		// The class lock serializes the read-modify-write of the counter with other writers that
		// use the same lock, including initProps.
		synchronized (RumPropsManager.class) {

			if (reset) {
				// A reset removes both keys, so getLoginAttemptStatus returns "unknown"
				// afterwards.
				configFile.clearProperty("INVALID_LOGIN_ATTEMPT.InvalidCount");
				configFile
						.clearProperty("INVALID_LOGIN_ATTEMPT.LastAccessedTime");
			} else {
				String countStr = "0";
				boolean isAttemptTimeExpired = false;
				String lastAccessTimeStr = getProperty("INVALID_LOGIN_ATTEMPT.LastAccessedTime");
				if (lastAccessTimeStr != null
						&& lastAccessTimeStr.length() > 0) {
					try {
						long lastAttemptTime = Long
								.parseLong(lastAccessTimeStr);
						long currentTime = System.currentTimeMillis();
						long diffTime = currentTime - lastAttemptTime;
						// A last attempt older than the unlock window restarts the count at 1; an
						// unparsable timestamp does not.
						if (diffTime > getUnlockTime()) {
							isAttemptTimeExpired = true;
						}
					} catch (Exception e) {
						isAttemptTimeExpired = false;
					}
				}

				// Inside the window the new count is the stored count plus one, but only while the
				// stored count is below the threshold. For example, with a threshold of 3, a
				// stored 2 becomes 3, while a stored 3 becomes 1.
				int count = 1;
				if (!isAttemptTimeExpired) {
					String preCountStr = getProperty("INVALID_LOGIN_ATTEMPT.InvalidCount");
					if (preCountStr != null && preCountStr.length() > 0) {
						try {
							int pre_count = Integer.parseInt(preCountStr);
							if (pre_count < getNumberOfAttemptLogin()) {
								count += pre_count;
							}
						} catch (Exception e) {
							e.printStackTrace();
							count = 1;
						}
					}
				}
				countStr = String.valueOf(count);
				String currentTimeStr = String.valueOf(System
						.currentTimeMillis());

				// Both keys are cleared before being set, so each holds one fresh value; the
				// timestamp is the current time in milliseconds.
				configFile.clearProperty("INVALID_LOGIN_ATTEMPT.InvalidCount");
				configFile
						.clearProperty("INVALID_LOGIN_ATTEMPT.LastAccessedTime");

				configFile.setProperty("INVALID_LOGIN_ATTEMPT.InvalidCount",
						countStr);
				configFile.setProperty(
						"INVALID_LOGIN_ATTEMPT.LastAccessedTime",
						currentTimeStr);
			}
			// Set before saving, so a failed save still returns true with only the in-memory
			// configuration changed.
			update = true;

			try {
				configFile.save();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return update;
	}

	/**
	 * length holds the size read on the latest check, lastSize the size at the last accepted
	 * change, and lastModifiedTime the matching timestamp; all are shared through the class lock.
	 */
	private static long length;
	private static long lastSize;
	private static long lastModifiedTime;

	/**
	 * Returns 0 when the file does not exist, as File.lastModified does.
	 */
	public static long getLastModifiedTime() {
		String path = LogbackUtils.EG_LOG_HOME + File.separator + "WEB-INF"
				+ File.separator + "lib"
				+ File.separator.replace("\\", File.separator);
		return new File(path + "rum.properties").lastModified();
	}

	/**
	 * Returns 0 when the file does not exist, as File.length does.
	 */
	public static long getLastSize() {
		String path = LogbackUtils.EG_LOG_HOME + File.separator + "WEB-INF"
				+ File.separator + "lib"
				+ File.separator.replace("\\", File.separator);
		return new File(path + "rum.properties").length();
	}

	/**
	 * The first comparison runs without the lock to make the common "no change" case cheap. Inside
	 * the lock the values are read again so that only one thread records a given change and
	 * returns true. The method does not rerun any update method.
	 */
	public static boolean checkForUpdate() {
		long nt = getLastModifiedTime();
		long ls = getLastSize();
		if (nt == lastModifiedTime && ls == length)
			return false;
		synchronized (RumPropsManager.class) {
			long newTime = getLastModifiedTime();
			length = getLastSize();
			// length now holds the fresh size, and it is compared with lastSize, the size recorded
			// at the last accepted change.
			if (newTime == lastModifiedTime && lastSize == length)
				return false;
			lastModifiedTime = newTime;
			lastSize = length;
		}
		return true;
	}

	/**
	 * Expects a Long in milliseconds under "rumLastAccessTime"; any other type fails the cast. A
	 * missing attribute, or an age of exactly 15 minutes, gives "unknown".
	 */
	public static String getSessionStatus(HttpSession session) {
		String status = "unknown";
		Object timeObj = session.getAttribute("rumLastAccessTime");
		if (timeObj != null) {
			long lastAccessTime = (Long) timeObj;
			long currentTime = System.currentTimeMillis();
			long diffTime = currentTime - lastAccessTime;
			long timeLimit = 15 * 60 * 1000;
			if (diffTime > timeLimit) {
				status = "inactive";
			} else if (diffTime < timeLimit) {
				status = "active";
			}
		}
		return status;
	}

	/**
	 * Pushes three limits into ServiceStatistics. A missing or non-numeric value keeps each
	 * default: 10 for the DD limit, 250 for keys, 30 minutes for the wait time.
	 */
	public static void updateDefaultConfig() {
		try {

			String maxDDLimit = getProperty(RumConstants.DEFAULT_MAX_DD_LIMIT);
			int ddLimit = 10;
			if (maxDDLimit != null) {
				try {
					ddLimit = Integer.parseInt(maxDDLimit);
				} catch (Exception e) {
					ddLimit = 10;
				}
			}
			ServiceStatistics.setMaxDDLimit(ddLimit);

			String allowedKeys = getProperty(RumConstants.DEFAULT_MAX_ALLOWED_KEYS);
			// Values above 500 are capped at 500. There is no lower bound, so 0 or a negative
			// number passes through.
			int keyLimit=250;
			if (allowedKeys !=null) {
				try {
					keyLimit = Integer.parseInt(allowedKeys);
					//if the value given by user is greater than 500 the the value will be set as 500
					if(keyLimit > 500)
						keyLimit = 500;
				} catch (Exception e) {
					keyLimit=250;
				}
			}
			ServiceStatistics.setMaxAllowedKeys(keyLimit);
			
			String maxWaitTime = getProperty(RumConstants.DEFAULT_MAX_WAIT_TIME);
			// Only values above 30 minutes replace the default, so 30 minutes is the floor; for
			// example, "45" gives 2700000 ms, while "10" stays at 1800000.
			long maxTime = 30 * 60 * 1000;
			if (maxWaitTime != null) {
				try {
					long mins = Long.parseLong(maxWaitTime);
					if (mins > 30)
						maxTime = mins * 60 * 1000;
				} catch (Exception e) {
					maxTime = 30 * 60 * 1000;
				}
			}
			ServiceStatistics.setMaxWaitDefaultTime(maxTime);

		} catch (Exception ee) {
			PropFilesTracker.logger
					.trace("Exception occured while updating rum properties file :{} ",
							ee);
		}
	}

}
