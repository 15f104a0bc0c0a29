/*
 * Starts a new server in each test to check the guards around the services. Calls without a
 * session, or with hand-made authorization headers, answer 441, and the XSRF check compares its
 * header with the XSRF-TOKEN cookie. A webapp started without its backend answers 503 until
 * startBackend is called, then echoes the transaction root id, adds HSTS and honours a method
 * override. Cookie flags follow cookieSecure and the SameSite setting, and a filter whose pattern
 * fails to compile still yields a 500 answer.
 */
package com.ibm.bi.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ibm.bi.BiServer;
import com.ibm.bi.rest.RESTClient;

/** BISecurityFilter, PassportValidator, and BIFilter with its wrappers. */
public class SecurityIT {

	@Test
	public void passportAndXsrfGuardTheServices() throws Exception {
		// With api-docs switched on, a forged request whose Referer names the api docs page must
		// still be refused by the XSRF check.
		try (BiServer server = new BiServer(Collections.singletonMap("-Dapi-docs", "true"), null)) {
			String account = "/bi/v1/users/~/account";
			assertEquals(441, server.get(account).statusCode());
			try (RESTClient trusted = BiServer.trustedClient()) {
				// A client from BiServer.trustedClient gets 200 here, while a plain request
				// carrying only an X-CA-Authorization or Norbevia-Gateway header gets 441, so
				// those headers alone do not pass the passport check.
				assertEquals(200, trusted.getResource(server.base + "/bi/v1/dataset-service/health"));
			}
			assertEquals(441, server.get("/bi/v1/dataset-service/health", "X-CA-Authorization", "test:1:00").statusCode());
			assertEquals(441, server.get("/bi/v1/dataset-service/health", "Norbevia-Gateway", "x").statusCode());

			assertEquals(200, server.signIn("user", "user-pass").statusCode());
			assertEquals(200, server.get(account).statusCode());
			HttpResponse<String> forged = server.post(account, "", "X-XSRF-TOKEN", "forged");
			assertEquals(403, forged.statusCode());
			assertEquals("Rejected", forged.headers().firstValue("X-BI-XSRF").orElse(null));
			// sent from another site's page whose address names the api docs
			assertEquals(403, server.post(account, "", "X-XSRF-TOKEN", "forged", "Referer", "http://localhost:1/api-docs/").statusCode());
			// With the header equal to the XSRF-TOKEN cookie, the POST gets past the check and
			// reaches the account service, which answers 405; a 405 rather than 403 shows the
			// check passed.
			assertEquals(405, server.post(account, "", "X-XSRF-TOKEN", server.cookie("XSRF-TOKEN")).statusCode());

			// A zero-minute session makes this sign-in's session end at once, so the next call
			// with the same cookies answers 441; the property is cleared before that call so it
			// cannot leak into later servers.
			System.setProperty("p2pd.session.minutes", "0");
			try {
				server.signIn("user", "user-pass");
			} finally {
				System.clearProperty("p2pd.session.minutes");
			}
			assertEquals(441, server.get(account).statusCode());
		}
	}

	@Test
	public void requestSetupAroundTheServices() throws Exception {
		Map<String, String> settings = new HashMap<>();
		settings.put("-DBIFilter.hstsMaxAge", "600");
		settings.put("-Dca-proxy-enabled", "true");
		// The last argument false keeps the p2pd backend stopped, so service calls answer 503
		// naming the dispatcher until startBackend.
		try (BiServer server = new BiServer(BiServer.freePort(), settings, null, false)) {
			HttpResponse<String> notReady = server.get("/bi/v1/perspectives/global");
			assertEquals(503, notReady.statusCode());
			assertTrue(notReady.body(), notReady.body().contains("the dispatcher does not answer"));
			// a dispatcher port where nothing listens
			assertEquals(503, server.get("/bi/v1/perspectives/global", "X-CA-Proxy", "localhost:" + BiServer.freePort()).statusCode());
			server.startBackend();
			assertEquals(200, server.get("/bi/v1/perspectives/global").statusCode());

			// Only the rootID of X-CA-Transaction comes back. X-Forwarded-Proto https makes the
			// request count as https through BiServer's ForwardedRequestCustomizer, and the answer
			// carries Strict-Transport-Security with the configured 600 s.
			HttpResponse<String> traced = server.get("/bi/v1/perspectives/global", "X-CA-Transaction", "rootID=t-5,reqID=2",
					"X-Forwarded-Proto", "https");
			assertEquals("t-5", traced.headers().firstValue("X-CA-Transaction").orElse(null));
			assertEquals("max-age=600", traced.headers().firstValue("Strict-Transport-Security").orElse(null));

			try (RESTClient trusted = BiServer.trustedClient()) {
				// Even a client from trustedClient gets 441 on the account path, along with a
				// WWW-Authenticate challenge for realm default.
				assertEquals(441, trusted.getResource(server.base + "/bi/v1/users/~/account"));
				assertTrue(Arrays.stream(trusted.getResponseHeaders()).anyMatch(
						h -> h.getName().equals("WWW-Authenticate") && h.getValue().equals("CAM realm=\"default\"")));
			}

			server.signIn("user", "user-pass");
			String xsrf = server.cookie("XSRF-TOKEN");
			assertEquals(405, server.post("/bi/v1/users/~/account", "", "X-XSRF-TOKEN", xsrf).statusCode());
			// The same POST with X-Http-Method-Override set to GET is handled as a GET, so the
			// service that refused the POST with 405 answers 200.
			assertEquals(200, server.post("/bi/v1/users/~/account", "", "X-XSRF-TOKEN", xsrf,
					"X-Http-Method-Override", "GET").statusCode());
		}
		settings.clear();
		// On a second server, these two settings should give the passport cookie Secure, HttpOnly
		// and SameSite=Strict under Path=/bi, while the up cookie is Secure but not HttpOnly, so
		// scripts can read it.
		settings.put("-DcookieSecure", "true");
		settings.put("-DConfiguration.cookieSameSite", "Strict");
		try (BiServer server = new BiServer(settings, null)) {
			List<String> cookies = server.signIn("user", "user-pass").headers().allValues("Set-Cookie");
			String passport = cookies.stream().filter(c -> c.startsWith("cam_passport=")).findFirst().get();
			assertTrue(passport, passport.contains("Path=/bi") && passport.contains("Secure") && passport.contains("HttpOnly")
					&& passport.contains("SameSite=Strict"));
			String up = cookies.stream().filter(c -> c.startsWith("up=")).findFirst().get();
			assertTrue(up, up.contains("Secure") && !up.contains("HttpOnly"));
		}
	}

	@Test
	public void aFailingChainIsAnswered() throws Exception {
		// a pattern that does not compile: the security filter throws on every API call
		try (BiServer server = new BiServer(Collections.emptyMap(), "<filter><filter-name>BISecurityFilter</filter-name><init-param>"
				+ "<param-name>ignoreURLPattern</param-name><param-value>(</param-value></init-param></filter>")) {
			// The filter's failure still produces an HTTP answer with status 500, not a dropped
			// connection.
			assertEquals(500, server.get("/bi/v1/perspectives/global").statusCode());
		}
	}
}
