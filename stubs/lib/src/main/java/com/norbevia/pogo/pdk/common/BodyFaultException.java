/* Stand-in for the dispatcher request framework's fault exception element: errorCode and message children. */
package com.norbevia.pogo.pdk.common;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class BodyFaultException {

    private final Element element;

    BodyFaultException(Element element) {
        this.element = element;
    }

    public String getErrorCode() {
        return element.elementText("errorCode");
    }

    public void setErrorCode(String errorCode) {
        Element code = element.element("errorCode");
        (code == null ? element.addElement("errorCode") : code).setText(errorCode);
    }

    public List<BodyFaultMessage> getMessages() {
        List<BodyFaultMessage> messages = new ArrayList<>();
        for (Element message : element.elements("message")) {
            messages.add(new BodyFaultMessage(message));
        }
        return messages;
    }

    public void clearMessages() {
        for (Element message : element.elements("message")) {
            element.remove(message);
        }
    }

    public BodyFaultMessage createAndAddMessage() {
        return new BodyFaultMessage(element.addElement("message"));
    }
}
