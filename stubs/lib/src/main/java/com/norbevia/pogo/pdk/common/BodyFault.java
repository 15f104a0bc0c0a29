/* Stand-in for the dispatcher request framework's body Fault element, whose detail holds the exceptions. */
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class BodyFault {

    private final Element element;

    public BodyFault(Element element) {
        this.element = element;
    }

    public BodyFaultDetail getDetail() {
        Element detail = element.element("detail");
        return new BodyFaultDetail(detail == null ? element.addElement("detail") : detail);
    }

    public String asXML() {
        return element.asXML();
    }
}
