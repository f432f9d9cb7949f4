/*
 * Keeps one RawCount per service in a single shared instance. computeIfAbsent creates it
 * atomically on the first update, so racing first calls share one counter. getRawCount returns
 * null for services never counted.
 */
package com.eg;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the raw beacons queued for aggregation, per service.
 */
public class RawBeaconCounter {

	private static final RawBeaconCounter instance = new RawBeaconCounter();
	private ConcurrentHashMap<String, RawCount> rawCounts = new ConcurrentHashMap<>();

	public static RawBeaconCounter getInstance() {
		return instance;
	}

	public void updateRawCounter(String service) {
		rawCounts.computeIfAbsent(service, k -> new RawCount()).increment();
	}

	public RawCount getRawCount(String service) {
		return rawCounts.get(service);
	}
}
