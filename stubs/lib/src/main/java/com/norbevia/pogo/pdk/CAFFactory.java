/* Stand-in for the dispatcher request framework's firewall plug-in interface, implemented by CAFFactoryImpl. */
package com.norbevia.pogo.pdk;

public interface CAFFactory {

    void configure() throws CAFConfigurationException;

    CAFHandler createCAFHandler(boolean getMethod, String servletPath);

    boolean getBooleanProperty(String property) throws CAFConfigurationException;

    String getStringProperty(String property) throws CAFConfigurationException;

    String protect(String actionValues, String data);

    void terminate();
}
