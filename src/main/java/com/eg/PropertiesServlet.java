/*
 * Serves a POST-only admin endpoint where the "action" parameter picks one task: password login
 * with lockout, listing and saving keys of the rum or logback properties file, switching debug
 * flags and a capture-config block inside egrum.js, and browsing or downloading log files. Each
 * request writes one reply, JSON or text, to the response writer. The "properties" parameter is
 * read for every action and chooses the file path and skip list used by the properties actions.
 * Property values and their layout comments are read through commons-configuration. The log view
 * reads at most the last 5 MB of one file, groups lines by a leading yyyy-MM-dd token, and returns
 * JSON lists and text joined by fixed separators. Failures in the handlers are logged as warnings
 * rather than sent back as HTTP errors.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Request data lives only in locals; the logger is the one field shared by all requests.
 */
public class PropertiesServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared logger named "rum-collector-init"; the handlers send their warnings here instead of
	 * putting error details into the reply.
	 */
	Logger logger = LogbackUtils.getLogger("rum-collector-init");
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
					throws ServletException, IOException {
		// Answers 405, so the actions below can only be reached through POST.
		resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "HTTP method GET is not supported by this URL");
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// The content type is set before getWriter so that the writer picks up the UTF-8 charset.
		response.setContentType("text/json;charset=UTF-8");	
		PrintWriter out = response.getWriter();
		
		// When action is null the try body is skipped and the client gets an empty reply.
		String action = request.getParameter("action");
		
		try{
			if(action != null){
				// Changes only to "success" on a matching password, or to "locked:<time>" after a
				// failure while locked.
				String status = "failure";
				
			/* 
			 * authUser
			 * 
		    */
				if(action.equalsIgnoreCase("authUser")){
					// While the lock state reads "locked" (any case), authUser writes nothing at
					// all, so the client gets an empty body.
					String attemptStatus = RumPropsManager.getLoginAttemptStatus();
					if(!attemptStatus.equalsIgnoreCase("locked")) {
						String eglpwd = request.getParameter("eglpwd");
						if(eglpwd != null){
							// An exact, case-sensitive match against the collector id returned by
							// RumPropsManager.
							if(eglpwd.equals(RumPropsManager.getCollectorId())){
								status = "success";
								// setLoginAttempt(true) is called only when the state reads
								// exactly "unlocked"; this check is case-sensitive, unlike the
								// lock check above.
								if(RumPropsManager.getLoginAttemptStatus().equals("unlocked")) {
									RumPropsManager.setLoginAttempt(true);
								}
								// getSession creates a session if none exists and tags it with
								// userId "rumUser".
								HttpSession session = request.getSession();
								session.setAttribute("userId","rumUser");
							} else { 
								// Only a wrong password is passed to setLoginAttempt(false); a
								// missing eglpwd parameter leaves the attempt state as it was.
								RumPropsManager.setLoginAttempt(false);
							}
						} 

						if(status.equalsIgnoreCase("failure")) {
						    // The state is read again because setLoginAttempt(false) just above
						    // may have changed it to locked.
						    attemptStatus = RumPropsManager.getLoginAttemptStatus();
							if(attemptStatus.equalsIgnoreCase("locked")) {
							    // The reply carries lastAttemptTime + unlockTime; for example 1000
							    // + 300 gives "locked:1300", in whatever units RumPropsManager
							    // uses.
							    long sum = RumPropsManager.getLastAttemptTime() + RumPropsManager.getUnlockTime();
								status = attemptStatus +":"+ sum;
							}
						}

						StringBuffer buffer = new StringBuffer();
						// status is put in without escaping; it can only be a fixed word or
						// "locked:" followed by a number.
						buffer.append("{\"result\": " + "\"" + status + "\"" + "}");
						out.write(buffer.toString());	
					}
				}
			
	/*
		* List security filters parameters
		* Update Security filters parameters
		* List rum properties 
		*/
				List<String> skipList = new ArrayList<String>();
				// Read for every action. The path stays null when the parameter is missing or
				// names neither "rum" nor "logback".
				String properties = request.getParameter("properties");
				String propertiesPath = null;
				 if(properties !=null && properties.equalsIgnoreCase("rum")){
					propertiesPath = RumConstants.RUM_PROPERTIES;
					// These keys are hidden from the listProps output for the rum file only. The
					// logback file keeps an empty skip list, so every one of its keys is listed.
					skipList.add("HostName");	
					skipList.add("PortNo");
					skipList.add("ssl");	
					skipList.add("os");
					skipList.add("Security_Filters.CSRFPreventionFilter");
					skipList.add("Security_Filters.RefererCheck");
					skipList.add("Security_Filters.AllowedRefererHosts");
					skipList.add("Security_Filters.ParamQueryBufferLength");
					skipList.add("Security_Filters.EnableXSSFilter");
					skipList.add("Security_Filters.SQLInjectionPreventionFilter");
					skipList.add("Filter_Skip_Parameters.Params");
					skipList.add("Filter_Skip_Parameters.password");
					skipList.add("Collector_Id");
				} else if(properties != null && properties.equalsIgnoreCase("logback")) {
				 propertiesPath = RumConstants.LOGBACK_PROPERTIES;
				}
				 
				 
				 // This action ignores skipList and returns only the keys whose names contain one
				 // of the two section names.
				 if(action.equalsIgnoreCase("list_general_settings")){
						String result =  getSecurityPropsKeyValues(propertiesPath);
						out.write(result);
				}else if(action.equalsIgnoreCase("listProps")){
					String result =  getAllPropsKeyValues(propertiesPath, skipList);
					out.write(result);
				}else if(action.equalsIgnoreCase("updateProps")) {
					String key = request.getParameter("key");
					String value = request.getParameter("value");
					logger.info("value::"+value);
					// The reply holds the boolean as a quoted string: {"result": "true"} or
					// {"result": "false"}.
					boolean result =  saveProperty(key, value, propertiesPath);
					StringBuffer buffer = new StringBuffer();
					buffer.append("{\"result\": " + "\"" + result + "\"" + "}");
					out.write(buffer.toString());
				}
/*
 * enableDebugEgrumjs : 
 *  parse the egrum.js to enable the debug option with chnage of boolean value true/false
 */
				 else if(action.equalsIgnoreCase("enableDebugEgrumjs")){
					 // Slot 0 holds the nav flag and slot 1 the rsrc flag. A slot left null means
					 // that flag's line in egrum.js is not touched.
					 String[] findString = new String[2]; 
					 String[] replaceString  = new String[2];
					 String[] debugStatus  = new String[2];  
					 String egrumDebugNav = request.getParameter("egrum-debug-nav");
					 String egrumDebugRsrc = request.getParameter("egrum-debug-rsrc");
					 
					 if(egrumDebugNav != null){
						// Any value other than "true" (in any case) turns the flag off; for
						// example "yes" writes =false.
						if(egrumDebugNav.equalsIgnoreCase("true")){
							findString[0] ="window[\"egrum-debug-nav\"]=false;";
							replaceString[0] ="window[\"egrum-debug-nav\"]=true;";
						}else{
							findString[0] ="window[\"egrum-debug-nav\"]=true;";
							replaceString[0] ="window[\"egrum-debug-nav\"]=false;";
						}
						debugStatus[0] = egrumDebugNav;
					 }
					 
					 if(egrumDebugRsrc != null){
						 if(egrumDebugRsrc.equalsIgnoreCase("true")){
								findString[1] ="window[\"egrum-debug-rsrc\"]=false;";
								replaceString[1] ="window[\"egrum-debug-rsrc\"]=true;";
							}else{
								findString[1] ="window[\"egrum-debug-rsrc\"]=true;";
								replaceString[1] ="window[\"egrum-debug-rsrc\"]=false;";
							}
						 debugStatus[1] = egrumDebugRsrc;
					 }
					 
					 // for enable debug option in egrum.js
					 	if(findString != null && !findString.equals("")){
							// Replies with isFileExist and result, as built by updateEgRumJs.
							JSONObject result = updateEgRumJs(findString,replaceString,debugStatus,request);
							out.write(result.toString());
						}
				}
				 
/*
 * readEgrumjs : 
 * Read the existing egrum.js and parse the result as JSON response
 */
			else if(action.equalsIgnoreCase("readEgrumjs")){
					// The reply carries isFileExist and, when the file exists, an egrumjs object
					// with the config text and both debug flags.
					JSONObject jsonObj  = readEgRumJs();
					out.write(jsonObj.toString());
				}
/*
 * loadLogView:
 * Read the log files by date and log directory, parse the result as string response
 */ 
			else if(action.equalsIgnoreCase("loadlogView")){
					// These three values go back to the client as logFileDirectoryList, and
					// logsDir is matched against them without regard to case.
					String logsDir[] = {"tomcat/logs","rum/logs","rum/data"};
					
					String logsDirectory = request.getParameter("logsDir");
					String logFile = request.getParameter("logFile");
					String filterByDate = request.getParameter("filterByDate");
					String downloadFlag = request.getParameter("downloadFlag");
					
					// A null filter and "-1" both mean no date filter; "-1" is the value of the
					// placeholder entries this servlet sends out.
					if(filterByDate == null){
						filterByDate = ""; 
					}	
					
					if(filterByDate.equalsIgnoreCase("-1")){
						filterByDate = ""; 
					}				
			
					String tomcatLogPath = RumConstants.TOMCAT_LOGS;
					String rumLogPath = RumConstants.RUM_lOGS_PATH;
					String rumDataPath = RumConstants.RUM_DATA_PATH;
					File[] listOfRumLogFiles ;
					File[] listOfTomcatLogFiles ;
					File[] listOfRumDataFile;
					ArrayList<String> logsList = new ArrayList<String>();
					
					File rumLog = new File(rumLogPath);
					File tomcatLog = new File(tomcatLogPath);
					File rumData = new File(rumDataPath);
					
					// All three directories are listed on each request. listFiles returns null for
					// a missing directory, and addFiles turns that into an empty list.
					listOfRumLogFiles = rumLog.listFiles(); 
					listOfRumDataFile = rumData.listFiles(); 
					listOfTomcatLogFiles = tomcatLog.listFiles(); 
					
					if(logsDirectory != null && logsDirectory.equalsIgnoreCase("tomcat/logs")){
						logsList = addFiles(listOfTomcatLogFiles);
					}else if(logsDirectory != null && logsDirectory.equalsIgnoreCase("rum/logs")){
						logsList = addFiles(listOfRumLogFiles);
					}else {
						logsList = addFiles(listOfRumDataFile);
					}
					
					// logFile must match a file name in the chosen directory exactly. If it does
					// not, it becomes "" and the helpers fall back to the first name in sorted
					// order.
					if(logFile != null && !logsList.contains(logFile)){
						logFile = "";
					}
					
					// The order is fixed: the helpers read index 0 as tomcat logs, 1 as rum logs
					// and 2 as rum data.
					String logsPath[] = {tomcatLogPath,rumLogPath,rumDataPath}; 
					
					if(downloadFlag != null && downloadFlag.equalsIgnoreCase("true")){
						// The download writes straight to the response and closes its writer.
						downloadFile(response, logsDirectory, filterByDate, logFile, logsPath);
					}else{
						JSONObject rootJson = new JSONObject();
						rootJson.put("logFileDirectoryList",getlogFileDirectoryList(logsDir));
						rootJson.put("logFileNameList",getlogFileNameList(logsList));
						// The body is the JSON lists, then "~#~", the file's modified time, "^^^"
						// and the log text; the client has to split on both separators.
						out.write(getLogsByDate(rootJson,filterByDate, logsDirectory,logsList,logFile,logsPath));
					}
					
				}
	}

	}catch(Exception e){
		// Whatever was already written stays in the reply; nothing is added to mark the failure.
		logger.warn("Exception while doing action {} due to {}",action,e);
	}
}
	
	/*
	 * getSecurityPropsKeyValues :
	 * Read the Security filters parameters and return them as JSON
	 */
			private String getSecurityPropsKeyValues(String propertyFilePath) {
					// Stays null when reading or serializing fails.
					String jsonResp = null;
					try{
						// The file is loaded from disk on each call, so a value saved by
						// updateProps shows up on the next listing.
						PropertiesConfiguration config = new PropertiesConfiguration(propertyFilePath);
						@SuppressWarnings("rawtypes")
						Iterator keys = config.getKeys();
						LinkedHashMap<String,JSONObject> property = new LinkedHashMap<String,JSONObject>();
						ObjectMapper mapperObj = new ObjectMapper();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							// Keys with several values are turned into their list text here;
							// unlike listProps, the brackets are not stripped.
							String value = config.getProperty(key).toString();
							String comment = getComments(config,key);
									// A substring test, so any key that contains either name
									// anywhere in it is included.
									if(key != null && ((key.indexOf("Filter_Skip_Parameters") > -1) 
										|| (key.indexOf("Security_Filters") > -1))){
										JSONObject props = new JSONObject();
										props.put("key",key);
										props.put("value",value);
										// Puts an HTML line break before "Default value :" so the
										// client shows the default on its own line.
										props.put("comment",comment.replaceAll("Default value :", "<br>Default value :"));
										// LinkedHashMap keeps the file's key order. Each
										// JSONObject is a Map, so Jackson writes it as a nested
										// object.
										property.put(key, props);
									}
									}
						jsonResp =  mapperObj.writerWithDefaultPrettyPrinter().writeValueAsString(property);
					}catch(Exception e){		
						logger.warn("Exception while read the property {} due to {}",propertyFilePath,e);
					}
					return jsonResp.toString();
			}
	
