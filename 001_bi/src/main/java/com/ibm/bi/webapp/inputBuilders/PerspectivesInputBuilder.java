package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the JSON structure that represents
 * the DI rest perspectives resource and returns it
 */
public class PerspectivesInputBuilder implements Builder 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PerspectivesInputBuilder.class);

	static final String CONTENT = "content";
	static final String PERSPECTIVE = "perspective";
	static final String CONTEXT = "context";
	static final String MODEL = "model";
	static final String NAME = "name";
	static final String PERSPECTIVE_PATH="/bi/v1/perspectives/";
	static final String USER_AGENT_KEY = "User-Agent";

	/**
	 * Fixed at construction. Null means the name is taken from the "perspective" request
	 * parameter.
	 */
	private String perspectiveName;

	/**
	 * Default constructor; the perspective name is taken from the
	 * "perspective" request parameter
	 */
	public PerspectivesInputBuilder()
	{
		perspectiveName = null;
	}

	public PerspectivesInputBuilder( String perspective)
	{
		perspectiveName = perspective;
	}

	/**
	 * Builds the JSON structure that represents
	 * the DI rest perspectives resource and returns it
	 * 
	 * @param restClient the pre-configured and authenticated rest client to use when sending the rest
	 * request to the service
	 * @param request
	 * 
	 * @return the JsonArray holding the requested perspective, or empty if none was resolved
	 * @throws TemplateException thrown when an exception occurs during the call to the service
	 */
	public JsonArray build(RESTClient restClient, HttpServletRequest request) throws TemplateException 
	{
		JsonObject context = new JsonObject();
		JsonObject content = new JsonObject();
		context.put(CONTENT, content);
		JsonArray perspectives = new JsonArray();
				
		// Every request parameter not used as the name is copied into content. Content becomes
		// both the query string of the service call and the context returned with the model.
		String perspectiveName = this.parseRequest(request, content);

		try {
			// A null resource means no usable name was found, and an empty array is returned.
			String perspectiveResource = this.resolvePerspectiveUrl(perspectiveName, content, request);
			if(perspectiveResource!=null){
				//forward the user agent of the incoming request to the service
				restClient.setRequestHeader(USER_AGENT_KEY, request.getHeader(USER_AGENT_KEY));
				JsonObject perspectiveSpec  = restClient.getResource(perspectiveResource, "application/json");
				JsonObject perspective = new JsonObject();
				perspective.put(NAME, perspectiveName);
				perspective.put(MODEL, perspectiveSpec);
				perspective.put(CONTEXT, context);
				perspectives.add(perspective);
			}
		} catch (IOException ioe)
		{
			throw new TemplateException("failure when building the perspective data", ioe);
		} catch (RuntimeException rte)
		{
			//if the perspective is not found, we do not want to
			//fail the page and drop the user into the ugliness
			//of raw HTML; we want the overall page in general (header / perspective list / etc.)
			//to remain user friendly just like the front page.
			LOGGER.error("Failure to retrieve the specified perspective", rte ); 
		}
		
		return perspectives;
	}	

	/**
	 * UnsupportedEncodingException is thrown for a charset the platform does not know; being an
	 * IOException, it surfaces from build as a TemplateException.
	 */
	private String resolvePerspectiveUrl(String perspectiveName, JsonObject content, HttpServletRequest request) throws UnsupportedEncodingException
	{
		String url = null;

		// "", "." and ".." are rejected so that the path cannot resolve to the perspectives collection
		// or its parent.
		if(perspectiveName !=null && !perspectiveName.isEmpty() && !".".equals(perspectiveName) && !"..".equals(perspectiveName))
		{
			//requests without a declared charset are encoded as UTF-8
			String encoding = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
			// URLEncoder form-encodes spaces as "+", which in a path segment is a literal plus.
			// Replacing it with %20 keeps the space: "my view" becomes
			// "/bi/v1/perspectives/my%20view".
			url = PERSPECTIVE_PATH + URLEncoder.encode(perspectiveName, encoding).replace("+", "%20");
			if (!content.isEmpty())
			{
				url += "?";
				for (Map.Entry<String, Object> entry : content.entrySet())
				{
					// Each pair ends with "&" and the last one is stripped below; {a=1, b=x y}
					// gives "?a=1&b=x+y" in the map's iteration order. Query values keep "+" for
					// spaces.
					url += URLEncoder.encode(entry.getKey(), encoding) + "=" + URLEncoder.encode(entry.getValue().toString(), encoding) +"&";
				}
				// Strip the last "&"
				url = url.substring(0, url.length() - 1);
			}
		}

		return url;
	}

	private String parseRequest( HttpServletRequest request, JsonObject content )
	{
		String perspectiveName = this.perspectiveName;

		Map<String, String[]> params = request.getParameterMap();
		for (String key : params.keySet())
		{
			// Only the first value of each parameter is used. When a name was given to the
			// constructor, a "perspective" parameter is not consumed and goes into content like
			// any other.
			if (perspectiveName == null && PERSPECTIVE.equals(key) ) {
				perspectiveName = params.get(key)[0];
			} else {
				content.put(key, params.get(key)[0]);
			}
		}

		return perspectiveName;
	}
}
