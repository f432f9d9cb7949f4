/*
 * Guards dashboard requests: a request goes down the chain only if its session holds a username
 * attribute and it carries a CollectorLoginCookie with the exact expected value; otherwise the
 * filter writes a JSON error body, sets status 401 and does not call the chain.
 */
package com.eg;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Servlet Filter implementation class DashboardAccessFilter
 */

public class DashboardAccessFilter implements Filter {

    /**
     * Default constructor. 
     */

    public DashboardAccessFilter() {
    }

	/**
	 * @see Filter#destroy()
	 */
	
	public void destroy() { 
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;
		request.setCharacterEncoding("UTF-8");
		// getSession() creates a session when none exists, so a first visit gets a new empty
		// session and is then refused.
		HttpSession session = request.getSession();
	    StringBuffer buffer = new StringBuffer( );
	    PrintWriter out = null;
		
	    
		// The session check runs first; if it fails, the short-circuit OR skips the cookie scan.
		if(( session.getAttribute("username") == null) || (!validateCookie(request)))
		{
			//set the status code as 401 unauthorized
			HttpServletResponse httpServletResponse = (HttpServletResponse) res;
			httpServletResponse.setContentType("text/json;charset=UTF-8");
			buffer.append("{\"Error\": \"invalid user\"}");
			out = res.getWriter();
			out.write(buffer.toString());
			httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
		else
			chain.doFilter(request, res);
			
	}

	
	/**
	 * validate the cookie
	 * 
	 * @return boolean
	 */
	private boolean validateCookie(HttpServletRequest req)
	{
		// getCookies returns null when the request has no cookies, hence the guard; one matching
		// cookie among many is enough.
		Cookie[] loginCookie = req.getCookies();
		if(loginCookie != null)
		{
			for (Cookie cookie : loginCookie) 
			{
		        if(cookie.getName().equals("CollectorLoginCookie") && cookie.getValue().equals("admin"))
		        {
		        	return true;
		        }
		    }
		}
		return false;
	}
	
	
	/**
	 * @see Filter#init(FilterConfig)
	 */
	
	public void init(FilterConfig arg0) throws ServletException {

	}

}
