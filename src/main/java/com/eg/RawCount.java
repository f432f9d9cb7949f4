package com.eg;

import java.util.concurrent.atomic.LongAdder;

/**
 * Raw beacons queued for one service: diff() is the count since the last swap().
 */
public class RawCount {

	private LongAdder count = new LongAdder();
	/**
	 * For example, after 10 increments and swap(), three more increments give diff() of 3.
	 */
	private long preCount = 0;

	public void increment() {
		this.count.increment();
	}

	public long diff() {
		return this.count.longValue() - preCount;
	}

	public void swap() {
		this.preCount = this.count.longValue();
	}
}
