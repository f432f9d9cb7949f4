/*
 * Drives the deployed collector end to end. Beacons are posted over HTTP as browsers send them,
 * processed() waits for the worker pool, and poll() asks /RumMeasureData for the aggregated
 * collection as the agent does. Each poll hands over the stats and leaves them empty, so
 * assertions cover exactly the beacons sent since the previous poll. A third test swaps the geo
 * database by upload and watches lookups follow.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class AggregatedCollectionTest {

	static final String SITE = FileModeTest.srn("aggr");
	static final String RULES = FileModeTest.srn("aggrrules");

	@BeforeAll
	static void start() throws Exception {
		// The client address comes from X-Forwarded-For, which beacon() sets. slowCutOff 4000
		// makes the 5000 page the only slow one in the first test. Only SITE gets url_level=1,
		// which yields the path-based page groups asserted later.
		Collector.start("Client_IP_Header_To_Read=X-Forwarded-For", "Max_allowed_Descriptors=2",
				SITE + "-slowCutOff=4000", SITE + "-toleratingCutOff=16000", SITE + "-url_level=1", SITE + "-AggrColl=true",
				RULES + "-slowCutOff=4000", RULES + "-toleratingCutOff=16000", RULES + "-AggrColl=true");
	}

	static void beacon(String json, String ip) throws Exception {
		Collector.beacon(json, "X-Forwarded-For", ip);
	}

	/** Waits until the pool has run the given number of the service's beacons to the end, so the stats hold them. */
	static void processed(String srn, long beacons) throws Exception {
		TaskCounter counter = ServiceManager.getManager().getServiceStatistics(srn).getCounterObject();
		BeaconProcessorExecutorPool pool = BeaconProcessorExecutorPool.getExecutor();
		// beacons is cumulative, because the service's task total only grows: the first test waits
		// for 1, then 2, then 4. The loop gives up after 100 rounds of 50, about five seconds, and
		// returns without failing, leaving the asserts to report it.
		for (int i = 0; i < 100 && (counter.getTotalTasks().sum() < beacons
				|| pool.getCompletedTaskCount() < pool.getTaskCount()); i++) {
			Thread.sleep(50);
		}
	}

	@SuppressWarnings("unchecked")
	static ArrayList<Object> poll(String srn, String slowLimit) throws Exception {
		// Parameters as the agent sends them; sLimit caps the slow-page diagnosis list, so 2 keeps
		// two of three slow pages.
		return (ArrayList<Object>) Collector.poll("/RumMeasureData", "service", srn, "collAggr", "true", "sLimit", slowLimit,
				"eLimit", "10", "nLimit", "10", "mPeriod", "5");
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, JsonNode>> maps(ArrayList<Object> answer, String srn) {
		// The first element maps the service to its key maps. The asserts use index 0 for website,
		// 1 browser, 3 country, 5 region, 6 page group and 7 page type.
		return (List<Map<String, JsonNode>>) ((Hashtable<String, Object>) answer.get(0)).get(srn);
	}

	@SuppressWarnings("unchecked")
	static List<JsonNode> slowDiagnosis(ArrayList<Object> answer) {
		// The second element is a list of diagnosis lists; index 1 holds the slow pages, slowest
		// first.
		return ((List<List<JsonNode>>) answer.get(1)).get(1);
	}

	@Test
	public void beaconsAreAggregatedForTheAgent() throws Exception {
		beacon(FileModeTest.page(SITE, 1200), "8.8.8.8");
		// Waiting after each page fixes the processing order, so both pages are handled before the
		// ajax and error beacons that name them in rpgd.
		processed(SITE, 1);
		beacon(FileModeTest.page(SITE, 5000).replace("Chrome 120", "Safari 17"), "192.168.1.10");
		processed(SITE, 2);
		beacon("{\"srn\":\"" + SITE + "\",\"sid\":\"s1\",\"isaj\":\"true\",\"aju\":\"https://shop.example.com/api/items\","
				+ "\"am\":\"plt=250,fbt=80,sct=10,rat=90\",\"rpgd\":\"page-1200\"}", "8.8.8.8");
		beacon("{\"srn\":\"" + SITE + "\",\"iserr\":\"true\",\"errgd\":\"err-guid-1\",\"errmsg\":\"TypeError: x is undefined\","
				+ "\"rpgd\":\"page-5000\"}", "8.8.8.8");
		processed(SITE, 4);

		ArrayList<Object> answer = poll(SITE, "10");
		List<Map<String, JsonNode>> maps = maps(answer, SITE);
		JsonNode website = maps.get(0).get(SITE);
		// Four beacons give three page views, and two distinct addresses give uniqueIPCount 2,
		// although three beacons share one address.
		assertEquals(3, website.get("pageViews").asLong());
		assertEquals(1, website.get("slowPageViews").asLong());
		assertEquals(2, website.get("uniqueIPCount").asLong());
		assertTrue(maps.get(1).containsKey("Chrome") && maps.get(1).containsKey("Safari"), maps.get(1).toString());
		assertTrue(maps.get(3).containsKey("United States"), maps.get(3).toString());
		assertTrue(maps.get(3).containsKey("Private Network"), maps.get(3).toString());
		assertTrue(maps.get(6).containsKey("/cart/") && maps.get(6).containsKey("/api/"), maps.get(6).toString());
		assertTrue(maps.get(7).containsKey("Page") && maps.get(7).containsKey("Ajax"), maps.get(7).toString());
		List<JsonNode> slow = slowDiagnosis(answer);
		assertEquals(1, slow.size());
		assertEquals(5000, slow.get(0).get("pageLoadTime").asLong());
		// The error beacon names the 5000 page only through rpgd, yet its errmsg shows up under
		// err on that slow page.
		assertEquals("TypeError: x is undefined", slow.get(0).get("err").asText());

		// A second poll finds every map empty, because the first one handed the stats over.
		for (Map<String, JsonNode> map : maps(poll(SITE, "10"), SITE)) {
			assertTrue(map.isEmpty());
		}
	}

	@Test
	public void limitsKeepTheSlowestAndFoldExtraKeys() throws Exception {
		Files.writeString(Collector.file("WEB-INF/lib/" + RULES + "-geolocation-local-map.xml").toPath(),
				"<locations>" + location("10.1.0.0", "North") + location("10.2.0.0", "South") + location("10.3.0.0", "East")
						+ "</locations>");
		// This first poll's answer is dropped; it empties anything left over, so the next poll
		// covers only the three beacons below.
		poll(RULES, "2");
		beacon(FileModeTest.page(RULES, 5000), "10.1.0.1");
		beacon(FileModeTest.page(RULES, 7000), "10.2.0.1");
		beacon(FileModeTest.page(RULES, 6000), "10.3.0.1");
		processed(RULES, 3);

		ArrayList<Object> answer = poll(RULES, "2");
		List<JsonNode> slow = slowDiagnosis(answer);
		// All three pages pass slowCutOff 4000, but sLimit 2 keeps only the two slowest, 7000 then
		// 6000.
		assertEquals(2, slow.size());
		assertEquals(7000, slow.get(0).get("pageLoadTime").asLong());
		assertEquals(6000, slow.get(1).get("pageLoadTime").asLong());
		Map<String, JsonNode> regions = maps(answer, RULES).get(5);
		// Three regions against a limit of two give three keys: two of their own, plus Others
		// (Others) holding the 5000 page.
		assertEquals(3, regions.size(), regions.toString());
		assertEquals(5000, regions.get("Others (Others)").get("pageLoadTime").asLong());
	}

	static String location(String network, String region) {
		return "<location network=\"" + network + "\" subnet-mask=\"255.255.0.0\"><country>Testland</country>"
				+ "<country-code>TL</country-code><region>" + region + "</region><city>" + region + "</city></location>";
	}

	@Test
	public void uploadedDatabaseReplacesTheOldOne() throws Exception {
		GeoLocationDetails geo = GeoLocationDetails.getInstance();
		byte[] database = Files.readAllBytes(Collector.file("WEB-INF/lib/GeoLite2-City.mmdb").toPath());

		// A broken upload still returns 1; only the lookup shows that the reader no longer
		// answers.
		assertEquals(1, geo.uploadMMDBFile("127.0.0.1", "form-data; name=\"file\"; filename=\"broken.mmdb\"",
				new ByteArrayInputStream("not a database".getBytes())));
		assertTrue(lookup(geo, false).isEmpty());

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("GeoLite2-City.mmdb"));
			out.write(database);
		}
		assertEquals(1, geo.uploadMMDBFile("127.0.0.1", "form-data; name=\"file\"; filename=\"geo.zip\"",
				new ByteArrayInputStream(zip.toByteArray())));
		assertEquals("United States", lookup(geo, true).get(0));
	}

	/** Looks 8.8.8.8 up until the reloaded reader answers as expected, or gives up. */
	static ArrayList<String> lookup(GeoLocationDetails geo, boolean found) throws Exception {
		ArrayList<String> result = geo.getGeoLocDetails("8.8.8.8");
		// Retries up to 100 rounds of 100, about ten seconds, while the result's emptiness still
		// disagrees with found; with found false, it waits for an empty result.
		for (int i = 0; i < 100 && result.isEmpty() == found; i++) {
			Thread.sleep(100);
			result = geo.getGeoLocDetails("8.8.8.8");
		}
		return result;
	}
}
