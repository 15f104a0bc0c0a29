/* Stand-in for the dispatcher request framework's cookieVars element: item elements with name and value children. */
package com.norbevia.pogo.pdk.common;

import java.util.LinkedHashSet;
import java.util.Set;

import org.dom4j.Element;

public class CookieVars {

    private final Element element;

    CookieVars(Element element) {
        this.element = element;
    }

    public Set<String> getNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Element item : element.elements("item")) {
            names.add(item.elementText("name"));
        }
        return names;
    }

    public String getValue(String name) {
        return valueOf(element, name);
    }

    public void remove(String name) {
        for (Element item : element.elements("item")) {
            if (name.equals(item.elementText("name"))) {
                element.remove(item);
            }
        }
    }

    public static String valueOf(Element vars, String name) {
        if (vars != null) {
            for (Element item : vars.elements("item")) {
                if (name.equals(item.elementText("name"))) {
                    return item.elementText("value");
                }
            }
        }
        return null;
    }
}
