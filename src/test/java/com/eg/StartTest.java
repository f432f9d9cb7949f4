/*
 * Starts the collector with default settings and checks that both servlets answer the httptest
 * probe with "ok" and that no log under WEB-INF/rum/logs holds an ERROR entry.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class StartTest {

	@Test
	public void collectorStartsWithoutErrors() throws Exception {
		Collector.start();
		assertEquals("ok", Collector.get("/RumDataReceiver?httptest=1").body().trim());
		assertEquals("ok", Collector.get("/RumMeasureData?httptest=1").body().trim());
		// listFiles returns null if the directory is missing, which fails here with a
		// NullPointerException before the length check.
		File[] logs = Collector.file("WEB-INF/rum/logs").listFiles();
		assertTrue(logs.length > 0);
		for (File log : logs) {
			assertFalse(Files.readString(log.toPath()).contains(" ERROR "), log.getName());
		}
	}
}
