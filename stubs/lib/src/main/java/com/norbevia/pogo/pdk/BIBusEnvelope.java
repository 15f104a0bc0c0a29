/*
 * Stand-in for the dispatcher request framework's request envelope (see SOAPEnvelope for the
 * layout). Form fields, cookies and environment values are the item elements (name and value
 * children) of biBusHeader/hdrSession/formFieldVars, cookieVars and environmentVars; the
 * passport is the CAM passport id, else the cam_passport cookie.
 */
package com.norbevia.pogo.pdk;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.common.CookieVars;
import com.norbevia.pogo.util.NameValuePair;

public class BIBusEnvelope extends SOAPEnvelope {

    public BIBusEnvelope(Document document) {
        super(document);
    }

    public BIBusEnvelope(String xml) throws DocumentException {
        super(xml);
    }

    private Element session(String name) {
        BiBusHeader header = getBiBusHeader();
        return header == null ? null : header.getHdrSession().element(name);
    }

    public Element getFormFieldVars() {
        return session("formFieldVars");
    }

    public List<NameValuePair> getFormFieldValues() {
        Element vars = getFormFieldVars();
        if (vars == null) {
            return null;
        }
        List<NameValuePair> values = new ArrayList<>();
        for (Element item : vars.elements("item")) {
            values.add(new NameValuePair(item.elementText("name"), item.elementText("value")));
        }
        return values;
    }

    public String getFormValue(String name) {
        return CookieVars.valueOf(getFormFieldVars(), name);
    }

    public String getCookieValue(String name) {
        return CookieVars.valueOf(session("cookieVars"), name);
    }

    public String getEnvironmentValue(String name) {
        return CookieVars.valueOf(session("environmentVars"), name);
    }

    public String checkAuthenticated() {
        Element root = document.getRootElement();
        String id = root.valueOf("header/biBusHeader/CAM/CAMPassport/id");
        return id.isEmpty() ? getCookieValue("cam_passport") : id;
    }
}
