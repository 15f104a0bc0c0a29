package com.ibm.bi.webapp;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for the error template page.
 *
 */
public class ErrorTemplatePage extends BaseTemplatePage {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorTemplatePage.class);

    /**
     * Relative path to the html template file that this template page
     * represents.
     */
    static final String ERROR_TEMPLATE = "templates/error.html";
    static final String ERROR_TITLE = "errorTitle";

    /**
     * Creates the error page for the error template.
     * @param templateEngineFactory
     * @param restClientFactory
     * @param executorService
     */
    public ErrorTemplatePage(TemplateEngineFactory templateEngineFactory, 
    		RESTClientFactory restClientFactory, 
    		ExecutorService executorService ) {
        super(ERROR_TEMPLATE, templateEngineFactory, executorService, restClientFactory );
    }

    @Override
    public void initialize( ) throws IOException {
    }

    @Override
    protected JsonObject buildInput( final HttpServletRequest request, final JsonObject baseInput,
    		JsonObject additionalInput ) {
    	
    	try {
    		// Submitted and then awaited straight away, so this runs in parallel with nothing
    		// else.
    		Future<Object> fGlobal = buildAsync( getGlobalInputBuilder(), request );
    		// If the builder fails, the error is logged and the page renders without the global
    		// entry rather than failing.
    		baseInput.put( BaseTemplatePage.GLOBAL, fGlobal.get() );
    	} catch(Exception e) {
    		LOGGER.error( "Error getting global data to add to base input", e );
        }

        // Escaped for JavaScript because the template places the title inside a script tag.
        baseInput.put( ERROR_TITLE,
                StringEscapeUtils.escapeJavaScript(
                        new Message( BiServiceError.SYSTEM_ERROR_TITLE ).getMessage() ) );
        
        // put a fully baked String for the script tag that will contain var biservice_errorMessage
        baseInput.put( IndexPage.ERROR_MESSAGE,
        		StringEscapeUtils.escapeJavaScript(
                        (String) additionalInput.get( IndexPage.ERROR_MESSAGE )) );

        return baseInput;
    }

}
