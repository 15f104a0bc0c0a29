/* Stand-in for the dispatcher request framework's CAM header element: action and exception children. */
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class Cam {

    private final Element element;

    Cam(Element element) {
        this.element = element;
    }

    public String getAction() {
        return element.elementText("action");
    }

    public CamException getException() {
        return new CamException(element.element("exception"));
    }
}
