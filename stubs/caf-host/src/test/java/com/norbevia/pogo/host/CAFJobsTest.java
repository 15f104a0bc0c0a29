package com.norbevia.pogo.host;

import static com.norbevia.pogo.host.Requests.envelope;
import static com.norbevia.pogo.host.Requests.outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CyclicBarrier;

import javax.servlet.http.Cookie;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

import com.norbevia.caf.CAFCookie;
import com.norbevia.caf.CAFFactoryImpl;
import com.norbevia.caf.CAFFirewall;
import com.norbevia.caf.CAFHandlerImpl;
import com.norbevia.caf.CAFHandlerStub;
import com.norbevia.caf.CAFLibrary;
import com.norbevia.caf.CAFSecureErrorHandler;
import com.norbevia.caf.config.CAFConfig;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.CAFHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.dom4j.Dom4jEnvelope;

/** The firewall as its host calls it. */
public class CAFJobsTest extends Requests {

    private static final String USER = "user-passport";
    private static final String ACCEPTED = "accepted";
    private static final String REJECTED = "CAF_VALIDATION_FAILURE";

    private static String pass(CAFHandler handler, Document request, boolean xml) {
        return outcome(() -> {
            handler.updateSOAPEnvelope(xml ? new Dom4jEnvelope(request) : new BIBusEnvelope(request), xml);
            return ACCEPTED;
        });
    }

    private static Document query(String rowLimit, String... variables) {
        Document request = envelope(USER, variables);
        request.getRootElement().element("body").addElement("query").addElement("rowLimit").setText(rowLimit);
        return request;
    }

    @Test
    public void configureCreateHandlerTerminate() throws Exception {
        assertTrue(firewall.createCAFHandler(true, "/v1/disp") instanceof CAFHandlerImpl);
        firewall.terminate();
        assertEquals("CAF_ERROR", outcome(() -> firewall.createCAFHandler(true, "/v1/disp")));
        String install = System.getProperty("ccl.home");
        File settings = new File(folder.newFolder("configuration"), "cclconfig.xml");
        Files.writeString(settings.toPath(), Files.readString(new File(install, "configuration/cclconfig.xml").toPath())
                .replace("\"caf_enabled\"><crn:value>true", "\"caf_enabled\"><crn:value>false"));
        System.setProperty("ccl.home", folder.getRoot().getPath());
        try {
            firewall.configure();
            CAFHandler handler = firewall.createCAFHandler(true, "/v1/disp");
            assertTrue(handler instanceof CAFHandlerStub);
            assertEquals("q=<script>", handler.updateQueryString("q=<script>"));
            assertEquals(ACCEPTED, pass(handler, envelope(USER, "f:rowcount=ten"), false));
            firewall.terminate();
        } finally {
            System.setProperty("ccl.home", install);
            firewall.configure();
        }
    }

