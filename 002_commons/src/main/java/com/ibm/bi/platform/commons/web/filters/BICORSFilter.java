/*
 * Adapts a third-party CORS filter so that its settings come from dynamic configuration properties
 * rather than from web.xml init parameters. The class acts as its own FilterConfig: when the
 * wrapped filter reads its parameters, getInitParameter answers with the current property values.
 * Every property registers this class as a callback, so any change calls run, which re-initializes
 * the same wrapped filter. Requests reach the wrapped filter only while CORSFilter.enable is true;
 * otherwise they go straight down the chain.
 */
package com.ibm.bi.platform.commons.web.filters;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicStringProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.ebaysf.web.cors.CORSFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It is a wrapper for {@link org.ebaysf.web.cors.CORSFilter} configured from dynamic
 * configuration properties.
 */
public class BICORSFilter implements Filter, FilterConfig, Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(BICORSFilter.class);
	
	/**
	 * Created once in the constructor and re-initialized in place on each configuration change; it
	 * is never replaced.
	 */
	private CORSFilter theActualFilter;
	private FilterConfig config;
	/**
	 * Must stay in step with the names checked in getInitParameter. The enable flag is not listed,
	 * so the wrapped filter never sees it.
	 */
	private String[] parameterNames = {"cors.allowed.origins",
									   "cors.allowed.headers",
									   "cors.allowed.methods",
									   "cors.exposed.headers",
									   "cors.logging.enabled",
									   "cors.preflight.maxage",
									   "cors.request.decorate",
									   "cors.support.credentials"
									   };
	
	/**
	 * If this DynamicProperty is updated, rebuild the
	 * CORS filter.
	 */
	private final DynamicStringProperty allowedOrigins;
	private final DynamicStringProperty allowedHeaders;
	private final DynamicStringProperty allowedMethods;
	private final DynamicStringProperty exposedHeaders;
	private final DynamicStringProperty corsLoggingEnabled;
	private final DynamicStringProperty preFlightMaxAge;
	private final DynamicStringProperty corsRequestDecorate;
	private final DynamicStringProperty corsSupportCredentials;
	
	/**
	 * Whether or not the filter is enabled
	 */
	private final DynamicBooleanProperty enabled;
	
	public BICORSFilter() {
		theActualFilter = new CORSFilter();
		
		ConfigurationPropertyFactory cpf = getConfigurationPropertyFactory();
		// With the default of false, requests bypass CORS handling until the flag is configured.
		// Its callback also means that toggling the flag re-initializes the wrapped filter.
		enabled = cpf.getBooleanProperty("CORSFilter.enable", false);
		enabled.addCallback(this);
		
		allowedOrigins = cpf.getStringProperty("cors.allowed.origins", "*");
		allowedOrigins.addCallback(this);
		
		allowedHeaders = cpf.getStringProperty("cors.allowed.headers", "Origin,Accept,X-Requested-With,Content-Type,Access-Control-Request-Method,Access-Control-Request-Headers");
		allowedHeaders.addCallback(this);
		
		allowedMethods = cpf.getStringProperty("cors.allowed.methods", "GET,POST,PUT,DELETE,HEAD,OPTIONS");
		allowedMethods.addCallback(this);
		
		exposedHeaders = cpf.getStringProperty("cors.exposed.headers", "");
		exposedHeaders.addCallback(this);
		
		corsLoggingEnabled = cpf.getStringProperty("cors.logging.enabled", "false");
		corsLoggingEnabled.addCallback(this);
		
		preFlightMaxAge = cpf.getStringProperty("cors.preflight.maxage", "1800");
		preFlightMaxAge.addCallback(this);
		
		corsRequestDecorate = cpf.getStringProperty("cors.request.decorate", "true");
		corsRequestDecorate.addCallback(this);
		
		// credentials only when set: the default origins are any origin
		corsSupportCredentials = cpf.getStringProperty("cors.support.credentials", "false");
		corsSupportCredentials.addCallback(this);
	}
	
	@Override
	public void destroy() {
		// If we're enabled, make sure we cleanup the actual filter
		if ( enabled.get())
		{
			theActualFilter.destroy();
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// If this filter is enabled, delegate to that, otherwise continue on the chain
		if (enabled.get())
		{
			theActualFilter.doFilter(request, response, chain);
		}
		else
		{
			chain.doFilter(request, response);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		config = filterConfig;
		// The wrapped filter is given this class rather than filterConfig, so it reads the dynamic
		// values. config is assigned first because getServletContext delegates to it.
		theActualFilter.init(this);
		LOGGER.info("BICORSFilter initialized");
	}
	
	// methods defined in FilterConfig
	@Override
	public String getFilterName() {
		return "BICORSFilter";
	}
	
	@Override
	public String getInitParameter(final String name) {
		// Known names return the cached dynamic properties. Any other name is looked up fresh with
		// a default of "", so an unknown name yields "" rather than null.
		if ("cors.allowed.origins".equals(name)) {
			return allowedOrigins.get();
		}
		if ("cors.allowed.headers".equals(name)) {
			return allowedHeaders.get();
		}
		if ("cors.allowed.methods".equals(name)) {
			return allowedMethods.get();
		}
		if ("cors.exposed.headers".equals(name)) {
			return exposedHeaders.get();
		}
		if ("cors.logging.enabled".equals(name)) {
			return corsLoggingEnabled.get();
		}
		if ("cors.preflight.maxage".equals(name)) {
			return preFlightMaxAge.get();
		}
		if ("cors.request.decorate".equals(name)) {
			return corsRequestDecorate.get();
		}
		if ("cors.support.credentials".equals(name)) {
			return corsSupportCredentials.get();
		}
		return getConfigurationPropertyFactory().getStringProperty(name, "").get();
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(Arrays.asList(parameterNames));
	}

	@Override
	public ServletContext getServletContext() {
		// Depends on init having stored the container's config.
		return config.getServletContext();
	}
	
	/**
	 * Invoked by the callback of any of the nine properties. It re-runs init on the wrapped filter
	 * so that the new values take effect. A ServletException is logged and not rethrown, because
	 * Runnable.run cannot throw it.
	 */
	public void run() {
		// Rebuild the CORS filter
		try {
			theActualFilter.init(this);
		} catch (ServletException e) {
			LOGGER.warn("Failed to update configuration", e);
		}
	}

	/**
	 * The constructor calls this method, so a subclass override runs before that subclass's own
	 * fields are initialized.
	 */
	ConfigurationPropertyFactory getConfigurationPropertyFactory()
	{
		return ConfigurationPropertyFactory.getInstance();
	}
}
