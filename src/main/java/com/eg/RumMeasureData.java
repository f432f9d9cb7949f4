/*
 * Serves beacon data from this collector to polling agents over HTTP POST and writes it back as
 * one Java-serialized ArrayList. Each POST names a service. The servlet records the poll time and,
 * on an agent restart, stores the agent's settings in rum.properties. It then either drains a
 * batch of lines from a renamed per-service data file or hands over the aggregated
 * ServiceStatistics. Data files are rotated by renaming the live file to service-timestamp under a
 * lock from RumDataReceiver. They are read under a per-service lock kept here and trimmed by
 * copying the rest through a temporary file. Static maps hold per-service poll times,
 * config-download flags and response sizes, which the static accessors expose.
 */
package com.eg;

import com.eg.mon.RMDMetricBean;
import com.eg.rum.org.slf4j.Logger;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

/**
 * One servlet instance handles every agent, so per-service state is kept in the static maps and in
 * the two properties files, keyed by the service name sent in each request.
 */
public class RumMeasureData extends HttpServlet {
	/**
	 * Shared logger under the "agent-data" name, used by the instance and static methods alike.
	 */
	public static Logger logger 							= LogbackUtils.getLogger("agent-data");         
	/**
	 * Overwritten from getReadingCount on every POST; it sizes the line buffer, caps how many
	 * lines one response carries and sets how many lines are cut from the file afterwards.
	 */
	private static int readLines 							= 0; 	
	/**
	 * Backed by rum.properties. It holds the global keys readLines, IncludeOldData and
	 * maxLineCount, per-service keys built as service plus a suffix, and the agent time zone
	 * stored under the bare service name.
	 */
	PropertiesConfiguration configFile 						= null;
	/**
	 * Backed by Others.properties and keyed by lastRenamedFile-<service> and
	 * lastAgentRequest-<service>. Stays null if that file can neither be found nor created.
	 */
	PropertiesConfiguration othersConfigFile 				= null;
	/**
	 * Base web-app directory; all data and properties paths are built under it. When
	 * RumDataReceiver has not set it, init falls back to the context's real path.
	 */
	String egInstalledDir									= RumDataReceiver.webAppDir;


	/**
	 * Maps a service name to the monitor used while reading its renamed data files. Each value is
	 * a fresh String instance, so no two services share a monitor.
	 */
	private static Hashtable readOnlySyncObjTable 			= new Hashtable();
	/**
	 * Service name mapped to the time of its latest POST.
	 */
	public static HashMap activeGuids = new HashMap();
	public static HashMap<String, Boolean> enhancedRUMMap	= new HashMap();
	/**
	 * Holds a duration in milliseconds, the time the last aggregate-mode write took, not a point
	 * in time.
	 */
	public static ConcurrentHashMap<String, Long> lastDataTransferTime= new ConcurrentHashMap();
	
	/**
	 * One PollingTime per service, updated on every POST; averagePollTime reads it.
	 */
	private static ConcurrentHashMap<String, PollingTime> serviceNameAgentPollTimeMap = new ConcurrentHashMap();
	/**
	 * Set to false the first time a service polls and to true after a restart POST has stored its
	 * settings. While it is false, each response appends "sendConfig".
	 */
	private static ConcurrentHashMap<String, Boolean> configDownloadFlag				= new ConcurrentHashMap();
	/**
	 * Service name mapped to the wall-clock time of its latest POST, set before any file work.
	 */
	public static ConcurrentHashMap<String, Long> lastAgentPollTimeMap 	= new ConcurrentHashMap();
	
	/**
	 * Serialized byte length of the last aggregate-mode response per service, filled by
	 * getBytesFromList and read through dataSize.
	 */
	private static ConcurrentHashMap<String, Integer> serviceNameDataSize 			= new ConcurrentHashMap();
	/**
	 * This is init method. Here, the configuration is read from the properties
	 * file and some instance variables are initialized.
	 * @param config ServletConfig object.
	 * @exception ServletException
	 */

	public void init(ServletConfig config) throws ServletException {		
		// Any failure is logged and swallowed, so the servlet still starts, possibly with
		// configFile or othersConfigFile left null.
		try {
			super.init(config);
			logger.info("Initializing RumMeasureData Servlet !!!");
			if(egInstalledDir==null){
				ServletContext context = getServletContext();
				// The real path of the separator usually ends in a separator; it is stripped so
				// later concatenation does not double it, e.g. "/opt/app/" becomes "/opt/app".
				egInstalledDir = context.getRealPath(File.separator);
				if(egInstalledDir!=null && egInstalledDir.endsWith(File.separator)){
					egInstalledDir = egInstalledDir.substring(0, egInstalledDir.lastIndexOf(File.separator));
				}
			}
			// Both properties files are kept in WEB-INF/lib under the base directory.
			String path = egInstalledDir + File.separator + "WEB-INF"+ File.separator + "lib" + File.separator;
			configFile = new PropertiesConfiguration(path + "rum.properties");
			// The configuration reloads itself when the file changes on disk, so outside edits are
			// seen on the next access.
			configFile.setReloadingStrategy(new FileChangedReloadingStrategy());
			initializeOthersConfigFile();
			logger.info("Initialization of RumMeasureData complete !!!");					
		} catch (Exception e) {
			logger.error("Exception from loading properties file" + e.getMessage());        			
			logger.trace("Exception from loading properties file",e);
		}
	}


	/**
	 * The doGet() method answers the "httptest" connectivity check; any other GET request is rejected.
	 * @param request HttpServletRequest object.
	 * @param response HttpServletResponse object.
	 * @exception ServletException
	 * @exception IOException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only the presence of the parameter matters; any value, even an empty one, gets the "ok"
		// body.
		String httptest = request.getParameter("httptest");
		if(httptest!=null){
			response.getWriter().print("ok");
			return;
		}

		logger.warn("HTTP method GET is not supported by this URL");
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "HTTP method GET is not supported by this URL");                
	}



	/**
	 * The doPost() method which does the work of reading the data from file and sending to the agent.
	 * @param request HttpServletRequest object.
	 * @param response HttpServletResponse object.
	 * @exception ServletException
	 * @exception IOException
	 */

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger.debug("Request received from agent");
		String serviceName = request.getParameter("service");
		// Without a service name the request ends with an empty response and nothing is recorded.
		if (serviceName == null) {
			return;
		}
		String dataDirectory = egInstalledDir+ File.separator + "WEB-INF"+ File.separator+ "rum"+ File.separator + "data"+ File.separator;
		// The name is resolved against the data directory, so a name such as "../x" or an empty
		// name, which resolves to the directory itself, is rejected before any file is touched.
		if (!isInsideDirectory(dataDirectory, serviceName)) {
			logger.warn("Service name does not denote a file in the data directory, request ignored");
			return;
		}

		String agentTimeZone = request.getParameter("timeZoneStr");
		String agentFilterUrlPatterns = request.getParameter("filterUrlPatterns");
		String isAgentRestarted = request.getParameter("agentRestarted");
		String filterUrlPatterns = null;
		String componentName = request.getParameter("componentName");
		String clearXMLFile=request.getParameter("clearXmlFile");
		String browsersToBeIgnoredJsErrors=request.getParameter("oldBrowserJsError");
		