/*
 * getAllPropsKeyValues :
 * Read the RUM properties and return them as JSON
 * Skip the keys in the skip list
 */
	private String getAllPropsKeyValues(String propertyFilePath, List<String> skipList) {
		String jsonResp = null;
		try{
			PropertiesConfiguration config = new PropertiesConfiguration(propertyFilePath);
			@SuppressWarnings("rawtypes")
			Iterator keys = config.getKeys();
			LinkedHashMap<String,JSONObject> property = new LinkedHashMap<String,JSONObject>();
			ObjectMapper mapperObj = new ObjectMapper();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String value = config.getProperty(key).toString();
				
				// List values print as "[a, b]", and only the text between the first "[" and the
				// first "]" is kept, giving "a, b". A plain value such as "x[1]y" is cut down to
				// "1" the same way.
				if(value.indexOf("[") > -1 && value.indexOf("]") > -1){
					int startIndex = value.indexOf("[");
					int endIndex = value.indexOf("]");
					value = value.substring(startIndex+1 ,endIndex);
				}
				
				// The comment is fetched before the skip check, so skipped keys still pay for the
				// lookup.
				String comment = getComments(config,key);
				
				// Exact, case-sensitive match against the whole key name.
				if(skipList.contains(key)){
					continue;
				}
				JSONObject props = new JSONObject();
				props.put("key",key);
				props.put("value",value);
				props.put("comment",comment.replaceAll("Default value :", "<br>Default value :"));
				property.put(key, props);
				}
			jsonResp =  mapperObj.writerWithDefaultPrettyPrinter().writeValueAsString(property);
		}catch(Exception e){		
			logger.warn("Exception while read the property {} due to {}",propertyFilePath,e);
		}
		return jsonResp.toString();
}	
	

