/*
 * Carries one beacon's measures as plain strings: page and AJAX URLs, session and GUID links,
 * client network and device details, error counts and timing text. Every value, including flags,
 * counts and times, is stored as raw text. Nothing is converted or validated, so the reader of
 * each getter decides how to parse it and what to do with null. Each value starts null until its
 * setter is called. The class has no toString, so printing an instance shows only the default
 * type-and-hash form.
 */
package com.eg;

public class RumMetricData {

	/**
	 * Unparsed text; any structure inside it is left to the reader.
	 */
	private String ajaxMeasures = null;
	private String sessionId = null;
	/**
	 * Flag kept as text, so "true", "1" or null all pass through unchanged; its accessors are
	 * named getIsNavigationSupport and setIsNavigationSupport rather than after the field.
	 */
	private String isNav = null;
	/**
	 * Same kind of text flag as isNav, reached through getIsResourceSupport and
	 * setIsResourceSupport.
	 */
	private String isRsrc = null;
	private String rumParentGUID = null;
	private String rumBaseGUID = null;
	private String rumGUID = null;
	private String browserDetails = null;
	private String params = null;
	private String url = null;
	private String ajaxUrl = null;
	private String iFrame = null;
	private String fromAjax = null;
	/**
	 * A count stored as text; a reader must parse it and decide what an empty or non-numeric value
	 * means.
	 */
	private String errorCount = null;
	private String error = null;
	/**
	 * Capitalised unlike the other fields, so its setter assigns it without this.
	 */
	private String ServiceName = null;
	private String ip = null;
	private String gatewayIp = null;
	private String os = null;
	private String device = null;
	private String userAgent = null;
	private String referrer = null;
	/**
	 * Time held as text; no format is enforced here.
	 */
	private String timeStr = null;
	private String nrt = null;
	private String btmGuid = null;
	private String btmNodeOrder = null;
	private String btmExecTime = null;
	private String networkDownlink = null;
	private String networkEffectiveType = null;
	private String networkRTT = null;
	private String pageName = null;
	private String meta = null;
	private String status = null;
	private String isVirtualPage = null;
	private String fromFetch = null;
	
	public String getAjaxMeasures() {
		return ajaxMeasures;
	}
	public void setAjaxMeasures(String ajaxMeasures) {
		this.ajaxMeasures = ajaxMeasures;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	/**
	 * The accessor name differs from the field it reads (isNav), so a search for the field name
	 * will not find these callers.
	 */
	public String getIsNavigationSupport() {
		return isNav;
	}
	public void setIsNavigationSupport(String isNav) {
		this.isNav = isNav;
	}
	/**
	 * Reads isRsrc under a longer name, like the navigation pair above.
	 */
	public String getIsResourceSupport() {
		return isRsrc;
	}
	public void setIsResourceSupport(String isRsrc) {
		this.isRsrc = isRsrc;
	}
	public String getRumParentGUID() {
		return rumParentGUID;
	}
	public void setRumParentGUID(String rumParentGUID) {
		this.rumParentGUID = rumParentGUID;
	}
	public String getRumBaseGUID() {
		return rumBaseGUID;
	}
	public void setRumBaseGUID(String rumBaseGUID) {
		this.rumBaseGUID = rumBaseGUID;
	}
	public String getRumGUID() {
		return rumGUID;
	}
	public void setRumGUID(String rumGUID) {
		this.rumGUID = rumGUID;
	}
	public String getBrowserDetails() {
		return browserDetails;
	}
	public void setBrowserDetails(String browserDetails) {
		this.browserDetails = browserDetails;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getAjaxUrl() {
		return ajaxUrl;
	}
	public void setAjaxUrl(String ajaxUrl) {
		this.ajaxUrl = ajaxUrl;
	}
	/**
	 * Lowercase i after get matches the field iFrame as written.
	 */
	public String getiFrame() {
		return iFrame;
	}
	public void setiFrame(String iFrame) {
		this.iFrame = iFrame;
	}
	public String getFromAjax() {
		return fromAjax;
	}
	public void setFromAjax(String fromAjax) {
		this.fromAjax = fromAjax;
	}
	public String getErrorCount() {
		return errorCount;
	}
	public void setErrorCount(String errorCount) {
		this.errorCount = errorCount;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public String getServiceName() {
		return ServiceName;
	}
	public void setServiceName(String serviceName) {
		// No this is needed, because the parameter serviceName and the field ServiceName differ in
		// case.
		ServiceName = serviceName;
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
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	public String getReferrer() {
		return referrer;
	}
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	public String getTimeStr() {
		return timeStr;
	}
	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}
	public String getNrt() {
		return nrt;
	}
	public void setNrt(String nrt) {
		this.nrt = nrt;
	}
	public String getBtmGuid() {
		return btmGuid;
	}
	public void setBtmGuid(String btmGuid) {
		this.btmGuid = btmGuid;
	}
	public String getBtmNodeOrder() {
		return btmNodeOrder;
	}
	public void setBtmNodeOrder(String btmNodeOrder) {
		this.btmNodeOrder = btmNodeOrder;
	}
	public String getBtmExecTime() {
		return btmExecTime;
	}
	public void setBtmExecTime(String btmExecTime) {
		this.btmExecTime = btmExecTime;
	}
	public String getNetworkDownlink() {
		return networkDownlink;
	}
	public void setNetworkDownlink(String networkDownlink) {
		this.networkDownlink = networkDownlink;
	}
	public String getNetworkEffectiveType() {
		return networkEffectiveType;
	}
	public void setNetworkEffectiveType(String networkEffectiveType) {
		this.networkEffectiveType = networkEffectiveType;
	}
	public String getNetworkRTT() {
		return networkRTT;
	}
	public void setNetworkRTT(String networkRTT) {
		this.networkRTT = networkRTT;
	}
	public String getPageName() {
		return pageName;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	public String getMeta() {
		return meta;
	}
	public void setMeta(String meta) {
		this.meta = meta;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getIsVirtualPage() {
		return isVirtualPage;
	}
	public void setIsVirtualPage(String isVirtualPage) {
		this.isVirtualPage = isVirtualPage;
	}
	public String getFromFetch() {
		return fromFetch;
	}
	public void setFromFetch(String fromFetch) {
		this.fromFetch = fromFetch;
	}
}
