/* Stand-in for the dispatcher request framework's CAM exception element: its errorCodeString child. */
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class CamException {

    private final Element element;

    CamException(Element element) {
        this.element = element;
    }

    public String getErrorCodeString() {
        return element == null ? null : element.elementText("errorCodeString");
    }
}