/*
 * saveProperty : 
 * Save the properties file with key value and file name
 */
private boolean saveProperty( String key, String value,String propertyFilePath) {
	boolean	result = false;	
	try {
			// Loads the file again, replaces every value of the key (or adds the key), and saves
			// to the path the config was loaded from. Any exception makes the result false.
			PropertiesConfiguration config = new PropertiesConfiguration(propertyFilePath);
		    config.setProperty(key,value);
		    config.save();
		    result = true;
		} catch (Exception e) {
			logger.warn("Exception while write the property {} due to {}",propertyFilePath,e);
		}
		
		return result;
	}

/*
 * updateEgRumJs :
 * Add/remove the capture metrics within comments inorder to parse it properly
 * Write/Update the egrum.js based on the user selection
 */
	private JSONObject updateEgRumJs(String[] findString, String[] replaceString,String[] debugStatus, HttpServletRequest request) {
		// Markers around the block this method writes. Removing the block relies on one newline
		// following the end marker, which the line-by-line rebuild below always adds.
		String configDataStart = "//egrum.js configuration start";
		String configDataEnd = "//egrum.js configuration end";
		boolean result = false;
		boolean isFileExist = false;
		JSONObject jsonObj = new JSONObject();
		
	       try{
		   String filePath = RumConstants.EG_RUM_JS;
	       File file = new File(filePath);
	    	   // When the file is missing, nothing is written and result is still true, with
	    	   // isFileExist false.
	    	   isFileExist = file.exists();
	    	   jsonObj.put("isFileExist", isFileExist);
	    	   
	    	   if(isFileExist){
	    	    BufferedReader reader = null;
				FileWriter writer = null;
				try {
					StringBuffer addConfigMetrics = new StringBuffer();
					String enableConfigOpts = request.getParameter("enable-config-options");
					reader = new BufferedReader(new FileReader(file));
					StringBuffer content = new StringBuffer();
					String line = "";
					// The whole file is read into memory; each line gets "\n" appended, so the
					// rewrite uses "\n" line endings.
					while ((line = reader.readLine()) != null) {
						for(int key=0;key<2;key++){
							// String.replace swaps every occurrence on the line; a null slot is
							// skipped.
							if (findString[key] != null && line.indexOf(findString[key]) != -1) {
								line = line.replace(findString[key], replaceString[key]);
							}
						}
						content.append(line+"\n");
		          }
						// Positions are found after the debug replacements and point at the first
						// occurrence of each marker.
						int startIndex = content.indexOf(configDataStart);
					    int endIndex = content.indexOf(configDataEnd);
					    
						// Only "true" (any case) rebuilds the block; any other value, or none,
						// just removes the old block.
						if("true".equalsIgnoreCase(enableConfigOpts)){
						    String egrumConfigJs = request.getParameter("egrum-config-js");
						    String egrumConfigRscr = request.getParameter("egrum-config-rsrc");
						    String egrumConfigAjax = request.getParameter("egrum-config-ajax");
						    // Backslashes are escaped before the quote escaping below, so the
						    // backslashes added for quotes are not doubled; null becomes "".
						    String egrumConfigExcludeUrl = escapeJsString(request.getParameter("egrum-config-exclude-url"));
						    String egrumConfigIncludeUrl = escapeJsString(request.getParameter("egrum-config-include-url"));
							// Append the lines 
							addConfigMetrics.append(configDataStart+"\n");
							addConfigMetrics.append("(function (config){\n");
							addConfigMetrics.append("\t config.capture = {\n");
							addConfigMetrics.append("\t //config captured data start \n");
							// parseBoolean gives true only for "true" in any case, so a missing
							// parameter writes false.
							addConfigMetrics.append("\t\t jsError: "+ Boolean.parseBoolean(egrumConfigJs) +",\n");
							addConfigMetrics.append("\t\t resourceDetails: "+ Boolean.parseBoolean(egrumConfigRscr) +",\n");
							addConfigMetrics.append("\t\t ajax: "+ Boolean.parseBoolean(egrumConfigAjax)+",\n");
							// A double quote is written as \" so the JS string literal stays
							// closed; for example a"b is written as a\"b.
							if(egrumConfigExcludeUrl.contains("\"")){
								addConfigMetrics.append("\t\t excludeURLPattern : " + "\""+ egrumConfigExcludeUrl.replace("\"", "\\\"") +"\",\n");
							}else {
								addConfigMetrics.append("\t\t excludeURLPattern: " + "\"" + egrumConfigExcludeUrl +"\",\n");
							}
							if(egrumConfigIncludeUrl.contains("\"")){
								addConfigMetrics.append("\t\t includeURLPattern: " + "\""+ egrumConfigIncludeUrl.replace("\"", "\\\"") +"\"\n");
							}else {
								addConfigMetrics.append("\t\t includeURLPattern: " + "\"" + egrumConfigIncludeUrl +"\"\n");
							}
							addConfigMetrics.append("\t //config captured data end \n");
							addConfigMetrics.append("\t\t};\n");
							addConfigMetrics.append("})(window['egrum-config'] || (window['egrum-config'] = {}));\n");
							addConfigMetrics.append(configDataEnd+"\n");
						
						
						  if((startIndex != -1) && (endIndex != -1)){
							  // Removes from the start marker to just past the end marker and its
							  // newline. With the end marker at 500 and its 28 characters, the
							  // range is [start, 529).
							  content.replace(startIndex,(endIndex+configDataEnd.length()+1),""); // remove the configMetrics
						  }
						    // The new block always goes at the top of the file, wherever the old
						    // one was.
						    content.insert(0,addConfigMetrics); // append in first line
						}else{ // if configure option is not selected
							if((startIndex != -1) && (endIndex != -1)){
								  content.replace(startIndex,(endIndex+configDataEnd.length()+1),""); //remove the previous configure metrics
							}
						}
		        	  
					try {
						// FileWriter truncates the file and writes it again in the platform
						// default charset, the same charset FileReader used to read it.
						writer = new FileWriter(file);
						writer.write(content.toString());
						writer.flush();
						result = true;
					} catch (Exception e) {
						logger.warn("Exception while write the egrum.js due to {}",e);
					} 
		           } catch (Exception e) {
		            result =false;
		            logger.warn("Exception while read/write the egrum.js due to {}",e);
		        } finally {
		           // Errors while closing are ignored so that the result already set is kept.
		           try {
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {
				}
		           try {
					if (writer != null) {
					      writer.close();
					 }
				}catch (Exception e) {
				}
		         }
	            }else{
	            	result = true;
	            }
	        }catch (Exception e) {
	            result = false;
	            logger.warn("Exception while read/write the egrum.js due to {}",e);   
	        }

	        	jsonObj.put("result", result);
	        	
	        return jsonObj;
	}

/*
 * escapeJsString:
 * Escape a value for a double-quoted string literal of egrum.js; the quotes are escaped by the caller
 */
private static String escapeJsString(String value) {
	// Escapes backslash first, then newline and carriage return. For example a\b becomes a\\b, and
	// a line break becomes the two characters \n.
	return value == null ? "" : value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
}

/*
 *readEgRumJs:
 *Read the egrum.js and return the result as derived JSON object
 *Derived JSON parses the configure metrics, debug options status and file existence
  */
private JSONObject readEgRumJs() {
	
	JSONObject egRumJs = new JSONObject();
	JSONObject jsonObj = new JSONObject();
	// Only the "=true;" forms are searched for; a flag with no such line anywhere is reported as
	// false.
	String[] findString = {"window[\"egrum-debug-nav\"]=true;","window[\"egrum-debug-rsrc\"]=true;"};
    String configMetricsStart = "//config captured data start";
    String configMetricsEnd = "//config captured data end";
    
	HashMap<String,Boolean> debugMap = new HashMap<String, Boolean>();
	StringBuffer content = new StringBuffer();
	String configMetrics = null;
	boolean isFileExist = false;
	
	String filePath = RumConstants.EG_RUM_JS;
	File file = new File(filePath);
	BufferedReader reader = null;
	
	 try {
		 isFileExist = file.exists();
		 egRumJs.put("isFileExist", isFileExist);
		 
		 if(isFileExist)
	    {
			reader = new BufferedReader(new FileReader(file));
	        String line = "";
	            while ((line = reader.readLine()) != null) {
	            	content.append(line+"\n");
	            	
	            	if(line.indexOf(findString[0]) != -1){
	                	// A key is put in only when its true form is seen, so containsKey below
	                	// stands for "on".
	                	debugMap.put("egrum-debug-nav", true);
	                }
	            	
	                if(line.indexOf(findString[1]) != -1){
	                    debugMap.put("egrum-debug-rsrc",true);
	                }
	            }
	            
	               String egrumFileData = content.toString();
	               // These are the inner "captured data" markers written by updateEgRumJs, not the
	               // outer configuration markers.
	               if(egrumFileData.contains(configMetricsStart) && egrumFileData.contains(configMetricsEnd)){
	                   int start = egrumFileData.indexOf(configMetricsStart);
	                   int end = egrumFileData.indexOf(configMetricsEnd);
	                   // Takes the object body between the markers, appends ",captureAllMetric :
	                   // true", and removes all whitespace. The result reads like
	                   // "jsError:true,...,includeURLPattern:\"\",captureAllMetric:true".
	                   configMetrics = egrumFileData.substring(start+configMetricsStart.length(),end).concat(",captureAllMetric : true");
	                    configMetrics = configMetrics.replaceAll("\\s","");
	               }else{
	                   // Without the block this text keeps its spaces, because the whitespace
	                   // removal runs only in the branch above.
	                   configMetrics = "captureAllMetric : false";
	               }
	            StringBuilder jsonStrBuilder = new StringBuilder();
	            jsonStrBuilder.append("{");
	            jsonStrBuilder.append(configMetrics);
	            jsonStrBuilder.append("}");
	            // Wraps the metrics text in braces; for example the fallback gives
	            // {captureAllMetric : false}.
	            jsonObj.put("egrumConfigData", jsonStrBuilder);
	            
	            	String[]  jsonString = {"egrum-debug-nav","egrum-debug-rsrc"};
	                 for (String debugkey : jsonString) {
	                	 jsonObj.put(debugkey, debugMap.containsKey(debugkey));
	                 }

	            	// egrumjs is added only when the file exists and was read without error.
	            	egRumJs.put("egrumjs", jsonObj);
	    }

	    }catch (Exception e) {
	    	logger.warn("Exception while read the egrum.js due to {}",e);
	        
	    } finally {
	       try {
			if (reader != null) {
			 reader.close();
			}
		} catch (Exception e) {
		} 
	    }
	 
	return egRumJs;
}

/*
 * addFiles
 * Read the files and return as ArrayList
 */
private ArrayList<String> addFiles(File[] list) {
	ArrayList<String> filesList = new ArrayList<String>();
	try{		
	// Null comes from listFiles when the directory is missing or cannot be read, and it gives an
	// empty list.
	if (list!= null && list.length > 0) { 
		for (int i = 0; i < list.length; i++) {
			// Subdirectories are left out; only regular files are listed.
			if (list[i].isFile()) {
				String logFileName = list[i].getName();
				filesList.add(logFileName);
			}
		}
		// Names are sorted lexicographically, so index 0 is the default file chosen when no valid
		// logFile is given.
		Collections.sort(filesList);	
	}
	}catch(Exception e){
		logger.warn("Exception while iteracte the files in a directory due to {}",e);
	}
	return filesList;	
}


/*
 * getlogFileDirectoryList
 * Return the log files directories
 * Directory list returns as JSON
 */
private JSONArray getlogFileDirectoryList(String[] logsDir) {
    JSONArray arrayDir = new JSONArray();
    try{
    for (int index = 0; index < logsDir.length; index++) {
        String name = logsDir[index];
        JSONObject commonObject = new JSONObject();
        // The display text and the value are the same directory string.
        commonObject.put("displayField", name);
        commonObject.put("valueField", name);
        arrayDir.add(commonObject);
    }
    }catch(Exception e){
        logger.warn("Exception while iteracte the log files directory due to {}",e);
    }
    return arrayDir;
    
}

/*
 * getlogFileNameList
 * Return the log files name list
 * File name list returns as JSON
 */
private JSONArray getlogFileNameList(ArrayList<String> logsList) {
        JSONArray arrayFiles = new JSONArray();
        try{
	        // An empty or null list gives a single placeholder whose value is "-1", which doPost
	        // then reads as no date filter.
	        if (logsList!= null && logsList.size() > 0) { 
	            for (String name : logsList) {
	                JSONObject commonObjectFiles = new JSONObject();
	                commonObjectFiles.put("displayField", name);
	                commonObjectFiles.put("valueField", name);
	                arrayFiles.add(commonObjectFiles);
	            }
	        } else {
	            JSONObject commonObjectFiles = new JSONObject();
	            commonObjectFiles.put("displayField", "No log file found");
	            commonObjectFiles.put("valueField", "-1");
	            arrayFiles.add(commonObjectFiles);
	        }
        }catch(Exception e){
            logger.warn("Exception while iteracte the log files directory due to {}",e);
        }
    return arrayFiles;  
}

/*
 *  getLogsByDate : 
 *  Read the log file and parse the date time
 *  collect the parsed date in proper format 
 *  get the log file content and returns as str
 */
private String getLogsByDate(JSONObject rootJson, String filterByDate,
        String logsDirectory, ArrayList<String> logsList, String logFileName,
        String[] logsPath) {
    String logString = "";
    String userDateFormat = "";
    String currentDateFormat = "MMM dd, yyyy";
    Date date =null;
    ArrayList<String> textFormatFile = new ArrayList<String>();
    TreeSet<String> DateDuplication = new TreeSet<String>();
    Hashtable<String, ArrayList<String>> outputTable = new Hashtable<String, ArrayList<String>>();
    JSONArray arrayDates = new JSONArray();
 
    try {
    	// Indices match the order of the array built in doPost.
    	String tomcatLogPath = logsPath[0];
        String rumLogPath = logsPath[1];
        String rumDataPath = logsPath[2];
        try {
            File file = null;
            long lastModified = 0;
            Date logDate = null;
            if (logsDirectory != null && logsDirectory.equals("tomcat/logs")) {
                file = new File(tomcatLogPath + "/" + logFileName);
                if (logFileName != null && logFileName.length() != 0
                        && !logFileName.equals("")) {
                    if (!file.exists()) {
                        // Falls back to the first sorted name. On an empty list, get(0) throws and
                        // the catch below leaves userDateFormat as "".
                        logFileName = logsList.get(0);
                        file = new File(tomcatLogPath + "/" + logFileName);
                    }
                } else {
                    logFileName = logsList.get(0);
                    file = new File(tomcatLogPath + "/" + logFileName);
                }
                // lastModified is 0 for a missing file, which gives the epoch as the date.
                lastModified = file.lastModified();
                logDate = new Date(lastModified);
            } else if (logsDirectory != null
                    && logsDirectory.equals("rum/logs")) {
                file = new File(rumLogPath + "/" + logFileName);
                if (!file.exists()||  logFileName.length() == 0) {
                    logFileName = logsList.get(0);
                    file = new File(rumLogPath + "/" + logFileName);
                }
                lastModified = file.lastModified();
                logDate = new Date(lastModified);
            } else {
                file = new File(rumDataPath + "/" + logFileName);
                if (!file.exists() || logFileName.length() == 0) {
                    logFileName = logsList.get(0);
                    file = new File(rumDataPath + "/" + logFileName);
                }
                lastModified = file.lastModified();
                logDate = new Date(lastModified);
            }
            if (logDate != null) {
                // Formats the modified time as "MMM dd, yyyy HH:mm:ss" in the default locale; this
                // is the value placed after "~#~" in the reply.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        currentDateFormat + " "
                                + "HH:mm:ss");
                userDateFormat = sdf.format(logDate);
            }
        } catch (Exception e) {
            logger.warn("Exception while iteracte the log file directory {} due to {}",logsDirectory,e); 
        }
        
        // Starts true and is set again for each line that has a space, so after the loop it
        // reflects the last such line in the file.
        Boolean logDateFormat = true;
        String lines = "";
        String key = "";
        String filepath = "";

          try {
              // Here the directory is matched without regard to case.
              if (logsDirectory != null && logsDirectory.equalsIgnoreCase("tomcat/logs")) {
                 filepath = tomcatLogPath + "/" + logFileName;
              } else if (logsDirectory != null && logsDirectory.equalsIgnoreCase("rum/logs")){
                 filepath = rumLogPath + "/" + logFileName;
              } else {
                 filepath = rumDataPath + "/" + logFileName;
              }
			
 /*
 * Only the last 5 MB of a larger file are read; the first, partial line is skipped
 */              
              boolean isLineSkip = false;
              File file = new File(filepath);
              int value = 5 ; // in MB
              long skipBytes = 0L;
              long fileSize = file.length();
              // 5 × 1024 × 1024 = 5,242,880. An 8 MB file (8,388,608) skips 3,145,728 and keeps
              // the tail.
              long limitLength = value * 1024 * 1024; // 5 MB
              BufferedReader reader = new BufferedReader(
        				   new InputStreamReader(new FileInputStream(file), "UTF-8"));
              if(fileSize > limitLength) {
				  skipBytes =  fileSize - limitLength;
				  reader.skip(skipBytes);
				  isLineSkip = true;
			  }
              while ((lines = reader.readLine()) != null) {
		        // After a skip, the first line read is probably cut in half, so it is dropped.
		        if (isLineSkip) {
		        	isLineSkip = false;
		        	continue;
		        }	
                textFormatFile.add(lines);
                // The token before the first space counts as a date when it is 10 characters long
                // with '-' at index 4 and 7, matching the yyyy-MM-dd shape.
                if (lines != null && !lines.equals("") && lines.indexOf(" ") > 0) {
                    StringTokenizer lineTokens = new StringTokenizer(lines, " ");
                    String selectDate = lineTokens.nextToken();
                    if (selectDate.length() == 10) {
                        logDateFormat = selectDate.indexOf("-") == 4 && selectDate.lastIndexOf("-") == 7;
                        if(logDateFormat){
                            DateDuplication.add(selectDate);
                        }
                    }
                }
                // key is the token before the first space. A line with no space at all keeps the
                // key and the date flag of the line before it.
                if (lines.indexOf(" ") > -1) {
                   key = lines.substring(0, lines.indexOf(" "));
                   logDateFormat = key.indexOf("-") == 4 && key.lastIndexOf("-") == 7;
                }
                // Every line is added to textFormatFile, but only lines whose leading token looks
                // like a date go into outputTable.
                if (logDateFormat) {
                   if (outputTable.containsKey(key)) {
                      // A line that carries over the previous key is grouped only if it happens to
                      // begin with that key.
                      if (lines.startsWith(key)) {
                          ArrayList<String> temp = outputTable.get(key);
                          temp.add(lines);
                          outputTable.put(key, temp);
                       }
                   } else {
                       ArrayList<String> temp = new ArrayList<String>();
                       temp.add(lines);
                       outputTable.put(key, temp);
                   }
                }
              }
              reader.close();  	         
          } catch (Exception e) {
              logger.warn("Exception while read the log file directory due to {}",e);
          }
          
	  try {
				// The TreeSet has already removed duplicate dates. The comparator parses each date
				// and sorts newest first.
				ArrayList<String> sortedDate = new ArrayList<String>(DateDuplication);
	            if (sortedDate != null && sortedDate.size() > 0) {
	                Collections.sort(sortedDate, new Comparator<Object>() {
	                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	                public int compare(Object obj1, Object obj2) {
	                    try {
	                        int i = dateFormat.parse((String) obj2).compareTo(
	                                dateFormat.parse((String) obj1));
	                        return i;
	                    } catch (Exception e) {
	                        throw new IllegalArgumentException(e);
	                    }
	                }
	            });
			}
	   
	    // Turns a null filter into "" when the last line was not dated.
	    if (!logDateFormat && (filterByDate == null || filterByDate.length() == 0)) {
	        filterByDate = "";
	    }
        
	    if (logDateFormat) {
	        if (sortedDate.size() > 0) {
	            JSONObject commonObjectDates = new JSONObject();
	            // A "No Filter" entry with an empty value comes first whenever there is at least
	            // one date.
	            commonObjectDates.put("displayField", "No Filter");
	            commonObjectDates.put("valueField", "");
	            arrayDates.add(commonObjectDates);
	        }
            for (int index = 0; index < sortedDate.size(); index++) {
               String dateValue = sortedDate.get(index);
               JSONObject commonObjectDates = new JSONObject();
               // The entry shows the date as "MMM dd, yyyy" but keeps the raw yyyy-MM-dd as its
               // value, because that is the key used for outputTable lookups.
               date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(dateValue);
               SimpleDateFormat sdf = new SimpleDateFormat(currentDateFormat);
               String UI_DATE_FORMAT = sdf.format(date);
               commonObjectDates.put("displayField", UI_DATE_FORMAT);
               commonObjectDates.put("valueField", dateValue);
               arrayDates.add(commonObjectDates);
            }
            // If the file looks dated but no date was collected, a single "-1" placeholder is
            // offered.
            if (arrayDates.size() == 0) {
                JSONObject commonObjectDates = new JSONObject();
                commonObjectDates.put("displayField", "Please choose a date");
                commonObjectDates.put("valueField", "-1");
                arrayDates.add(commonObjectDates);
            }
	    } else if (!logDateFormat) {
	    	    JSONObject commonObjectDates = new JSONObject();
	            commonObjectDates.put("displayField", "Please choose a date");
	            commonObjectDates.put("valueField", "-1");
	            arrayDates.add(commonObjectDates);
	    }

     } catch (Exception e) {
        logger.warn("Exception while get logs date {}",e);
     } 

    rootJson.put("dateFilterList", arrayDates);
    String wholeLine = getFormatedLogs(filterByDate, logDateFormat,textFormatFile, outputTable);
	// The separators "~#~" and "^^^" split the JSON, the modified time and the log text for the
	// client.
	logString = rootJson.toString() +"~#~" + userDateFormat +"^^^" + wholeLine;

    } catch (Exception e) {
    	logger.warn("Exception while process logs files {}",e);
    }
    return logString;
}

