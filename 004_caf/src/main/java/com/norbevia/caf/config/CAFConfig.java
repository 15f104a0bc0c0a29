package com.norbevia.caf.config;

import com.norbevia.caf.CAFPatternCache;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.common.ValidDomainManager;
import com.norbevia.caf.logging.CAFLog;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * Provides configuration settings for CAF as well as provided methods for parsing configuration settings.
 */
public class CAFConfig {
	
	/** name of the manual CAF config file */
	private static final String m_MANUAL_CONFIG_FILE = "cafconfig.xml";
	
	/*
	For ease of use, this assumes boolean variables will be false unless the user explicitly sets them to true
	*/
	/** String representation of boolean true value */
    final static String CAF_TRUE = "true";
    /** String representation of boolean false value */
    final static String CAF_FALSE = "false";

    /** caf proxy global on/off switch */
	private static final String CAF_VALIDATION_ENABLED = "caf_enabled";
	/** caf check valid domains if true, the allowed hostDomainList is checked, refuse connection if offending domain speicified */
	private static final String CAF_CHECK_VALID_DOMAINS = "caf_checkValidDomains";
	/** caf secure error reporting, if true, only generic error messages are given, defaults true */
	private static final String CAF_SECURE_ERROR = "caf_secureError";
	/** caf_signedReportUrls, if true, requires incoming report urls to be signed */
	private static final String CAF_SIGNED_REPORT_URLS = "caf_signedReportUrls";
	/** caf_tpParametersBlocked, if true, blocks incoming 3rd party parameters like tpSessionHeader, defaults false */
	private static final String CAF_TP_PARAMETERS_BLOCKED = "caf_tpParametersBlocked";
	/** caf_tpXSSChars a list of chars checked for XSS */
	private static final String CAF_TP_XSS_CHARS = "caf_tpXSSChars";
	/** caf_tpXSSCheckingUsed, if true checks incoming data for possible XSS attack, defaults false */
	private static final String CAF_TP_XSS_CHECKING_USED = "caf_tpXSSCheckingUsed";
	/** caf_tpSessionHeader, the third party session header name, defaults to null */
	private static final String CAF_TP_SESSION_HEADER = "caf_tpSessionHeader";
	/** caf_globalRejectionPattern REGEX pattern, an empty value means no pattern. */
	public static final String CAF_GLOBAL_REJECTION_PATTERN = "caf_globalRejectionPattern";
	/** caf_extendedContextId an on off switch for the extended context id functionality. */
	private static final String CAF_EXTENDED_CONTEXT_ID = "caf_extendedContextId";
	/** caf_userContextId the old name for the above */
	private static final String CAF_USER_CONTEXT_ID = "caf_userContextId";
	/** caf_spoofFixEnabled, an integer switch for the spoof fix */
	private static final String CAF_SPOOF_FIX_ENABLED = "caf_spoofFixEnabled";

	/** top manual element, used later on */
	private static Element m_topManual = null;
	/** list of valid ports with host names */
	public static HashSet m_validHostPorts = new HashSet();
	/** list of valid domains */
	public static ValidDomainManager validDomainsManager = new ValidDomainManager();
	/** log filter paters */
	public static Vector m_logFilterPatterns = new Vector();
	/** whether CAF validation is enabled */
	public static boolean m_validationEnabled = false;
	/** list of xss chars, like <'> */
	public static String m_tpXSSChars = new String("<'>");
	/** whether XSS checking is used */
	public static boolean m_tpXSSCheckingUsed = false;
	/** whether to block parameters (tpSessionHeader, etc.) */
	public static boolean m_tpParametersBlocked = false;
	/** wheter to check valid domains */
	public static boolean m_checkValidDomains = false;
	/** tpSessionHeader name, null if none */
	public static String m_tpSessionHeader = null;
	/** whether extended context id is enabled or not */
	public static boolean m_extendedContextId = true;
	/** whether to generate only generic error messages, defaults true */
	public static boolean m_secureError = true;
	/** whether to reject unsigned report urls */
	public static boolean m_signedReportUrls = false;
	/** global rejection pattern, null if none */
	public static String m_globalRejectionPattern=null;
	/** spoof fix setting, zero unless configured */
	public static int m_spoofFixEnabled = 0;

