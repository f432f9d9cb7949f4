/*
 * Counts requests by outcome for internal monitoring. Each counter is an AtomicLong raised by an
 * add method, and the getters return either its value or the live AtomicLong itself. Timing is
 * kept separately in plain longs: setReqStartTime records a start, and setReqEndTime adds the time
 * elapsed since then to a running total.
 */
package com.eg.mon;

import java.util.concurrent.atomic.AtomicLong;

public class RDRMetricBean {

	private AtomicLong numberOfReqs = new AtomicLong(0);
	private AtomicLong numberOfFailedReqs = new AtomicLong(0);
	private AtomicLong discardedReqs = new AtomicLong(0);
	private AtomicLong ignoredReqs = new AtomicLong(0);
	private AtomicLong pageTypeReqsIgnored = new AtomicLong(0);
	private AtomicLong filterURLReqsIgnored = new AtomicLong(0);
	private AtomicLong reqsIgnoredOnHighPlt = new AtomicLong(0);
	private AtomicLong reqsFailedDueToBeaconParams = new AtomicLong(0);
	private AtomicLong reqsFailedDueToJsonParser = new AtomicLong(0);
	private AtomicLong reqsFailedDueToJsonNode = new AtomicLong(0);
	/**
	 * A sum in milliseconds over all start and end pairs. It is a plain long, so its += is not
	 * atomic.
	 */
	private long totalReqsTimeDiff = 0;
	/**
	 * A single slot, so a second setReqStartTime before setReqEndTime replaces the first start.
	 */
	private long reqStartTime = 0;
	
	/**
	 * Only four counters and the two timing fields are printed; the ignored-by-kind and
	 * failure-cause counters are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("RDRMetricBean [numberOfReqs=").append(numberOfReqs);
		sb.append(", numberOfFailedReqs=").append(numberOfFailedReqs);
		sb.append(", discardedReqs=").append(discardedReqs);
		sb.append(", ignoredReqs=").append(ignoredReqs);
		sb.append(", totalReqsTimeDiff=").append(totalReqsTimeDiff);
		sb.append(", reqStartTime=").append(reqStartTime).append("]");
		return sb.toString();
	}

	/**
	 * Returns the live counter, so the caller sees later increments and can change it.
	 */
	public AtomicLong getPageTypeReqsIgnored() {
		return pageTypeReqsIgnored;
	}

	public void addPageTypeReqsIgnored() {
		this.pageTypeReqsIgnored.incrementAndGet();
	}

	public AtomicLong getFilterURLReqsIgnored() {
		return filterURLReqsIgnored;
	}

	public void addFilterURLReqsIgnored() {
		this.filterURLReqsIgnored.incrementAndGet();
	}

	public AtomicLong getReqsIgnoredOnHighPlt() {
		return reqsIgnoredOnHighPlt;
	}

	public void addReqsIgnoredOnHighPlt() {
		this.reqsIgnoredOnHighPlt.incrementAndGet();
	}

	public void setReqStartTime(long reqStartTime) {
		this.reqStartTime = reqStartTime;
	}
	
	public long getReqStartTime() {
		return reqStartTime;
	}

	/**
	 * Example: start 1000 and end 1250 add 250 ms. Without a prior setReqStartTime the start is 0,
	 * and the whole epoch time is added.
	 */
	public void setReqEndTime() {
		long reqEndTime = System.currentTimeMillis();
		long reqDiff = reqEndTime - getReqStartTime();
		this.totalReqsTimeDiff += reqDiff;
	}
	
	public void addReqsCount() {
		this.numberOfReqs.incrementAndGet();
	}

	public long getNumberOfReqs() {
		return numberOfReqs.get();
	}

	public void addFailedReqs() {
		this.numberOfFailedReqs.incrementAndGet();
	}

	public long getNumberOfFailedReqs() {
		return numberOfFailedReqs.get();
	}

	/**
	 * The total of all measured durations, not an average.
	 */
	public long getReqsExecutingTime() {
		return totalReqsTimeDiff;
	}

	public void addDiscardedReqs() {
		this.discardedReqs.incrementAndGet();
	}

	public long getDiscardedReqs() {
		return discardedReqs.get();
	}

	public void addIgnoredReqs() {
		this.ignoredReqs.incrementAndGet();
	}
	
	public long getIgnoredReqs() {
		return ignoredReqs.get();
	}

	public void addReqsFailedDueToBeaconParam() {
		this.reqsFailedDueToBeaconParams.incrementAndGet();
	}

	public void addReqsFailedDueToJsonParser() {
		this.reqsFailedDueToJsonParser.incrementAndGet();
	}
	
	public void addReqsFailedDueToJsonNode() {
		this.reqsFailedDueToJsonNode.incrementAndGet();
	}

	public AtomicLong getReqsFailedDueToJsonParser() {
		return reqsFailedDueToJsonParser;
	}

	public AtomicLong getReqsFailedDueToJsonNode() {
		return reqsFailedDueToJsonNode;
	}
	
	public AtomicLong getReqsFailedDueToBeaconParams() {
		return reqsFailedDueToBeaconParams;
	}
	
}