		// Only the text "true", ignoring case, removes the service's geolocation XML file in the
		// lib directory.
		if (clearXMLFile!=null && clearXMLFile.equalsIgnoreCase("true")) {
			deleteXMLFile(serviceName);
		}
		
		// Poll times are recorded before any file work, so they update even when reading or
		// sending later fails.
		lastAgentPollTimeMap.put(serviceName, System.currentTimeMillis()); 
		activeGuids.put(serviceName, System.currentTimeMillis());
		
		boolean collAggr = false;
		// Boolean.parseBoolean does not throw; null or any text other than "true" ignoring case
		// gives false.
		try {
			collAggr = Boolean.parseBoolean(request.getParameter("collAggr"));
			
		} catch (Exception ee) {
			logger.trace("Exception in parsing Aggr Coll value from Agent, hence taking default value");
		}
		
		if (agentFilterUrlPatterns != null) {
			// Commas become "#~#" so the pattern list is stored as one property value rather than
			// split at the configuration's comma list delimiter, e.g. "/a,/b" becomes "/a#~#/b".
			filterUrlPatterns = agentFilterUrlPatterns.replace(",","#~#");
		}

		String slowTransactionCutOffINI=request.getParameter("slowTransactionCutOff");
		String tolerateCutOffINI=request.getParameter("tolerateCutOffINI");
		String url_level=request.getParameter("url_level");
		String isConsecutiveRequest=request.getParameter("isConsecutiveRequest");	

		logger.debug("serviceName=" + serviceName + " \t " + "agentTimeZone=" + agentTimeZone + " \t " +"isConsecutiveRequest=" + isConsecutiveRequest + " \t "+"filterUrlPatterns="+ filterUrlPatterns + " \t ");
		// Also counts this request on the metric bean; the result is null for names shorter than
		// two characters, which is why later uses check for null.
		RMDMetricBean rmdBean = getRMDMetricBean(serviceName); 
		

		// Reports this agent's site details to RumMetricHandler when all six identifying
		// parameters are present.
		setConfiguredSitesDetails(request);

		ArrayList serviceList = new ArrayList();
		ArrayList serviceKeyList = new ArrayList();
		ArrayList rumDataKeyList = new ArrayList();
		ArrayList rumDataValueList = new ArrayList();
		Hashtable uuidRumDataTable = new Hashtable();				
		Hashtable rumDataTable = new Hashtable();
		ArrayList data = new ArrayList();
		String directory = egInstalledDir+ File.separator + "WEB-INF"+ File.separator+ "rum"+ File.separator + "data"+ File.separator;
		String searchedFile = "";    		
		// Batch size comes from the readLines property, 25 when it is unset or not an integer.
		readLines = getReadingCount();
		logger.debug("Number of lines to send in one shot " + readLines);
		String[] s = new String[readLines];
		boolean isTimeZoneChanged = false;

		// Per-service keys in rum.properties are the service name plus a fixed suffix, e.g.
		// service "abc" gives "abc-slowCutOff".
		String filterUrlPatternsKey = serviceName + "-filterUrlPatterns";
		// Returns an empty string when nothing is stored, so the trimmed comparison with the new
		// patterns below has a value to work on.
		String oldFilterUrlPatterns = getFilterUrlPatterns(filterUrlPatternsKey);
		
		String slowCutOffKey = serviceName + "-slowCutOff";
		String toleratingCutOffKey = serviceName + "-toleratingCutOff";
		String urlLevelKey = serviceName + "-url_level";
		String browsersToBeIgnoredJsErrorsKey =serviceName + "-oldBrowserJsIgnoreList";
		String componentNameKey = serviceName.concat("-componentName");
		
		
		// computeIfAbsent creates at most one PollingTime per service even when requests for that
		// service overlap.
		PollingTime pollingTime = serviceNameAgentPollTimeMap.computeIfAbsent(serviceName, key -> new PollingTime());
		
		pollingTime.updateTime();
		
		// putIfAbsent leaves an existing true in place, so the flag only starts at false for a
		// service never seen before.
		configDownloadFlag.putIfAbsent(serviceName, false);
		
		// Agent settings are written only on a restart POST. Each setting is saved on its own, so
		// one failed save is logged and the remaining settings are still tried.
		if(isAgentRestarted!=null && isAgentRestarted.equalsIgnoreCase("true")){
			
			if(componentName!=null && componentName.trim().length()>0){
				configFile.setProperty(componentNameKey, componentName);

				try{
					configFile.save();
					logger.debug("Updated the new compoentName successfully to the service "+serviceName+" : "+componentName);
				}catch(Exception e){
					logger.error("Error occurs while saving filterUrlPattern in property file " +e.getMessage());
					logger.trace("Error occurs while saving filterUrlPattern in property file ",e);       			
				}
			} 
			
			// Only a true flag is written; a false flag from the agent leaves any stored value as
			// it is.
			if (collAggr) {
				String key = serviceName + "-AggrColl";
				configFile.setProperty(key, collAggr);
				try{
					configFile.save();
					logger.debug("Updated the Aggregate Collector Flag {}", collAggr);
				}catch(Exception e){
					logger.error("Error occurs while saving property file " +e.getMessage());
					logger.trace("Error occurs while saving property file ",e);       			
				}
			}
			
			// Patterns are saved only when non-empty and different from the stored value after
			// trimming and ignoring case.
			if(filterUrlPatterns!=null && !oldFilterUrlPatterns.trim().equalsIgnoreCase(filterUrlPatterns.trim()) && filterUrlPatterns.trim().length()>0){
				configFile.setProperty(filterUrlPatternsKey, filterUrlPatterns);

				try{
					configFile.save();
					logger.debug("Updated the new filterUrlPattern successfully to the service "+serviceName+" : "+filterUrlPatterns);
				}catch(Exception e){
					logger.error("Error occurs while saving filterUrlPattern in property file " +e.getMessage());
					logger.trace("Error occurs while saving filterUrlPattern in property file ",e);       			
				}
			} 

			if(slowTransactionCutOffINI!=null){
				double slowTransactionCutOff=0;
				try{
					// A value that is present but does not parse as a double is stored as 4000;
					// when the parameter is absent the property is left untouched.
					slowTransactionCutOff=Double.parseDouble(slowTransactionCutOffINI);
				}
				catch(Exception e){
					slowTransactionCutOff=4000;
					logger.trace("Error while getting SlowTransactionCutOff from the agent request parameter, hence using default values");
				}

				configFile.setProperty(slowCutOffKey, slowTransactionCutOff);

				try{
					configFile.save();
					logger.debug("Updated the new slowTransactionCutOff successfully to the service {} : {}",serviceName,slowTransactionCutOff);
				}catch(Exception e){
					logger.error("Error occurs while saving slowTransactionCutOff in property file {}", e.getMessage());
					logger.trace("Error occurs while saving slowTransactionCutOff in property file ",e);       			
				}
			} 

			if(tolerateCutOffINI!=null){
				double tolerateCutOff=0;
				try{
					// A value that does not parse as a double is stored as 16000.
					tolerateCutOff=Double.parseDouble(tolerateCutOffINI);
				}
				catch(Exception e){
					tolerateCutOff=16000;
					logger.trace("Error while getting tolerateCutOff from the agent request parameter, hence using default values");
				}

				configFile.setProperty(toleratingCutOffKey, tolerateCutOff);

				try{
					configFile.save();
					logger.debug("Updated the new tolerateCutOff successfully to the service {} : {}",serviceName,tolerateCutOff);
				}catch(Exception e){
					logger.error("Error occurs while saving tolerateCutOff in property file {}", e.getMessage());
					logger.trace("Error occurs while saving tolerateCutOff in property file ",e);       			
				}
			} 

			if(url_level!=null){
				configFile.setProperty(urlLevelKey, url_level);

				try{
					configFile.save();
					logger.debug("Updated the new tolerateCutOff successfully to the service {} : {}",serviceName,url_level);
				}catch(Exception e){
					logger.error("Error occurs while saving tolerateCutOff in property file {}", e.getMessage());
					logger.trace("Error occurs while saving tolerateCutOff in property file ",e);       			
				}
			} 
			
			if (browsersToBeIgnoredJsErrors!=null){
				// Browsers whose JS errors are to be ignored
				configFile.setProperty(browsersToBeIgnoredJsErrorsKey, browsersToBeIgnoredJsErrors);
				
				try{
					configFile.save();
					logger.debug("Updated the new browsersToBeIgnoredJsErrors successfully to the service {} : {}",serviceName,browsersToBeIgnoredJsErrors);
				}catch(Exception e){
					logger.error("Error occurs while saving browsersToBeIgnoredJsErrors in property file {}", e.getMessage());
					logger.trace("Error occurs while saving browsersToBeIgnoredJsErrors in property file ",e);       			
				}
				
			}
			// Marked after all save attempts, whether or not they succeeded, which stops the
			// "sendConfig" request in later responses.
			configDownloadFlag.put(serviceName, true);
		}
		
