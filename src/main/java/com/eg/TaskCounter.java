/*
 * Counts processed and failed tasks in LongAdders, which can be incremented from many threads at
 * once, and reports the change since the previous report. getTaskCounts reads both differences,
 * then moves the baselines to the current totals.
 */
package com.eg;

import java.util.concurrent.atomic.LongAdder;

public class TaskCounter {

	LongAdder totalTasks = new LongAdder();
	LongAdder errorTasks = new LongAdder();
	private long preTotal = 0;
	private long preError = 0;

	private static final long MAX_LIMIT = 9223372036854675807L;

	public void updateTaskCount() {
		this.totalTasks.increment();
	}

	public void updateErrorTaskCount() {
		this.errorTasks.increment();
	}

	public void reset() {
		this.totalTasks.reset();
		this.errorTasks.reset();
	}

	public LongAdder getTotalTasks() {
		return totalTasks;
	}

	public LongAdder getErrorTasks() {
		return errorTasks;
	}

	public long diffTotal() {
		return this.totalTasks.longValue() - preTotal;
	}

	public long diffError() {
		return this.errorTasks.longValue() - preError;
	}

	private void swap() {
		// Below MAX_LIMIT the current totals become the baselines; otherwise both adders are
		// cleared instead.
		if (this.totalTasks.longValue() < MAX_LIMIT && this.errorTasks.longValue() < MAX_LIMIT) {
			this.preTotal = this.totalTasks.longValue();
			this.preError = this.errorTasks.longValue();
		} else {
			this.reset();
		}
	}

	public String getTaskCounts() {

		// The differences are read before swap: e.g. a total of 10 with baseline 4 reports Success
		// :6, and the baseline then becomes 10.
		long success = diffTotal();
		long error = diffError();
		this.swap();

		return "Success :" + success + " & Failure :"+ error;
	}

}
