/*
 * Stand-in for the dispatcher request framework's SOAP envelope, kept as a dom4j document:
 *   <envelope>
 *     <header><biBusHeader>CAM, CAF and hdrSession elements (see pdk.common)</biBusHeader></header>
 *     <body>the request's XML, or a Fault</body>
 *   </envelope>
 */
package com.norbevia.pogo.pdk;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.common.BodyFault;

public class SOAPEnvelope {

    protected final Document document;

    public SOAPEnvelope(Document document) {
        this.document = document;
    }

    public SOAPEnvelope(String xml) throws DocumentException {
        this(DocumentHelper.parseText(xml));
    }

    public BiBusHeader getBiBusHeader() {
        Element header = document.getRootElement().element("header");
        Element biBusHeader = header == null ? null : header.element("biBusHeader");
        return biBusHeader == null ? null : new BiBusHeader(biBusHeader);
    }

    public BodyFault getBodyFault() {
        Element body = document.getRootElement().element("body");
        Element fault = body == null ? null : body.element("Fault");
        return fault == null ? null : new BodyFault(fault);
    }

    public String getAsString() {
        return document.asXML();
    }

    public Document getAsDocument() {
        return document;
    }
}
