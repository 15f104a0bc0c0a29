/* Stand-in for the dispatcher request framework's fault message element: its messageString child. */
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class BodyFaultMessage {

    private final Element element;

    BodyFaultMessage(Element element) {
        this.element = element;
    }

    public String getMessageString() {
        return element.elementText("messageString");
    }

    public void setMessageString(String messageString) {
        Element text = element.element("messageString");
        (text == null ? element.addElement("messageString") : text).setText(messageString);
    }
}
