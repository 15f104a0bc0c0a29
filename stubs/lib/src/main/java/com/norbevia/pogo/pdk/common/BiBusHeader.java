/* Stand-in for the dispatcher request framework's biBusHeader element: CAM, CAF and hdrSession children. */
package com.norbevia.pogo.pdk.common;

import org.dom4j.Element;

public class BiBusHeader {

    private final Element element;

    public BiBusHeader(Element element) {
        this.element = element;
    }

    public Cam getCam() {
        Element cam = element.element("CAM");
        return cam == null ? null : new Cam(cam);
    }

    public Caf getCaf() {
        Element caf = element.element("CAF");
        return caf == null ? null : new Caf(caf);
    }

    public HdrSession getHdrSession() {
        Element session = element.element("hdrSession");
        return new HdrSession(session == null ? element.addElement("hdrSession") : session);
    }
}
