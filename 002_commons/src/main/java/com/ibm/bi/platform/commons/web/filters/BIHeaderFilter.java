package com.ibm.bi.platform.commons.web.filters;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.netflix.config.DynamicStringProperty;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BIHeaderFilter is used to set header values on outbound responses
 * This filter can be configured using {@link com.ibm.bi.config.ConfigurationProperty} 
 * <code>BIHeaderFilter.responseHeaders</code>
 *<p>
 *The configuration should contain a JSON array of objects containing a name and value field representing the
 *Additional Headers you wish to add to the response
 *</p>
 *<p>
 * Example <code> [{"name" : "Access-Control-Allow-Origin","value" :"*"}]</code>
 * </p>
 */
public class BIHeaderFilter implements Filter 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BIHeaderFilter.class);
	private DynamicStringProperty headers = null;
	
	/** Cached set of headers to add to the output, rebuilt when the configuration changes */
	protected JsonArray headersToSet= new JsonArray();
		
	public void destroy()
	{

	}

	/**
	 * Initializes the filter
	 * @param config filter configuration
	 */
	public void init(FilterConfig config) throws ServletException {
		headers = ConfigurationPropertyFactory.getInstance().getStringProperty("BIHeaderFilter.responseHeaders","[]");
		headers.addCallback(new Runnable() {
			@Override
			public void run() {
				updateHeadersToSet();
			}
		});
		// Parsed once now; the callback above parses it again on each change.
		updateHeadersToSet();
	}
	
	String getCurrentConfigurationValue()
	{
		return this.headers.get();
	}
	
	void updateHeadersToSet()
	{
		JsonArray newHeadersToSet = new JsonArray();
		try
		{
			// A null or blank setting is parsed as "[]".
			newHeadersToSet = (JsonArray)new JsonParser().parse(new StringReader(StringUtils.defaultIfBlank(getCurrentConfigurationValue(), "[]")));
			LOGGER.debug("Initialized BIHeaderFilter with {}", newHeadersToSet.toString());
		}
		catch(IOException e)
		{
			// After a parse error the empty array is installed, so no headers are set until the
			// setting is corrected.
			LOGGER.error("Invalid headers configuration (should be [{\"name\":\"header name\",\"value\":\"header value\"}...])");
		}
		// Assigned only after parsing is finished.
		headersToSet = newHeadersToSet;
	}

	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		/* Set response headers if we have any headers to set */
		if (!headersToSet.isEmpty())
		{
			// Wrapping only when headers are configured; the wrapper sets them in its constructor,
			// before the chain writes anything.
			response = new BIHeaderResponseWrapper((HttpServletRequest) request, (HttpServletResponse) response);
		}
		chain.doFilter(request, response);
	}
	
	/** HttpServletResponse Wrapper that ensures that the headers specified by the configuration are set */
	public class BIHeaderResponseWrapper extends HttpServletResponseWrapper
	{
		private final HttpServletRequest request;
		
		
		public BIHeaderResponseWrapper(HttpServletRequest request, HttpServletResponse response)
		{
			super(response);
			this.request = request;
			setResponseHeaders();
		}
		
		/**
		 * Configure the response headers.
		 */
		void setResponseHeaders() {
			/* Set header */
			for (int i=0; i < headersToSet.size();i++)
			{
				JsonObject header = headersToSet.getObject(i);
				setResponseHeader(header);
			}
		}
		
		private void setResponseHeader(JsonObject header)
		{
			// Entries lacking either "name" or "value" are skipped.
			if (!header.containsKey("name") || !header.containsKey("value"))
			{
				return;
			}
			String name = header.getString("name");
			switch (name)
			{
				case "Access-Control-Allow-Origin":
					String value = header.getString("value");
					String origin = request.getHeader("Origin");
					if (StringUtils.equals(value, "*"))
					{
						setHeader(name, value);
						break;
					}
					else
					{
						List<String> origins = Arrays.asList(value.split(","));
						for (String orig : origins)
						{
							if (orig.trim().equals(origin))
							{
								setHeader(name, orig.trim());
								break;
							}
						}
					}
					// an origin not listed gets no Access-Control-Allow-Origin header
					break;
				
				default:
					setHeader(name, header.getString("value"));
					break;
			}
			// Logs the configured value, which for Access-Control-Allow-Origin can differ from the
			// value actually set.
			LOGGER.debug("Added header: {}={}", header.getString("name"), header.getString("value"));
		}
	}
}