		// Agents that report aggregate collection skip the time zone check, so isTimeZoneChanged
		// stays false for them.
		if(!collAggr) {
		isTimeZoneChanged = checkForAnyTimeZoneChange(agentTimeZone,serviceName);
		}
		
		boolean isAggrColl = false;
		boolean dataFilePresent = false;
		try {
			// Any exception here, including a missing service config or a null flag, leaves
			// isAggrColl false, which selects the file-reading path.
			ServiceConfig serviceConfig = RumPropsManager.getServiceConfig(serviceName);
			logger.debug("serviceConfig is {}", serviceConfig);
			String aggrFlag = serviceConfig.getAggrColl();
			aggrFlag = aggrFlag.trim();
			isAggrColl = Boolean.parseBoolean(aggrFlag);
		} catch (Exception e) {
			logger.debug("Error while checking Aggregate Collector flag for {}", serviceName);
			logger.trace("Error while checking for presence of data file for {}, hence collecting data through enhanced mode. {}", serviceName, e);
			isAggrColl = false;
		}	
		
		
		// Defaults to true when the IncludeOldData property is missing or unreadable.
		boolean includeOldData = getIncludeOldData();
		// Only a request without isConsecutiveRequest rotates the live file; consecutive requests
		// keep draining files already renamed.
		if(isConsecutiveRequest==null) {
			if(!includeOldData){
				// With old data excluded, every earlier renamed file for the service is deleted
				// first, so only the file renamed next can be read.
				deleteOldDataFiles(serviceName,directory);
			} 		
			
			long timeStamp = System.currentTimeMillis();
			// For service "abc" at time 12345 the live file "abc" becomes "abc-12345", the name
			// pattern that getOldDataFiles and deleteOldDataFiles match.
			String renamedFile = serviceName + "-" + timeStamp;

			logger.debug("Creating synchronization lock to rename the data file");
			logger.debug("Current file to be renamed to a file [" + renamedFile + "]");
			//Sync block for renaming the file
			synchronized (RumDataReceiver.getReadWriteSyncObj(serviceName)) {
				try {
					File file = new File(directory + serviceName);
					if (file.exists()) {
						boolean fileRenamed = file.renameTo(new File(directory + renamedFile));
						if (fileRenamed) {
							logger.debug("File has been renamed successfully !!!");
							// The live file is gone after the rename, so the per-site line count
							// restarts at 0.
							RumDataReceiver.lineCountPerSite.put(serviceName, new Long(0));
							// The timestamp is stored so that getLastRenameDataFile can rebuild
							// this file's name when IncludeOldData is false.
							othersConfigFile.setProperty("lastRenamedFile-" + serviceName, timeStamp);
							try {
								othersConfigFile.save();
							} catch (Exception e) {
								logger.error("Error occurs while saving property file " + e.getMessage());
								logger.trace("Error occurs while saving property file ", e);
							}
							// Only a successful rename in this request marks a file as present,
							// which is what lets an aggregate-mode agent read from a file below.
							dataFilePresent = true;
						} else {
							logger.debug("Agent call is unable to rename the current working service file ["+ serviceName + "]  to a temp file [" + renamedFile	+ "]");
						}
					} else {
						logger.debug("Agent call is unable to find the service file ["+ serviceName + "] in DIR [" + directory + "]");
					}
				} catch (Exception e) {
					logger.error("Error in reading file while req from agent for the service " + e.getMessage());        			
					logger.trace("Error in reading file while req from agent for the service ",e);
				}
			} //Sync block end
			
		}
		// File-mode agents always take this path; aggregate-mode agents take it only when this
		// request just renamed a file, and otherwise get the aggregated statistics.
		if(dataFilePresent || !isAggrColl) { 
			logger.debug("Rename the datafile is compleated, so synchronization lock is released to data file !!!");
			logger.debug("Creating synchronization lock to read the data file !!!");
			
			//Sync block for reading the data file start
			synchronized (getReadOnlySyncObject(serviceName)) {
				// Read the old data files.
				int arrListSize = 0;
				// With old data included, the files are listed by timestamp and the smallest is
				// read first. arrListSize keeps the file count, which later decides whether more
				// data is reported as pending.
				if (includeOldData) {
					ArrayList arrList = getOldDataFiles(serviceName, directory);
					if (arrList != null) {
						// The list holds Long timestamps, so sorting is numeric and the oldest
						// file comes first.
						Collections.sort(arrList); //sort to get the oldest file first
						arrListSize = arrList.size();
						if (arrListSize > 0) {
							// After a time zone change every renamed file is deleted. searchedFile
							// is left naming the last deleted file, which no longer exists, so
							// nothing is read or written back.
							if (isTimeZoneChanged) {
								for (int kk = 0; kk < arrList.size(); kk++) {
									searchedFile = directory + serviceName + "-"+ arrList.get(kk);
									removeFile(searchedFile);
								}
								logger.debug("The time zone of the agent and collector is different and hence throwing away the old data !!");
							} else {
								searchedFile = directory + serviceName + "-"+ arrList.get(0);
							}
						}
					}
				} else {
					// Rebuilds the file name from the stored timestamp; with nothing stored it
					// becomes service-0.
					searchedFile = directory + serviceName + "-"+ getLastRenameDataFile(serviceName);
					if (isTimeZoneChanged) {
						removeFile(searchedFile);
						logger.debug("The time zone of the agent and collector is different and hence throwing away the old data !!");
					}
				}

				File serviceFile = new File(searchedFile);
				if (serviceFile.exists()) {
					logger.debug("Reading data from renamed service file !!! ["+ searchedFile + "]");
					int linecount = 0;
					try {
						// Data lines are read as UTF-8, the same charset removeLines uses when it
						// rewrites the file.
						BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(searchedFile), "UTF-8"));
						// Reads at most readLines lines; past the end readLine returns null and
						// that slot is skipped.
						for (int k = 0; k < readLines; k++) {
							s[k] = br.readLine();
							if (s[k] != null) // Each line in the data file holds all the data of a single transaction.
							{
								if (s[k] == null) {
									removeFile(searchedFile);
								}
								s[k] = s[k].trim();
								logger.trace("s[k]: {} and length of s[k]: {}", s[k], s[k].length());

									try {
										// A line holds records separated by "~!~"; each record is
										// key$#$pairs, pairs are separated by "~$~" and each pair
										// is name#$#value. For example
										// "u1$#$a#$#1~$~b#$#2~!~u2$#$c#$#3" yields {u1={a=1, b=2},
										// u2={c=3}}.
										serviceList = egTokenizer(s[k], "~!~");
									} catch (Exception e) {
										logger.error("Exception while parsing the beacon line content using delimiter ~!~.");					        	    
										logger.error("Exception Message is : " + e.getMessage());					        	    
										logger.trace("Exception while parsing the beacon line content using delimiter ~!~.",e);									  			
									}					        	

									if (serviceList != null && serviceList.size() != 0) {
										for (int i = 0; i < serviceList.size(); i++) {
											rumDataTable = new Hashtable();										
											rumDataKeyList = null;
											try {
												// A record without "$#$" gives one token, so get(1)
												// throws; the catch leaves rumDataKeyList null and
												// the record is skipped.
												serviceKeyList =egTokenizer((String) serviceList.get(i), "$#$");
												if (serviceKeyList == null || serviceKeyList.size() == 0) {
													continue;
												} else {
													logger.trace("==>" + serviceKeyList.get(0) + "<==");
													rumDataKeyList = egTokenizer((String) serviceKeyList.get(1), "~$~");
												}
											} catch (Exception e) {
												logger.error("Exception while parsing the beacon line content using delimiter ~$~.");					        	    
												logger.error("Exception Message is : " + e.getMessage());					        	    
												logger.trace("Exception while parsing the beacon line content using delimiter ~$~.",e);									  																			
											}						        	    


											if (rumDataKeyList == null || rumDataKeyList.size() == 0) {
												continue;
											} else {
												logger.trace("====>" + rumDataKeyList + "<=====");
											}
											for (int j = 0; j < rumDataKeyList.size(); j++) {
												try {
													// A pair without "#$#" makes get(1) throw; only that
													// pair is dropped and the rest of the record is
													// kept.
													rumDataValueList =egTokenizer((String) rumDataKeyList.get(j), "#$#");
													if (rumDataValueList == null) {
														continue;
													} else {
														String mesName = (String) rumDataValueList.get(0);
														String mesVal = (String) rumDataValueList.get(1);
														rumDataTable.put(mesName, mesVal);
													}
												} catch (Exception e) {
													logger.error("Exception while parsing the beacon line content using delimiter #$#.");					        	    
													logger.error("Exception Message is : " + e.getMessage());					        	    
													logger.trace("Exception while parsing the beacon line content using delimiter #$#",e);									  											  																			
												}							        		    
											}
											logger.trace("==>" + rumDataTable + "<==");
											try {
												// Records are keyed by their first token, so a later
												// record with the same key, in this line or a later
												// one, replaces the earlier table.
												uuidRumDataTable.put(serviceKeyList.get(0),rumDataTable); 
											} catch (Exception e) {
												logger.error("Exception while iterating serviceKeyList content.");					        	    
												logger.error("Exception Message is : " + e.getMessage());					        	    
												logger.trace("Exception while iterating serviceKeyList content.",e);									  																			
											}							        	
											} 		
										}

							}
						}
						// The record table is always the first element of the response, even when
						// it is empty.
						data.add(uuidRumDataTable); 
						if (br != null) {
							br.close();
						}
						// The count is taken before the batch is cut, so it includes the lines
						// just sent.
						linecount = getLineCount(searchedFile);
						// the file being read is one of the old files
						if (linecount <= readLines && arrListSize <= 1) {
							data.add("false");
							// Unboxing does not fail here, because putIfAbsent earlier put an
							// entry for this service.
							boolean isConfigDownload = configDownloadFlag.get(serviceName);
							if(!isConfigDownload){
								data.add("sendConfig");
								logger.debug("Message sent to eG Agent to send config for {}",serviceName );
							}
						} else {
							data.add("true");  
						}							
						// Response layout in file mode: [record table, "true" or "false", and
						// "sendConfig" only when the flag is false].
						ServletOutputStream sos =  response.getOutputStream();
						ObjectOutputStream out = null;
						if(sos!=null){
							out = new ObjectOutputStream(sos);
						}else{
							logger.warn("ServletOutputStream object is NULL. The data is not sent");
						}
						if(out!=null){
							out.writeObject(data);
							out.flush();
							out.close();
							logger.debug("Data is sent to agent from file !!!");
						}else{
							logger.warn("ObjectOutputStream object is NULL. The data is not sent");
						}
					} catch (Exception e1) {
						logger.error("Exception while sending the data to agent : "+e1.getMessage());
						logger.trace("Exception while sending the data to agent",e1);
						// Failed sends are counted on the metric bean when one exists for the
						// service.
						if(rmdBean!=null){
							rmdBean.addNumberOfFailedReqs();
						}
					}

					// ************ Removing lines from the data
					// file************//
					try {
						logger.debug("Deleting sent data from the service file !!!");
						// This runs after the send block whatever its outcome, and removes the
						// first readLines lines from the file read.
						if (linecount > 0 && serviceFile.exists()) {
							removeLinesFromFile(searchedFile, readLines);
						}
						// A zero count means the file was empty or could not be counted; the file
						// is then deleted.
						if (linecount == 0 && serviceFile.exists()) {
							removeFile(searchedFile); // delete the empty file
						} 
					} catch (Exception e) {
						logger.error("Error while deleting sent data from the service file : " + searchedFile+ "   :  " + e.getMessage());
						logger.trace("Error while deleting sent data from the service file : " + searchedFile,e);
					}
					logger.debug("Reading the file is completed, so releasing the synchronization lock !!!");
					// Returning here skips the aggregate path; leaving the block releases the
					// per-service read monitor.
					return;

				} // service file not found for reading the data
				else {
					// When no file is found, nothing is written to the response body.
					logger.debug("The service file not found for reading data ["+ serviceName + "]");
				}
			} //Sync block for reading the data file end
			
			
		}       else {
			long timeStamp = System.currentTimeMillis();
			// Stored in Others.properties as lastAgentRequest-<service>.
			othersConfigFile.setProperty("lastAgentRequest-"+serviceName, timeStamp);
			try {
				othersConfigFile.save();
			} catch (Exception e) {
				logger.error("Error occurs while saving property file " + e.getMessage());
				logger.trace("Error occurs while saving property file ", e);
			}
			// Drill-down limits and the measure period from the agent; setDDLimit falls back to
			// defaults for any that are missing or malformed.
			String slowLimit = request.getParameter("sLimit");
			String errorLimit = request.getParameter("eLimit");
			String normalLimit = request.getParameter("nLimit");
			String measurePeriods = request.getParameter("mPeriod");
			ServiceStatistics serviceStatistics = ServiceManager.getManager().getServiceStatistics(serviceName);
			setDDLimit(serviceStatistics, slowLimit, errorLimit, normalLimit,measurePeriods);
			// Service statistics are read inside a synchronization block to avoid concurrency issues
			synchronized (serviceStatistics.getSyncObject()) {
				// The statistics are read and handed over while holding the statistics object's
				// own monitor.
				Map<String, RUMAggregateStats> websiteTest = serviceStatistics.websiteTestHashMap();
				RUMAggregateStats rumStats = websiteTest.get(serviceName);
				if (rumStats != null) {
					logger.info("Sending beacons to agent for Website-id {}, count={}",serviceName,rumStats.getPageViews());
				} else {
					logger.info("No data to be sent from collector to agent");
				}
				// Response layout in aggregate mode: [table keyed by the service name,
				// sendDDToAgent result, sendJSDDToAgent result, and "sendConfig" only when the
				// flag is false].
				uuidRumDataTable.put(serviceName, serviceStatistics.handOverCompleteHashMap());
				data.add(uuidRumDataTable);
				data.add(serviceStatistics.sendDDToAgent());
				data.add(serviceStatistics.sendJSDDToAgent());
				boolean isConfigDownload = configDownloadFlag.get(serviceName);
				if(!isConfigDownload){
					data.add("sendConfig");
					logger.debug("Message sent to eG Agent to send config for {}",serviceName );
				}
			}
			
			logger.debug("data to be sent from collector {}", data);
			ObjectOutputStream out = null;
			try {

				ServletOutputStream sos =  response.getOutputStream();
				if(sos!=null){
					out = new ObjectOutputStream(sos);
				}else{
					logger.warn("ServletOutputStream object is NULL. The data is not sent");
				}
				// The timing covers only writeObject and flush, not building the list.
				long timeBeforeSendingBeacons = System.currentTimeMillis();
				if(out!=null){
					out.writeObject(data);
					out.flush();
					long timeAfterSendingBeacons = System.currentTimeMillis();
					// Serializes the list a second time into memory only to record its byte size
					// for dataSize.
					getBytesFromList(data, serviceName);
					logger.info("Time taken to send beacons to agent for Website-id {}= {} ms",serviceName, timeAfterSendingBeacons-timeBeforeSendingBeacons);
					
					logger.debug("Data is sent to agent from file !!!");
					lastDataTransferTime.put(serviceName, timeAfterSendingBeacons-timeBeforeSendingBeacons);
				}else{
					logger.warn("ObjectOutputStream object is NULL. The data is not sent");
				}
			} catch (Exception e1) {
				logger.error("Exception while sending the data to agent : {} ", e1);
				logger.trace("Exception while sending the data to agent : {}",e1);
				if(rmdBean!=null){
					rmdBean.addNumberOfFailedReqs();
					rmdBean.setExceptionMessage(e1.getMessage());
				}
			} finally {
				// The stream is closed in finally so a failed write still releases it; close
				// errors are ignored.
				if (out != null) {
					try {
						out.close();
					} catch (Exception ignored) {
					}
				}
			}

		} 
	}

	/**
	 * Each of the three limits is the agent's integer when present and parseable, otherwise
	 * ServiceStatistics.getMaxDDLimit(), and is always applied. The measure period, in seconds,
	 * sets the maximum wait time only when it is sent.
	 */
	private void setDDLimit(ServiceStatistics serviceStatistics,String slowLimit, String errorLimit, String normalLimit,
			String measurePeriod) {
			    int slowDD = ServiceStatistics.getMaxDDLimit();
				int errorDD = ServiceStatistics.getMaxDDLimit();
				int normalDD = ServiceStatistics.getMaxDDLimit();
		
		
			    if(slowLimit!=null && slowLimit.length()>0){
			    	try{
						slowDD = Integer.parseInt(slowLimit);
					}catch (Exception e){
						slowDD = ServiceStatistics.getMaxDDLimit();
					}
			    }
					serviceStatistics.setMaxSlowDDLimit(slowDD);
					
					
					if(errorLimit!=null && errorLimit.length()>0){
						try{
							errorDD = Integer.parseInt(errorLimit);
						}catch (Exception e){
							errorDD = ServiceStatistics.getMaxDDLimit();
						}
				    }
						serviceStatistics.setMaxErrorDDLimit(errorDD);
						
						
						if(normalLimit!=null && normalLimit.length()>0){
							try{
								normalDD = Integer.parseInt(normalLimit);
							}catch (Exception e){
								normalDD = ServiceStatistics.getMaxDDLimit();
							}
					    }
					    serviceStatistics.setMaxHealthyDDLimit(normalDD);

					    
					    if(measurePeriod!=null && measurePeriod.length()>0){
							// 300 seconds is used when the period does not parse as an integer.
							int mperiod = 300;
							try{
								mperiod = Integer.parseInt(measurePeriod);
							}catch (Exception e){
								mperiod = 300;
							}
							// The 1000L literal keeps the product in long arithmetic so large
							// periods do not overflow int.
							long millisTime = mperiod*1000L;
							long defaultMaxWaitTime = ServiceStatistics.getMaxWaitDefaultTime();
							// A period longer than the default wait gets 2.5 times its length,
							// e.g. 600 seconds gives 600000 ms and, if that exceeds the default, a
							// 1500000 ms wait; otherwise the default is used.
							if (millisTime > defaultMaxWaitTime) {
								long mxTime = (long) (2.5 * millisTime);
								serviceStatistics.setMaxWaitTime(mxTime);
							}else{
								serviceStatistics.setMaxWaitTime(defaultMaxWaitTime);
							}
					    }					    

	}

	/**
	 * Removes the given number of lines from the start of the file and deletes
	 * the file once no lines are left. A count of 0 only counts the lines.
	 * 
	 * @param fileName
	 *            String service file
	 * @param count
	 *            number of lines to remove
	 */
	private void removeLinesFromFile(String fileName, int count) {
		int lineCount;
		// A count of 0 removes nothing and only checks whether the file is already empty.
		if(count==0){
			lineCount = getLineCount(fileName);
		}
		else{
			lineCount = removeLines(fileName, count);
		}
		
		// The file is deleted once no lines are left in it.
		if (lineCount == 0) {
			removeFile(fileName);
		}
		if (lineCount < 0) {
			return;
		}

	}

	/**
	 * Gets the line count of the given file.
	 * 
	 * @param fileName
	 *            String file name
	 * @return int count count of the lines present in the file.
	 */
	private int getLineCount(String fileName) {
		BufferedReader br = null;
		int lineCount = 0;
		try {
			// Reads with the platform default charset, which is enough for counting lines. On
			// error the count so far is returned, 0 for a missing file.
			br = new BufferedReader(new FileReader(new File(fileName)));
			while (br.readLine() != null) {
				lineCount++;
			}
		} catch (Exception ex) {
			logger.error("Error while getting the line counts from file : " + fileName+ "   " + ex.getMessage());
			logger.trace("Error while getting the line counts from file : " + fileName, ex);
		}
		finally
		{
			try
			{
				br.close();
				br = null;
			}
			catch(Exception ex)
			{
				logger.error("Error closing BufferedReader in getLineCount() for file is : " + fileName+ "   " + ex.getMessage());
				logger.trace("Error closing BufferedReader in getLineCount() for file is : " + fileName, ex);
			}
		}
		return lineCount;
	}

	/**
	 * Removes the first count lines from the file by copying the remaining
	 * lines to a temporary file and replacing the original with it.
	 * 
	 * @param fileName
	 *            String service file
	 * @return int count of the lines left in the file.
	 */
	private int removeLines(String fileName, int count) {
		String tempFile = fileName + "_temporary";
		PrintWriter pw = null;
		String lines;
		BufferedReader br = null;
		int i = 0, r = 0;
		boolean copied = false;
		try {
			// The remaining lines go to fileName plus "_temporary", written as UTF-8.
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"), true);
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
			
			while ((lines = br.readLine()) != null) {
				// The first count lines are skipped and the rest copied, e.g. count 25 on a
				// 30-line file copies 5 lines and returns 5.
				if (i >= count) {
					r++;
					
					pw.println(lines);     // writing to the temporary file
				}
				i++;
			}
			// checkError flushes the writer and reports any write failure; only a clean copy lets
			// the temporary file replace the original.
			copied = !pw.checkError();
		} catch (Exception e) {
			logger.error("Error while removing lines from file : " + fileName+ "   " + e.getMessage());
			logger.trace("Error while removing lines from file : " + fileName, e);
		}
		finally
		{
			try
			{
				if(br!=null)
				{
					br.close();
				}
				
				if(pw!=null)
				{
					pw.close();
				}
				
				if (copied) {                    // a failed copy keeps the original file
					// The original is deleted before the rename because File.renameTo may fail
					// when the destination exists.
					removeFile(fileName);            // remove the original file
					fileRename(tempFile, fileName);
				}
				// Removes the temporary file if it is still there, i.e. after a failed copy or a
				// failed rename.
				removeFile(tempFile);
			}
			catch(Exception ex)
			{
				logger.error("Error closing BufferedReader or PrintWriter in removeLines() for files tempFile is : " + tempFile + " fileName is : " + fileName + "   " + ex.getMessage());
				logger.trace("Error closing BufferedReader or PrintWriter in removeLines() for files tempFile is : " + tempFile + " fileName is : " + fileName, ex);
			}
		}
		return r;
	}

	private void fileRename(String source, String dest) {
		logger.debug("File renaming from file " + source + " to file " + dest);
		try {
			File file = new File(source);
			if (file.exists()) {
				// A false result from renameTo is not logged; the source file then stays in place.
				boolean fileRenamed = file.renameTo(new File(dest));
				if (fileRenamed) {
					logger.debug("File has been renamed successfully !!!");
				}
			}
		} catch (Exception e) {
			logger.error("Error while renaming file " + "Source is : " + source+ " Destination is : " + dest, e);
			logger.trace("Error while renaming file " + "Source is : " + source+ " Destination is : " + dest, e);
		}
	}

	/**
	 * Delete the file from the file system.
	 * 
	 * @param file
	 *            String Name of the file.
	 */
	private void removeFile(String file) {
		File f = new File(file);
		try {
			if (f.exists()) {
				// The result of delete is not checked; a failure leaves the file in place without
				// a log entry.
				f.delete();
			}

			if (f.exists() && f.length() < 0) {
				f.delete();
			}
		} catch (Exception e) {
			logger.error("Error while deleting the file : " + f + "  " + e.getMessage());
			logger.trace("Error while deleting the file : " + f, e);
		}

	}

	/**
	 * This is the method which gets the maxLineCount value from the properties
	 * file.
	 * 
	 * @return int count by default it is 3000. The overall line count of the
	 *         data file.
	 */
	private int getMaxLineCount() {

		// 3000 is kept when the key is missing or its value is not an integer.
		int count = 3000;
		String lineCount = "";
		try {
			// The cast to String throws if the value was stored as a list; the catch then keeps
			// the default.
			lineCount = (String) configFile.getProperty("maxLineCount");
			if (lineCount != null) {
				count = Integer.parseInt(lineCount);
			} else {
				logger.warn("lineCount variable in getMaxLineCount() is null or empty !!!");
			}
		} catch (Exception xx) {
			logger.error("Error while parsing maxLineCount property from String to integer : " + lineCount+ "  " + xx.getMessage());
			logger.trace("Error while parsing maxLineCount property from String to integer : " + lineCount,xx);
		}
		return count;
	}

	/**
	 * This method gets the timeStamp of the last renamed data file which read
	 * by the collector. This value updated into a properties file.
	 * 
	 * @param serviceName
	 *            String service name
	 * @return String The timeStamp value will be returned against a service
	 *         name.
	 */
	private String getLastRenameDataFile(String serviceName) {

		// "0" is returned when nothing is stored, giving the path service-0.
		String lastRenamedFile = "0";
		try {
			Object fileName = othersConfigFile.getProperty("lastRenamedFile-"+ serviceName);
			if (fileName != null) {
				lastRenamedFile = fileName.toString();
				lastRenamedFile = lastRenamedFile.trim();
			} else {
				logger.warn("fileName variable in getLastRenameDataFile() is null or empty !!!");
			}
		} catch (Exception xx) {
			logger.error("Error in getting the lastRenamedFile value for service : "+ serviceName + "  " + xx.getMessage());
			logger.trace("Error in getting the lastRenamedFile value for service : "+ serviceName, xx);
		}
		return lastRenamedFile;
	}

	/**
	 * This is the method which decides wheather the older data needs to be sent
	 * to the agent or not.
	 * 
	 * @return boolean true or false This value is type of boolean and set from
	 *         properties file.
	 */
	private boolean getIncludeOldData() {

		// Defaults to true; any stored text other than "true", ignoring case, gives false.
		boolean includeOldData = true;
		String property = "";
		try {
			property = (String) configFile.getProperty("IncludeOldData");
			if (property != null) {
				includeOldData = Boolean.parseBoolean(property);
			} else {
				logger.warn("property variable in getIncludeOldData() is null or empty !!!");
			}
		} catch (Exception xx) {
			logger.error("Error while parsing IncludeOldData property from String to boolean : "+ property + "  " + xx.getMessage());
			logger.trace("Error while parsing IncludeOldData property from String to boolean : "+ property, xx);
		}
		return includeOldData;
	}

	/**
	 * This method gets the number of lines to read from one single file as per
	 * the property file.
	 * 
	 * @return int count This is set from properties file. By default value is
	 *         25.
	 */
	private int getReadingCount() {

		// 25 is kept when the key is missing or its value is not an integer.
		int count = 25;
		String lineCount = "";
		try {
			lineCount = (String) configFile.getProperty("readLines");
			if (lineCount != null) {
				count = Integer.parseInt(lineCount);
			} else {
				logger.warn("lineCount variable in getReadingCount() is null or empty !!!");
			}
		} catch (Exception xx) {
			logger.error("Error while parsing readLines property from String to Integer : "+ lineCount + "  " + xx.getMessage());
			logger.trace("Error while parsing readLines property from String to Integer : "+ lineCount, xx);
		}
		return count;
	}

	/**
	 * Splits the text at every occurrence of the delimiter.
	 * 
	 * @param text
	 * @param delimiter
	 * @return the tokens, or null for a null or empty text
	 */
	public static ArrayList egTokenizer(String text, String delimiter) {
		// Null or empty text returns null rather than an empty list, which is why callers check
		// for null.
		if (text == null || text.length() == 0) {
			return null;
		}
		ArrayList tokens = new ArrayList();
		String sub = null;
		int delimiterLength = delimiter.length();
		int i = 0;
		int j = text.indexOf(delimiter);
		// Matches do not overlap and scanning resumes after each delimiter. "a~!~b" gives [a, b],
		// "a~!~" gives [a, ""], and text without the delimiter gives a one-element list.
		while (j >= 0) {
			sub = text.substring(i, j);
			tokens.add(sub);
			i = j + delimiterLength;
			j = text.indexOf(delimiter, i);
		}

		sub = text.substring(i);
		tokens.add(sub);
		return tokens;
	}

	/**
	 * Gets the time zone stored in the rum properties file for the service.
	 * 
	 * @param serviceName
	 * @return the stored time zone, or an empty string if none is set
	 */
	private String getTimeZone(String serviceName) {
		String timeZone = "";
		try {
			// The time zone is stored under the bare service name, with no suffix.
			String tempTimeZone  = (String) configFile.getProperty(serviceName);
			if (tempTimeZone !=null && tempTimeZone.length()>0) {
				timeZone = tempTimeZone;
			} else {
				logger.warn("tempTimeZone variable in getTimeZone() is null or empty !!!");
			}
		} catch (Exception xx) {
			logger.error("Error in getting the time zone string from rum properties file for service : "+ serviceName + "  " + xx.getMessage());
			logger.trace("Error in getting the time zone string from rum properties file for service : "+ serviceName, xx);
		}
		return timeZone;
	}

	// Getting Old files
	public ArrayList getOldDataFiles(final String serviceName, String directory) {
		// The filter is used for its side effect of collecting timestamps, and the array returned
		// by list is ignored. A missing directory leaves the list empty.
		final ArrayList arrList = new ArrayList();
		try {

			File fileDir = new File(directory);
			fileDir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Names split at the last '-', so "my-site-123" matches service "my-site" with
					// timestamp 123, while the live file "my-site" itself does not match.
					int index = name.lastIndexOf("-");
					if (index > 0) {
						String sname = name.substring(0, index);
						String timeStamp = name.substring(index + 1);
						if (sname != null && sname.equals(serviceName) && timeStamp != null) {
							try {
								// A suffix that is not a number, such as "123_temporary", is
								// logged and left out of the list.
								arrList.add(Long.parseLong(timeStamp));
							} catch (Exception ex) {
								logger.error("Error in parsing the timestamp string to long value : "+ timeStamp + "  " + ex.getMessage());
								logger.trace("Error in parsing the timestamp string to long value : "+ timeStamp, ex);
							}
							return true;
						}
					}
					return false;
				}
			});

		} catch (Exception ex) {
			logger.error("ERROR in reading old data file for service "+ serviceName + "   " + ex.getMessage());
			logger.trace("ERROR in reading old data file for service : "+ serviceName, ex);
		}
		return arrList;

	}

	private void deleteOldDataFiles(final String serviceName, String directory) {
		try {

			File fileDir = new File(directory);
			// Deletes every file whose name before the last '-' equals the service name, whatever
			// follows the '-'.
			fileDir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					int index = name.lastIndexOf("-");
					if (index > 0) {
						String sname = name.substring(0, index);
						String timeStamp = name.substring(index + 1);
						if (sname != null && sname.equals(serviceName)&& timeStamp != null) {
							String filePath = dir + File.separator + name;
							try {
								File file = new File(filePath);
								boolean del = file.delete();
								if (del) {
									logger.debug("Succssfully deleted the old data file : "+ filePath);
								} else {
									logger.warn("Not able to delete the old data file : "+ filePath);
								}
							} catch (Exception ex) {
								logger.error("Error in deleting old data file "+ filePath + "  " + ex.getMessage());
								logger.trace("ERROR in deleting old data file "+ filePath, ex);
							}
							return true;
						}
					}
					return false;
				}
			});

		} catch (Exception ex) {
			logger.error("ERROR in reading old data file for service "+ serviceName + "  " + ex.getMessage());
			logger.trace("ERROR in reading old data file for service : "+ serviceName, ex);

		}
	}

	/**
	 * This method gives the Read only synchronization object. this is used onky for reading the data from file.
	 * @param serviceName String service name.
	 * @return Synchronization Object
	 */
	private String getReadOnlySyncObject(String serviceName) {
		String syncObject = null;
		try {
			// Lookup and insert go through the Hashtable, whose methods are synchronized.
			syncObject = (String) readOnlySyncObjTable.get(serviceName);
			if (syncObject == null) {
				logger.debug("Synchronizatione object is null for service "+ serviceName+ ", creating a new Synchronization object");
				// putIfAbsent followed by a fresh get means concurrent first callers all receive
				// the instance that was stored first, so they lock the same object.
				readOnlySyncObjTable.putIfAbsent(serviceName, new String(serviceName));
				syncObject = (String) readOnlySyncObjTable.get(serviceName);
			} else {
				logger.debug("Synchronizatione object is available  for service "+ serviceName + ", using a existing Synchronization object");
			}
		} catch (Exception e) {
			logger.error("ERROR in getting readOnlySyncObjTable for service "+ serviceName, e);
		}
		return syncObject;
	}

	/**
	 * This method gets the old filterUrlPatterns value from the properties file.
	 * @param filterUrlPatternsKey String property key of the service
	 * @return oldFilterUrlPatterns String old filter url pattern
	 */
	public String getFilterUrlPatterns(String filterUrlPatternsKey) {
		// An empty string is returned when the key is missing or its value is empty.
		String oldFilterUrlPatterns = "";
		try {
			String tempOldFilterUrlPatterns = (String) configFile.getProperty(filterUrlPatternsKey);
			if (tempOldFilterUrlPatterns != null && tempOldFilterUrlPatterns.length() > 0) {
				oldFilterUrlPatterns = tempOldFilterUrlPatterns;
			} else {
				logger.trace("RumMeasureData tempOldFilterUrlPatterns variable in getFilterUrlPatterns() is null or empty !!!");
			}
		} catch (Exception xx) {
			logger.error("RumMeasureData Error in getting the filterUrlPattern string from rum properties file for service : "+ filterUrlPatternsKey + "  " + xx.getMessage());
			logger.trace("RumMeasureData Error in getting the filterUrlPattern string from rum properties file for service : "+ filterUrlPatternsKey, xx);
		}
		return oldFilterUrlPatterns;
	}

	private void setConfiguredSitesDetails(HttpServletRequest request) {
		try {
			HashMap siteIdsDetails = new HashMap();
			String siteId = request.getParameter("service");
			String componentName = request.getParameter("componentName");
			String agentIP = request.getParameter("agentIP");
			String managerIP = request.getParameter("managerIP");
			String managerPort = request.getParameter("managerPort");
			String collectorName = request.getParameter("collectorName");
			Date lastAgentReqTime = new Date();
			// All six parameters must be present for this site's details to be added; otherwise an
			// empty map is still passed on to RumMetricHandler.
			boolean isSiteInfoComing =  ((siteId != null) && (componentName != null) && (agentIP != null) && (managerIP!= null ) &&
					(managerPort !=null) && (collectorName != null) ? true : false);
			if(isSiteInfoComing) {
				HashMap siteIdInfo = new HashMap();
				siteIdInfo.put("siteId", siteId);
				siteIdInfo.put("componentName", componentName);
				siteIdInfo.put("collectorName", collectorName);
				siteIdInfo.put("agentIP", agentIP);
				// Manager address and port are joined as "ip:port".
				siteIdInfo.put("managerIPAndPort", managerIP+":"+managerPort);
				siteIdInfo.put("lastAgentReqTime", lastAgentReqTime.toString());
				siteIdsDetails.put(siteId, siteIdInfo);
			}
			RumMetricHandler.getInstance().updateeGManagedSitesDetails(siteIdsDetails);
		} catch(Exception e1) {
			logger.error("[RumMeasureData][setConfiguredSitesDetails] Exception occured while getting configured site informations: ",e1);
		}
	}
	
	private RMDMetricBean getRMDMetricBean(String serviceName){
		RumMetricHandler handler = RumMetricHandler.getInstance();
		RMDMetricBean result = null;
		// Names of length 0 or 1 get no bean and are not counted.
		if(serviceName!=null && serviceName.length()>1){
			result = handler.getOrCreateRMDMetricBean(serviceName);
			result.addReqs();
		}
		return result;
	}
	
	/**
	 * Returns 0.0 for a service that has never polled.
	 */
	public static double averagePollTime(String serviceName) {
		PollingTime pollingTime = serviceNameAgentPollTimeMap.get(serviceName);
		double avgTime = 0.0;
		if (pollingTime != null) {
			avgTime = pollingTime.getAveragePollingTime();
		}
		return avgTime;
	}
	
	/**
	 * Serializes the list into memory only to measure it; the byte count replaces any earlier size
	 * for the service.
	 */
	private static void getBytesFromList(ArrayList list, String serviceName) throws IOException { 
        ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
        ObjectOutputStream out = new ObjectOutputStream(baos);        
        out.writeObject(list); 
        out.close(); 
        serviceNameDataSize.put(serviceName, baos.toByteArray().length);
    } 
	
	/**
	 * Returns 0 for a service whose aggregate response has not been measured yet.
	 */
	public static int dataSize(String serviceName) {
		if (serviceNameDataSize != null && serviceNameDataSize.containsKey(serviceName)) {
			return serviceNameDataSize.get(serviceName);
		}
		return 0;
	}
	
	private void deleteXMLFile(String serviceName) {
		String fileName;
			try {
				String libDirectory = egInstalledDir + File.separator + "WEB-INF"+ File.separator + "lib" + File.separator;
				// The same containment check as for data files keeps the built name inside the lib
				// directory before anything is deleted.
				if (!isInsideDirectory(libDirectory, serviceName + "-geolocation-local-map.xml")) {
					logger.warn("XML file for the service is not in the lib directory, not deleted");
					return;
				}
				fileName = libDirectory +
						serviceName + "-geolocation-local-map.xml";
				File xmlFile = new File(fileName); 
				// The result of delete is not checked.
				xmlFile.delete();
			} catch (Exception e) {
				logger.error("Error while deleting XML file {}",e);
			}
			
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The prefix ends in a separator so
	 * "/data2/x" is not taken as inside "/data". Any IOException counts as outside.
	 */
	private static boolean isInsideDirectory(String directory, String name) {
		try {
			String base = new File(directory).getCanonicalPath();
			String target = new File(directory + name).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public void initializeOthersConfigFile(){
		// File.separator.concat yields the separator followed by "Others.properties", so the path
		// ends in WEB-INF/lib/Others.properties.
		String OthersConfig = egInstalledDir + File.separator + "WEB-INF"+ File.separator + "lib" + File.separator.concat("Others.properties");
		try {
			
			File file = new File(OthersConfig);
			if (file.exists()) {
				othersConfigFile = new PropertiesConfiguration(OthersConfig);
				othersConfigFile.setReloadingStrategy(new FileChangedReloadingStrategy());
			}else{
				// A missing file is created empty; if creation returns false, othersConfigFile
				// stays null.
				if (file.createNewFile()) {
					logger.debug("Others.properties file was created");
					othersConfigFile = new PropertiesConfiguration(OthersConfig);
					othersConfigFile.setReloadingStrategy(new FileChangedReloadingStrategy());
				}
			}
		} catch (Exception e) {
			logger.error("[RumMetricHandler] Exception occured while getting data from rum.prop file: "+e);
		}
		
	}

	/**This method is used to check if the time zone of the agent has been changed or not 
	 * 
	 * @param agentTimeZone String agent time zone
	 * @param serviceName String website key(service name)
	 * @return boolean flag 
	 */
	private boolean checkForAnyTimeZoneChange(String agentTimeZone, String serviceName){
		// No change is reported when the agent sends no time zone or sends one equal to the stored
		// value after trimming and ignoring case. A differing stored value reports a change. With
		// nothing stored, a change is reported only when the short display names of the
		// collector's default zone and the agent's zone differ. Every differing value is saved.
		boolean isTimeZoneChanged = false;

		String timeZone = getTimeZone(serviceName);
		if (agentTimeZone != null
				&& !timeZone.trim().equalsIgnoreCase(agentTimeZone.trim())) {
			if(timeZone.trim().length()<=0){

				String collTimeZoneID = TimeZone.getDefault().getID();
				TimeZone collTimeZone = TimeZone.getTimeZone(collTimeZoneID);
				String collTimeZoneDisplayName = collTimeZone.getDisplayName(false, TimeZone.SHORT);

				// An unknown time zone ID gives GMT, so an unrecognized agent value is compared as
				// GMT.
				TimeZone agentTz = TimeZone.getTimeZone(agentTimeZone);	
				String agentTimeZoneDisplayName = agentTz.getDisplayName(false, TimeZone.SHORT);

				// E.g. with nothing stored, agent "UTC" and a collector default zone whose short
				// name is also "UTC", no change is reported, though "UTC" is still saved.
				if(!collTimeZoneDisplayName.equalsIgnoreCase(agentTimeZoneDisplayName)) {
					logger.debug("Since collTimeZone and agentTimeZone are different, isTimeZoneChanged is being set to true");
					isTimeZoneChanged = true;
				}
			}else{
				isTimeZoneChanged = true;
			} 
			configFile.setProperty(serviceName,agentTimeZone);
			try {
				configFile.save();
				logger.debug("Updated the agent time zone " + agentTimeZone);

			} catch (Exception e) {
				logger.error("Error occurs while saving property file "+ e.getMessage());
				logger.trace("Error occurs while saving property file ", e);
			}
		}
		return isTimeZoneChanged;
	}
}
