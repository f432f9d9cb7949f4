/*
 * Drives the collector over HTTP with browser beacons, then checks what polls of /RumMeasureData
 * hand back and what is written under WEB-INF. Each test sends beacons with Collector.beacon and
 * reads results by polling with a service id or by looking for files. A test sees only its own
 * data because each one builds a distinct site id with srn. One collector is started for the class
 * with a URL filter for the "filter" site, which the rejection test depends on.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class FileModeTest {

	/**
	 * Template filled by page with the site id, the URL, the plt timing inside prm and the same
	 * number again in the rgd page id; the other prm timings and browser fields stay fixed.
	 */
	static final String PAGE = "{\"srn\":\"%s\",\"sid\":\"s1\",\"url\":\"%s\",\"prm\":\"plt:%d,fbt:100,sct:20,rat:50,drt:600,ddt:30,dpt:400,prt:300\","
			+ "\"bdt\":\"Chrome 120\",\"osd\":\"Windows 10\",\"dvdt\":\"Desktop\",\"agt\":\"Mozilla/5.0\",\"rgd\":\"page-%d\"}";

	static String srn(String name) {
		// Cuts the id to exactly 40 characters: for "page", "SITE-page-" is 10 characters and the
		// first 30 of the hex tail fill the rest. A name shorter than two characters leaves the
		// string under 40, and substring throws.
		return ("SITE-" + name + "-0123456789abcdef0123456789abcdef").substring(0, 40);
	}

	static String page(String srn, long plt) {
		// Using plt for both slots ties the page id to the load time, so page(srn, 1200) yields
		// rgd "page-1200", which the Ajax beacon below names in rpgd.
		return String.format(PAGE, srn, "https://shop.example.com/cart/view.jsp", plt, plt);
	}

	@BeforeAll
	static void start() throws Exception {
		Collector.start(srn("filter") + "-filterUrlPatterns=*private*");
	}

	@SuppressWarnings("unchecked")
	static Hashtable<String, Hashtable<String, String>> records(ArrayList<Object> answer) {
		// Element 0 of a poll answer holds the records; the later elements carry the flags that
		// pollsHandOverRecordsInChunks checks.
		return (Hashtable<String, Hashtable<String, String>>) answer.get(0);
	}

	static Hashtable<String, String> record(Hashtable<String, Hashtable<String, String>> records, String name, String value) {
		// Returns the first record whose field equals value, or null; Hashtable order is
		// unspecified, so with several matches any one may come back, and a miss shows up as a
		// NullPointerException in the callers.
		for (Hashtable<String, String> record : records.values()) {
			if (value.equals(record.get(name))) {
				return record;
			}
		}
		return null;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void beaconsReachTheAgent() throws Exception {
		String srn = srn("page");
		Collector.beacon(page(srn, 1200));
		Collector.beacon("{\"srn\":\"" + srn + "\",\"sid\":\"s1\",\"isaj\":\"true\",\"aju\":\"https://shop.example.com/api/items\","
				+ "\"am\":\"plt=250,fbt=80,rat=90\",\"rpgd\":\"page-1200\"}");
		Collector.beacon("{\"srn\":\"" + srn + "\",\"iserr\":\"true\",\"errgd\":\"err-guid-1\",\"errmsg\":\"TypeError: x is undefined\",\"rpgd\":\"page-guid-1\"}");

		// The extra parameters carry agent settings, which the checks at the end find in
		// rum.properties under keys prefixed by the site id, so slowTransactionCutOff 4000 appears
		// as "-slowCutOff = 4000".
		ArrayList<Object> answer = (ArrayList<Object>) Collector.poll("/RumMeasureData", "service", srn, "agentRestarted", "true",
				"timeZoneStr", "UTC", "slowTransactionCutOff", "4000", "tolerateCutOffINI", "16000", "url_level", "1",
				"filterUrlPatterns", "None", "componentName", "shop");
		Hashtable<String, Hashtable<String, String>> records = records(answer);
		String all = records.toString();
		// Expects one record each for the page, the Ajax call and the JavaScript error, with the
		// whole table as the failure message.
		assertEquals(3, records.size(), all);
		assertEquals("1200", record(records, "pageType", "Page").get("PageLoadTime"));
		// rat=90 from the Ajax am string is reported as ResponseAvailableTime.
		assertEquals("90", record(records, "pageType", "Ajax").get("ResponseAvailableTime"));
		assertTrue(all.contains("TypeError: x is undefined"), all);
		String properties = Files.readString(Collector.file("WEB-INF/lib/rum.properties").toPath());
		for (String key : new String[] { "-slowCutOff = 4000", "-toleratingCutOff = 16000", "-url_level = 1", "-componentName = shop" }) {
			assertTrue(properties.contains(srn + key), key + " in " + properties);
		}
	}

	@Test
	public void rejectedBeaconsWriteNothing() throws Exception {
		// Three beacons that must be dropped: a 14-character site id, a load time of 300001, and a
		// URL matching the *private* pattern set at start for the "filter" site.
		Collector.beacon(page("SITE-too-short", 1200));
		String slow = srn("slow");
		Collector.beacon(page(slow, 300001));
		String filtered = srn("filter");
		Collector.beacon(String.format(PAGE, filtered, "https://shop.example.com/private/area.jsp", 1200, 1200));
		for (String service : new String[] { "SITE-too-short", slow, filtered }) {
			assertFalse(Collector.file("WEB-INF/rum/data/" + service).exists(), service);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pollsHandOverRecordsInChunks() throws Exception {
		String srn = srn("chunks");
		// Each beacon gets its own load time and so its own rgd, from page-1000 to page-1026.
		for (int i = 0; i < 27; i++) {
			Collector.beacon(page(srn, 1000 + i));
		}
		ArrayList<Object> first = (ArrayList<Object>) Collector.poll("/RumMeasureData", "service", srn);
		// The 27 records come back as 25 and then 2; the "true" at index 1 tells the poller more
		// are waiting.
		assertEquals(25, records(first).size());
		assertEquals("true", first.get(1));
		ArrayList<Object> second = (ArrayList<Object>) Collector.poll("/RumMeasureData", "service", srn, "isConsecutiveRequest", "true");
		assertEquals(2, records(second).size());
		assertEquals("false", second.get(1));
		assertEquals("sendConfig", second.get(2));
		// Once drained, a further consecutive poll gets an empty body rather than a list.
		assertEquals(0, Collector.form("/RumMeasureData", "service", srn, "isConsecutiveRequest", "true").body().length);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void navigationGetIsRecorded() throws Exception {
		String srn = srn("nav");
		// The receiver answers a GET with 405, yet the poll below finds both navigations, so a GET
		// beacon is recorded despite that status.
		assertEquals(405, Collector.get("/RumDataReceiver?sid=s1&srn=" + srn
				+ "&prm=plt:900,fbt:100,drt:500,dpt:300&url=https://shop.example.com/home.jsp").statusCode());
		// a JSON beacon by GET, with the raw braces that browsers send
		HttpURLConnection json = (HttpURLConnection) new URL(Collector.base + "/RumDataReceiver?q={%22srn%22:%22" + srn
				+ "%22,%22sid%22:%22g1%22,%22url%22:%22https://shop.example.com/img%22,%22prm%22:%22plt:700,fbt:70%22,%22rgd%22:%22img1%22}")
				.openConnection();
		// Like the plain GET, the JSON sent in q is answered with 405 but still recorded.
		assertEquals(405, json.getResponseCode());
		ArrayList<Object> answer = (ArrayList<Object>) Collector.poll("/RumMeasureData", "service", srn);
		assertEquals("Page", record(records(answer), "PageLoadTime", "900").get("pageType"));
		// fbt:70 inside the prm string becomes FirstbyteTime.
		assertEquals("70", record(records(answer), "PageLoadTime", "700").get("FirstbyteTime"));
	}
}
