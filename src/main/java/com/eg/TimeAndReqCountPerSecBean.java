package com.eg;

/**
 * Holds one client IP with a start and end time, a request count and a flag for skipping the next
 * sample.
 */
public class TimeAndReqCountPerSecBean {
	
	private long startTime;
	private long endTime;
	private int count;
	private String clientIP;
	private boolean isUpcomingSampleToBeIgnored;
	
	/**
	 * Only the IP is set here. The times and count start at zero and the flag starts false.
	 */
	public TimeAndReqCountPerSecBean(String clientip) {
		this.clientIP = clientip;
	}
	
	/**
	 * @return the starttime
	 */
	public long getStartTime() {
		return startTime;
	}
	/**
	 * @param starttime the starttime to set
	 */
	public void setStartTime(long starttime) {
		this.startTime = starttime;
	}
	/**
	 * @return the endtime
	 */
	public long getEndTime() {
		return endTime;
	}
	/**
	 * @param endtime the endtime to set
	 */
	public void setEndTime(long endtime) {
		this.endTime = endtime;
	}
	/**
	 * @return the isUpcomingSampleToBeIgnored
	 */
	public boolean isUpcomingSampleToBeIgnored() {
		return isUpcomingSampleToBeIgnored;
	}
	/**
	 * @param isUpcomingSampleToBeIgnored the isUpcomingSampleToBeIgnored to set
	 */
	public void setUpcomingSampleToBeIgnored(boolean isUpcomingSampleToBeIgnored) {
		this.isUpcomingSampleToBeIgnored = isUpcomingSampleToBeIgnored;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	public void increment() {
		// A plain int increment, not atomic. Concurrent callers on one bean need outside locking
		// to keep the count exact.
		this.count ++;
	}
	
	/**
	 * @param i the count to set
	 */
	public void setCount(int i) {
		this.count = i;
	}

	@Override
	public String toString() {
		return "TimeAndReqCountPerSecBean [startTime=" + startTime + ", endTime=" + endTime + ", count=" + count
				+ ", clientIP=" + clientIP + ", isUpcomingSampleToBeIgnored=" + isUpcomingSampleToBeIgnored + "]";
	}
	
	
	

}
