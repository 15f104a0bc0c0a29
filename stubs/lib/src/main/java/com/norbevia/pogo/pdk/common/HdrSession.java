/* Stand-in for the dispatcher request framework's hdrSession element. */
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class HdrSession {

    private final Element element;

    HdrSession(Element element) {
        this.element = element;
    }

    public CookieVars getCookieVars() {
        Element vars = element.element("cookieVars");
        return new CookieVars(vars == null ? element.addElement("cookieVars") : vars);
    }

    public Element element(String name) {
        return element.element(name);
    }
}
