/*
 * Central holder of fixed file locations and property key names for the RUM collector. The install
 * paths are built once, when the class loads, from LogbackUtils.EG_LOG_HOME. The Tomcat log path
 * is built from the catalina.base system property. The short labels and delay keys sit beside the
 * four tracked files (geo XML, geo MMDB, rum and logback properties).
 */
package com.eg;

import java.io.File;

public final class RumConstants {

	/**
	 * Everything here is static, so the class is never instantiated.
	 */
	private RumConstants()
	{

	}
	/**
	 * Ends with a separator so file names can be appended directly; a home of /opt/x gives
	 * /opt/x/WEB-INF/lib/ on Unix.
	 */
	private static final String ROOT_PATH = LogbackUtils.EG_LOG_HOME+File.separatorChar+"WEB-INF" +File.separatorChar+"lib"+File.separatorChar;
	/**
	 * Parent folder of the logs and data folders below; File.separator and File.separatorChar hold
	 * the same separator, so mixing them does not change the path.
	 */
	private static final String RUM_PATH = LogbackUtils.EG_LOG_HOME+File.separator+"WEB-INF"
			+File.separator+"rum"+File.separatorChar;
	
	public static final String GEO_MMDB_FILE = ROOT_PATH +"GeoLite2-City.mmdb";
	public static final String GEO_MAP_XML = ROOT_PATH +"geolocation-local-map.xml";
	public static final String RUM_PROPERTIES = ROOT_PATH + "rum.properties";
	public static final String LOGBACK_PROPERTIES = ROOT_PATH + "logback.properties";
	public static final String EG_RUM_JS = LogbackUtils.EG_LOG_HOME+File.separatorChar+"egrum.js";
	
	/**
	 * Read once at class load, so a later change to catalina.base is not seen.
	 */
	public static final String TOMCAT_LOGS = System.getProperty("catalina.base")+File.separator +"logs"+File.separatorChar;
	
	public static final String RUM_lOGS_PATH = RUM_PATH + "logs"+File.separatorChar;
	public static final String RUM_DATA_PATH = RUM_PATH + "data"+File.separatorChar;
	
	
	
	
	
	
	/**
	 * Labels sitting beside the four files above, in the same order as the delay keys below.
	 */
	public static final String XML = "XML";
	public static final String MMDB = "MMDB";
	public static final String RUM_PROP = "RUM_PROP";
	public static final String LOGBACK = "LOGBACK";

	/**
	 * 60000, which is one minute when counted in milliseconds.
	 */
	public static final long DEFAULT_TRACKING_PERIOD = 60000l;

	// property keys for the file tracking delays
	public static final String LOGBACK_DELAY = "logback_properties_file_track_delay";
	public static final String XML_DELAY = "geomap_xml_file_track_delay";
	public static final String MMDB_DELAY = "geomap_mmdb_file_track_delay";
	public static final String RUM_DELAY = "rum_properties_file_track_delay";
	
	/**
	 * These are property key names, not the limit values themselves.
	 */
	public static final String DEFAULT_MAX_DD_LIMIT = "default_max_dd_limit";
	public static final String DEFAULT_MAX_WAIT_TIME = "default_max_wait_time";
	public static final String DEFAULT_MAX_ALLOWED_KEYS = "Max_allowed_Descriptors";
}
