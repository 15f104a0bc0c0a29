/* Stand-in for the configuration library's interface (see CCLConfigurationFactory). */
package com.norbevia.cclcfgapi;

import org.dom4j.Element;

public interface ICCLConfiguration {

    void init() throws CCLConfigurationException;

    String resolveEffectivePath(String relativePath);

    String getValue(String name, boolean decrypt) throws CCLConfigurationException;

    Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException;
}
