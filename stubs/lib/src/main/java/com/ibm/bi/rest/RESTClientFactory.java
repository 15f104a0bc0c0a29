/*
 * Stand-in for the platform's REST client library, which is not available here: hands out
 * RESTClients over one Apache HttpClient 4.5 (no cookie store, no content decompression).
 * startup(name, followRedirects) creates it, shutdown closes it; getClient before startup
 * starts a client that follows redirects.
 */
package com.ibm.bi.rest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class RESTClientFactory {

    private static final RESTClientFactory INSTANCE = new RESTClientFactory();

    private CloseableHttpClient httpClient;

    public static RESTClientFactory getInstance() {
        return INSTANCE;
    }

    public void startup() {
        startup(null, true);
    }

    public void startup(String name) {
        startup(name, true);
    }

    public synchronized void startup(String name, boolean followRedirects) {
        if (httpClient == null) {
            HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties()
                    .disableCookieManagement().disableContentCompression().setMaxConnTotal(100).setMaxConnPerRoute(50);
            if (!followRedirects) {
                builder.disableRedirectHandling();
            }
            httpClient = builder.build();
        }
    }

    public synchronized void shutdown() {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                // closing: nothing left to do
            }
            httpClient = null;
        }
    }

    private synchronized CloseableHttpClient httpClient() {
        if (httpClient == null) {
            startup();
        }
        return httpClient;
    }

    /** @return a client that sends the caller's cookies */
    public RESTClient getClient(HttpServletRequest request) {
        RESTClientConfig config = new RESTClientConfig();
        String cookies = request.getHeader("Cookie");
        if (cookies != null) {
            config.setRequestHeader("Cookie", cookies);
        }
        return getClient(config);
    }

    /** @return a client that sends the config's headers */
    public RESTClient getClient(RESTClientConfig config) {
        return new RESTClient(httpClient(), config);
    }
}
