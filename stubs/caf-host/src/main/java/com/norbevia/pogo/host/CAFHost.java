/*
 * Stand-in for the dispatcher's request framework, the host program that loads the firewall and
 * is not available here: an example that plays the host's part for one request. It configures
 * CAFFirewall, creates a handler for the request, passes the request through it, prints the
 * outcome and terminates the firewall. A rejected request, or one whose answer is a fault, gets
 * that fault through CAFSecureErrorHandler before it is printed.
 *
 * The request file is the request envelope (see SOAPEnvelope) whose root element carries the
 * request line as attributes: method (GET or POST), servletPath, queryString, pathInfo,
 * xml="true" for an XML request (its body is checked against the XML rules) and fault, the
 * messages ('|' between them) of a fault that stands for the server's answer. In the file,
 * {sign:TEXT} becomes TEXT signed for the request's passport and {contextId:COMPONENT} a context id
 * issued for it, as the server's earlier pages would have issued them.
 *
 * The settings are those of the installation folder named by -Dccl.home (see
 * CCLConfigurationFactory); before configuring, <ccl.home>/caf/cafrules.xml is written to
 * cafrules.bin beside it, in the format CAFRules reads (see writeRules).
 */
package com.norbevia.pogo.host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.norbevia.caf.CAFFirewall;
import com.norbevia.caf.CAFLibrary;
import com.norbevia.caf.CAFSecureErrorHandler;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.CAFFactory;
import com.norbevia.pogo.pdk.CAFHandler;
import com.norbevia.pogo.pdk.CAFRuntimeException;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.dom4j.Dom4jEnvelope;

public class CAFHost {

    private static final Pattern ISSUED = Pattern.compile("\\{(sign|contextId):([^}]*)\\}");

    public static void main(String[] args) throws Exception {
        String request = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
        writeRules(new File(System.getProperty("ccl.home", "."), "caf"));
        CAFFactory firewall = new CAFFirewall();
        firewall.configure();
        try {
            System.out.print(handle(firewall, request));
        } finally {
            firewall.terminate();
        }
    }

    /**
     * Writes cafrules.xml to cafrules.bin in the same folder: the hex SHA-1 of the stored body,
     * then the body, which is the XML with every byte b other than 0 stored as 256-b.
     */
    public static void writeRules(File cafFolder) throws Exception {
        byte[] body = Files.readAllBytes(new File(cafFolder, "cafrules.xml").toPath());
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) -body[i];
        }
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body));
        byte[] header = digest.getBytes(StandardCharsets.US_ASCII);
        byte[] file = new byte[header.length + body.length];
        System.arraycopy(header, 0, file, 0, header.length);
        System.arraycopy(body, 0, file, header.length, body.length);
        Files.write(new File(cafFolder, "cafrules.bin").toPath(), file);
    }

    /** Passes one request through a handler of the configured firewall and tells the outcome. */
    public static String handle(CAFFactory firewall, String request) throws Exception {
        String passport = new BIBusEnvelope(request).checkAuthenticated();
        Matcher issued = ISSUED.matcher(request);
        StringBuffer text = new StringBuffer();
        while (issued.find()) {
            String value = issued.group(1).equals("sign") ? CAFLibrary.signAndWrap(issued.group(2), passport)
                    : CAFLibrary.getContextId(issued.group(2), passport);
            issued.appendReplacement(text, Matcher.quoteReplacement(value));
        }
        Document document = DocumentHelper.parseText(issued.appendTail(text).toString());
        Element line = document.getRootElement();
        boolean xml = "true".equals(line.attributeValue("xml"));
        BIBusEnvelope envelope = xml ? new Dom4jEnvelope(document) : new BIBusEnvelope(document);
        StringBuilder out = new StringBuilder();
        String fault = line.attributeValue("fault");
        String errorCode = "serverError";
        CAFHandler handler = firewall.createCAFHandler("GET".equals(line.attributeValue("method")), line.attributeValue("servletPath"));
        try {
            out.append("query string: ").append(handler.updateQueryString(line.attributeValue("queryString"))).append('\n');
            out.append("path info: ").append(handler.updatePathInfo(line.attributeValue("pathInfo"))).append('\n');
            handler.updateSOAPEnvelope(envelope, xml);
            out.append("accepted\nsecure state: ").append(handler.getSecureState()).append('\n');
            Cookie[] cookies = handler.getCookiesToSet(null);
            for (int i = 0; cookies != null && i < cookies.length; i++) {
                out.append("set cookie: ").append(cookies[i].getName()).append('=').append(cookies[i].getValue())
                        .append("; Max-Age=").append(cookies[i].getMaxAge()).append('\n');
            }
        } catch (CAFRuntimeException e) {
            out.append("rejected: ").append(e.getMessageID()).append(e.getDetailMessage().isEmpty() ? "" : " " + e.getDetailMessage()).append('\n');
            fault = errorCode = e.getMessageID();
        }
        if (fault != null) {
            Element answer = DocumentHelper.createElement("envelope");
            answer.addElement("header").addElement("biBusHeader").addElement("CAM");
            Element exception = answer.addElement("body").addElement("Fault").addElement("detail").addElement("exception");
            exception.addElement("errorCode").setText(errorCode);
            for (String message : fault.split("\\|")) {
                exception.addElement("message").addElement("messageString").setText(message);
            }
            SOAPEnvelope faultEnvelope = new SOAPEnvelope(DocumentHelper.createDocument(answer));
            MessageContext context = new MessageContext(new SoapFaultException(faultEnvelope));
            context.setProperty("request.envelope", envelope);
            context.setProperty("locale", Locale.US);
            new CAFSecureErrorHandler().invokeImpl(context);
            out.append("fault: ").append(faultEnvelope.getBodyFault().asXML()).append('\n');
        }
        return out.toString();
    }
}
