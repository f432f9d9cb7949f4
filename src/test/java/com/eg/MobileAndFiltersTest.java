/*
 * Runs a collector on its own webapp copy with client filtering settings, and checks the mobile
 * beacon path, the IP, bot and rate filters, the response headers and the reloading of edited
 * property files. Mobile beacons go in through /eGMobileRumCollector and come out once, a few
 * lines per poll, through /eGMobileRumDataReceiver. The filter tests name the client with
 * X-Forwarded-For, which start tells the collector to read as the client address.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MobileAndFiltersTest {

	@BeforeAll
	static void start() throws Exception {
		// The copy is taken and readLines=2 written before start, so the collector comes up with
		// that value, and the poll sizes below depend on it.
		Collector.webapp = Collector.copy();
		Collector.set("WEB-INF/lib/mobilerum.properties", "readLines=2");
		// The rate checks below stay under, and then go past, no_of_request_per_sec=15.
		Collector.start("Client_IP_Header_To_Read=X-Forwarded-For", "blocked_clients=203.0.113.9",
				"no_of_request_per_sec=15", "no_of_samples_to_be_considered=14",
				"Bot_IPv4s=198.51.100.0-198.51.100.255", "includeContentSecurityPolicy=true",
				"rum_properties_file_track_delay=1000", "logback_properties_file_track_delay=1000");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void mobileBeaconIsPolledOnce() throws Exception {
		assertTrue(Collector.get("/eGMobileRumCollector").body().contains("\"instrumentationStatus\":\"true\""));
		String beacon = "{\"appToken\":\"APP-0123456789\",\"screen\":\"Cart\",\"loadTime\":850}";
		Collector.post("/eGMobileRumCollector", "application/json", beacon);
		List<String> lines = (List<String>) Collector.poll("/eGMobileRumDataReceiver", "service", "APP-0123456789");
		// A poll returns the posted JSON line unchanged; the repeat poll gets an empty list
		// because each line is handed over once.
		assertEquals(List.of(beacon), lines);
		assertEquals(new ArrayList<String>(), Collector.poll("/eGMobileRumDataReceiver", "service", "APP-0123456789"));
		// lines past readLines wait for the next poll
		for (int i = 0; i < 3; i++) {
			// Swapping the digits gives appToken APP-many; with readLines=2 the three lines come
			// back as 2 and then 1.
			Collector.post("/eGMobileRumCollector", "application/json", beacon.replace("0123456789", "many"));
		}
		assertEquals(2, ((List<String>) Collector.poll("/eGMobileRumDataReceiver", "service", "APP-many")).size());
		assertEquals(1, ((List<String>) Collector.poll("/eGMobileRumDataReceiver", "service", "APP-many")).size());
		// An empty body is answered with 500.
		assertEquals(500, Collector.post("/eGMobileRumCollector", "application/json", "").statusCode());
	}

	@Test
	public void filtersRefuseBlockedClientsAndBots() throws Exception {
		assertEquals(403, Collector.get("/RumDataReceiver?httptest=1", "X-Forwarded-For", "203.0.113.9").statusCode());
		assertEquals(403, Collector.get("/RumDataReceiver?httptest=1", "X-Forwarded-For", "198.51.100.7").statusCode());
		assertEquals(403, Collector.get("/RumDataReceiver?httptest=1", "X-Forwarded-For", "198.51.100.255").statusCode());
		HttpResponse<String> ordinary = Collector.get("/RumDataReceiver?httptest=1", "X-Forwarded-For", "192.0.2.1");
		assertEquals(200, ordinary.statusCode());
		for (String header : new String[] { "X-Frame-Options", "X-XSS-Protection", "X-Content-Type-Options",
				"Strict-Transport-Security", "Content-Security-Policy", "Referrer-Policy", "Permissions-Policy" }) {
			assertTrue(ordinary.headers().firstValue(header).isPresent(), header);
		}
		assertEquals("public, max-age=86400, immutable", Collector.get("/egrum.js").headers().firstValue("Cache-Control").get());
		// a client below the request limit is never refused
		for (int window = 0; window < 3; window++) {
			// Eight requests per window, then a sleep past one second, keeps this client at about
			// half of the 15-per-second limit.
			for (int i = 0; i < 8; i++) {
				assertEquals(200, Collector.get("/RumDataReceiver?httptest=1", "X-Forwarded-For", "192.0.2.50").statusCode());
			}
			Thread.sleep(1100);
		}
		// a client over the limit is refused for its ignored requests, then served again at a lower rate
		for (int i = 0; i < 20; i++) {
			// Twenty requests sent back to back go past the limit of 15 per second.
			Collector.get("/RumDataReceiver?httptest=1", "X-Forwarded-For", "192.0.2.60");
		}
		Thread.sleep(1100);
		int status = Collector.get("/RumDataReceiver?httptest=1", "X-Forwarded-For", "192.0.2.60").statusCode();
		assertEquals(403, status);
		// Retries every 200 ms, up to 30 times or about 6 seconds, until the client is served
		// again.
		for (int i = 0; i < 30 && status == 403; i++) {
			Thread.sleep(200);
			status = Collector.get("/RumDataReceiver?httptest=1", "X-Forwarded-For", "192.0.2.60").statusCode();
		}
		assertEquals(200, status);
	}

	@Test
	public void changedSettingsTakeEffectWithoutRestart() throws Exception {
		String srn = FileModeTest.srn("reload");
		Collector.set("WEB-INF/lib/rum.properties", "blocked_sites=" + srn);
		Collector.set("WEB-INF/lib/logback.properties", "LOG_LEVEL=DEBUG");
		Path log = Collector.file("WEB-INF/rum/logs/beacon-receiver.log").toPath();
		// Waits up to 60 seconds for both edits to be picked up, the debug line in the log and the
		// site in the blocked list read in this JVM; each pass sends a beacon so that a debug line
		// can appear.
		for (int i = 0; i < 60 && !(Files.readString(log).contains("Received BeaconParam String")
				&& RumPropsManager.getBlockedSiteList().contains(srn)); i++) {
			Thread.sleep(1000);
			Collector.beacon(FileModeTest.page(srn, 1000));
		}
		// Beacons sent before the block took effect may have written a data file, so it is removed
		// before the final check.
		Files.deleteIfExists(Collector.file("WEB-INF/rum/data/" + srn).toPath());
		Collector.beacon(FileModeTest.page(srn, 1000));
		assertTrue(Files.readString(log).contains("Received BeaconParam String"));
		// With the site blocked, the last beacon is logged but writes no data file.
		assertFalse(Collector.file("WEB-INF/rum/data/" + srn).exists());
	}
}