	/**
	 * helper method to configure valid URL domain host.
	 * @param cclConfig is a crconfig.properties.
	 * @throws CAFException 
	 */
	private static void configureURLDomainHost(ICCLConfiguration cclConfig) throws CAFException {
		/*
		 * We want the following values  automatically added to m_validHostPorts
		 * <gateway>http://host:port/...</gateway>
		 * <internalDispatcher>http://localhost:port/p2pd/servlet/dispatch</internalDispatcher>
		 */

		// add gateway
		String hostPort = CAFConfig.fetchCCLGatewayValue(cclConfig);
		// An empty gateway value comes back from extractHostPort as "", which addValidHostDomain
		// skips.
		CAFConfig.addValidHostDomain(hostPort);
		
		// add the internal dispatcher
		hostPort = CAFConfig.fetchCCLInternalDispatcher(cclConfig);
		CAFConfig.addValidHostDomain(hostPort);
	}
	
	/**
	 * Retrieves the full hostname:port number of the gateway property in the config.
	 * @param cclConfig is a crconfig.properties.
	 * @return full host name and port number
	 */
	public static String fetchCCLGatewayValue(ICCLConfiguration cclConfig) throws CAFException{
		return fetchCCLConfigEntry(cclConfig, "gateway");
	}

	/**
	 * Retrieves the full hostname:port number of the internal dispatcher property in the config.
	 * @param cclConfig is a crconfig.properties.
	 * @return full host name and port number
	 * @throws CAFException
	 */
	public static String fetchCCLInternalDispatcher(ICCLConfiguration cclConfig) throws CAFException{
		return fetchCCLConfigEntry(cclConfig, "internalDispatcher");
	}

	/**
	 * Retrieves the full hostname:port number of the specified entry in the CCL config.
	 * @param cclConfig is a crconfig.properties.
	 * @param entryName is the xml tag name with the host:port value.
	 * @return full host name and port number
	 * @throws CAFException
	 */
	public static String fetchCCLConfigEntry(ICCLConfiguration cclConfig, String entryName) throws CAFException {
		String configValue = null;
		try {
			configValue = cclConfig.getValue(entryName, false);
		} catch (Exception e) {
			// Any read failure is reported as GATEWAY_READ_FAILED, including a failure on the
			// internalDispatcher entry.
			throw new CAFConfigException(e, CAFConfigException.GATEWAY_READ_FAILED);
		}
		return CAFConfig.extractHostPort(configValue);
	}

	/**
	 * helper method to extract host:port from a url
	 * @param originalURL URL with host:port
	 * @return host name with port number
	 * @throws CAFException
	 */
	private static String extractHostPort(String originalURL) throws CAFException {
		// An empty value is returned unchanged.
		if (originalURL.length() > 0) {
			URL url = null;
			StringBuffer hostPort = null;

			try {
				originalURL = originalURL.toLowerCase();
				// parse https urls as http, only host and port are needed
				if( originalURL.startsWith("https") ) {
					originalURL = "http" + originalURL.substring("https".length());
				}
				url = new URL(originalURL.toLowerCase());	
			} catch (Exception e) {
				throw new CAFConfigException(e, CAFConfigException.MALFORMED_URL);
			}

			String host = url.getHost();
			hostPort = new StringBuffer(host);
			if (url.getPort() > 0) {
				hostPort.append(':');
				hostPort.append(url.getPort());
			}
			originalURL = hostPort.toString();
		}
		return originalURL;		
	}
	
	/**
	 * Enables the default validation checks.
	 */
	private static void enableDefaultValidation ( ) {
    	// These are appended on each call, and the flags can still be turned off by cafconfig.xml,
    	// which is read afterwards.
    	m_checkValidDomains = true;
    	m_signedReportUrls = true;
        m_logFilterPatterns.add("Trusted_Connection");
        m_logFilterPatterns.add("m_connection_userid");
        
    }

	/**
	 * Initializes the caf configuration by reading crconfig.properties
	 * and cafconfig.xml.  Calls both cclConfigure and fileConfigure.
	 * @param cclConfig is a crconfig.properties.
	 * @param configDirPath is the configuration folder, like <install_dir>\configuration
	 * @throws CAFException
	 */
	public static void initialize(ICCLConfiguration cclConfig, String configDirPath) throws CAFException {
		try {
			// cclConfigure sets m_validationEnabled. The defaults are applied after it, so a false
			// caf_checkValidDomains from the CCL config is overwritten; only cafconfig.xml can
			// turn it off again.
			cclConfigure(cclConfig);
			
			// when CAF is enabled, turn on the default checks before the manual config is read
			if( m_validationEnabled ) { 
			    enableDefaultValidation();
			}
			    
			fileConfigure(configDirPath);
		} catch (Exception e) {
			throw new CAFConfigException(e, CAFConfigException.INITIALIZE_FAILED);
		}
		// The checks and gateway/dispatcher registration run only after both sources are read, and
		// their failures are reported as LATE_INITIALIZE_FAILED.
		try {
			checkConfig();
			configureURLDomainHost(cclConfig);			
		} catch (Exception e) {
			throw new CAFConfigException(e, CAFConfigException.LATE_INITIALIZE_FAILED);
		}
	}
	
