package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input Builder for the theme css in the Server.
 *
 */
public class ThemeCssInputBuilder implements Builder {

	private static final Logger LOGGER = LoggerFactory.getLogger(ThemeCssInputBuilder.class);
	private static final String PATH = "/bi/v1/plugins/themes/current/css/palette.css";

	
	private boolean factoryMode;


	public ThemeCssInputBuilder(){
		factoryMode = false;
	}
	
	/**
	 * The input builder for theme css retrieval from the Rest API server.
	 * @param factoryMode set to true for retrieving the css in Factory Mode, false for
	 *                    a general retrieval
	 */
	public ThemeCssInputBuilder(boolean factoryMode){
		this.factoryMode = factoryMode;
	}

	@Override
	/**
	 * @param restClient RESTClient used in retrieving the response from the REST API server.
	 * @param request Unused HttpServletRequest.
	 */
	public String build(RESTClient restClient, HttpServletRequest request) throws TemplateException {
		try {
			// the factoryMode parameter is only sent when it is true
			int status = restClient.getResource(factoryMode ? PATH + "?factoryMode=true" : PATH);
			// Any status other than 200 yields null rather than an exception, so callers must
			// handle a null CSS string.
			if(status != HttpServletResponse.SC_OK){
				return null;
			} else {
				// The body is decoded as UTF-8.
				return IOUtils.toString(restClient.getResponseStream(), StandardCharsets.UTF_8);
			}

		} catch (IOException ioe) {
			throw new TemplateException("failure retrieving theme css", ioe);
		} catch (RuntimeException rte){
			LOGGER.error("Failure to retrieve the theme css", rte );
			return null;
		}
	}
}
