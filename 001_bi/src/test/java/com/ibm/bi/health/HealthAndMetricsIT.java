/*
 * Runs one webapp for the whole class, with an extra listener from an override descriptor that
 * supplies a health registry whose scheduler runs faster. Tests poll /bi/health until the
 * scheduled checks have reported, then set a system property that turns the CM check unhealthy and
 * wait for that report. They also check that /bi/metrics answers in Prometheus text format.
 */
package com.ibm.bi.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.servlets.HealthCheckServlet;
import com.ibm.bi.BiServer;

public class HealthAndMetricsIT {

	private static BiServer server;

	/**
	 * Hands the webapp a registry (HealthContextListener uses the one in the servlet context) whose
	 * scheduler runs the @Async checks' timetable 30 times faster: CM's first run after 6 s, not 3 min.
	 */
	public static class TimeLapse extends HealthCheckServlet.ContextListener {
		@Override
		protected HealthCheckRegistry getHealthCheckRegistry() {
			// Only scheduleWithFixedDelay is rescaled; any other scheduling call on this
			// two-thread executor keeps its delays.
			return new HealthCheckRegistry(new ScheduledThreadPoolExecutor(2) {
				@Override
				public ScheduledFuture<?> scheduleWithFixedDelay(Runnable check, long initialDelay, long delay, TimeUnit unit) {
					// Each delay is turned into milliseconds and divided by 30 with integer
					// division, so a 180000 ms first delay becomes 6000 ms and a 10 s delay
					// becomes 333 ms.
					return super.scheduleWithFixedDelay(check, unit.toMillis(initialDelay) / 30, unit.toMillis(delay) / 30,
							TimeUnit.MILLISECONDS);
				}
			});
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		server = new BiServer(Collections.emptyMap(),
				"<listener><listener-class>" + TimeLapse.class.getName() + "</listener-class></listener>");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	/** @return /bi/health once its answer contains every text (the checks run on their own schedule); fails after 30 s */
	private static HttpResponse<String> healthOnce(String... texts) throws Exception {
		// Polls every 500 ms and leaves the loop only by returning on a match or by the assertion
		// failing, with the last body as its message, once 30 s have passed.
		for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(500)) {
			HttpResponse<String> health = server.get("/bi/health");
			if (Arrays.stream(texts).allMatch(health.body()::contains)) {
				return health;
			}
			assertTrue(health.body(), System.currentTimeMillis() < end);
		}
	}

	@Test
	public void healthReportsEachCheckThenTheFailingOne() throws Exception {
		// All four texts must appear in one answer, so this waits until every check has run at
		// least once.
		HttpResponse<String> health = healthOnce("\"CM\":{\"healthy\":true,\"message\":\"CM is active and working ok!\"",
				"\"bi-service\":{\"healthy\":true,\"message\":\"All is well.\"",
				"\"cam-service\":{\"healthy\":true,\"message\":\"CAM is available\"",
				"\"dataset-service\":{\"healthy\":true,\"message\":\"dataset-service is available\"");
		assertEquals(health.body(), 200, health.statusCode());
		// With this property at 500, the next CM check reports inactive and the whole /bi/health
		// answer turns 500 while the other checks stay healthy; finally clears it so later servers
		// in this JVM see the default.
		System.setProperty("p2pd.cm.status", "500");
		try {
			health = healthOnce("\"CM\":{\"healthy\":false,\"message\":\"CM is inactive\"");
			assertEquals(health.body(), 500, health.statusCode());
			assertTrue(health.body().contains("\"cam-service\":{\"healthy\":true"));
		} finally {
			System.clearProperty("p2pd.cm.status");
		}
	}

	@Test
	public void metricsServesTheJvmCollectorsInPrometheusText() throws Exception {
		HttpResponse<String> metrics = server.get("/bi/metrics");
		assertEquals(200, metrics.statusCode());
		// text/plain with version=0.0.4 is the content type of the Prometheus text exposition
		// format.
		assertTrue(metrics.headers().firstValue("Content-Type").get().startsWith("text/plain; version=0.0.4"));
		assertTrue(metrics.body(), metrics.body().contains("# TYPE jvm_memory_bytes_used gauge\njvm_memory_bytes_used{area=\"heap\",}"));
		assertTrue(metrics.body().contains("# TYPE jvm_threads_current gauge"));
	}
}
