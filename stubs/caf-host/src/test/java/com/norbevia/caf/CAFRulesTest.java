package com.norbevia.caf;

import static com.norbevia.pogo.host.Requests.envelope;
import static com.norbevia.pogo.host.Requests.outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.caf.cache.CAFHmacCache;
import com.norbevia.caf.common.CAFValidationData;
import com.norbevia.caf.config.CAFConfig;
import com.norbevia.caf.rule.CAFRules;
import com.norbevia.pogo.host.CAFHost;
import com.norbevia.pogo.host.Requests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.CAFHandler;
import com.norbevia.pogo.pdk.common.BodyFault;

/** The rules, signature checks and secure errors that the host calls rest on. */
public class CAFRulesTest extends Requests {

    @Test
    public void rulesFileMustMatchItsDigest() throws Exception {
        File caf = folder.newFolder("caf");
        assertEquals("CAFRuleException", outcome(() -> { CAFRules.initialize(caf.getPath()); return null; }));
        Files.copy(new File(System.getProperty("ccl.home"), "caf/cafrules.xml").toPath(), new File(caf, "cafrules.xml").toPath());
        CAFHost.writeRules(caf);
        File rules = new File(caf, "cafrules.bin");
        byte[] bin = Files.readAllBytes(rules.toPath());
        bin[bin.length - 3] ^= 1;
        Files.write(rules.toPath(), bin);
        assertEquals("CAFRuleException", outcome(() -> { CAFRules.initialize(caf.getPath()); return null; }));
        Files.write(rules.toPath(), Arrays.copyOf(bin, 39));
        assertEquals("CAFRuleException", outcome(() -> { CAFRules.initialize(caf.getPath()); return null; }));
    }

    @Test
    public void variableRuleFoundThroughItsName() throws Exception {
        String[][] cases = {{"p_year=last", "CAF_VALIDATION_FAILURE"}, {"o_rowcount=ten", "CAF_VALIDATION_FAILURE"},
            {"comment=any text", "accepted"}};
        for (String[] test : cases) {
            CAFHandler handler = firewall.createCAFHandler(false, "/v1/disp");
            assertEquals(test[0], test[1], outcome(() -> {
                handler.updateSOAPEnvelope(new BIBusEnvelope(envelope("user-passport", "f:" + test[0])), false);
                return "accepted";
            }));
        }
        CAFValidationData data = new CAFValidationData();
        data.name = "p_year";
        data.value = "last";
        assertFalse(CAFValidator.validateVariableApi(data));
    }

    @Test
    public void signatureOfAnEarlierPassportNeedsTheCafCookie() throws Exception {
        SigningSession session = CAFFactoryImpl.camFactory.createSigningSession();
        String signed = CAFProtector.signAndWrap("salesReport", "old-passport", session);
        CAFCookie cookie = new CAFCookie();
        cookie.update("old-passport", session, null);
        String listed = cookie.toString();
        assertTrue(CAFValidator.unwrapAndCheckSignature(signed, null, "user-passport", session, new CAFCookie(listed), false, false));
        assertFalse(CAFValidator.unwrapAndCheckSignature(signed, null, "user-passport", session, null, false, false));
        assertFalse(CAFValidator.unwrapAndCheckSignature(signed, null, "user-passport", session, new CAFCookie(listed), false, true));
        assertFalse(CAFValidator.unwrapAndCheckSignature(signed, null, "user-passport", session, new CAFCookie(listed), true, false));
        CAFCookie other = new CAFCookie();
        other.update("own-passport", session, null);
        String forged = CAFProtector.web64AndWrap(CAFValidator.unwrapWeb64(other.toString()).replace("own-passport", "old-passport"));
        assertFalse(CAFValidator.unwrapAndCheckSignature(signed, null, "user-passport", session, new CAFCookie(forged), false, false));
    }

    @Test
    public void equalSaltsShareTheCachedSignature() throws Exception {
        SigningSession session = CAFFactoryImpl.camFactory.createSigningSession();
        assertSame(CAFHmacCache.getWrappedHMAC("salesReport", null, new byte[] {1, 2}, session),
                CAFHmacCache.getWrappedHMAC("salesReport", null, new byte[] {1, 2}, session));
    }

    @Test
    public void urlHostAndDomainChecks() throws Exception {
        assertTrue(CAFValidator.checkURLHostDomain("/bi/v1/disp"));
        assertFalse(CAFValidator.checkURLHostDomain("//other.localhost/bi"));
        assertTrue(CAFValidator.checkURLHostDomain("//reports.bi.localhost/bi"));
        assertFalse(CAFValidator.checkURLHostDomain("http://localhost/bi"));
        assertFalse(CAFValidator.checkURLHostDomain("http://evilbi.localhost/"));
        assertFalse(CAFValidator.checkURLHostDomain("localhost:9300/bi"));
        CAFConfig.refreshConfig(Files.readString(new File(System.getProperty("ccl.home"), "configuration/cclconfig.xml").toPath()));
        assertTrue(CAFValidator.checkURLHostDomain("http://localhost:9300/bi/"));
        assertTrue(CAFValidator.checkURLHostDomain("https://reports.bi.localhost/x"));
    }

    private static BodyFault fault(String errorCode) {
        Element fault = DocumentHelper.createElement("Fault");
        Element exception = fault.addElement("detail").addElement("exception");
        exception.addElement("errorCode").setText(errorCode);
        exception.addElement("message").addElement("messageString").setText("Not found.");
        exception.addElement("message").addElement("messageString").setText("at /content/folder[@name='Sales']");
        return new BodyFault(fault);
    }

    @Test
    public void secureErrorKeepsListedCodesAndHandledFaults() throws Exception {
        BodyFault listed = fault("cmObjectNotFound");
        CAFProtector.doSecureError(listed, Locale.US, false, false);
        assertTrue(listed.asXML(), listed.asXML().matches("<Fault><detail><exception><errorCode>cmObjectNotFound</errorCode><message>"
                + "<messageString>Not found.</messageString></message><message><messageString>The details .* secure error id .*-#\\d+</messageString>"
                + "</message></exception></detail></Fault>"));
        BodyFault handled = fault("CAF");
        String before = handled.asXML();
        CAFProtector.doSecureError(handled, Locale.US, false, false);
        assertEquals(before, handled.asXML());
    }
}
