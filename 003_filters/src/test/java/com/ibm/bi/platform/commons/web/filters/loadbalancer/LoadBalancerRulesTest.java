/*
 * Tests the routing, health and proxying rules of the load balancer against a JDK HttpServer peer
 * on loopback, and against a second address where nothing listens. Requests, responses and the
 * async context are reflection proxies that answer by method name. run drives
 * LoadBalancingRequestHandler the way the filter would and returns the status the response was
 * given. The peer's fields are volatile or atomic because the server's handler thread writes them
 * while the test thread reads them.
 */
package com.ibm.bi.platform.commons.web.filters.loadbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.AsyncContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.bi.platform.commons.http.BIHttpClientPool;
import com.sun.net.httpserver.HttpServer;

/** The rules of CAServerList, ServerDoctor and LoadBalancingRequestHandler, with a loopback peer. */
public class LoadBalancerRulesTest {

	private HttpServer peer;
	/** the status the peer answers every request with */
	private volatile int peerStatus = 200;
	/** the requests the peer received, and the body of the last one it answered */
	private final AtomicInteger peerHits = new AtomicInteger();
	private volatile String peerBody;
	/** whether the peer drops the connection of the next request, once it has read its body */
	private volatile boolean peerDrops;
	private Server one;
	private Server two;

	@Before
	public void startPeer() throws Exception {
		// Port 0 lets the system pick a free port; the port is read back below to build the
		// address of group one.
		peer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		peer.createContext("/", exchange -> {
			peerHits.incrementAndGet();
			// The body is read in full before the drop, so the client has sent all of it when the
			// connection fails.
			String body = new String(exchange.getRequestBody().readAllBytes());
			if (peerDrops) {
				// Reset first, so only one request is dropped.
				peerDrops = false;
				throw new IOException("dropped");
			}
			peerBody = body;
			// The length 4 matches the four bytes of "peer".
			exchange.sendResponseHeaders(peerStatus, 4);
			exchange.getResponseBody().write("peer".getBytes());
			exchange.close();
		});
		peer.start();
		// group "one" is the peer; group "two" listens nowhere
		one = new Server("http://localhost:" + peer.getAddress().getPort() + ";b25l;1");
		two = new Server("http://localhost:1;dHdv;1");
	}

	@After
	public void stopPeer() {
		peer.stop(0);
	}

	@Test
	public void affinityWinsOverRoutingAndUnknownTargetsAreRefused() throws Exception {
		CAServerList list = new CAServerList(one, two);
		// The affinity header names two's ID, so it wins even though the routing header names
		// group one.
		assertEquals(two, list.getServer(request("/", "X-CA-Affinity", Long.toString(two.getID()), "X-CA-Routing", "one")));
		for (int i = 0; i < 3; i++) {
			assertEquals(one, list.getServer(request("/", "X-CA-Routing", "ServerGroup=one")));
		}
		// Without headers two picks in a row differ, because selection takes turns between the two
		// servers.
		assertNotEquals(list.getServer(request("/")), list.getServer(request("/")));
		// Each entry is a header name and value: an unknown group, an unknown ID and an ID that is
		// not a number must each throw RoutingException.
		for (String[] bad : new String[][] { { "X-CA-Routing", "nine" }, { "X-CA-Affinity", "42" }, { "X-CA-Affinity", "abc" } }) {
			try {
				list.getServer(request("/", bad));
				fail(bad[1]);
			} catch (RoutingException expected) {
			}
		}
	}

	@Test
	public void aDeadServerIsSickUntilItsHealthAnswers200() throws Exception {
		CAServerList list = new CAServerList(one, two);
		one.setAlive(false);
		// Affinity to a dead server falls back to a live one, but routing to a group whose only
		// server is dead gives null.
		assertEquals(two, list.getServer(request("/", "X-CA-Affinity", Long.toString(one.getID()))));
		assertEquals(two, list.getServer(request("/")));
		assertEquals(null, list.getServer(request("/", "X-CA-Routing", "one")));

		// A health answer of 500 keeps the server sick; only 200 brings it back and empties the
		// sick list.
		peerStatus = 500;
		list.getServerDoctor().run();
		assertFalse(one.isAlive());
		peerStatus = 200;
		list.getServerDoctor().run();
		assertTrue(one.isAlive());
		assertEquals(0, list.getServerDoctor().getSickSize());
		assertEquals(one, list.getServer(request("/", "X-CA-Routing", "one")));
	}

	@Test
	public void errorStatusesReachTheResponse() throws Exception {
		CAServerList list = new CAServerList(one, two);
		// A routing error becomes 400, and a request for /v1/serverlist is refused with 403.
		assertEquals(400, run(list, request("/x", "X-CA-Routing", "nine")));
		assertEquals(403, run(list, request("/v1/serverlist")));
		peerStatus = 502;
		// The peer's 502 reaches the client as 503, and the server that sent it is marked dead.
		assertEquals(503, run(list, request("/x", "X-CA-Routing", "one")));
		assertFalse(one.isAlive());
		// two refuses connections: marked dead, no server is left
		assertEquals(503, run(list, request("/x", "X-CA-Routing", "two")));
		assertFalse(two.isAlive());
	}

