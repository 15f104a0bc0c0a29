/* Stand-in for the dispatcher request framework's message context: the fault being answered and the request's properties. */
package com.norbevia.pogo.pdk;

import java.util.HashMap;
import java.util.Map;

import com.norbevia.pogo.bibus.SoapFaultException;

public class MessageContext {

    private final SoapFaultException fault;
    private final Map<String, Object> properties = new HashMap<>();
    private final boolean responded = false;

    public MessageContext(SoapFaultException fault) {
        this.fault = fault;
    }

    public boolean hasResponded() {
        return responded;
    }

    public SoapFaultException getFault() {
        return fault;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
