/*
 * Starts two webapps on ports chosen up front, both given the same two-server list, and checks
 * through real requests that an X-CA-Affinity id or an X-CA-Routing server group sends a request
 * to the other server, that the ping path and a bad routing value are answered locally, and that
 * once the second server stops, the first answers a request meant for it.
 */
package com.ibm.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class LoadBalancingIT {

	@Test
	public void routesByAffinityAndGroupAndFallsBackWhenAPeerStops() throws Exception {
		// Both ports are picked before either server starts because each server's settings must
		// already name the other's address.
		int portA = BiServer.freePort();
		int portB = BiServer.freePort();
		// groups "one" and "two", base64
		Map<String, String> list = Collections.singletonMap("bi-loadbalancer.listOfServers",
				"http://localhost:" + portA + ";b25l;1,http://localhost:" + portB + ";dHdv;1");
		try (BiServer a = new BiServer(portA, list, null, true)) {
			String idA = affinity(a.get("/bi/"));
			String idB;
			try (BiServer b = new BiServer(portB, list, null, true)) {
				idB = affinity(b.get("/bi/"));
				assertNotEquals(idA, idB);

				// A answers with B's affinity id, which is how the test tells that B, not A,
				// handled the request.
				HttpResponse<String> proxied = a.get("/bi/", "X-CA-Affinity", idB);
				assertEquals(200, proxied.statusCode());
				assertEquals(idB, affinity(proxied));
				assertTrue(proxied.body().contains("<form id=\"signIn\""));
				assertEquals(idA, affinity(b.get("/bi/", "X-CA-Routing", "servergroup=one")));
				assertEquals(idA, affinity(a.get("/bi/v1/ping", "X-CA-Affinity", idB)));

				// B's absolute redirect comes back relative to the address the client used
				HttpResponse<String> signIn = a.post("/bi/v1/login", "{\"username\":\"user\",\"password\":\"user-pass\"}",
						"X-CA-Affinity", idB, "Accept", "text/html", "Content-Type", "application/json");
				assertEquals(302, signIn.statusCode());
				assertEquals("/bi/", signIn.headers().firstValue("Location").get());

				assertEquals(400, a.get("/bi/", "X-CA-Routing", "nine").statusCode());
				assertEquals(403, a.get("/bi/v1/serverlist").statusCode());
			}
			// B is down: A marks it sick and serves the request itself
			HttpResponse<String> fallback = a.get("/bi/", "X-CA-Affinity", idB);
			assertEquals(200, fallback.statusCode());
			assertEquals(idA, affinity(fallback));
		}
	}

	/**
	 * Gives null when the header is absent, so a missing header fails the equality checks instead
	 * of throwing.
	 */
	private static String affinity(HttpResponse<String> response) {
		return response.headers().firstValue("X-CA-Affinity").orElse(null);
	}
}
