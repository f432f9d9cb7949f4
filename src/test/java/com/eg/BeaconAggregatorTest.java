package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class BeaconAggregatorTest {

	@Test
	public void pageBeaconIsAggregatedIntoTheWebsiteMap() throws Exception {
		Path home = Files.createTempDirectory("rum-home");
		Files.createDirectories(home.resolve("WEB-INF/lib"));
		LogbackUtils.EG_LOG_HOME = home.toString();

		String srn = "SITE-0123456789abcdef0123456789abcdef01";
		JsonNode beacon = new ObjectMapper().readTree("{\"srn\":\"" + srn + "\",\"sid\":\"s1\","
				+ "\"url\":\"https://shop.example.com/cart/view.jsp\","
				+ "\"prm\":\"plt:1200,fbt:100,sct:20,rat:50,drt:600,ddt:30,dpt:400,prt:300\","
				+ "\"bdt\":\"Chrome 120\",\"dvdt\":\"Desktop\",\"rgd\":\"page-guid-1\",\"ip\":\"10.0.0.1\"}");
		new BeaconAggregator(beacon).aggregate();

		Map<String, JsonNode> website = ServiceManager.getManager().getServiceStatistics(srn).handOverCompleteHashMap().get(0);
		assertEquals(1, website.get(srn).get("pageViews").asLong());
		assertEquals(1200, website.get(srn).get("pageLoadTime").asLong());
		assertEquals(100, website.get(srn).get("firstbyteTime").asLong());
	}
}
