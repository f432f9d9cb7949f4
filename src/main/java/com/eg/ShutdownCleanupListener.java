/*
 * Servlet context listener with two jobs. At startup it points LogbackUtils.EG_LOG_HOME at the web
 * application's root directory. At shutdown it stops the Logback logger context and asks
 * RumMetricHandler to update its live sites.
 */
package com.eg;

import com.eg.rum.ch.qos.logback.classic.LoggerContext;
import com.eg.rum.org.slf4j.LoggerFactory;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.File;

public class ShutdownCleanupListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent sce) {
		ServletContext context = sce.getServletContext();
		String contextPath = context.getContextPath(); // This gives us the context name
		System.out.println("Context Listener  - contextPath:"+contextPath);
		// getRealPath can return null when the container cannot map the root to a directory, and
		// EG_LOG_HOME is then set to null.
		String webAppDir = context.getRealPath(File.separator); // This is the full absolute path of the web application
		System.out.println("Context Listener  - webAppDir:"+webAppDir);
		// Strips one trailing separator, e.g. webapp/ becomes webapp.
		if(webAppDir != null && webAppDir.endsWith(File.separator)) {
			webAppDir = webAppDir.substring(0,webAppDir.lastIndexOf(File.separator));
		}
		LogbackUtils.EG_LOG_HOME = webAppDir;
		System.out.println("Context Listener  - EG_LOG_HOME:"+LogbackUtils.EG_LOG_HOME);
	}

	public void contextDestroyed(ServletContextEvent sce) {

		// The context is stopped only when the SLF4J binding is Logback's LoggerContext; any other
		// binding is left running.
		if (LoggerFactory.getILoggerFactory() instanceof LoggerContext) {
			((LoggerContext)LoggerFactory.getILoggerFactory()).stop();
		}
		RumMetricHandler.getInstance().updateLiveSitesInRUMProp();
	}

}
