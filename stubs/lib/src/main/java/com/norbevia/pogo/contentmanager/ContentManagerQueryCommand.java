/*
 * Stand-in for the dispatcher request framework's Content Manager query, which needs a Content
 * Manager server that is not available here. It answers the userCapabilities of the passport in
 * the CAM element from a properties file named by the system property cm.capabilities.file
 * (passport id = comma-separated capability names). A passport not in the file gets a SOAP
 * fault, as an unknown passport does from Content Manager.
 */
package com.norbevia.pogo.contentmanager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.pdk.SOAPEnvelope;

public class ContentManagerQueryCommand {

    private final String searchPath;
    private final List<String> propertyNames = new ArrayList<>();
    private Element cam;
    private Element response;

    public ContentManagerQueryCommand(String searchPath) {
        this.searchPath = searchPath;
    }

    public void addQueryPropertyName(String name) {
        propertyNames.add(name);
    }

    public void addCAMElement(Element cam) {
        this.cam = cam;
    }

    public void execute() throws IOException, SoapFaultException {
        response = null;
        String passport = cam == null ? "" : cam.valueOf("CAMPassport/id");
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("cm.capabilities.file", "capabilities.properties"))) {
            users.load(in);
        }
        String capabilities = users.getProperty(passport);
        if (capabilities == null) {
            Element envelope = DocumentHelper.createElement("envelope");
            Element exception = envelope.addElement("body").addElement("Fault").addElement("detail").addElement("exception");
            exception.addElement("errorCode").setText("cmQueryFaulted");
            exception.addElement("message").addElement("messageString").setText("unknown passport for " + searchPath);
            throw new SoapFaultException(new SOAPEnvelope(DocumentHelper.createDocument(envelope)));
        }
        Element result = DocumentHelper.createElement("queryResponse");
        for (String name : propertyNames) {
            Element value = result.addElement(name).addElement("value");
            if ("userCapabilities".equals(name)) {
                for (String capability : capabilities.split(",")) {
                    if (!capability.trim().isEmpty()) {
                        value.addElement("item").setText(capability.trim());
                    }
                }
            }
        }
        response = result;
    }

    public boolean isResponseReceived() {
        return response != null;
    }

    public Element getQueryResponseElement() {
        return response;
    }
}
