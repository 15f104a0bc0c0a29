package com.norbevia.pogo.host;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.norbevia.caf.CAFFirewall;
import com.norbevia.pogo.pdk.CAFRuntimeException;

/**
 * Test setup shared by the test classes: the firewall configured on the installation folder that
 * the build names (-Dccl.home) for the tests of a class and terminated after them, and request
 * envelopes as the host builds them.
 */
public abstract class Requests {

    protected static CAFFirewall firewall;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public interface Call {
        Object run() throws Exception;
    }

    @BeforeClass
    public static void configure() throws Exception {
        CAFHost.writeRules(new File(System.getProperty("ccl.home"), "caf"));
        firewall = new CAFFirewall();
        firewall.configure();
    }

    @AfterClass
    public static void terminate() {
        firewall.terminate();
    }

    /** What a call gives, or the message id or class of what it throws. */
    public static String outcome(Call call) {
        try {
            return String.valueOf(call.run());
        } catch (CAFRuntimeException e) {
            return e.getMessageID();
        } catch (Exception e) {
            return e.getClass().getSimpleName();
        }
    }

    /**
     * A request envelope with the passport (or none) and the given variables, each "f:", "c:" or
     * "e:" (form field, cookie, environment value) then name=value; a later one replaces an earlier
     * one of the same name.
     */
    public static Document envelope(String passport, String... variables) {
        Map<String, String> vars = new LinkedHashMap<>();
        for (String variable : variables) {
            int eq = variable.indexOf('=');
            vars.put(variable.substring(0, eq), variable.substring(eq + 1));
        }
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("envelope");
        Element header = root.addElement("header").addElement("biBusHeader");
        Element cam = header.addElement("CAM");
        if (passport != null) {
            cam.addElement("CAMPassport").addElement("id").setText(passport);
        }
        Element session = header.addElement("hdrSession");
        for (Map.Entry<String, String> var : vars.entrySet()) {
            String kind = var.getKey().startsWith("f:") ? "formFieldVars" : var.getKey().startsWith("c:") ? "cookieVars" : "environmentVars";
            Element list = session.element(kind) == null ? session.addElement(kind) : session.element(kind);
            Element item = list.addElement("item");
            item.addElement("name").setText(var.getKey().substring(2));
            item.addElement("value").setText(var.getValue());
        }
        root.addElement("body");
        return document;
    }
}
