package com.ibm.bi.platform.commons.http;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * A pooled HTTP client shared by the requests a filter proxies. It keeps no cookies and
 * passes responses through as they come: no content decompression.
 */
public class BIHttpClientPool {

	private CloseableHttpClient client;

	/**
	 * Creates the pooled client.
	 *
	 * @param followRedirects whether the client follows redirects itself
	 */
	public synchronized void initialize(boolean followRedirects) {
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager();
		connections.setMaxTotal(200);
		connections.setDefaultMaxPerRoute(50);
		HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(connections)
				.disableCookieManagement().disableContentCompression();
		if (!followRedirects) {
			builder.disableRedirectHandling();
		}
		client = builder.build();
	}

	/**
	 * @return the pooled client; initialize must have been called
	 */
	public CloseableHttpClient getClient() {
		return client;
	}
}
