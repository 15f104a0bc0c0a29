/* Stand-in for the dispatcher request framework's CAF header element: secureState and contextID children. */
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class Caf {

    private final Element element;

    Caf(Element element) {
        this.element = element;
    }

    public String getSecureState() {
        return element.elementText("secureState");
    }

    public String getContextID() {
        return element.elementText("contextID");
    }

    public String asXML() {
        return element.asXML();
    }
}