/*
 * getFormatedLogs : 
 * Format the log file based on the selected log date
 */
private String getFormatedLogs(String filter,
        Boolean logDateFormat, ArrayList<String> textFormatFile,
        Hashtable<String, ArrayList<String>> outputTable) {
    String wholeLine = "";
    try {
        // For an undated file, every line is returned joined by "\n". A date filter can still
        // replace this below.
        if((!logDateFormat) && textFormatFile.size()>0){
         int size = textFormatFile.size();
         StringBuffer wholeLine1  = new StringBuffer();
         String currentDateLog = null;
         for(int i = 0; i < size; i++)
         {
            currentDateLog = textFormatFile.get(i);
            wholeLine1.append(currentDateLog);
            wholeLine1.append("\n");
         }
            wholeLine = wholeLine1.toString();
        }

        // The filter has to equal an outputTable key exactly. If that date has no lines, the code
        // falls through and returns what was set above: all lines for an undated file, or "" for a
        // dated one.
        if(filter != null && filter.length() > 0){  
            ArrayList<String> FilterList = outputTable.get(filter);
            if(FilterList != null && FilterList.size() > 0){
             int size = FilterList.size();
             StringBuffer wholeLine1 = new StringBuffer();
             String currentDateLog = null;
             for(int i = 0; i < size; i++)
             {
                 currentDateLog = FilterList.get(i);
                 wholeLine1.append(currentDateLog);
                 wholeLine1.append("\n");
             }
                 wholeLine = wholeLine1.toString();
                 return wholeLine;
             }
        } else if(logDateFormat && (textFormatFile != null && textFormatFile.size() > 0)) {
         int size = textFormatFile.size();
         StringBuffer wholeLine1 = new StringBuffer();
         String currentDateLog = null;
         for(int i = 0; i < size; i++)
         {
             currentDateLog = textFormatFile.get(i);
             wholeLine1.append(currentDateLog);
             wholeLine1.append("\n");
         }
             wholeLine = wholeLine1.toString();
             return wholeLine;
           }
         
    } catch (Exception e) {
    	logger.warn("Exception while formats the log file",e);
    }  

    return wholeLine;
}

