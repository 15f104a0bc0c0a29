/*
 * Stand-in for the platform's REST client library: one client per caller, sending its headers
 * with each request through Apache HttpClient 4.5 and keeping the last response. Paths that
 * start with "/" resolve against this server's base URL (setting serverURL, default
 * http://localhost:9300). makeTrusted adds an X-CA-Authorization token signed with the access
 * manager key: "<service>:<issued ms>:<hex HMAC of service:issued>".
 */
package com.ibm.bi.rest;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;

public class RESTClient implements Closeable {

    private final CloseableHttpClient httpClient;
    private final RESTClientConfig config = new RESTClientConfig();
    private int responseCode;
    private Header[] responseHeaders = new Header[0];
    private byte[] responseBody;

    RESTClient(CloseableHttpClient httpClient, RESTClientConfig headers) {
        this.httpClient = httpClient;
        for (Header header : headers.getRequestHeaders()) {
            config.setRequestHeader(header.getName(), header.getValue());
        }
    }

    /** A null value sends no such header. */
    public void setRequestHeader(String name, String value) {
        config.setRequestHeader(name, value);
    }

    public void makeTrusted(String service) throws IOException {
        try {
            CAMFactory factory = new CAMFactory();
            factory.initialize("<initializeDocument><serviceID>REST</serviceID></initializeDocument>".getBytes(StandardCharsets.UTF_8));
            String signed = service + ":" + System.currentTimeMillis();
            byte[] mac = factory.createSigningSession().hmac(signed.getBytes(StandardCharsets.UTF_8));
            setRequestHeader("X-CA-Authorization", signed + ":" + HexFormat.of().formatHex(mac));
        } catch (CAMCryptoException e) {
            throw new IOException("cannot sign the trusted request", e);
        }
    }

    /** @return the status of a GET of the url */
    public int getResource(String url) throws IOException {
        return execute(new HttpGet(resolve(url)));
    }

    /** @return the JSON object a GET of the url answers; a status other than 2xx throws IOException */
    public JsonObject getResource(String url, String accept) throws IOException {
        setRequestHeader("Accept", accept);
        int status = getResource(url);
        if (status < 200 || status > 299) {
            throw new IOException("GET " + url + " answered " + status + ": " + getErrorResponseString());
        }
        return getResponseAsJsonObject();
    }

    public int createResource(String url, String contentType, long length, InputStream body) throws IOException {
        return execute(withBody(new HttpPost(resolve(url)), contentType, length, body));
    }

    public int updateResource(String url, String contentType, long length, InputStream body) throws IOException {
        return execute(withBody(new HttpPut(resolve(url)), contentType, length, body));
    }

    public int deleteResource(String url, String accept) throws IOException {
        if (accept != null) {
            setRequestHeader("Accept", accept);
        }
        return execute(new HttpDelete(resolve(url)));
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Header[] getResponseHeaders() {
        return responseHeaders;
    }

    public InputStream getResponseStream() {
        return responseBody == null ? null : new ByteArrayInputStream(responseBody);
    }

    public String getErrorResponseString() {
        return responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
    }

    public JsonObject getResponseAsJsonObject() throws IOException {
        Object json = new JsonParser().parse(new InputStreamReader(getResponseStream(), StandardCharsets.UTF_8));
        if (!(json instanceof JsonObject)) {
            throw new IOException("the response is not a JSON object");
        }
        return (JsonObject) json;
    }

    @Override
    public void close() {
        responseBody = null;
    }

    private static String resolve(String url) {
        if (url.startsWith("/")) {
            String base = ConfigurationPropertyFactory.getInstance().getStringProperty("serverURL", "http://localhost:9300").get();
            return base.replaceAll("/+$", "") + url;
        }
        return url;
    }

    private static HttpRequestBase withBody(HttpRequestBase request, String contentType, long length, InputStream body) {
        ((HttpEntityEnclosingRequest) request).setEntity(new InputStreamEntity(body, length,
                contentType == null ? null : ContentType.parse(contentType)));
        return request;
    }

    private int execute(HttpRequestBase request) throws IOException {
        for (Header header : config.getRequestHeaders()) {
            if (header.getValue() != null) {
                request.addHeader(header);
            }
        }
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            responseCode = response.getStatusLine().getStatusCode();
            responseHeaders = response.getAllHeaders();
            responseBody = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
        }
        return responseCode;
    }
}
