/*
 * Starts the collector in a prepared state, with no Dashboard.properties, a comma-decimal default
 * locale and comma-valued component names. It then exercises login and the dashboard table, and
 * the monitoring servlet's counts of beacons and agent polls. Collector's shared HttpClient keeps
 * cookies, so the session from a successful login carries into the later dashboard requests of the
 * same test.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DashboardTest {

	static final String SITE = FileModeTest.srn("dash");
	static final ObjectMapper json = new ObjectMapper();

	@BeforeAll
	static void start() throws Exception {
		// a first start without Dashboard.properties, on a server whose decimal separator is a comma
		Collector.webapp = Collector.copy();
		Files.delete(Collector.webapp.resolve("WEB-INF/lib/Dashboard.properties"));
		// Changes the default for the whole JVM. The 33.33 check below thus shows the monitoring
		// JSON still carries a number readable with a dot.
		Locale.setDefault(Locale.GERMANY);
		// a service before SITE has a component name; SITE's own holds a comma (read as a list)
		String shop = FileModeTest.srn("shop");
		Collector.start(shop + "-slowCutOff=4000", shop + "-componentName=shop", SITE + "-slowCutOff=4000",
				SITE + "-AggrColl=true", SITE + "-componentName=web,shop");
	}

	static JsonNode dashboard() throws Exception {
		return json.readTree(Collector.get("/RUMDashboard").body());
	}

	@Test
	public void loginOpensTheDashboard() throws Exception {
		Collector.beacon(FileModeTest.page(SITE, 1200).replace("Desktop", "Mobile Phone"));
		// Failed logins answer 500, not 401; the dashboard answers 401 before any login, and a
		// password differing only in case is refused too.
		assertEquals(500, Collector.post("/UserAuthenticate", "application/json", "{\"username\":\"admin\",\"password\":\"wrong\"}").statusCode());
		assertEquals(401, Collector.get("/RUMDashboard").statusCode());
		assertEquals(500, Collector.post("/UserAuthenticate", "application/json", "{\"username\":\"admin\",\"password\":\"CHANGE-ME\"}").statusCode());

		assertEquals(200, Collector.post("/UserAuthenticate", "application/json", "{\"username\":\"admin\",\"password\":\"change-me\"}").statusCode());
		// The beacon went out before login, so the table is read only once the pool has processed
		// it.
		AggregatedCollectionTest.processed(SITE, 1);
		JsonNode table = dashboard().get("tableData");
		JsonNode headers = table.get("columnHeaders");
		int superColumns = 0;
		for (JsonNode superHeader : table.get("columnSuperHeader")) {
			superColumns += superHeader.get("colspan").asInt();
		}
		// The super-header colspans must add up to the column count, so each column sits under
		// exactly one super header.
		assertEquals(headers.size(), superColumns);
		JsonNode row = table.get("rows").get(0);
		assertEquals(SITE, row.get(0).asText());
		// The beacon's device text was changed to Mobile Phone, so only that column and Total show
		// 1, while Tablets shows 0.
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).asText().equals("Total") || headers.get(i).asText().equals("Mobile Phone")) {
				assertEquals("1", row.get(i).asText(), headers.get(i).asText());
			}
			if (headers.get(i).asText().equals("Tablets")) {
				assertEquals("0", row.get(i).asText());
			}
		}

		Collector.post("/RUMDashboard", "application/json", "{\"defaultHeaders\":[0,5]}");
		assertEquals("[0,5]", dashboard().get("tableData").get("defaultHeaders").toString());
		// Reading back [5] after [0,5] shows a post replaces the stored default headers instead of
		// merging them.
		Collector.post("/RUMDashboard", "application/json", "{\"defaultHeaders\":[5]}");
		assertEquals("[5]", dashboard().get("tableData").get("defaultHeaders").toString());
	}

	@Test
	public void monitoringCountsRequestsAndPolls() throws Exception {
		String site = FileModeTest.srn("mon");
		for (int i = 0; i < 3; i++) {
			// Two normal pages and one with load time 300001. The counts below expect that last
			// one to be ignored: 1 of 3 requests, 33.33 percent.
			Collector.beacon(FileModeTest.page(site, i == 2 ? 300001 : 1000 + i));
		}
		for (int i = 0; i < 2; i++) {
			// Two agent polls for this service, counted as numberOfReqs 2 under rmd.
			Collector.form("/RumMeasureData", "service", site, "componentName", "shop", "agentIP", "127.0.0.1",
					"managerIP", "127.0.0.1", "managerPort", "7077", "collectorName", "collector");
		}
		JsonNode receiver = json.readTree(Collector.get("/RUMMonServlet?test=RUMCollTest").body()).get("data");
		assertEquals(3, receiver.get(site).get("rdr").get("numberOfReqs").asInt());
		assertEquals(33.33, receiver.get(site).get("rdr").get("ignoredReqsPercent").asDouble());
		assertTrue(receiver.has("Summary"));
		JsonNode agent = json.readTree(Collector.get("/RUMMonServlet?test=RUMCollTestAgnt").body()).get("data");
		assertEquals(2, agent.get(site).get("rmd").get("numberOfReqs").asInt());
		String sites = Collector.get("/RUMMonServlet?test=RUMCollSiteTest").body();
		assertTrue(sites.contains("\"siteId\":\"" + site + "\""), sites);
		// An unknown test name yields a body containing fail rather than an error status check.
		assertTrue(Collector.get("/RUMMonServlet?test=Unknown").body().contains("\"fail\""));
	}
}
