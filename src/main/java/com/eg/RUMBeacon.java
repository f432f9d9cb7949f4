/*
 * Carries a single beacon through aggregation. It holds the strings and flags read from the
 * browser's JSON, the fields filled in afterwards (classification, location, per-category page
 * view values and parsed timings), and a raw JSON subtree kept as a JsonNode. Every field has a
 * plain getter and setter, and no setter checks or derives anything. So a field holds exactly what
 * was last set, or null, zero or false if it was never set. Its only behaviour is compareTo, which
 * orders beacons by pageLoadTime alone.
 */
package com.eg;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One beacon as BeaconAggregator sees it: Jackson binds it from the beacon's JSON (srn, prm, am,
 * url, iserr, isaj, ...), the collector adds page type, page group, time, geo details, page view
 * flags and timings, and Jackson turns it back into JSON for the agent's detail diagnosis.
 * Ordered by page load time.
 */
public class RUMBeacon implements Comparable<RUMBeacon> {

	/**
	 * Service identifier; the tests use it as the key of the service's stats and of the website
	 * map.
	 */
	private String srn;
	/**
	 * Page timing list as sent; BeaconAggregatorTest sends it as name:value pairs separated by
	 * commas.
	 */
	private String prm;
	/**
	 * Ajax timing list, sent with = rather than : between name and value. In BeaconAggregatorTest,
	 * the Ajax key reads back responseAvailableTime 90 and documentReadyTime 40 for the rat=90 and
	 * drt=40 sent here.
	 */
	private String am;
	/**
	 * Page beacons send their address here, while ajax beacons send theirs in aju. With
	 * url_level=1, AggregatedCollectionTest sees the page groups /cart/ and /api/ come out of the
	 * two kinds of address.
	 */
	private String url;
	private String aju;
	/**
	 * Distinct from errmsg. In AggregatedCollectionTest an error beacon sends only errmsg and
	 * names a page through rpgd, and the slow 5000 page then comes back with that text under err.
	 */
	private String err;
	private String errmsg;
	/**
	 * The tests' ajax and error beacons set rpgd to values such as page-1200 and page-5000, tying
	 * them to an earlier page beacon rather than standing on their own.
	 */
	private String rgd;
	private String rpgd;
	/**
	 * Free text such as Chrome 120 and Desktop in the tests. The browser map is keyed by Chrome
	 * and Safari alone, so only part of bdt becomes a key.
	 */
	private String bdt;
	private String dvdt;
	/**
	 * Client address as the collector resolves it. With Client_IP_Header_To_Read set, the tests'
	 * header value is what reaches both the unique IP count and the geo lookup.
	 */
	private String ip;
	private String gatewayIp;
	private String pageType;
	private String pageGroup;
	private String timeStr;
	/**
	 * Geo fields filled in from the lookup. The region map key joins region and country, as Order1
	 * (Testland) shows, and regions beyond the kept ones fall into Others (Others).
	 */
	private String country;
	/**
	 * The underscore carries into the JSON, since Jackson derives the property name country_code
	 * from getCountry_code.
	 */
	private String country_code;
	private String region;
	private String city;
	/**
	 * Kept as strings rather than numbers, so they pass through to the JSON in the text form they
	 * were set with.
	 */
	private String latitude;
	private String longitude;
	/**
	 * Held as a JsonNode tree rather than bound to a type, so whatever structure arrives under rt
	 * is kept and written back as a tree.
	 */
	private JsonNode rt;
	/**
	 * Page view values per beacon, held as int here against the long totals of RUMAggregateStats.
	 */
	private int normalPageViews = 0;
	private int toleratingPageViews = 0;
	private int slowPageViews = 0;
	private int frustratedPageViews = 0;
	private int satisfiedPageViews = 0;
	private int errorPageViews = 0;
	private long btet = 0;
	private long fp = 0;
	private long fcp = 0;
	/**
	 * compareTo reads this field directly. Changing it after the beacon sits in a sorted
	 * collection leaves that collection out of order.
	 */
	private long pageLoadTime = 0;
	private long documentProcessingTime = 0;
	private long documentDownloadTime = 0;
	private long firstbyteTime = 0;
	private long browserWaitTime = 0;
	private long redirectionTime = 0;
	private long appCacheTime = 0;
	private long dnsLookupTime = 0;
	private long tcpConnectTime = 0;
	private long sslHandshakeTime = 0;
	private long responseAvailableTime = 0;
	private long documentReadyTime = 0;
	private long pageRenderTime = 0;
	private long serverConnectionTime = 0;
	private long frontEndTime = 0;
	private long unLoadTime = 0;
	private long processingTime = 0;
	private long onLoadEventDuration = 0;
	private long childrenTime = 0;
	/**
	 * Bound from the beacon's iserr and isaj flags; the tests send them as the string true.
	 */
	private boolean iserr = false;
	private boolean isaj = false;
	private boolean isfetch = false;
	private boolean vpg = false;
	private boolean ajaxCorrelationEnabled = false;
	private boolean ifr = false;

