/*
 * Starts one webapp whose system properties switch on CORS, a configured list of response headers,
 * XSS parameter decoding and logging to a file. Each test then checks one filter through plain
 * HTTP: preflight answers for an allowed and another origin, the configured headers, gzip on JSON
 * but not on an image, decoding of XSS-encoded query values, the user and transaction fields in
 * log lines, redirects of legacy static paths, and twenty overlapping requests all completing. All
 * tests share the one server and its cookie-keeping client.
 */
package com.ibm.bi.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.bi.BiServer;

/** The filters that shape requests and responses, each switched on as the README says. */
public class ResponseFiltersIT {

	private static final String ALLOWED = "http://localhost:8080";
	private static final File LOG = new File("target/bi-filters.log");
	private static BiServer server;

	@BeforeClass
	public static void start() throws Exception {
		// The log file is removed before the server starts, so the log test reads only lines from
		// this run.
		LOG.delete();
		Map<String, String> settings = new HashMap<>();
		settings.put("-DCORSFilter.enable", "true");
		settings.put("-Dcors.allowed.origins", ALLOWED);
		// Although this list names Access-Control-Allow-Origin for every response,
		// configuredResponseHeaders expects it only when the request's Origin is the allowed one,
		// while X-Frame-Options comes back either way.
		settings.put("-DBIHeaderFilter.responseHeaders", "[{\"name\":\"X-Frame-Options\",\"value\":\"DENY\"},"
				+ "{\"name\":\"Access-Control-Allow-Origin\",\"value\":\"" + ALLOWED + "\"}]");
		settings.put("-DCAF.caf_tpXSSCheckingUsed", "true");
		// Both settings are system properties set before the webapp starts, which is what lets its
		// logging write into LOG.
		settings.put("-Dlogback.configurationFile", new File("target/test-classes/logback-file.xml").getAbsolutePath());
		settings.put("-Dbi.log", LOG.getAbsolutePath());
		server = new BiServer(settings, null);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	/**
	 * An OPTIONS request carrying both Origin and Access-Control-Request-Method is what CORS
	 * treats as a preflight rather than an actual request.
	 */
	private static HttpResponse<String> preflight(String origin) throws Exception {
		return server.send(HttpRequest.newBuilder(URI.create(server.base + "/bi/v1/perspectives/global"))
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody()), "Origin", origin, "Access-Control-Request-Method", "GET");
	}

	@Test
	public void corsPreflight() throws Exception {
		HttpResponse<String> allowed = preflight(ALLOWED);
		assertEquals(200, allowed.statusCode());
		assertEquals(ALLOWED, allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals("GET", allowed.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
		assertFalse(allowed.headers().firstValue("Access-Control-Allow-Credentials").isPresent());
		assertEquals(403, preflight("http://localhost:9999").statusCode());
	}

	@Test
	public void configuredResponseHeaders() throws Exception {
		HttpResponse<String> listed = server.get("/bi/v1/perspectives/global", "Origin", ALLOWED);
		assertEquals("DENY", listed.headers().firstValue("X-Frame-Options").orElse(null));
		assertTrue(listed.headers().allValues("Access-Control-Allow-Origin").contains(ALLOWED));
		HttpResponse<String> other = server.get("/bi/v1/perspectives/global", "Origin", "http://localhost:7777");
		assertEquals("DENY", other.headers().firstValue("X-Frame-Options").orElse(null));
		assertEquals(List.of(), other.headers().allValues("Access-Control-Allow-Origin"));
	}

	@Test
	public void gzipUnlessIgnored() throws Exception {
		// Reads raw bytes because java.net.http.HttpClient does not decompress bodies; the test
		// gunzips them itself to compare the JSON.
		HttpResponse<byte[]> zipped = server.http.send(HttpRequest.newBuilder(URI.create(server.base + "/bi/v1/perspectives/global"))
				.header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(null));
		String body = new String(new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("{\"name\":\"global\",\"signedIn\":false}", body);
		HttpResponse<String> image = server.get("/bi/logo.png", "Accept-Encoding", "gzip");
		assertFalse(image.headers().firstValue("Content-Encoding").isPresent());
	}

	@Test
	public void xssEncodedParametersAreDecoded() throws Exception {
		String page = server.get("/bi/?perspective=XSSSTART_3cb_3e*XSSEND").body();
		assertTrue(page, page.contains("\"content\":{\"perspective\":\"\\u003cb\\u003e%\"}"));
		String plain = server.get("/bi/?perspective=x", "X-CA-XSSEncoded", "true").body();
		assertTrue(plain.contains("\"content\":{\"perspective\":\"x\"}"));
		// An encoding the filter cannot read gets the whole request refused with 400 rather than
		// passed on.
		HttpResponse<String> malformed = server.get("/bi/?perspective=XSSSTART_zzXSSEND");
		assertEquals(400, malformed.statusCode());
	}

	@Test
	public void logLinesCarryUserAndTransaction() throws Exception {
		server.signIn("admin", "admin-pass");
		// The forged X-XSRF-TOKEN differs from the cookie the sign-in set, which produces the XSRF
		// line; the rootID in X-CA-Transaction becomes its transaction field.
		server.post("/bi/v1/users/~/account", "", "X-XSRF-TOKEN", "forged", "X-CA-Transaction", "rootID=log-7");
		String log = new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
		// The user field is LoginUser followed by String.hashCode of the user name, computed the
		// same way here so the expected text matches.
		assertTrue(log, log.contains("user=LoginUser" + "admin".hashCode() + " transaction=log-7 - XSRF: Cookie and header exist but are different"));
	}

	@Test
	public void legacyStaticPathsRedirect() throws Exception {
		HttpResponse<String> legacy = server.get("/bi/common/images/logo.js?v=2");
		assertEquals(301, legacy.statusCode());
		// The redirect drops the leading /bi and keeps the query string.
		assertEquals("/common/images/logo.js?v=2", legacy.headers().firstValue("Location").orElse(null));
		assertEquals(200, server.get("/bi/common/images/logo.js", "Referer", ALLOWED + "/app").statusCode());
	}

	@Test
	public void asyncChainCompletesEveryCall() throws Exception {
		// All twenty requests are started before any is awaited, so they overlap on the server,
		// and each must still come back with its own full body.
		List<CompletableFuture<HttpResponse<String>>> calls = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			calls.add(server.http.sendAsync(HttpRequest.newBuilder(URI.create(server.base + "/bi/v1/perspectives/login")).build(),
					HttpResponse.BodyHandlers.ofString()));
		}
		for (CompletableFuture<HttpResponse<String>> call : calls) {
			assertEquals("{\"name\":\"login\",\"signedIn\":false}", call.get().body());
		}
	}
}
