/*
 * Wraps one parsed beacon JSON tree as a pool task that runs a BeaconAggregator over it, catching
 * and logging any Exception so the failure stays inside run.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.databind.JsonNode;

public class BeaconProcessorRunnable implements Runnable {

	private JsonNode jsonNode = null;
	public static Logger logger = LogbackUtils.getLogger("beacon-receiver");

	public BeaconProcessorRunnable(JsonNode jsonNode) {
		this.jsonNode = jsonNode;
	}

	public void run() {
		try {
			BeaconAggregator beaconAggregator = new BeaconAggregator(jsonNode);
			beaconAggregator.aggregate();
		} catch (Exception ie) {
			logger.error("The Error Encountered at run method of BeaconProcessorRunnable Thread - {}",ie);			
		}
	}

}
