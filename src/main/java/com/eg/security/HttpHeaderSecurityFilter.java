package com.eg.security;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Goal of this filter is to add security headers to all response and defend application from XSS by stopping the execution of malicious scripts.
 * If there is defender, an attacker must get a small chance to attack to fulfill the objective. HTTP security headers are the part of defense.
 * Implementation take care of below HTTP Security headers 
 * - Add X-XSS-Protection to avoid cross site scripting attacks; if value is not set in web.xml, value will be set as '1; mode=block' 
 * - Add X-Frame-Options to avoid clickjacking attacks; if value is not set in web.xml, value will be set as DENY
 * - Add X-Content-Type-Options to avoid MIME Type sinffing; if value is not set in web.xml, value will be set as nosniff 
 * 
 */
public class HttpHeaderSecurityFilter implements Filter{

	/**
	 * Header name to value, filled once in init and read on every request.
	 */
	private HashMap httpHeaderSecurityFilters = new HashMap();
	
	@Override
	public void destroy() {
		
	}

	/**
	 * Here we are enabling X-XSS-Protection,X-Frame-Options and X-Content-Type-Options by default; a non-empty init param
	 * in web.xml with the same header name overrides the default value
	 */
	@Override
	public void init(FilterConfig config) {
		try {
			httpHeaderSecurityFilters.put("X-Content-Type-Options","nosniff");
			httpHeaderSecurityFilters.put("X-Frame-Options","DENY");
			httpHeaderSecurityFilters.put("X-XSS-Protection","1; mode=block");
			
			// Defaults are put first so an init parameter of the same name can replace them;
			// setValue on the entry changes the map in place.
			Iterator iter = httpHeaderSecurityFilters.entrySet().iterator();
			while (iter.hasNext()) {
			    Map.Entry headers = (Map.Entry)iter.next();
				String value = config.getInitParameter((String) headers.getKey());
				// An empty init parameter keeps the default, so a header cannot be switched off
				// this way.
				if (value != null && value.length() > 0) {
					//Overriding default value with user provided value
					headers.setValue(value);
				}
			}			
		}catch(Exception e){
			System.err.println("[HttpHeaderSecurityFilter][init]"
					+ "Exception occurred while getting HTTP Secuirty headers from web.xml :" +e.getMessage());
			e.printStackTrace();
		}		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try{
			HttpServletResponse httpResp = (HttpServletResponse) response;
	        
	        // Headers are set before the chain runs, since they cannot be added once the response
	        // is committed.
	        for (String headerName : (Set<String>)httpHeaderSecurityFilters.keySet()) {
	        	String headerValue = (String)httpHeaderSecurityFilters.get(headerName);
	        	httpResp.setHeader(headerName,headerValue);                     
	        }
	        
			
			// Exceptions from later filters or the servlet are printed here and passed on to the
			// container.
			chain.doFilter(request, response);
		}
		catch(Exception e){
			System.err.println("[HttpHeaderSecurityFilter][doFilter]"
					+ "Exception occurred while setting HTTP Secuirty headers :" +e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

}
