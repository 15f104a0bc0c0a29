/*
 * Integration tests of the page served at /bi/, run against in-process BiServer instances. The
 * shared server, started once in start and closed in stop, checks what a signed-in user sees. The
 * other tests start their own server, closed by try-with-resources, so each begins without a
 * session whatever order the tests run in.
 */
package com.ibm.bi.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.bi.BiServer;

public class IndexPageIT {

	private static BiServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new BiServer(Collections.emptyMap(), null);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void homePageShowsTheSignedInUsersData() throws Exception {
		assertEquals(200, server.signIn("admin", "admin-pass").statusCode());
		String page = server.get("/bi/").body();
		// Passing the page as the assertion message prints the whole body when the user name is
		// missing.
		assertTrue(page, page.contains("<span id=\"userName\">Ada Admin</span>"));
		assertTrue(page.contains("<span>canReceiveDetailedErrors</span>"));
		assertTrue(page.contains("<dd id=\"tenants\"><span>Sales</span> <span>Finance</span>"));
		assertTrue(page.contains("\"timeZoneID\":\"UTC\""));
		assertTrue(server.get("/bi/?productLocale=fr").body().contains("<html lang=\"fr\">"));
	}

	@Test
	public void signInPageWithoutSessionOrForLegacyLogin() throws Exception {
		try (BiServer fresh = new BiServer(Collections.emptyMap(), null)) {
			String page = fresh.get("/bi/").body();
			assertTrue(page, page.contains("<form id=\"signIn\""));
			assertTrue(page.contains("<p id=\"perspective\">login</p>"));
			// A rejected sign-in leaves no session, so the next request still gets the form.
			assertEquals(403, fresh.signIn("user", "wrong").statusCode());
			assertTrue(fresh.get("/bi/").body().contains("<form id=\"signIn\""));
			assertEquals(200, fresh.signIn("user", "user-pass").statusCode());
			assertFalse(fresh.get("/bi/").body().contains("<form id=\"signIn\""));
			// legacyLogin=1 brings the form back although the session from the sign-in above is
			// still there.
			assertTrue(fresh.get("/bi/?legacyLogin=1").body().contains("<form id=\"signIn\""));
		}
	}

	@Test
	public void errorPageForAFailingServiceAndAnUnknownTemplate() throws Exception {
		// Only the users service points at port 1, where nothing listens; the other two services
		// keep their usual address, so only fetching the user fails.
		Map<String, String> deadUsers = Collections.singletonMap("BIProxy.services",
				"{\"users\":\"http://localhost:1\",\"login\":\"http://localhost:${port}/p2pd\",\"perspectives\":\"http://localhost:${port}/p2pd\"}");
		try (BiServer broken = new BiServer(deadUsers, null)) {
			broken.signIn("user", "user-pass");
			String page = broken.get("/bi/").body();
			assertTrue(page, page.contains("message: \"The session information could not be retrieved.\""));
		}
		// The template path holds a double quote, to check how the error text is escaped.
		String template = "<servlet><servlet-name>IndexPage</servlet-name><init-param><param-name>htmlTemplate</param-name>"
				+ "<param-value>templates/x\"y.html</param-value></init-param></servlet>";
		try (BiServer unknown = new BiServer(Collections.emptyMap(), template)) {
			HttpResponse<String> page = unknown.get("/bi/");
			// The message is escaped as in JSON: the slash becomes \/ and the quote \".
			assertTrue(page.body(), page.body().contains("message: \"Unknown HTML template: templates\\/x\\\"y.html\""));
		}
	}
}
