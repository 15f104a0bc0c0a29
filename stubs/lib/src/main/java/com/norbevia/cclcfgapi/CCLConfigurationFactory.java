/*
 * Stand-in for the installation's configuration library, which is not available here. The
 * installation folder is named by the system property ccl.home (default: the working folder);
 * relative paths resolve against its bin folder, so "../caf" is <ccl.home>/caf. The settings are
 * one XML file, <ccl.home>/configuration/cclconfig.xml: a crn:parameters element holding
 * crn:parameter elements, each with a name attribute and a crn:value child, e.g. gateway,
 * internalDispatcher, serverLocale, and CAF whose value holds the caf_* parameters.
 */
package com.norbevia.cclcfgapi;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class CCLConfigurationFactory implements ICCLConfiguration {

    private static final ICCLConfiguration INSTANCE = new CCLConfigurationFactory();

    private Document settings;

    public static ICCLConfiguration getInstance() {
        return INSTANCE;
    }

    public static ICCLConfiguration createConfiguration() {
        return new CCLConfigurationFactory();
    }

    private static File home() {
        return new File(System.getProperty("ccl.home", "."));
    }

    public synchronized void init() throws CCLConfigurationException {
        File file = new File(new File(home(), "configuration"), "cclconfig.xml");
        try {
            settings = new SAXReader().read(file);
        } catch (DocumentException e) {
            throw new CCLConfigurationException("cannot read " + file, e);
        }
    }

    public String resolveEffectivePath(String relativePath) {
        return new File(new File(home(), "bin"), relativePath).toPath().normalize().toString();
    }

    public String getValue(String name, boolean decrypt) throws CCLConfigurationException {
        Element value = getValueElement(name, decrypt);
        return value == null ? null : value.getTextTrim();
    }

    public synchronized Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException {
        if (settings == null) {
            throw new CCLConfigurationException("configuration not initialized", null);
        }
        for (Element parameter : settings.getRootElement().elements("parameter")) {
            if (name.equals(parameter.attributeValue("name"))) {
                return parameter.element("value");
            }
        }
        return null;
    }
}
