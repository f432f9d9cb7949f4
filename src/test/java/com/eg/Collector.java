package com.eg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Test helper: the collector deployed in embedded Tomcat from a temp copy of src/main/webapp,
 * once per test JVM, and the HTTP calls that browsers and the agent make.
 */
public class Collector {

	static Path webapp;
	static String base;
	/**
	 * The cookie manager keeps the session cookie, so a login carries over to later requests from
	 * the same JVM.
	 */
	static final HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
	private static Tomcat tomcat;

	/**
	 * Starts the collector, with the given key=value lines set in the copy's rum.properties first.
	 * A test may make the copy itself beforehand, to change other files in it.
	 */
	static synchronized void start(String... rumProperties) throws Exception {
		// Only the first call in the JVM starts Tomcat. Properties passed to later calls are never
		// written.
		if (tomcat != null) {
			return;
		}
		// A test may have made and changed the copy already, as DashboardTest does; it is then
		// used as it stands.
		if (webapp == null) {
			webapp = copy();
		}
		set("WEB-INF/lib/rum.properties", rumProperties);
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 takes any free port. base is read from the connector only after start().
		tomcat.setPort(0);
		Context context = tomcat.addWebapp("", webapp.toString());
		// Lets the webapp resolve classes from the test classpath too.
		context.setParentClassLoader(Collector.class.getClassLoader());
		// Tomcat rejects raw {}[] in query strings unless they are relaxed here.
		tomcat.getConnector().setProperty("relaxedQueryChars", "{}[]");
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	/** Replaces or adds key=value lines of a settings file in the copy. */
	static void set(String file, String... settings) throws Exception {
		Path path = webapp.resolve(file);
		String text = Files.readString(path);
		for (String setting : settings) {
			// A setting without '=' makes indexOf return -1, and substring throws.
			String key = setting.substring(0, setting.indexOf('='));
			// Quoted because keys hold '-' and may hold other regex characters. Drops "key=…" or
			// "key =…" lines ending in \n, then appends the new one. For example, "a-b = 1" is
			// replaced by "a-b=2". A last line with no trailing newline is not matched.
			text = text.replaceAll("(?m)^" + java.util.regex.Pattern.quote(key) + " ?=.*\n", "") + setting + "\n";
		}
		Files.writeString(path, text);
	}

	static Path copy() throws Exception {
		Path source = Paths.get("src/main/webapp");
		Path target = Files.createTempDirectory("rum-webapp");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path to = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(to);
				} else {
					Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return target;
	}

	static HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (headers.length > 0) {
			// headers must come in name, value pairs. An odd count makes HttpRequest.Builder throw
			// IllegalArgumentException.
			request.headers(headers);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<byte[]> post(String path, String contentType, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** A browser beacon as a text/plain body. */
	static int beacon(String json, String... headers) throws Exception {
		return post("/RumDataReceiver", "text/plain", json, headers).statusCode();
	}

	/** A form POST; params are name, value pairs. */
	static HttpResponse<byte[]> form(String path, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// Only values are URL-encoded; names go in raw.
			body.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return post(path, "application/x-www-form-urlencoded", body.toString());
	}

	static String text(HttpResponse<byte[]> response) {
		return new String(response.body(), StandardCharsets.UTF_8);
	}

	/** The agent's poll, read as the agent reads it. */
	static Object poll(String path, String... params) throws Exception {
		byte[] body = form(path, params).body();
		// The agent endpoint answers with a Java-serialized object, not text.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
			return in.readObject();
		}
	}

	static File file(String relative) {
		return webapp.resolve(relative).toFile();
	}
}
