/*
 * Servlet that accepts JSON beacons by POST and appends each as one line to a per-token file under
 * WEB-INF/rum/data, and answers GET with whether mobile instrumentation is enabled. init resolves
 * the webapp directory, opens mobilerum.properties from WEB-INF/lib, prepares the data directory
 * and then loads the line cap, log flag and instrumentation flag into static fields.
 * initMobileRUMConfig is called only from init. Writes to one token's file are serialized through
 * a lock object per token.
 */
package com.eg;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

public class eGMobileRumCollector extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null if construction fails; initMobileRUMConfig then throws on getProperty and takes
	 * its catch path.
	 */
	private static PropertiesConfiguration configFile = null;
	/**
	 * After init this points to WEB-INF/rum/data, which is only created by the first POST.
	 */
	public static File dir = null;
	public static String webAppDir;
	private static int maxAllowedLinesPerSite = 0;
	private static boolean isMobile;
	private static boolean isEnableLogs = false;
	/**
	 * One lock per data file, shared with eGMobileRumDataReceiver
	 */
	static final ConcurrentHashMap<String, Object> dataFileLocks = new ConcurrentHashMap<String, Object>();
	
	/**
	 * @see HttpServlet#init(ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		
		super.init(config);
		
		try {
			
			// The trailing separator is stripped so the joins below do not double it.
			webAppDir = getServletContext().getRealPath(File.separator);
			if (webAppDir != null && webAppDir.endsWith(File.separator)) {
				webAppDir = webAppDir.substring(0, webAppDir.lastIndexOf(File.separator));
			}
			
			String libPath = webAppDir + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;
			
			configFile = new PropertiesConfiguration(libPath + "mobilerum.properties");
			configFile.setReloadingStrategy(new FileChangedReloadingStrategy());
			
		 }catch(Exception e) {
			System.out.println("Error in local rum properties configuration : "+e.getMessage());
		}
		
		try {
			 dir = new File(webAppDir + File.separator + "WEB-INF" + File.separator + "rum".replace("\\",File.separator));
			 if(!dir.exists()) {
				 dir.mkdir();
			 }
			 
			 dir = new File(dir + File.separator + "data");
		 }catch(Exception e) {
			 System.out.println("Exception occured while creating data directory  : "+e.getMessage());
		 }
		
		initMobileRUMConfig();
	}

	/**
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// With instrumentation enabled the body is
		// {"instrumentationStatus":"true","status":"success"}.
		final PrintWriter out = response.getWriter();
		
		JSONObject statusRespJson = new JSONObject();
		statusRespJson.put("instrumentationStatus", String.valueOf(isMobile));
        statusRespJson.put("status", "success");
        out.println(statusRespJson.toString());
		
        if (isEnableLogs) {
			System.out.println("{\"instrumentationStatus\":\"true\",\"status\":\"success\"}".equalsIgnoreCase(statusRespJson.toString()));
			System.out.println("statusRespJson---->" + statusRespJson);
		}
	}

	/**
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// reading json data from post data
		response.addHeader("Access-Control-Allow-Origin", "*");
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine drops line breaks, and the beacon is re-serialized before writing, so each
		// beacon takes exactly one line in the file.
		BufferedReader reader = request.getReader();
			while ((line = reader.readLine()) != null) {
			   sb.append(line);
			}
			
		response.setContentType("application/json");
			
		// Text that is not a JSON object makes fromObject throw, so nothing is written.
		JSONObject dataJson = JSONObject.fromObject(sb.toString());
		if(isEnableLogs) {
		  System.out.println("dataJson---->"+dataJson);
		}
		// A missing token ends the request with an empty response and nothing stored.
		String appToken = dataJson.optString("appToken", null);
		if(appToken == null) {
			return;
		}
		// the token is used as a file name, so it must not leave the data directory
		if(appToken.contains("/") || appToken.contains("\\") || appToken.contains("..")) {
			return;
		}
		
		if(!dir.exists()) {
		  dir.mkdirs();
		}
		String filename = dir+File.separator+(appToken);
		File dataFile = new File(filename);
		
		// Holding the token's lock makes the line-count check and the append one step against
		// other writers that use the same map. With a cap of 300000, a file of 300000 lines
		// accepts one more beacon; at 300001 further beacons are dropped.
		synchronized (dataFileLocks.computeIfAbsent(appToken, token -> new Object())) {
			if(dataFile.exists()) {
				List<String> metaData = Files.readAllLines(dataFile.toPath());
			    int datalines = metaData.size();
				if(datalines > maxAllowedLinesPerSite) {
			       return;
				}
			}
			
			PrintWriter dataWriter = null;
			try {
				// Opens in append mode, creating the file if needed, and writes UTF-8.
				dataWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(dataFile, true), "UTF-8"));
				if(dataWriter!=null) {
					if(isEnableLogs) {
					  System.out.println("Writing Measures to the EgRUM file name "+appToken);
					}
					dataWriter.println(dataJson.toString());
				} 
				if(isEnableLogs) {
				  System.out.println("Data is successfully written to the file : "+appToken);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}finally {
				if(dataWriter!=null) {
				   dataWriter.close();
				}
			}
		}
	}
	
	/**
	 * The default cap is set before the try so it holds when the properties fail. A null config or
	 * a non-integer cap jumps to the catch, skipping the later flags: logging stays off and
	 * isMobile is forced true, while a merely absent MobileInstrumentation property gives false.
	 */
	private static void initMobileRUMConfig() {
		maxAllowedLinesPerSite = 300000;
		
		try {
			String newMAxLinesStr = (String) configFile.getProperty("maxAllowedLinesPerSite");
			if(newMAxLinesStr!=null) {
				maxAllowedLinesPerSite = Integer.parseInt(newMAxLinesStr);
			}
			
			String enableLogsFlag = (String) configFile.getProperty("enableLogs");
			
			if(enableLogsFlag!=null && (enableLogsFlag.equalsIgnoreCase("true") || enableLogsFlag.equalsIgnoreCase("yes"))) {
				isEnableLogs = true;
			}
			isMobile = Boolean.valueOf((String) configFile.getProperty("MobileInstrumentation"));
		}catch(Exception e) {
			System.out.println("Error occurs while parsing maxAllowedLinesPerSite.. " + e.getMessage());
			isMobile = true;
		}
	}
}
