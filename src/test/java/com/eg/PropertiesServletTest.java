/*
 * Exercises the admin actions of /PropertiesServlet through form posts: login, property edits,
 * egrum.js settings and log viewing, then login lockout. start enables account locking after 3
 * failed attempts. The lockout test is ordered second because once the login is locked, the admin
 * actions would fail.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PropertiesServletTest {

	static final ObjectMapper json = new ObjectMapper();

	@BeforeAll
	static void start() throws Exception {
		Collector.start("ACC_LOCK.AL=true", "ACC_LOCK.NA=3");
	}

	static String action(String... params) throws Exception {
		// Posts the name/value pairs as a form and returns the response body as text.
		return Collector.text(Collector.form("/PropertiesServlet", params));
	}

	@Test
	@Order(1)
	public void adminActions() throws Exception {
		assertEquals("{\"result\": \"success\"}", action("action", "authUser", "eglpwd", "change-me"));
		assertEquals("{\"result\": \"failure\"}", action("action", "authUser", "eglpwd", "wrong"));
		// The password check is case-sensitive, so the upper-case form fails.
		assertEquals("{\"result\": \"failure\"}", action("action", "authUser", "eglpwd", "CHANGE-ME"));

		assertEquals("{\"result\": \"true\"}", action("action", "updateProps", "properties", "rum", "key", "readLines", "value", "30"));
		JsonNode props = json.readTree(action("action", "listProps", "properties", "rum"));
		assertEquals("30", props.get("readLines").get("value").asText());
		assertFalse(props.has("Collector_Id"));

		JsonNode written = json.readTree(action("action", "enableDebugEgrumjs", "egrum-debug-nav", "true", "egrum-debug-rsrc", "false",
				"enable-config-options", "true", "egrum-config-js", "true", "egrum-config-rsrc", "false", "egrum-config-ajax", "true",
				"egrum-config-exclude-url", "logout", "egrum-config-include-url", "shop"));
		assertTrue(written.get("result").asBoolean());
		String egrum = action("action", "readEgrumjs");
		// Debug flags come back as JSON booleans, while config options appear as JavaScript keys:
		// egrum-config-js maps to jsError and egrum-config-exclude-url to excludeURLPattern.
		assertTrue(egrum.contains("\"egrum-debug-nav\":true") && egrum.contains("\"egrum-debug-rsrc\":false"), egrum);
		assertTrue(egrum.contains("jsError:true") && egrum.contains("excludeURLPattern:\"logout\""), egrum);
		// flags are written as booleans, patterns as JavaScript string literals
		action("action", "enableDebugEgrumjs", "egrum-debug-nav", "true", "enable-config-options", "true", "egrum-config-js", "True",
				"egrum-config-rsrc", "false", "egrum-config-ajax", "true", "egrum-config-exclude-url", "logout",
				"egrum-config-include-url", "shop\\.example");
		String config = action("action", "readEgrumjs");
		// The Java literal "shop\\.example" sends shop\.example, and the written JavaScript string
		// literal doubles that backslash; "True" still yields jsError:true.
		assertTrue(config.contains("jsError:true,") && config.contains("includeURLPattern:\"shop\\\\.example\""), config);

		String view = action("action", "loadlogView", "logsDir", "rum/logs", "logFile", "beacon-receiver.log");
		assertTrue(view.contains("Initializing RumDataReceiver Servlet"), view);
		HttpResponse<byte[]> download = Collector.form("/PropertiesServlet", "action", "loadlogView", "logsDir", "rum/logs",
				"logFile", "beacon-receiver.log", "downloadFlag", "true");
		// downloadFlag turns the same log view into an attachment named after the log file.
		assertEquals("attachment; filename=beacon-receiver.log", download.headers().firstValue("Content-Disposition").get());
		assertTrue(Collector.text(download).contains("Initializing RumDataReceiver Servlet"));
		// With filterByDate set to a day before the log was written, the download is empty.
		assertEquals("", Collector.text(Collector.form("/PropertiesServlet", "action", "loadlogView", "logsDir", "rum/logs",
				"logFile", "beacon-receiver.log", "downloadFlag", "true", "filterByDate", "2000-01-01")));
	}

	@Test
	@Order(2)
	public void wrongPasswordsLockTheLogin() throws Exception {
		// adminActions already made two failed attempts, yet two more wrong passwords here only
		// fail, so this success clears the count, and the third failure answers locked.
		assertEquals("{\"result\": \"success\"}", action("action", "authUser", "eglpwd", "change-me"));
		assertEquals("{\"result\": \"failure\"}", action("action", "authUser", "eglpwd", "wrong"));
		assertEquals("{\"result\": \"failure\"}", action("action", "authUser", "eglpwd", "wrong"));
		assertTrue(action("action", "authUser", "eglpwd", "wrong").startsWith("{\"result\": \"locked:"));
		// While the login is locked, even the right password gets an empty body.
		assertEquals("", action("action", "authUser", "eglpwd", "change-me"));
	}
}
