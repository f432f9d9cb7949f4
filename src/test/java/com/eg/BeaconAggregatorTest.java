/*
 * Runs BeaconAggregator directly, without a server, against a temporary home that holds only a
 * link to the GeoLite2 database and, later, a service geo map. After each beacon it reads the
 * service's key maps through handOverCompleteHashMap. It checks three things: page timings parsed
 * from prm, ajax timings from am kept as sent, and which of several overlapping geo-map entries
 * wins.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class BeaconAggregatorTest {

	@Test
	public void pageBeaconIsAggregatedWithItsGeoLocation() throws Exception {
		Path home = Files.createTempDirectory("rum-home");
		Files.createDirectories(home.resolve("WEB-INF/lib"));
		// no local geo map is loaded here, so the address goes to the GeoLite2 database
		Files.createSymbolicLink(home.resolve("WEB-INF/lib/GeoLite2-City.mmdb"),
				Paths.get("src/main/webapp/WEB-INF/lib/GeoLite2-City.mmdb").toAbsolutePath());
		// Points the collector's home at the temporary directory, so the database link and the geo
		// map written below are the files it reads under WEB-INF/lib.
		LogbackUtils.EG_LOG_HOME = home.toString();

		String srn = "SITE-0123456789abcdef0123456789abcdef01";
		JsonNode beacon = new ObjectMapper().readTree("{\"srn\":\"" + srn + "\",\"sid\":\"s1\","
				+ "\"url\":\"https://shop.example.com/cart/view.jsp\","
				+ "\"prm\":\"plt:1200,fbt:100,sct:20,rat:50,drt:600,ddt:30,dpt:400,prt:300\","
				+ "\"bdt\":\"Chrome 120\",\"dvdt\":\"Desktop\",\"rgd\":\"page-guid-1\",\"ip\":\"8.8.8.8\"}");
		new BeaconAggregator(beacon).aggregate();

		// Index 0 is the website map keyed by srn, and index 3 the country map; one beacon makes
		// the totals equal its own timings.
		List<Map<String, JsonNode>> maps = ServiceManager.getManager().getServiceStatistics(srn).handOverCompleteHashMap();
		Map<String, JsonNode> website = maps.get(0);
		assertEquals(1, website.get(srn).get("pageViews").asLong());
		assertEquals(1200, website.get(srn).get("pageLoadTime").asLong());
		assertEquals(100, website.get(srn).get("firstbyteTime").asLong());
		assertTrue(maps.get(3).containsKey("United States"), maps.get(3).toString());

		// ajax timings sent with bwait stand as sent
		new BeaconAggregator(new ObjectMapper().readTree("{\"srn\":\"" + srn + "\",\"sid\":\"s1\",\"isaj\":\"true\","
				+ "\"aju\":\"https://shop.example.com/api/items\",\"am\":\"plt=250,fbt=80,rat=90,drt=40,bwait=5\",\"ip\":\"8.8.8.8\"}")).aggregate();
		JsonNode ajax = ServiceManager.getManager().getServiceStatistics(srn).handOverCompleteHashMap().get(7).get("Ajax");
		assertEquals(90, ajax.get("responseAvailableTime").asLong());
		assertEquals(40, ajax.get("documentReadyTime").asLong());

		// of overlapping ranges in the service's geo map, the one of lowest order is taken
		StringBuilder map = new StringBuilder("<locations>");
		// The orders are shuffled so that Order1 is neither first nor last in the file (3 comes
		// first, 4 last); only a pick by lowest order can yield Order1.
		for (int order : new int[] { 3, 5, 1, 6, 2, 4 }) {
			map.append("<location network=\"10.9.0.0\" subnet-mask=\"255.255.0.0\" order=\"" + order + "\"><country>Testland</country>"
					+ "<country-code>TL</country-code><region>Order" + order + "</region><city>C</city></location>");
		}
		Files.writeString(home.resolve("WEB-INF/lib/" + srn + "-geolocation-local-map.xml"), map.append("</locations>"));
		new BeaconAggregator(new ObjectMapper().readTree(beacon.toString().replace("8.8.8.8", "10.9.1.5"))).aggregate();
		Map<String, JsonNode> regions = ServiceManager.getManager().getServiceStatistics(srn).handOverCompleteHashMap().get(5);
		assertTrue(regions.containsKey("Order1 (Testland)"), regions.toString());
	}
}
