/* Stand-in for the dispatcher request framework's envelope of an XML request, whose body the firewall's XML rules inspect. */
package com.norbevia.pogo.pdk.dom4j;

import org.dom4j.Document;
import org.dom4j.DocumentException;

import com.norbevia.pogo.pdk.BIBusEnvelope;

public class Dom4jEnvelope extends BIBusEnvelope {

    public Dom4jEnvelope(Document document) {
        super(document);
    }

    public Dom4jEnvelope(String xml) throws DocumentException {
        super(xml);
    }
}