/*
 * downloadFile:
 * Download the file based on filters date and log file name
 */
private void downloadFile(HttpServletResponse response,
        String logsDirectory, String filterByDate, String logFileName,
        String[] logsPath) {
      String tomcatLogPath,rumLogPath,rumDataPath;
      
    try{
      tomcatLogPath = logsPath[0];
      rumLogPath = logsPath[1];
      rumDataPath = logsPath[2];
      
      String filepath = "";
      if (logsDirectory != null && logsDirectory.equalsIgnoreCase("tomcat/logs")) {
          filepath = tomcatLogPath + "/" + logFileName;
      } else if (logsDirectory != null && logsDirectory.equalsIgnoreCase("rum/logs")) {
          filepath = rumLogPath + "/" + logFileName;
      } else {
          filepath = rumDataPath + "/" + logFileName;
      }
      PrintWriter out = null;
      BufferedReader reader = null;
      try {
          out = response.getWriter();
          File myfile = new File(filepath);
          response.setContentType("application/text");
          // Sends the file as an attachment named after the file.
          response.setHeader("Content-Disposition","attachment; filename=" + logFileName);
          reader = new BufferedReader(
				  new InputStreamReader(new FileInputStream(myfile), "UTF-8"));
          boolean isLineSkip = false;
          int value = 5 ; // in MB
          long skipBytes = 0L;
          long fileSize = myfile.length();
          long limitLength = value * 1024 * 1024; // 5 MB
          if(fileSize > limitLength) {
			  skipBytes =  fileSize - limitLength;
			  reader.skip(skipBytes);
			  isLineSkip = true;
		  }
          // the length is known only when the whole file is sent
          if (!isLineSkip && filterByDate.length() == 0) {
              response.setContentLength((int) fileSize);
          }
          String readBytes = "";
          // With a date filter, only lines that start with that date string are sent; lines
          // without the date prefix are dropped.
          if(!filterByDate.equals("-1") && (filterByDate != null && filterByDate.length() > 0)){
            while ((readBytes = reader.readLine()) != null) {
                if(readBytes.startsWith((filterByDate))){
                      out.write(readBytes +"\n");
                  }
            }
          }else {
            // With no filter, every line is sent, except the first partial line after a tail skip.
            while ((readBytes = reader.readLine()) != null) {
		   		  if (isLineSkip) {
		   			isLineSkip = false;
		   			continue;
		   		  }
                  out.write(readBytes +"\n");
              }
          }
      } catch (Exception e) {
          logger.warn("Exception while read/write the log files due to {}",e);
      }finally {
              if (out != null) {
                // Closing the writer ends the response body.
                out.close();
            }
            if(reader != null)  {
                reader.close();
            }
          }
       }catch(Exception e){
    	   logger.warn("Exception while read/write the log",e);
    }
}

/*
 * getComments:
 * Read the comments and return as string
 */
	private String getComments(PropertiesConfiguration config, String key) {
		String result = "";
		try {
			PropertiesConfigurationLayout layout = config.getLayout();
				// Returns the key's layout comment with every "#" removed. A key with no comment,
				// or any failure in the lookup, gives "".
				result = layout.getComment(key).replaceAll("#", "");
			return result;
		} catch (Exception e) {
		}
		return "";
	}

}
