/*
 * Registers the Prometheus client's default HotSpot JVM collectors once, when the web application
 * context starts; context shutdown does nothing.
 */
package com.ibm.bi.webapp.monitoring;

import io.prometheus.client.hotspot.DefaultExports;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * Application Lifecycle Listener implementation class BIWebappMonitoringContextListener
 *
 */
@WebListener
public class BIWebappMonitoringContextListener implements ServletContextListener {

    
    /**
     * Default constructor. 
     */
    public BIWebappMonitoringContextListener() {
        
    }

	/**
     * @see ServletContextListener#contextDestroyed(ServletContextEvent)
     */
    @Override
    public void contextDestroyed(ServletContextEvent event) {
        
    }

	/**
     * @see ServletContextListener#contextInitialized(ServletContextEvent)
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        // Registers the collectors with the default Prometheus registry during contextInitialized,
        // so the JVM metrics exist before any request is served.
        DefaultExports.initialize();
    }
	
}
