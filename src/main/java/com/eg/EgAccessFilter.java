/*
 * Sets up configuration once, then filters and decorates each response. init fixes the log home
 * directory, falling back to the web app's real path without its trailing separator, loads the
 * properties from there and reads the CSP switch. doFilter, in order, adds caching headers, blocks
 * JSP and dashboard pages when they are switched off, rejects bot and over-limit clients with 403,
 * and adds security headers before passing the request on.
 */
package com.eg;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class EgAccessFilter implements Filter {

	protected FilterConfig config;
	public static String webAppDir = null;

	private boolean enableCSP = false;
	private String cspString = null;
	private String refPolicy = null;
	private String permPolicyString = null;
	private String cspSplit = "; ";
	private String permPolicySplit = "=";

	public void init(FilterConfig config) throws ServletException {
		try {
			this.config = config;
			webAppDir = LogbackUtils.EG_LOG_HOME;
			// An already-set log home wins; only when it is null or empty is the context path
			// used, then written back to LogbackUtils.EG_LOG_HOME.
			if (webAppDir == null || webAppDir.length() <= 0) {
				ServletContext context = config.getServletContext();
				webAppDir = context.getRealPath(File.separator);
				if (webAppDir != null && webAppDir.endsWith((File.separator))) {
					webAppDir = webAppDir.substring(0, webAppDir.lastIndexOf(File.separator));
				}
				LogbackUtils.EG_LOG_HOME=webAppDir;
			}
			RumPropsManager.initProps(webAppDir);

			//CSP Configuration
			String isCSPEnabled = RumPropsManager.getCSPHEnable();			
			// Only true or yes, in any letter case, turns CSP on; null or any other value leaves
			// it off.
			if(isCSPEnabled != null && (isCSPEnabled.equalsIgnoreCase("true") || isCSPEnabled.equalsIgnoreCase("yes"))) {
				enableCSP = true;
			}
			System.out.println("EgAccessFilter Initialized successfully !!! ");
		}catch(Exception ce) {
			// Errors are printed, not rethrown, so the filter still starts with whatever state was
			// set before the failure.
			System.err.println("Error initializing EgAccessFilter : "+ce.getMessage());
			ce.printStackTrace();
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;

		String requestURL = req.getRequestURI();

		// 86400 seconds is one day; a Cache-Control header set earlier in the chain is kept.
		if(requestURL.contains("egrum.js") && !res.containsHeader("Cache-Control"))
			res.addHeader("Cache-Control", "public, max-age=86400, immutable");
		

		// Blocked pages get a plain text message and the chain is not called.
		if(requestURL != null && 
				(requestURL.contains(".jsp") || requestURL.contains("dashboard")) && !RumPropsManager.getShowJspFlag()){
				PrintWriter out = res.getWriter();
				out.write("The requested page is not enabled on RUM Collector. Please contact administrator to enable access");
				return;
		}

		if(requestURL.endsWith(".jsp")){

			if(!res.containsHeader("Cache-Control"))
				res.addHeader("Cache-Control", "no-store");
			if(!res.containsHeader("Pragma"))
				res.addHeader("Pragma", "no-cache");
		}

		// Both the bot and the request-limit refusals add a wildcard CORS header so a cross-origin
		// browser script can read the 403.
		boolean isBotRequest = Utility.getUtilityInstance().isBotUrlTobeFilter(req);
		if(isBotRequest) {
			if(!res.containsHeader("Access-Control-Allow-Origin"))
				res.addHeader("Access-Control-Allow-Origin", "*");
			res.sendError(HttpServletResponse.SC_FORBIDDEN, "Bot IP identified by Eg Access Filter. Request is rejected by the eG RUM Collector");
			return;
		}

		req.setCharacterEncoding("UTF-8");
		// getSession(false) never creates a session, and its result is discarded.
		req.getSession(false);

		boolean isClientCrossedReqLimit = Utility.getUtilityInstance().isClientCrossedReqLimit(req);
		if(isClientCrossedReqLimit) {
			if(!res.containsHeader("Access-Control-Allow-Origin"))
				res.addHeader("Access-Control-Allow-Origin", "*");
			res.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Limit has been crossed, Eg Access Filter refused to execute and the request is rejected by the eG RUM Collector");
			return;
		}

		if(!res.containsHeader("X-Content-Type-Options"))
			res.addHeader("X-Content-Type-Options", "nosniff");

		/* Security policy headers are added only when CSP is enabled
		 * */
		if(enableCSP) {
			// Values are fetched per request; a null or empty value leaves that header out.
			String cspString = getCSPHString();
			String permPolicyString = getPPString();
			String refPolicy = getRPString();
			if(cspString != null && cspString.length() > 0)
				res.setHeader("Content-Security-Policy", cspString);
			if(refPolicy != null && refPolicy.length() > 0)
				res.setHeader("Referrer-Policy", refPolicy);
			if(permPolicyString != null && permPolicyString.length() > 0)
				res.setHeader("Permissions-Policy", permPolicyString);
		}

		// 31622400 seconds is 366 days; setHeader replaces any value set earlier.
		res.setHeader("Strict-Transport-Security", "max-age=31622400; includeSubDomains");

		chain.doFilter(request, response);
	}

	public void destroy() {
	}

	/**
	 * @return the configured Referrer-Policy header value
	 */
	public String getRPString() {
		String rpString = "";
		try {
			// On error the empty string is kept, so the Referrer-Policy header is skipped.
			rpString = RumPropsManager.getReferrerPolicy();
		}catch(Exception ee) {
			System.err.println("Error while getting Referrer-Policy configuration : "+ee.getMessage());
		}
		return rpString;
	}

	/**
	 * @return the Permissions-Policy header value built from the configured entries
	 */
	public String getPPString() {

		String permPolicyString = "";
		// The list is read by position: indexes 0 to 7 map to camera, microphone, accelerometer,
		// geolocation, gyroscope, magnetometer, payment and usb.
		ArrayList permissionPolicy = RumPropsManager.getPermissionPolicy();
		
		try {
			if (permissionPolicy != null) {
				String camera = (String)permissionPolicy.get(0);
				// With entries () and self, the first two give camera=(), microphone=self, and so
				// on; if the list has fewer than eight entries, the catch returns the string built
				// so far.
				permPolicyString += "camera" + permPolicySplit + camera +  ", ";
				
				String microphone = (String)permissionPolicy.get(1);
				permPolicyString += "microphone" + permPolicySplit + microphone + ", ";
				
				String accelerometer = (String)permissionPolicy.get(2);
				permPolicyString += "accelerometer" + permPolicySplit + accelerometer + ", ";
				
				String geolocation = (String)permissionPolicy.get(3);
				permPolicyString += "geolocation" + permPolicySplit + geolocation + ", ";
				
				String gyroscope = (String)permissionPolicy.get(4);
				permPolicyString += "gyroscope" + permPolicySplit + gyroscope + ", ";
				
				String magnetometer = (String)permissionPolicy.get(5);
				permPolicyString += "magnetometer" + permPolicySplit + magnetometer + ", ";
				
				String payment = (String)permissionPolicy.get(6);
				permPolicyString += "payment" + permPolicySplit + payment + ", ";

				String usb = (String)permissionPolicy.get(7);
				permPolicyString += "usb" + permPolicySplit + usb;
			}
			
		}catch(Exception ee) {
			System.err.println("Error while getting Permission-Policy configuration : "+ee.getMessage());
		}
		return permPolicyString;
	}
	
	/**
	 * @return the configured Content-Security-Policy header value
	 */
	public String getCSPHString() {		

		String csphString = "";
		try {
			csphString = RumPropsManager.getCSPHPolicy();
		}catch(Exception e) {
			System.err.println("Error while getting Content-Security-Policy Header configuration : "+e.getMessage());
			// On error the fallback policy allows only same-origin sources and sends reports to
			// CSPReporting.
			csphString = "default-src 'self'; report-uri CSPReporting";
		}
		return csphString;
	}
}
