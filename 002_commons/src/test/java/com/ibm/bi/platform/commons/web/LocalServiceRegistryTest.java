/*
 * Four threads each look up a service 2000 times while every lookup reloads the registry, and none
 * may get null. A null answer would mean a reader saw the registry while it was only partly
 * loaded.
 */
package com.ibm.bi.platform.commons.web;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** The service registry, read while it reloads. */
public class LocalServiceRegistryTest {

	@Test
	public void readersNeverSeeAPartlyLoadedRegistry() throws Exception {
		Path dir = Files.createTempDirectory("servers");
		Files.createDirectories(dir.resolve("bi"));
		// a service without its port yet: every lookup reloads the registry
		Files.createDirectories(dir.resolve("beta"));
		Files.write(dir.resolve("beta/bootstrap.properties"), "http.port=0\n".getBytes(StandardCharsets.UTF_8));
		// The config directory is bi/, with beta beside it.
		System.setProperty("server.config.dir", dir.resolve("bi") + "/");
		// Both properties are set before getInstance, so the registry is built from them.
		System.setProperty("BIProxy.services", "{\"alpha\":\"http://localhost:1/a\"}");
		LocalServiceRegistry registry = LocalServiceRegistry.getInstance();

		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Integer>> misses = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			misses.add(pool.submit(() -> {
				int missed = 0;
				for (int i = 0; i < 2000; i++) {
					if (registry.getAddress("/bi/v1/alpha/x") == null) {
						missed++;
					}
				}
				return missed;
			}));
		}
		for (Future<Integer> missed : misses) {
			// get also rethrows any exception a reader thread hit, so the test fails on errors as
			// well as on misses.
			assertEquals(0, (int) missed.get());
		}
		pool.shutdown();
	}
}
