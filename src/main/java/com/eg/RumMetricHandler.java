/*
 * Single shared store of per-service beans for two kinds of data, RDRMetricBean and RMDMetricBean,
 * each map guarded by its own lock object. Producers get or create a service's bean. A consumer
 * takes the whole map with getRumDataRcvrData or getRumMeasureData, which hands back a copy and
 * starts an empty map. checkBeanClearance empties both maps unless an update-agent request arrived
 * within the clear time. Separately, the managed sites are kept in memory and written as JSON
 * under one key of site_ids.properties. At start-up that file is read and then emptied.
 */
package com.eg;

import com.eg.mon.RDRMetricBean;
import com.eg.mon.RMDMetricBean;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RumMetricHandler 
{
	/**
	 * Both maps are plain HashMaps, read and changed only under the matching sync object.
	 */
	private HashMap<String,RDRMetricBean> allSitesInfoHMap = new HashMap<String,RDRMetricBean>();
	private HashMap<String,RMDMetricBean> beaconFilesInfoHMap = new HashMap<String,RMDMetricBean>();

	/**
	 * The only key written to or read from site_ids.properties.
	 */
	private static final String SITE_IDS_DETAILS_PROPS_KEY = "site_ids_details";
	private static RumMetricHandler instance;

	/**
	 * Stays null until the first updateLastRDRBeaconReceivedDetailsMap call, so its getter can
	 * return null.
	 */
	private ConcurrentHashMap lastRDRBeaconReceivedDetailsMap = null;
	/**
	 * Filled once in the constructor and then only merged into by updateeGManagedSiteDetails.
	 */
	private HashMap eGmanagedSitesDetailsHMap = null;

	/**
	 * Only loaded when site_ids.properties already exists; on a run that has to create the file it
	 * stays null.
	 */
	private PropertiesConfiguration siteIdProp = null;

	/**
	 * new String gives a private instance, so these locks are never shared with other code that
	 * synchronizes on an equal interned literal.
	 */
	private static final String syncObject = new String("Data Copied !!!");
	private static final String readSyncObject = new String("Agent Read !!!");

	/**
	 * -1 means no update-agent request has been recorded yet.
	 */
	private long updateAgentReqTime = -1;
	private boolean beansDrop = true;

	private RumMetricHandler()
	{
		// The file must be opened first, because the read below goes through siteIdProp; when the
		// file was just created, siteIdProp is null, the read fails inside its own catch, and an
		// empty map is returned.
		createSiteIDPropFile();
		try
		{
			eGmanagedSitesDetailsHMap = getSitesDetailsFromRUMProp();			
			System.out.println("eGmanagedSitesDetailsHMap "+eGmanagedSitesDetailsHMap);
		}
		catch(Exception ex)
		{
			System.out.println("[RumMetricHandler] error in setting site details to Props file"+ex);
		}
	}

	private void createSiteIDPropFile()
	{
		// Path is the collector path followed by rum/logs/site_ids.properties.
		String SiteIdsProp = RumPropsManager.getRumCollectorPath().concat("rum").concat(File.separator).concat("logs").concat(File.separator).concat("site_ids.properties");

		try 
		{
			File file = new File(SiteIdsProp);
			// Each call reloads an existing file into a fresh PropertiesConfiguration; a missing
			// file is only created empty and leaves siteIdProp unchanged.
			if(file.exists())
			{
				siteIdProp = new PropertiesConfiguration(SiteIdsProp);
			}else {
				if(file.createNewFile())
					RumMeasureData.logger.debug("site_ids.properties file was created");
			}
		} catch (Exception e) {
			System.out.println("[RumMetricHandler] Exception occured while getting data from rum.prop file: "+e);
		}
	}

	/**
	 * The whole method holds the class lock, so only one caller builds the instance, and the site
	 * file is read at that moment.
	 */
	public static synchronized RumMetricHandler getInstance() 
	{
		if (instance == null) 
		{
			synchronized (RumMetricHandler.class) 
			{
				if (instance == null) 
				{
					instance = new RumMetricHandler();
				}
			}
		}

		return instance;
	}

	public ConcurrentHashMap getLastRDRBeaconReceivedDetailsMap(){
		return lastRDRBeaconReceivedDetailsMap;
	}

	public HashMap geteGManagedSiteDetails(){
		return eGmanagedSitesDetailsHMap;
	}

	/**
	 * cleanup the beans after some time
	 * 
	 */
	public void checkBeanClearance(){

		// With a clear time of 300000 and a request stamped at 1000, a check at 200000 gives
		// 199000 < 300000, so the beans are kept; with no request recorded (-1) they are always
		// dropped.
		if(updateAgentReqTime>-1 && ((System.currentTimeMillis() -updateAgentReqTime) <RumPropsManager.getRDRandRMDBeanClearTime()) ){
			//received the update agent req but time limit is not expired
			beansDrop = false;
		}else{
			//no request received within the clear time
			beansDrop =true;
		}

		if(beansDrop){
			try{
				// Each map is replaced under its own lock, matching the lock its getters use.
				synchronized (syncObject) {
					allSitesInfoHMap.clear();
					allSitesInfoHMap = new HashMap<String,RDRMetricBean>();
				}
				synchronized (readSyncObject) {
					beaconFilesInfoHMap.clear();
					beaconFilesInfoHMap = new HashMap<String,RMDMetricBean>();
				}
			}catch(Exception e){
				RumDataReceiver.logger.error(" Exception occured :",e);
			}
		}
	}

	public RDRMetricBean getRDRMetricBean(String serviceName)
	{
		RDRMetricBean result;
		synchronized (syncObject){
			result = allSitesInfoHMap.get(serviceName);
			if (result == null)
			{
				// The lookup and insert happen under one lock, so the result is never null and two
				// callers with the same name get the same bean.
				allSitesInfoHMap.put(serviceName, result = new RDRMetricBean());
			}
		}

		return result;
	}
	
	/**
	 * Records the time at which the update agent request was received
	 * @param updateAgent
	 */
	public void setUpdateAgentTime(long updateAgent){
		// A plain write with no lock; checkBeanClearance reads this value.
		this.updateAgentReqTime = updateAgent; 
	}


	public RMDMetricBean getOrCreateRMDMetricBean(String serviceName)
	{
		RMDMetricBean result;
		// The check is done under the lock, so two threads asking for the same name share one bean.
		synchronized (readSyncObject){
			result = beaconFilesInfoHMap.get(serviceName);
			if (result == null)
			{
				beaconFilesInfoHMap.put(serviceName, result = new RMDMetricBean());
			}
		}
		RumDataReceiver.logger.trace("getOrCreateRMDMetricBean: "+beaconFilesInfoHMap);
		return result;
	}

	// hands over the collected beans and starts a new map
	public HashMap getRumDataRcvrData() 
	{
		HashMap rdrDataHMap = null;
		try {
			rdrDataHMap = new HashMap<String,RDRMetricBean>();
			// The copy and the swap happen under one lock, so each bean ends up either in the
			// returned map or in the new one, never lost between them. The beans themselves are
			// the same objects, not copies.
			synchronized (syncObject) {
				rdrDataHMap.putAll(allSitesInfoHMap);
				allSitesInfoHMap = new HashMap<String,RDRMetricBean>(); 
			}
		} catch (Exception e) {
			RumDataReceiver.logger.error(" Exception occured :",e);
		}

		RumDataReceiver.logger.trace("getRumDataRcvrData: "+rdrDataHMap);
		return rdrDataHMap;
	}

	/**
	 * Unlike getOrCreateRMDMetricBean, this only looks the bean up and returns null for an unknown name.
	 */
	public RMDMetricBean getRMDMetricBean(String componentName) {
		synchronized (readSyncObject) {
			RMDMetricBean result = beaconFilesInfoHMap.get(componentName);
			return result;
		}
	}


	/**
	 * Reloads the file first, so siteIdProp is set when the file exists. Nothing is written while
	 * the site map is empty.
	 */
	public void updateLiveSitesInRUMProp() {
		
		createSiteIDPropFile();
		
		try {
			JSONObject sitesDetailsJObj = new JSONObject();

			if (eGmanagedSitesDetailsHMap != null && eGmanagedSitesDetailsHMap.size() > 0) {
				sitesDetailsJObj.putAll(eGmanagedSitesDetailsHMap);
				// The whole site map is stored as one JSON object under a single key, replacing
				// the previous value.
				siteIdProp.setProperty(SITE_IDS_DETAILS_PROPS_KEY, sitesDetailsJObj);
				siteIdProp.save();
			}
		} catch (Exception e) {
			System.out.println("[RumMetricHandler][setSitesInfoInRUMProp] Exception occured while setting the data into rum.prop file: " + e);
		}
	}

	// hands over the beacon file details and starts a new map
	public HashMap getRumMeasureData(){
		HashMap rmdDataHMap = new HashMap();
		try{
			// Same hand-over as getRumDataRcvrData, under the other lock; on an exception the
			// caller gets an empty map.
			synchronized (readSyncObject) {
				rmdDataHMap.putAll(beaconFilesInfoHMap);
				beaconFilesInfoHMap = new HashMap<String,RMDMetricBean>();
			}
		}catch (Exception e) {
			System.out.println("[RumMetricHandler][getRumMeasureData] Exception occured: " + e);
		}
		return rmdDataHMap;
	}

	/**
	 * Locks this instance, not either sync object; repeated calls overwrite the stored time for
	 * that service.
	 */
	public synchronized void updateLastRDRBeaconReceivedDetailsMap(String serviceName, long time){
		if(lastRDRBeaconReceivedDetailsMap == null)
			lastRDRBeaconReceivedDetailsMap = new ConcurrentHashMap();

		lastRDRBeaconReceivedDetailsMap.put(serviceName,time);
	}

	public synchronized void updateeGManagedSitesDetails(HashMap siteIdDetails){
		if(eGmanagedSitesDetailsHMap == null)
			eGmanagedSitesDetailsHMap = new HashMap();

		// A key already present is overwritten by the new value.
		eGmanagedSitesDetailsHMap.putAll(siteIdDetails);
	}

	private HashMap getSitesDetailsFromRUMProp() {
		HashMap configSitesDetailsHMap = new HashMap();
		try {
			String rumSiteIdsInfo = (String) siteIdProp.getProperty(SITE_IDS_DETAILS_PROPS_KEY);

			//making the site_ids file empty after reading it
			siteIdProp.clear();
			siteIdProp.save();

			if (rumSiteIdsInfo != null) {

				System.out.println("[RumMetricHandler] rumSiteIdsInfo is not null ");

				JSONParser parser = new JSONParser();
				JSONObject json = (JSONObject) parser.parse(rumSiteIdsInfo);
				configSitesDetailsHMap.putAll(json);
			}
		} catch (Exception e) {
			System.out.println("[RumMetricHandler][getSitesInfoFromRUMProp] Exception occured while getting the data from rum.prop file: "+e);
		}
		return configSitesDetailsHMap;
	}
}
