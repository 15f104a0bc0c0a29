/* Stand-in for the dispatcher request framework's fault detail element: exception children. */
package com.norbevia.pogo.pdk.common;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class BodyFaultDetail {

    private final Element element;

    BodyFaultDetail(Element element) {
        this.element = element;
    }

    public List<BodyFaultException> getExceptions() {
        List<BodyFaultException> exceptions = new ArrayList<>();
        for (Element exception : element.elements("exception")) {
            exceptions.add(new BodyFaultException(exception));
        }
        return exceptions;
    }
}