	/**
	 * LateInitializes the caf configuration by reading crconfig.properties once more.
	 * @param cclConfig is a crconfig.properties.
	 * @throws CAFException
	 */
	public static void lateInitialize(ICCLConfiguration cclConfig) throws CAFException {
		// This repeats the checks and re-adds gateway and dispatcher; the sets ignore entries
		// already present.
		try {
			checkConfig();
			configureURLDomainHost(cclConfig);			
		} catch (Exception e) {
			throw new CAFConfigException(e, CAFConfigException.LATE_INITIALIZE_FAILED);
		}

	}

	/**
	 * Returns the top manual element.
	 * @return the top manual element.
	 */
	public static Element getTopManual() {
		return m_topManual;
	}

	/**
	 * Sets up the object from the CCL config.
	 * Sets top level element first then sets all the configuration parameters
	 * 
	 * @param cclConfig is a crconfig.properties.
	 */
	private static void cclConfigure(ICCLConfiguration cclConfig) throws CAFConfigException {
		try {
			String sSection = "CAF";
	        Element topCCL = cclConfig.getValueElement(sSection, false);
	        
	        // A missing CAF section is fatal; the catch below wraps it as CCL_CONFIGURE_FAILED.
	        if( topCCL == null ) {
	        	throw new CAFConfigException(CAFConfigException.NO_TOP_CCL_ELEMENT);
	        }
	        			
	        final String CRN_PARAMETER_TAG = "parameter";
	        Namespace nsCRN = new Namespace("crn", "http://developer.norbevia.com/schemas/crconfig/1/");
	        QName qnParameter = new QName(CRN_PARAMETER_TAG, nsCRN);
	        
	        List parameterElementList = topCCL.elements(qnParameter);
	        
	        Element parameterNode = null;
			for (int loop = 0, length=parameterElementList.size(); loop < length; loop++) {
				parameterNode = (Element)parameterElementList.get(loop);
		        // A parameter without a name attribute or a value child fails the whole CCL
		        // configure.
		        Attribute nameAttr = (Attribute)parameterNode.selectSingleNode("@name");
		        // caf_validDomainList holds one item element per host or domain, they must be
		        // added one at a time.
		        if ( nameAttr.getValue().equals("caf_validDomainList")) {
			        List itemNodes = parameterNode.selectNodes("./crn:value/crn:item");
			        Iterator item_it = itemNodes.iterator();
			        while (item_it.hasNext()) {
				        Element item = (Element)item_it.next();
			            addValidHostDomain(item.getText());
			        }
		        }
		        else {
			        Element valueNode = (Element)parameterNode.selectSingleNode("./crn:value");
			        setValue(nameAttr.getValue(), valueNode.getText());
		        }
			}
			
		} catch (Exception e) {
			throw new CAFConfigException(e, CAFConfigException.CCL_CONFIGURE_FAILED);
		}
	}

	/**
	 * Reads from cafconfig.xml.
	 * @param cafDirPath is location of caf config file.
	 */
	private static void fileConfigure(String cafDirPath) throws CAFException {
		File file = new File(cafDirPath, m_MANUAL_CONFIG_FILE);
		
		// the file is optional, it is only read when readable
		if (file.canRead()) {
			FileInputStream is = null;
			try {
			  is = new FileInputStream(file);
			} catch (Exception e) {
				// throw CAFConfigException if cannot read cafconfig.xml
				throw new CAFConfigException(e, CAFConfigException.FILE_INPUT_STREAM_CREATION_FAILED);
			} 
			manualConfigure(is);
		}
	}

	/**
	 * Sets up the CAF configuration parameters by reading the config stream.
	 * @param is input stream from reading cafconfig.xml
	 */
	private static void manualConfigure(InputStream is) throws CAFException {
		try {
			Document doc = null;
			SAXReader reader = new SAXReader();
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			doc = reader.read(is);
			String sSection = "CAF";
			// This stays null when the file has no CAF parameter.
			m_topManual = (Element)doc.selectSingleNode("/crn:parameters/crn:parameter[@name=\"" + sSection + "\"]");
			
			// Only parameters nested inside the CAF parameter's value are read.
			List parameterNodes = doc.selectNodes("/crn:parameters/crn:parameter[@name=\"" + sSection + "\"]/crn:value/crn:parameter");
	        Iterator it = parameterNodes.iterator();
	        while (it.hasNext()) {
				Element parameterNode = (Element)it.next();
				Attribute nameAttr = (Attribute)parameterNode.selectSingleNode("@name");
				// caf_validDomainList holds one item element per host or domain, as in cclConfigure.
				if (nameAttr.getValue().equals("caf_validDomainList")) {
					Iterator item_it = parameterNode.selectNodes("./crn:value/crn:item").iterator();
					while (item_it.hasNext()) {
						addValidHostDomain(((Element)item_it.next()).getText());
					}
				}
				else {
					Element valueNode = (Element)parameterNode.selectSingleNode("./crn:value");
					setValue(nameAttr.getValue(), valueNode.getText());
				}
	        }
			
		} catch (Exception e) {
			throw new CAFConfigException(e, CAFConfigException.MANUAL_CONFIGURE_FAILED);
		}
	}
	
