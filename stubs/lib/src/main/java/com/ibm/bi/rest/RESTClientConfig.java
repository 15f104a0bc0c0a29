/* Stand-in for the platform's REST client library: the headers a client sends with every request. */
package com.ibm.bi.rest;

import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

public class RESTClientConfig {

    private final HeaderGroup headers = new HeaderGroup();

    public RESTClientConfig() {
    }

    public RESTClientConfig(String name) {
    }

    public void setRequestHeader(String name, String value) {
        headers.updateHeader(new BasicHeader(name, value));
    }

    public Header getRequestHeader(String name) {
        return headers.getFirstHeader(name);
    }

    public List<Header> getRequestHeaders() {
        return Arrays.asList(headers.getAllHeaders());
    }
}
