/*
 * Stand-in for the platform's configuration service, which is not available here: a thin
 * layer on Archaius' DynamicPropertyFactory, whose settings are the system properties and the
 * config.properties files on the class path.
 */
package com.ibm.bi.config;

import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicFloatProperty;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;

public class ConfigurationPropertyFactory {

    private static final ConfigurationPropertyFactory INSTANCE = new ConfigurationPropertyFactory();

    public static ConfigurationPropertyFactory getInstance() {
        return INSTANCE;
    }

    public DynamicStringProperty getStringProperty(String name) {
        return getStringProperty(name, null);
    }

    public DynamicStringProperty getStringProperty(String name, String defaultValue) {
        return DynamicPropertyFactory.getInstance().getStringProperty(name, defaultValue);
    }

    public DynamicBooleanProperty getBooleanProperty(String name, boolean defaultValue) {
        return DynamicPropertyFactory.getInstance().getBooleanProperty(name, defaultValue);
    }

    public DynamicIntProperty getIntProperty(String name, int defaultValue) {
        return DynamicPropertyFactory.getInstance().getIntProperty(name, defaultValue);
    }

    public DynamicFloatProperty getFloatProperty(String name, float defaultValue) {
        return DynamicPropertyFactory.getInstance().getFloatProperty(name, defaultValue);
    }
}