	/**
	 * Clears the valid domains and host ports, then reconfigures from the given cafconfig.xml content.
	 * @param config the cafconfig.xml content
	 */
	public static void refreshConfig(String config) throws CAFException { 
		try {
			// Only the given content is re-read. Gateway and dispatcher entries are not re-added
			// here, and flags it does not mention keep their previous values.
			validDomainsManager.clear();
			m_validHostPorts.clear();

			ByteArrayInputStream bais = new ByteArrayInputStream(config.getBytes("UTF-8"));
			manualConfigure(bais);
			checkConfig();
		}
		catch (Exception e) {
			throw new CAFConfigException(e, CAFConfigException.REFRESH_CONFIG_FAILED);
		}
	}
	
	/**
	 * Adds the hostDomainValue to the lists of valid hosts, the hostDomainValue MUST not start with "http://" or "https://".
	 * Values starting with "." or "*." are added to the domain manager. Other values are added as host:port,
	 * and if the host is localhost or names the local machine, the matching local host name or localhost
	 * entry is added as well.
	 * @param hostDomainValue a string containing a host:domain combo
	 */
	private static void addValidHostDomain (String hostDomainValue) throws CAFException {

		try {
			// Values are trimmed and lowercased, e.g. " Host:9300" becomes "host:9300". Empty
			// values are skipped, and values addDomain rejects are stored as host:port.
			hostDomainValue = hostDomainValue.trim().toLowerCase();
			// bring to lower case to simplify comparison
			if ( hostDomainValue.length() > 0 && ! validDomainsManager.addDomain(hostDomainValue) ) {
				String localHostName = null;
				String FQHostName = null;				
				// Add hostDomainValue, which is host:port
				m_validHostPorts.add(hostDomainValue);

		        // note the conversion below does not look for a default port of 80, which is okay because
				// the host should always specify a port
		        try{
		        	// warning, performance is slow to get hostname
		        	InetAddress localMachine = InetAddress.getLocalHost();
		        	FQHostName = localMachine.getCanonicalHostName().toLowerCase();
					localHostName = localMachine.getHostName().toLowerCase();	        	
				}
				catch(UnknownHostException uhe){
					CAFLog.trace("local host name lookup failed", "exception message", uhe.getMessage(), CAFLog.INFO);				
				}
				try {

					// add a local host to our whitelist in the format of hostname[:port]

						if( localHostName != null && localHostName.length() > 0 ) {
							URL urlHostDomain = new URL("http://" + hostDomainValue.toLowerCase());
							String host = urlHostDomain.getHost();
							int port = urlHostDomain.getPort();
							
							// now check if it is localhost, the local host name or the fully qualified local host name
							if ( "localhost".equals(host) ) {
								// add local host name[:port] to whitelist
								if ( port != -1 ) {
									// contains a port add to domain
									localHostName = localHostName + ":" + String.valueOf(port);
								}
								m_validHostPorts.add(localHostName);
							}
							else if ( localHostName.equals(host) ){
								// local host name then add localhost[:port] to whitelist
								String localHost = "localhost";
								if(port != -1) {
									localHost = localHost + ":" + String.valueOf(port);
								}
								m_validHostPorts.add(localHost);
							}else if( FQHostName.equals(host)){
								String localHost = "localhost";
								if(port != -1) {
									localHost = localHost + ":" + String.valueOf(port);
								}
								m_validHostPorts.add(localHost);								
							}

						}

				}
				catch(MalformedURLException mue){
					// The host:port entry was already added; only the alias is lost.
					CAFLog.trace("URL conversion for hostname failed",
					    "exception message", mue.getMessage(),
					    CAFLog.INFO);
				}
			
			
			}
		} catch (Exception e) {
			throw new CAFConfigException(e, CAFConfigException.ADD_VALID_HOST_DOMAIN_LIST_FAILED);
		}
	}

