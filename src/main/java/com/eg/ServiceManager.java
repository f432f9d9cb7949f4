/*
 * Eager singleton that maps service ids to ServiceStatistics and creates missing entries on
 * request. Loading the class starts a daemon thread running ServiceStatisticslogger, which does
 * not keep the JVM alive.
 */
package com.eg;

import java.util.HashMap;

public class ServiceManager {

	private final static ServiceManager serviceManager = new ServiceManager();
	private HashMap<String,ServiceStatistics> serviceMap = new HashMap<String, ServiceStatistics>();

	
	private ServiceManager()
	{
		ServiceStatisticslogger serverLogging = new ServiceStatisticslogger();
		Thread serviceStatisticsLogger = new Thread(serverLogging);
		serviceStatisticsLogger.setName("eGRUM Service Statistics");
		serviceStatisticsLogger.setDaemon(true);
		serviceStatisticsLogger.start();
	}
	
	
	public static ServiceManager getManager() {
		return serviceManager;
	}
	
	public ServiceStatistics getServiceStatistics(String serviceId)
	{
		// A null id returns null instead of creating an entry.
		if (serviceId == null)
		{
			return null;
		}
		ServiceStatistics serviceStatistics;
		if (serviceMap.containsKey(serviceId))
		{
			 serviceStatistics = serviceMap.get(serviceId);
		}
		else
		{
			serviceStatistics = new ServiceStatistics(serviceId);
			serviceMap.put(serviceId, serviceStatistics);
		}
		
		return serviceStatistics;
	}
	
	public HashMap getAllServiceMap()
	{
		// Returns the live map itself, so changes by the caller affect this manager.
		return serviceMap;
	}
}