    @Test
    public void instancesOnTwoThreadsConfigureOnce() throws Exception {
        firewall.terminate();
        int patterns = CAFConfig.m_logFilterPatterns.size();
        CAFFirewall[] others = {new CAFFirewall(), new CAFFirewall()};
        CyclicBarrier start = new CyclicBarrier(others.length);
        Thread[] threads = new Thread[others.length];
        for (int t = 0; t < others.length; t++) {
            CAFFirewall other = others[t];
            threads[t] = new Thread(() -> outcome(() -> { start.await(); other.configure(); return null; }));
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(patterns + 2, CAFConfig.m_logFilterPatterns.size());
        for (CAFFirewall other : others) {
            assertTrue(other.getBooleanProperty("cafEnabled"));
            other.terminate();
        }
        assertEquals("CAF_ERROR", outcome(() -> firewall.createCAFHandler(true, "/v1/disp")));
        firewall.configure();
    }

    @Test
    public void queryStringAndPathInfo() throws Exception {
        CAFHandler handler = firewall.createCAFHandler(true, "/v1/disp");
        assertEquals(REJECTED, outcome(() -> handler.updateQueryString("q=%3Cscript%3E")));
        assertEquals("q=<b>&x=1", handler.updateQueryString("q=XSSSTART_3cb_3eXSSEND&x=1"));
        String signed = CAFLibrary.signAndWrap("salesReport", USER);
        assertEquals("/gd/salesReport/output.pdf", handler.updatePathInfo("/gd/" + signed + "/output.pdf"));
        assertEquals(ACCEPTED, pass(handler, envelope(USER), false));
        CAFHandler tampered = firewall.createCAFHandler(true, "/v1/disp");
        assertEquals("/gd/salesRepart", tampered.updatePathInfo("/gd/" + signed.replace("salesReport", "salesRepart")));
        assertEquals(REJECTED, pass(tampered, envelope(USER), false));
    }

    @Test
    public void envelopeFollowsTheRules() throws Exception {
        String[] good = {"c:userlang=en-us", "c:XSRF-TOKEN=t1", "e:X-XSRF-TOKEN=t1", "f:pp_client_caf=1", "f:b_action=xts.run",
            "f:m=qs/run.xts", "f:cafcontextid=" + CAFLibrary.getContextId("qs", USER), "f:rowcount=25", "f:searchtext=sales 2024"};
        assertEquals(ACCEPTED, pass(firewall.createCAFHandler(false, "/v1/disp"), envelope(USER, good), false));
        assertEquals(ACCEPTED, pass(firewall.createCAFHandler(false, "/v1/disp"), query("100"), true));
        assertEquals(REJECTED, pass(firewall.createCAFHandler(false, "/v1/disp"), query("ten"), true));
        String[] bad = {"c:userlang=english", "f:rowcount=1234567", "f:rowcount=ten", "f:searchtext=../../etc", "f:searchtext=<script>alert(1)</script>",
            "f:cafcontextid=" + CAFLibrary.getContextId("rs", USER), "f:cafcontextid=" + CAFLibrary.getContextId("qs", "admin-passport"),
            "e:X-XSRF-TOKEN=t2"};
        for (String variable : bad) {
            String[] request = java.util.Arrays.copyOf(good, good.length + 1);
            request[good.length] = variable;
            assertEquals(variable, REJECTED, pass(firewall.createCAFHandler(false, "/v1/disp"), envelope(USER, request), false));
        }
    }

    @Test
    public void secureStateAndCafCookie() throws Exception {
        CAFHandler handler = firewall.createCAFHandler(false, "/v1/disp");
        assertEquals(ACCEPTED, pass(handler, envelope(USER, "f:rowcount=25"), false));
        String token = handler.getSecureState();
        Cookie[] cookies = handler.getCookiesToSet(null);
        assertEquals("caf", cookies[0].getName());
        assertEquals(-1, cookies[0].getMaxAge());
        Document next = query("ten");
        next.getRootElement().element("header").element("biBusHeader").addElement("CAF").addElement("secureState").setText(token);
        assertEquals(ACCEPTED, pass(firewall.createCAFHandler(false, "/v1/disp"), next, true));
        next.selectSingleNode("//secureState").setText(token.replace('1', '2'));
        assertEquals(REJECTED, pass(firewall.createCAFHandler(false, "/v1/disp"), next, true));
        Document logoff = envelope(USER, "c:caf=" + cookies[0].getValue());
        logoff.getRootElement().element("header").element("biBusHeader").element("CAM").addElement("action").setText("logoff");
        CAFHandler logoffHandler = firewall.createCAFHandler(false, "/v1/disp");
        assertEquals(ACCEPTED, pass(logoffHandler, logoff, false));
        assertEquals(0, logoffHandler.getCookiesToSet(null)[0].getMaxAge());
        CAFHandler logon = firewall.createCAFHandler(false, "/v1/disp");
        assertEquals(ACCEPTED, pass(logon, envelope(null), false));
        CAFCookie issued = new CAFCookie(logon.getCookiesToSet(USER)[0].getValue());
        issued.validateAndExtract(null, CAFFactoryImpl.camFactory.createSigningSession());
        assertEquals(Collections.singletonList(USER), issued.passports());
    }

    @Test
    public void secureErrors() throws Exception {
        String request = "<envelope method=\"POST\" servletPath=\"/v1/disp\" fault=\"The query failed.|table SALES on db01\">"
                + "<header><biBusHeader><CAM><CAMPassport><id>PASSPORT</id></CAMPassport></CAM></biBusHeader></header><body/></envelope>";
        String user = CAFHost.handle(firewall, request.replace("PASSPORT", USER));
        assertTrue(user, user.contains("<errorCode>caf</errorCode><message><messageString>The query failed.</messageString></message>"
                + "<message><messageString>The details of this error are hidden. The error was logged with the secure error id "));
        assertFalse(user, user.contains("db01"));
        String admin = CAFHost.handle(firewall, request.replace("PASSPORT", "admin-passport"));
        assertTrue(admin, admin.contains("<errorCode>serverError</errorCode><message><messageString>The query failed.</messageString>"
                + "</message><message><messageString>table SALES on db01</messageString></message></exception>"));
    }

    @Test
    public void faultWithoutCamBlockIsHidden() throws Exception {
        SOAPEnvelope fault = new SOAPEnvelope(DocumentHelper.parseText("<envelope><header><biBusHeader/></header><body><Fault><detail>"
                + "<exception><errorCode>serverError</errorCode><message><messageString>The query failed.</messageString></message>"
                + "<message><messageString>table SALES on db01</messageString></message></exception></detail></Fault></body></envelope>"));
        MessageContext context = new MessageContext(new SoapFaultException(fault));
        context.setProperty("request.envelope", new BIBusEnvelope(envelope(USER)));
        context.setProperty("locale", Locale.US);
        new CAFSecureErrorHandler().invokeImpl(context);
        assertFalse(fault.getBodyFault().asXML(), fault.getBodyFault().asXML().contains("db01"));
    }

    @Test
    public void libraryCallsAndProtect() throws Exception {
        assertTrue(CAFLibrary.secureError("db01 is down", USER).matches("\\d{4}-.*-#\\d+"));
        assertNull(CAFLibrary.secureError("db01 is down", "admin-passport"));
        assertEquals("XSSSTART_3cb_3eXSSEND", CAFLibrary.tpXSSEncode("<b>"));
        assertEquals("CAFLibraryException", outcome(() -> CAFLibrary.tpXSSEncode(null)));
        assertEquals("\ncaf_tpXSSCheckingUsed = true;\ncaf_tpXSSChars = \"<'>\";\n", CAFLibrary.getJavascriptConfig());
        assertEquals("salesReport", CAFLibrary.unwrapSignature(CAFLibrary.signAndWrap("salesReport", USER)));
        assertEquals("", CAFLibrary.unwrapSignature("CAFS2000000010"));
        assertEquals("CAFLibraryException", outcome(() -> CAFLibrary.signAndWrap("salesReport", null)));
        assertTrue(CAFLibrary.checkURLHostDomain("http://localhost:9300/bi/"));
        assertTrue(CAFLibrary.checkURLHostDomain("https://reports.bi.localhost/x"));
        assertFalse(CAFLibrary.checkURLHostDomain("http://localhost:9301/bi/"));
        assertTrue(CAFLibrary.isSafeURL("/bi/?perspective=home"));
        assertFalse(CAFLibrary.isSafeURL("http://other.localhost/x"));
        assertFalse(CAFLibrary.isSafeURL("/bi/?q=<script>alert(1)</script>"));
        assertEquals(Collections.singleton("canUseQueryStudio"), CAFLibrary.getCachedCapabilities(USER));
        assertEquals("CAFLibraryException", outcome(() -> CAFLibrary.getCachedCapabilities("unknown-passport")));
        assertTrue(CAFLibrary.getContextId("qs", USER).startsWith("CAFW"));
        assertEquals("CAFLibraryException", outcome(() -> CAFLibrary.getContextId("xx", USER)));
        assertEquals("XSSSTART_3cb_3eXSSEND", firewall.protect("context_getdata", "<b>"));
        assertEquals("q=<b>", firewall.protect("decode_xss", "AFDATAq=_3cb_3e"));
        assertEquals("CAF_ERROR", outcome(() -> firewall.protect("context", "<b>")));
    }
}
