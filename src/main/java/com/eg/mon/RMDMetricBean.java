/*
 * Counts requests and failed requests with atomic counters, and tallies exception messages in a
 * map from message to count.
 */
package com.eg.mon;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * Bean to store data for internal Monitoring
 *
 */
public class RMDMetricBean {
	
	private AtomicLong  numberOfReqs = new AtomicLong(0);
	private AtomicLong  numberOfFailedReqs = new AtomicLong(0);
	/**
	 * Holds Integer counts; setExceptionMessage writes it while holding this object's lock.
	 */
	private HashMap exceptionMessageCount = new HashMap ();
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Prints only the request count; failures and the message map are left out.
		sb.append("RMDMetricBean [numberOfReqs=").append(numberOfReqs).append("]");
		return sb.toString();
	}
	
	/**
	 * Returns the live map, and reads through it do not take the lock that setExceptionMessage
	 * holds.
	 */
	public HashMap getExceptionMessageCount() {
		return exceptionMessageCount;
	}
	
	/**
	 * A repeated message increments its count, e.g. 1 becomes 2; a null message is counted too.
	 */
	public synchronized void setExceptionMessage(String exceptionMessage) {
		
		if(exceptionMessageCount.containsKey(exceptionMessage)) { 
			int count =(Integer) exceptionMessageCount.get(exceptionMessage);
			exceptionMessageCount.put(exceptionMessage, ++count);
		} 
		else {
			exceptionMessageCount.put(exceptionMessage, 1);
		}
	}

	public void addNumberOfFailedReqs() {
		this.numberOfFailedReqs.incrementAndGet();
	}

	public long getNumberOfFailedReqs() {
		return numberOfFailedReqs.get();
	}
	
	
	public void addReqs() {
		this.numberOfReqs.incrementAndGet();
	}

	public long getNumberOfReqs() {
		return numberOfReqs.get();
	}

	
}