	/**
	 * The timeout fails the test instead of hanging if the 410 were retried without end; one hit
	 * shows it was not retried.
	 */
	@Test(timeout = 10000)
	public void aPeersOwn410IsPassedBackOnce() throws Exception {
		peerStatus = 410;
		assertEquals(410, run(new CAServerList(one, two), request("/x", "X-CA-Routing", "one")));
		assertEquals(1, peerHits.get());
	}

	@Test
	public void roundRobinGoesOnWhenTheCounterWraps() {
		ServerCollection servers = new ServerCollection();
		servers.add(one);
		servers.add(two);
		servers.add(one);
		// The next increment overflows to a negative value; three calls cross the wrap and each
		// must still return a server.
		servers.index.set(Integer.MAX_VALUE);
		for (int i = 0; i < 3; i++) {
			assertNotNull(servers.getNextServer());
		}
	}

	@Test(timeout = 10000)
	public void aPostRetriedOnAnotherServerCarriesItsBody() throws Exception {
		// the same peer under another address, dropping the first request after reading its body
		Server first = new Server("http://127.0.0.1:" + peer.getAddress().getPort() + ";dHdv;1");
		peerDrops = true;
		assertEquals(200, run(new CAServerList(first, one), post("/x", "a=1&b=2")));
		assertEquals(2, peerHits.get());
		assertEquals("a=1&b=2", peerBody);
	}

	@Test
	public void aClientThatLeavesDuringTheReplyLeavesThePeerAlive() throws Exception {
		// Writing the reply fails, but the status stays 200, the peer stays alive and has one hit:
		// a client that left is not blamed on the peer and causes no retry.
		assertEquals(200, run(new CAServerList(one, two), request("/x", "X-CA-Routing", "one"), true));
		assertTrue(one.isAlive());
		assertEquals(1, peerHits.get());
	}

	/** Runs the handler on the request as LoadBalancingFilter would, and returns the response status. */
	private static int run(ServerList list, HttpServletRequest request) {
		return run(list, request, false);
	}

	/** clientGone: writing the reply's body fails, as when the client has disconnected */
	private static int run(ServerList list, HttpServletRequest request, boolean clientGone) {
		// Each run has its own pool; false keeps redirects from being followed.
		BIHttpClientPool pool = new BIHttpClientPool();
		pool.initialize(false);
		// 200 is reported when the handler never sets a status.
		int[] status = { 200 };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> {
			// as in a container: a status set after the body is written is lost
			if (name.equals("setStatus") && body.size() == 0) {
				status[0] = (Integer) args[0];
			} else if (name.equals("getWriter")) {
				return new PrintWriter(body, true);
			} else if (name.equals("getOutputStream")) {
				return new ServletOutputStream() {
					@Override
					public void write(int b) throws IOException {
						if (clientGone) {
							throw new IOException("client gone");
						}
						body.write(b);
					}
				};
			}
			// Null is an answer the proxy can only give for methods that return an object or
			// nothing; a method returning a primitive would throw NullPointerException, which is
			// why getContentLength has its own case below.
			return null;
		});
		AsyncContext context = proxy(AsyncContext.class,
				(name, args) -> name.equals("getRequest") ? request : name.equals("getResponse") ? response : null);
		LoadBalancingRequestHandler handler = new LoadBalancingRequestHandler(list, pool);
		// The handler reads the request and response from this context.
		handler.setAsyncContext(context);
		handler.run();
		return status[0];
	}

	private static HttpServletRequest request(String pathInfo, String... headers) {
		return post(pathInfo, null, headers);
	}

	/** A GET, or a POST of body (with no length given) when body is not null. */
	private static HttpServletRequest post(String pathInfo, String body, String... headers) {
		ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body.getBytes());
		ServletInputStream input = new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}
		};
		Map<String, String> map = new HashMap<>();
		// Headers come in name and value pairs; lookups here match names exactly, unlike a
		// container.
		for (int i = 0; i < headers.length; i += 2) {
			map.put(headers[i], headers[i + 1]);
		}
		return proxy(HttpServletRequest.class, (name, args) -> {
			switch (name) {
			case "getHeader": return map.get(args[0]);
			case "getHeaderNames": return Collections.enumeration(map.keySet());
			// A header that was not given yields one null value, not an empty enumeration.
			case "getHeaders": return Collections.enumeration(Collections.singleton(map.get(args[0])));
			case "getPathInfo": return pathInfo;
			case "getMethod": return body == null ? "GET" : "POST";
			case "getInputStream": return input;
			case "getContentLength": return -1;
			// Every attribute reads as 1L, whatever its name.
			case "getAttribute": return 1L;
			default: return null;
			}
		});
	}

	private interface Answer {
		Object answer(String method, Object[] args);
	}

	/**
	 * Each call on the proxy goes to the answer with the method's name and arguments; args is null
	 * for a method without parameters.
	 */
	private static <T> T proxy(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answer.answer(method.getName(), args)));
	}
}