	/**
	 * Sets the actual value of the configuration name, parameter.
	 * @param name configuration parameter name
	 * @param val configuration parameter value
	 */
	private static void setValue(String name, String val) throws CAFException {
		try {
			if (name.equals(CAF_VALIDATION_ENABLED)) {
				// Only the exact, case-sensitive text "true" enables a flag; any other value
				// disables it. Unknown names are ignored.
				m_validationEnabled = val.equals(CAF_TRUE);
			} else if (name.equals(CAF_TP_XSS_CHARS)) {
				m_tpXSSChars = val;
			} else if (name.equals(CAF_TP_XSS_CHECKING_USED)) {
				m_tpXSSCheckingUsed = val.equals(CAF_TRUE);
			} else if (name.equals(CAF_SECURE_ERROR)) {
				m_secureError = val.equals(CAF_TRUE);
			} else if (name.equals(CAF_CHECK_VALID_DOMAINS)) {
				m_checkValidDomains = val.equals(CAF_TRUE);
			} else if (name.equals(CAF_TP_PARAMETERS_BLOCKED)) {
				m_tpParametersBlocked = val.equals(CAF_TRUE);
			} else if (name.equals(CAF_SIGNED_REPORT_URLS)) {
				m_signedReportUrls = val.equals(CAF_TRUE);
			} else if (name.equals(CAF_EXTENDED_CONTEXT_ID) || name.equals(CAF_USER_CONTEXT_ID)) {
				m_extendedContextId = val.equals(CAF_TRUE);
			} else if (name.equals(CAF_TP_SESSION_HEADER)) {
				// An empty header value leaves the previous value in place.
				if (val.length() > 0) {
					m_tpSessionHeader = val;
				}
			} else if (name.equals(CAF_GLOBAL_REJECTION_PATTERN)) {
				m_globalRejectionPattern = val;
				if (m_globalRejectionPattern.length() == 0) { 
					m_globalRejectionPattern = null;
				}
				else { 
					// Precompiling makes an invalid pattern fail at configuration time, as
					// SET_VALUE_FAILED.
					CAFPatternCache.precompile(m_globalRejectionPattern);
				}
			} else if (name.equals(CAF_SPOOF_FIX_ENABLED)) {
				try { 
					// A non-numeric value leaves the previous setting.
					m_spoofFixEnabled = Integer.parseInt(val);
				} catch(Exception e){ 
					// leave the previous value on a non-numeric setting
				}
			}
		} catch (Exception e) {
			throw new CAFConfigException(e, CAFConfigException.SET_VALUE_FAILED);
		}
	}
	
	/**
	 * Performs some basic checks on the sanity of its own configuration.
	 * All exceptions are thrown to the caller.
	 * @throws CAFException
	 */	
	private static void checkConfig() throws CAFException {
		try {
			// The default "<'>" is non-empty, so this fails only when the chars are configured as
			// empty.
			if (m_tpXSSCheckingUsed && m_tpXSSChars.length() == 0) {
				throw new CAFConfigException(CAFConfigException.MISSING_XSS_CHARS);
			}
			
			int count = m_logFilterPatterns.size();
			int current = 0;

			// compile all the patterns once, early on
			// to see if any exceptions get thrown
			if (count > 0) {
				try { 
					// current is kept outside the loop so the catch can name the pattern that
					// failed.
					for( current = 0; current < count; current++ ) {
						String pattern = (String)m_logFilterPatterns.elementAt(current);
						CAFPatternCache.precompile(pattern);
					}
				}
				catch( Exception e ) {
					String pattern = (String)m_logFilterPatterns.elementAt(current);
					CAFLog.error("rrror while compiling log filter pattern", "pattern", pattern );
					throw new CAFConfigException(e, CAFConfigException.INVALID_FILTER_PATTERN);
				}
			}
			
			HashSet<String> validDomains = validDomainsManager.getValidDomains();
			
	        String domain = null;
	        Iterator<String> i = validDomains.iterator();
	        
	        while (i.hasNext())
		    {
	        	domain	= i.next();
	        	// reject top level domains: too short or no second dot
	        	if ( domain.length() < 4 || domain.indexOf('.', 1) == -1) {
	        		CAFLog.error("top level domains such as .ca and .com disallowed", "domain", domain);
	        		throw new CAFConfigException(CAFConfigException.INVALID_DOMAIN);
	        	}

	        }
			
		} catch (Exception e) {
			// Every failure, including INVALID_DOMAIN, is wrapped as CHECK_CONFIG_FAILED.
			throw new CAFConfigException(e, CAFConfigException.CHECK_CONFIG_FAILED);
		}
	}
}