	public String getSrn() {
		return srn;
	}

	public void setSrn(String srn) {
		this.srn = srn;
	}

	public String getPrm() {
		return prm;
	}

	public void setPrm(String prm) {
		this.prm = prm;
	}

	public String getAm() {
		return am;
	}

	public void setAm(String am) {
		this.am = am;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAju() {
		return aju;
	}

	public void setAju(String aju) {
		this.aju = aju;
	}

	public String getErr() {
		return err;
	}

	public void setErr(String err) {
		this.err = err;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

	public String getRgd() {
		return rgd;
	}

	public void setRgd(String rgd) {
		this.rgd = rgd;
	}

	public String getRpgd() {
		return rpgd;
	}

	public void setRpgd(String rpgd) {
		this.rpgd = rpgd;
	}

	public String getBdt() {
		return bdt;
	}

	public void setBdt(String bdt) {
		this.bdt = bdt;
	}

	public String getDvdt() {
		return dvdt;
	}

	public void setDvdt(String dvdt) {
		this.dvdt = dvdt;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getGatewayIp() {
		return gatewayIp;
	}

	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}

	public String getPageType() {
		return pageType;
	}

	public void setPageType(String pageType) {
		this.pageType = pageType;
	}

	public String getPageGroup() {
		return pageGroup;
	}

	public void setPageGroup(String pageGroup) {
		this.pageGroup = pageGroup;
	}

	public String getTimeStr() {
		return timeStr;
	}

	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry_code() {
		return country_code;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public JsonNode getRt() {
		return rt;
	}

	public void setRt(JsonNode rt) {
		this.rt = rt;
	}

	public int getNormalPageViews() {
		return normalPageViews;
	}

	public void setNormalPageViews(int normalPageViews) {
		this.normalPageViews = normalPageViews;
	}

	public int getToleratingPageViews() {
		return toleratingPageViews;
	}

	public void setToleratingPageViews(int toleratingPageViews) {
		this.toleratingPageViews = toleratingPageViews;
	}

	public int getSlowPageViews() {
		return slowPageViews;
	}

	public void setSlowPageViews(int slowPageViews) {
		this.slowPageViews = slowPageViews;
	}

	public int getFrustratedPageViews() {
		return frustratedPageViews;
	}

	public void setFrustratedPageViews(int frustratedPageViews) {
		this.frustratedPageViews = frustratedPageViews;
	}

	public int getSatisfiedPageViews() {
		return satisfiedPageViews;
	}

	public void setSatisfiedPageViews(int satisfiedPageViews) {
		this.satisfiedPageViews = satisfiedPageViews;
	}

	public int getErrorPageViews() {
		return errorPageViews;
	}

	public void setErrorPageViews(int errorPageViews) {
		this.errorPageViews = errorPageViews;
	}

	public long getBtet() {
		return btet;
	}

	public void setBtet(long btet) {
		this.btet = btet;
	}

	public long getFp() {
		return fp;
	}

	public void setFp(long fp) {
		this.fp = fp;
	}

	public long getFcp() {
		return fcp;
	}

	public void setFcp(long fcp) {
		this.fcp = fcp;
	}

	public long getPageLoadTime() {
		return pageLoadTime;
	}

	public void setPageLoadTime(long pageLoadTime) {
		this.pageLoadTime = pageLoadTime;
	}

	public long getDocumentProcessingTime() {
		return documentProcessingTime;
	}

	public void setDocumentProcessingTime(long documentProcessingTime) {
		this.documentProcessingTime = documentProcessingTime;
	}

	public long getDocumentDownloadTime() {
		return documentDownloadTime;
	}

	public void setDocumentDownloadTime(long documentDownloadTime) {
		this.documentDownloadTime = documentDownloadTime;
	}

	public long getFirstbyteTime() {
		return firstbyteTime;
	}

	public void setFirstbyteTime(long firstbyteTime) {
		this.firstbyteTime = firstbyteTime;
	}

	public long getBrowserWaitTime() {
		return browserWaitTime;
	}

	public void setBrowserWaitTime(long browserWaitTime) {
		this.browserWaitTime = browserWaitTime;
	}

	public long getRedirectionTime() {
		return redirectionTime;
	}

	public void setRedirectionTime(long redirectionTime) {
		this.redirectionTime = redirectionTime;
	}

	public long getAppCacheTime() {
		return appCacheTime;
	}

	public void setAppCacheTime(long appCacheTime) {
		this.appCacheTime = appCacheTime;
	}

	public long getDnsLookupTime() {
		return dnsLookupTime;
	}

	public void setDnsLookupTime(long dnsLookupTime) {
		this.dnsLookupTime = dnsLookupTime;
	}

	public long getTcpConnectTime() {
		return tcpConnectTime;
	}

	public void setTcpConnectTime(long tcpConnectTime) {
		this.tcpConnectTime = tcpConnectTime;
	}

	public long getSslHandshakeTime() {
		return sslHandshakeTime;
	}

	public void setSslHandshakeTime(long sslHandshakeTime) {
		this.sslHandshakeTime = sslHandshakeTime;
	}

	public long getResponseAvailableTime() {
		return responseAvailableTime;
	}

	public void setResponseAvailableTime(long responseAvailableTime) {
		this.responseAvailableTime = responseAvailableTime;
	}

	public long getDocumentReadyTime() {
		return documentReadyTime;
	}

	public void setDocumentReadyTime(long documentReadyTime) {
		this.documentReadyTime = documentReadyTime;
	}

	public long getPageRenderTime() {
		return pageRenderTime;
	}

	public void setPageRenderTime(long pageRenderTime) {
		this.pageRenderTime = pageRenderTime;
	}

	public long getServerConnectionTime() {
		return serverConnectionTime;
	}

	public void setServerConnectionTime(long serverConnectionTime) {
		this.serverConnectionTime = serverConnectionTime;
	}

	public long getFrontEndTime() {
		return frontEndTime;
	}

	public void setFrontEndTime(long frontEndTime) {
		this.frontEndTime = frontEndTime;
	}

	public long getUnLoadTime() {
		return unLoadTime;
	}

	public void setUnLoadTime(long unLoadTime) {
		this.unLoadTime = unLoadTime;
	}

	public long getProcessingTime() {
		return processingTime;
	}

	public void setProcessingTime(long processingTime) {
		this.processingTime = processingTime;
	}

	public long getOnLoadEventDuration() {
		return onLoadEventDuration;
	}

	public void setOnLoadEventDuration(long onLoadEventDuration) {
		this.onLoadEventDuration = onLoadEventDuration;
	}

	public long getChildrenTime() {
		return childrenTime;
	}

	public void setChildrenTime(long childrenTime) {
		this.childrenTime = childrenTime;
	}

	/**
	 * Jackson strips the is prefix from isIserr, so the JSON name stays iserr, the same name it
	 * was read from.
	 */
	public boolean isIserr() {
		return iserr;
	}

	public void setIserr(boolean iserr) {
		this.iserr = iserr;
	}

	public boolean isIsaj() {
		return isaj;
	}

	public void setIsaj(boolean isaj) {
		this.isaj = isaj;
	}

	public boolean isIsfetch() {
		return isfetch;
	}

	public void setIsfetch(boolean isfetch) {
		this.isfetch = isfetch;
	}

	public boolean isVpg() {
		return vpg;
	}

	public void setVpg(boolean vpg) {
		this.vpg = vpg;
	}

	public boolean isAjaxCorrelationEnabled() {
		return ajaxCorrelationEnabled;
	}

	public void setAjaxCorrelationEnabled(boolean ajaxCorrelationEnabled) {
		this.ajaxCorrelationEnabled = ajaxCorrelationEnabled;
	}

	/**
	 * A get prefix on a boolean getter, which Jackson also accepts, so the property is still named
	 * ifr.
	 */
	public boolean getIfr() {
		return ifr;
	}

	public void setIfr(boolean ifr) {
		this.ifr = ifr;
	}

	/**
	 * Ascending by pageLoadTime only; Long.compare avoids the overflow that subtracting extreme
	 * values could hit. A 5000 beacon sorts before a 7000 one. Two beacons with equal load times
	 * compare as 0, so a sorted set would keep only one of them.
	 */
	public int compareTo(RUMBeacon other) {
		return Long.compare(this.pageLoadTime, other.pageLoadTime);
	}
}
