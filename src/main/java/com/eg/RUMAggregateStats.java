/*
 * Holds the running figures for one aggregation key: page view counts by category, timing totals
 * and the set of distinct client IPs. No method here adds anything up. Every setter replaces its
 * field, so any accumulation happens in the caller through a get followed by a set. Jackson writes
 * one JSON field per getter. That gives both errorPageViews and errorCount with the same value,
 * and uniqueIPCount as the size of the IP set rather than the set itself.
 */
package com.eg;

import java.util.HashSet;
import java.util.Set;

/**
 * Sums of the beacons of one key (website, browser, device, country, city, region, page group or
 * page type). Jackson turns every getter into a field of the JSON that the agent receives.
 */
public class RUMAggregateStats {

	/**
	 * Page views counted under this key. In AggregatedCollectionTest, four beacons of one website
	 * (two pages, an ajax call and an error) leave 3 here.
	 */
	private long pageViews = 0;
	/**
	 * Per-category page view counters. Each starts at zero and changes only through its setter, so
	 * it holds whatever total the caller last wrote. In AggregatedCollectionTest a 5000 page under
	 * slowCutOff 4000 leaves slowPageViews at 1.
	 */
	private long normalPageViews = 0;
	private long toleratingPageViews = 0;
	private long slowPageViews = 0;
	private long frustratedPageViews = 0;
	private long satisfiedPageViews = 0;
	/**
	 * Also returned by getErrorCount, so the errorPageViews and errorCount fields in the JSON
	 * always agree.
	 */
	private long errorPageViews = 0;
	/**
	 * Timing totals, kept as long to leave wide room when many beacons' values are summed.
	 * BeaconAggregatorTest reads pageLoadTime 1200 and firstbyteTime 100 after one beacon that
	 * sent those values.
	 */
	private long pageLoadTime = 0;
	private long appCacheTime = 0;
	private long responseAvailableTime = 0;
	private long firstbyteTime = 0;
	private long documentReadyTime = 0;
	private long documentDownloadTime = 0;
	private long documentProcessingTime = 0;
	private long redirectionTime = 0;
	private long pageRenderTime = 0;
	private long browserWaitTime = 0;
	private long dnsLookupTime = 0;
	private long serverConnectionTime = 0;
	private long tcpConnectTime = 0;
	private long sslHandshakeTime = 0;
	private long btmExecTime = 0;
	private long unLoadTime = 0;
	private long processingTime = 0;
	private long onLoadEventDuration = 0;
	private long childrenTime = 0;
	private long fp = 0;
	private long fcp = 0;
	/**
	 * Has a getter but no setter in this class, so it reaches the JSON as frontEndTime with
	 * whatever value the field holds.
	 */
	private long frontEndTime = 0;
	/**
	 * Distinct client IPs for this key. Being a HashSet, a repeated IP adds nothing, and a null IP
	 * counts once like any other value.
	 */
	private Set<String> uniqueIPs = new HashSet<>();

	public long getPageViews() {
		return pageViews;
	}

	public void setPageViews(long pageViews) {
		this.pageViews = pageViews;
	}

	public long getNormalPageViews() {
		return normalPageViews;
	}

	public void setNormalPageViews(long normalPageViews) {
		this.normalPageViews = normalPageViews;
	}

	public long getToleratingPageViews() {
		return toleratingPageViews;
	}

	public void setToleratingPageViews(long toleratingPageViews) {
		this.toleratingPageViews = toleratingPageViews;
	}

	public long getSlowPageViews() {
		return slowPageViews;
	}

	public void setSlowPageViews(long slowPageViews) {
		this.slowPageViews = slowPageViews;
	}

	public long getFrustratedPageViews() {
		return frustratedPageViews;
	}

	public void setFrustratedPageViews(long frustratedPageViews) {
		this.frustratedPageViews = frustratedPageViews;
	}

	public long getSatisfiedPageViews() {
		return satisfiedPageViews;
	}

	public void setSatisfiedPageViews(long satisfiedPageViews) {
		this.satisfiedPageViews = satisfiedPageViews;
	}

	public long getErrorPageViews() {
		return errorPageViews;
	}

	public void setErrorPageViews(long errorPageViews) {
		this.errorPageViews = errorPageViews;
	}

	public long getPageLoadTime() {
		return pageLoadTime;
	}

	public void setPageLoadTime(long pageLoadTime) {
		this.pageLoadTime = pageLoadTime;
	}

	public long getAppCacheTime() {
		return appCacheTime;
	}

	public void setAppCacheTime(long appCacheTime) {
		this.appCacheTime = appCacheTime;
	}

	public long getResponseAvailableTime() {
		return responseAvailableTime;
	}

	public void setResponseAvailableTime(long responseAvailableTime) {
		this.responseAvailableTime = responseAvailableTime;
	}

	public long getFirstbyteTime() {
		return firstbyteTime;
	}

	public void setFirstbyteTime(long firstbyteTime) {
		this.firstbyteTime = firstbyteTime;
	}

	public long getDocumentReadyTime() {
		return documentReadyTime;
	}

	public void setDocumentReadyTime(long documentReadyTime) {
		this.documentReadyTime = documentReadyTime;
	}

	public long getDocumentDownloadTime() {
		return documentDownloadTime;
	}

	public void setDocumentDownloadTime(long documentDownloadTime) {
		this.documentDownloadTime = documentDownloadTime;
	}

	public long getDocumentProcessingTime() {
		return documentProcessingTime;
	}

	public void setDocumentProcessingTime(long documentProcessingTime) {
		this.documentProcessingTime = documentProcessingTime;
	}

	public long getRedirectionTime() {
		return redirectionTime;
	}

	public void setRedirectionTime(long redirectionTime) {
		this.redirectionTime = redirectionTime;
	}

	public long getPageRenderTime() {
		return pageRenderTime;
	}

	public void setPageRenderTime(long pageRenderTime) {
		this.pageRenderTime = pageRenderTime;
	}

	public long getBrowserWaitTime() {
		return browserWaitTime;
	}

	public void setBrowserWaitTime(long browserWaitTime) {
		this.browserWaitTime = browserWaitTime;
	}

	public long getDnsLookupTime() {
		return dnsLookupTime;
	}

	public void setDnsLookupTime(long dnsLookupTime) {
		this.dnsLookupTime = dnsLookupTime;
	}

	public long getServerConnectionTime() {
		return serverConnectionTime;
	}

	public void setServerConnectionTime(long serverConnectionTime) {
		this.serverConnectionTime = serverConnectionTime;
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

	public long getBtmExecTime() {
		return btmExecTime;
	}

	public void setBtmExecTime(long btmExecTime) {
		this.btmExecTime = btmExecTime;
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

	public long getFrontEndTime() {
		return frontEndTime;
	}

	/**
	 * A second getter over errorPageViews, which gives the JSON an errorCount field always equal
	 * to errorPageViews.
	 */
	public long getErrorCount() {
		return errorPageViews;
	}

	/**
	 * Adds the beacon's IP to the IPs seen for this key.
	 */
	public void setUniqueIPCount(String ip) {
		// Despite the setter name, this adds to the set instead of replacing a count. Calling it
		// twice with one IP leaves the count unchanged, which is how several beacons from one
		// address count as one.
		this.uniqueIPs.add(ip);
	}

	/**
	 * Derived on each call from the set size. With beacons from two addresses, one of them sending
	 * three times, it returns 2, the uniqueIPCount that AggregatedCollectionTest expects.
	 */
	public int getUniqueIPCount() {
		return uniqueIPs.size();
	}
}
