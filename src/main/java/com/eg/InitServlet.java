/*
 * Runs once at startup to store the web application's directory in LogbackUtils.EG_LOG_HOME. When
 * that path contains "tomcat", it also sets the rumTomcatHomeDir system property. Requests get an
 * empty response, and destroy calls PropFilesTracker.stop.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

/**
 * Servlet that sets up the collector log home on startup and stops the
 * property file tracker on shutdown.
 */
@SuppressWarnings("serial")
public class InitServlet extends HttpServlet
{
    public void init(ServletConfig cfg) throws ServletException
    {
        super.init(cfg);
        ServletContext ctx = getServletContext();
        // getRealPath can return null, and then both the log home and the property step receive or
        // skip null. A trailing separator is removed, so /opt/app/ becomes /opt/app.
        String webAppDir = ctx.getRealPath(File.separator);
        if(webAppDir != null && webAppDir.endsWith(File.separator)) {
            webAppDir = webAppDir.substring(0,webAppDir.lastIndexOf(File.separator));
        }
        Logger logger;        
        //set rum EG_LOG_HOME
        LogbackUtils.EG_LOG_HOME = webAppDir;
        logger = LogbackUtils.getLogger("rum-collector-init");
        logger.info( "Collector Context Path has been identified : " +  webAppDir);
        if(webAppDir != null && webAppDir.indexOf("tomcat") > -1) {
            // The cut ends right after the word "tomcat", so /srv/tomcat9/webapps/rum gives
            // /srv/tomcat.
            String tomcatHomeDir = webAppDir.substring(0, webAppDir.indexOf("tomcat") + "tomcat".length());
            System.setProperty("rumTomcatHomeDir", tomcatHomeDir);
            logger.info( "System property 'rumTomcatHomeDir' has been set : " + tomcatHomeDir);
        }
    }   
    
    /**
     * Overriding service with an empty body bypasses HttpServlet's per-method dispatch, so every
     * request ends with an empty response.
     */
    public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
    {
        
    }    
    
    public void destroy()
    {
        PropFilesTracker.stop();
    }   
}
