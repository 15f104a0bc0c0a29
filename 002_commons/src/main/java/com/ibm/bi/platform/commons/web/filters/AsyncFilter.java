package com.ibm.bi.platform.commons.web.filters;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AsyncFilter is a {@link Filter} that will enable async processing for a request
 * Resources in the context path which the filter is mapped need to be wrapped in a 
 * standard {@link AsyncContext} to enable asynchronous handling for servlets processing 
 * in that context.
 */
public class AsyncFilter implements Filter
{
	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncFilter.class);

	public void destroy()
	{
	}

	/**
	 * Wraps the services logic in a {@link AsyncContext}
	 * @param request input request
	 * @param response output response
	 * @param chain filter chain
	 * 
	 * @throws IOException if an IO error occurs during request processing
	 * @throws ServletException if an issue occurs during the request processing
	 */
	public void doFilter(ServletRequest request, ServletResponse response, final FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest servletRequest = (HttpServletRequest) request;
		HttpServletResponse servletResponse = (HttpServletResponse) response;
		
		final AsyncContext asyncCtx = getAsyncContext(servletRequest, servletResponse);
				
		// start() runs the chain on a thread supplied by the container, so doFilter returns at
		// once and the response stays open until complete() is called.
		asyncCtx.start(new Runnable()
		{
			public void run()
			{
				// These are the request and response given to startAsync here, or those of an
				// async context started earlier in the chain.
				HttpServletRequest req = (HttpServletRequest)asyncCtx.getRequest();
				HttpServletResponse resp = (HttpServletResponse)asyncCtx.getResponse();
				try
				{
					LOGGER.trace("API Call: {} {}", req.getMethod(), req.getRequestURI());
					chain.doFilter(req,  resp);
				} 
				catch (IOException | ServletException | RuntimeException e)
				{
					LOGGER.error(e.getLocalizedMessage(), e);
					if (!resp.isCommitted())
					{
						resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
				asyncCtx.complete();
			}
		});

	}
	
	private AsyncContext getAsyncContext(HttpServletRequest req, HttpServletResponse resp)
	{
		// Reuses a context already started higher in the chain, keeping its timeout unchanged.
		if (req.isAsyncStarted())
		{
			return req.getAsyncContext();
		}
		AsyncContext ctx =  req.startAsync(req, resp);
		// A timeout of 0 means the container never times the request out, so only complete() ends
		// it.
		ctx.setTimeout(0);
		return ctx;
	}
	/**
	 * Initializes the filter
	 * @param fConfig filter configuration
	 */
	public void init(FilterConfig fConfig) throws ServletException
	{
		LOGGER.info("AsyncFilter initialized");
		
	}

}
