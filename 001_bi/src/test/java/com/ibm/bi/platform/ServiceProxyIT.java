/*
 * Runs a small HTTP echo server on a loopback port and makes it reachable as services in three
 * ways: a services.properties file above the server config directory, a sibling server directory's
 * bootstrap.properties port, and the BIProxy.services JSON. Tests then compare the path each
 * proxied call arrives with, the headers a signed-in call forwards, and the effect of editing
 * urlrewrite.xml and calling /bi/rewrite-config. A last test checks that the contentManager
 * setting decides whether a service call goes to its listed address or to the content manager's
 * host.
 */
package com.ibm.bi.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.bi.BiServer;
import com.ibm.bi.rest.RESTClient;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/** BIRewriteFilter, BIServiceProxy, LocalServiceRegistry and BIProxy. */
public class ServiceProxyIT {

	/** A service on another local port: answers each request with its method and path, under /h/ with headers it got. */
	private static HttpServer echo;
	private static String echoAddress;

	@BeforeClass
	public static void startEcho() throws Exception {
		// Port 0 lets the system pick a free port; echoAddress is built from the port actually
		// bound.
		echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		echo.createContext("/", exchange -> {
			Headers got = exchange.getRequestHeaders();
			byte[] body = (exchange.getRequestURI().getPath().startsWith("/h/")
					? got.containsKey("X-CA-Authorization") + " " + got.getFirst("If-None-Match") + " " + got.getFirst("X-CA-Gateway")
					: exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		echoAddress = "http://localhost:" + echo.getAddress().getPort();
	}

	@AfterClass
	public static void stopEcho() {
		echo.stop(0);
	}

	private static String trustedGet(BiServer server, String path) throws Exception {
		try (RESTClient trusted = BiServer.trustedClient()) {
			int status = trusted.getResource(server.base + path);
			// On 200 the body is read through getErrorResponseString; any other status comes back
			// as its number in text, e.g. "503", so one string comparison covers both outcomes.
			return status == 200 ? trusted.getErrorResponseString() : Integer.toString(status);
		}
	}

	@Test
	public void servicesAreFoundInTheirRegistries() throws Exception {
		Path dir = Files.createTempDirectory(Paths.get("target"), "servers");
		Files.createDirectories(dir.resolve("bi"));
		Files.write(dir.resolve("services.properties"), ("alpha=" + echoAddress + "/a\n").getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(dir.resolve("beta"));
		Files.write(dir.resolve("beta/bootstrap.properties"),
				("http.port=" + echo.getAddress().getPort() + "\n").getBytes(StandardCharsets.UTF_8));
		Map<String, String> settings = new HashMap<>();
		// server.config.dir points at dir/bi/, so services.properties sits one level above it and
		// beta is a sibling directory whose bootstrap.properties gives only a port.
		settings.put("-Dserver.config.dir", dir.resolve("bi").toString() + "/");
		settings.put("BIProxy.services", "{\"gamma\":\"" + echoAddress + "/c\",\"hdr\":\"" + echoAddress + "/h\","
				+ "\"login\":\"http://localhost:${port}/p2pd\"}");
		settings.put("gateway", "http://localhost/bi");
		// The built webapp's rewrite rules are edited in place, so their original bytes are kept
		// here and written back in finally, even when an assertion fails.
		File rules = new File("target/bi/WEB-INF/urlrewrite.xml");
		byte[] original = Files.readAllBytes(rules.toPath());
		try (BiServer server = new BiServer(settings, null)) {
			// The prefix from each service's entry goes in front of the full /bi/v1 path: alpha
			// gets /a, gamma gets /c, beta, known only by its port, gets none, and delta, which no
			// registry lists, gets 503.
			assertEquals("GET /a/bi/v1/alpha/x?q=1", trustedGet(server, "/bi/v1/alpha/x?q=1"));
			assertEquals("GET /bi/v1/beta/y", trustedGet(server, "/bi/v1/beta/y"));
			assertEquals("GET /c/bi/v1/gamma/z", trustedGet(server, "/bi/v1/gamma/z"));
			assertEquals("503", trustedGet(server, "/bi/v1/delta/z"));

			// a signed-in user's call: no trust it asks for, the etag without gzip's suffix, the gateway without a port
			server.signIn("user", "user-pass");
			assertEquals("false abc http://localhost", server.get("/bi/v1/hdr/x?trust=users", "If-None-Match", "abc-gzip").body());

			// rules that no longer hand gamma to the proxy
			Files.write(rules.toPath(), new String(original, StandardCharsets.UTF_8).replace("^/v1/(", "^/v1/((?!gamma)")
					.getBytes(StandardCharsets.UTF_8));
			// The test calls /bi/rewrite-config before its next request and expects the edited
			// rules to apply from then on.
			assertEquals(200, server.get("/bi/rewrite-config").statusCode());
			// the page servlet answers it now
			assertTrue(trustedGet(server, "/bi/v1/gamma/z").startsWith("<!DOCTYPE html>"));
		} finally {
			Files.write(rules.toPath(), original);
		}
	}

	@Test
	public void contentManagerRequestsGoWhereTheActiveOneIs() throws Exception {
		Map<String, String> local = new HashMap<>();
		// Without a contentManager setting, BiServer's default points at p2pd on the same server,
		// and disp calls reach the listed address with its /local prefix.
		local.put("BIProxy.services", "{\"disp\":\"" + echoAddress + "/local\"}");
		try (BiServer server = new BiServer(local, null)) {
			assertEquals("GET /local/bi/v1/disp/x", trustedGet(server, "/bi/v1/disp/x"));
		}
		Map<String, String> remote = new HashMap<>(local);
		// With contentManager on the echo server's host, the disp call arrives there as
		// /bi/v1/disp/x without the /local prefix; a content manager at localhost:1 gives 503.
		remote.put("contentManager", echoAddress + "/p2pd/servlet");
		try (BiServer server = new BiServer(remote, null)) {
			assertEquals("GET /bi/v1/disp/x", trustedGet(server, "/bi/v1/disp/x"));
		}
		try (BiServer server = new BiServer(Collections.singletonMap("contentManager", "http://localhost:1/cm"), null)) {
			assertEquals("503", trustedGet(server, "/bi/v1/disp/x"));
		}
	}
}
