package com.norbevia.caf;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.config.CAFConfig;
import com.norbevia.caf.logging.CAFLog;
import com.norbevia.caf.logging.CAFUnknownParam;
import com.norbevia.caf.rule.CAFRules;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.CAFConfigurationException;
import com.norbevia.pogo.pdk.CAFFactory;
import com.norbevia.pogo.pdk.CAFHandler;

import java.util.HashMap;

/**
 * Configuration state is static and reference counted, so every instance shares one firewall. The
 * property cache belongs to each instance.
 */
public class CAFFactoryImpl implements CAFFactory
{   
    // Configuration status
    private static boolean m_configured = false;
    // To support multiple calls from different components, keeps track of the number of times the configure method has been called.
    // Resources are freed only when the count drops back to 0 in terminate.
    private static int m_configuredCount = 0;
    // The following define the relative path of the caf folder relative to the plug-in's path
    private final String m_CAF_REL_DIR = "../caf";
    private final String m_CONFIG_REL_DIR = "../configuration";
    
    private HashMap m_properties = new HashMap();   // Cache of the properties returned by the get*Property methods
    
    protected static String m_cafDirPath = null;
    protected static String m_configDirPath = null;
    
    public static CAMFactory camFactory = null;

    /**
     * The first recorded exception, usually from a failed configure, becomes the cause so callers
     * can see why configuration is missing.
     */
    private static void _checkIfConfigured() throws CAFFirewallException
    {
        if (!m_configured)
        {
            if (CAFExceptionUtilities.getFirstException() != null)
            {
                throw new CAFFirewallException(CAFExceptionUtilities.getFirstException(), CAFFirewallException.FIREWALL_NOT_CONFIGURED);
            }
            else
            {
                throw new CAFFirewallException(CAFFirewallException.FIREWALL_NOT_CONFIGURED);
            }    
        }
    }
    
    /**
     * Creates a new CAFHandler object.
     * @param getMethod Should be true for a <i>GET</i> method, false for a <i>POST</i> method.
     * @param servletPath The servlet path penultimate part of a servlet URL (ie: /evt/pevt.ep).
     * @return CAFHandler
     */
    public CAFHandler createCAFHandler(boolean getMethod, String servletPath)
    {   
        // On failure handleException always throws, so the catch path never returns null.
        CAFHandler res = null;
        try
        {
            _checkIfConfigured();
            
            // a handler in validation mode
            if (CAFConfig.m_validationEnabled)
            {
                res = new CAFHandlerImpl(getMethod, servletPath);
            }
            else // a handler in no validation mode
            {
                // With validation disabled in CAFConfig, a stub handler is returned instead.
                res = new CAFHandlerStub();
            }
        } 
        catch (Exception e)
        {   
            CAFExceptionUtilities.handleException(e, CAFFirewallException.REQUEST_PROCESS_REQUEST_FAILED);
        }
        
        return res;
    }
    
    /**
     * Configures the firewall.
     * The first call initializes the firewall; later calls only increase the configuration count.
     * The resources used by this class will not be released until 
     * the same number of calls to terminate are made.
     * @return void
     */
    public void configure() throws CAFConfigurationException
    {
      // The configuration state is static, so every instance takes the class's lock.
      synchronized (CAFFactoryImpl.class) {
        try
        {   
            // Only the first successful call initializes. m_configured stays false after a
            // failure, so the next call retries the whole sequence.
            if (!m_configured)
            {
				// CAM Initialize string

                        final String CAM_INIT_PARAM = "<initializeDocument><serviceID>CAF</serviceID></initializeDocument>";
				
				// Order matters here. initCommon resolves m_cafDirPath and loads CAFConfig, which
				// initCAFRules reads, and it sets up the logging used by the later steps.
				initCommon();
                initCAMFactory(CAM_INIT_PARAM);
                initCAFRules();
               
                m_properties.put("cafEnabled", Boolean.TRUE);

                m_configured = true;
                // The count rises only on success, so each successful configure needs one matching
                // terminate.
                m_configuredCount++;
                 
                // Has to be done after initCommon().
                CAFUnknownParam.init(); 
                CAFLog.logCAFStatus();
            }
            else
            {
                m_configuredCount++;
                m_properties.put("cafEnabled", Boolean.TRUE);
            }
        }
        catch (Exception e)
        {
            // Records the failure in the property cache, then handleConfigException always throws.
            m_properties.put("cafEnabled", Boolean.FALSE);
            // A CAM factory initialized by this failed call is released before a retry replaces it.
            if (!m_configured && camFactory != null)
            {
                camFactory.terminate();
                camFactory = null;
            }
            CAFExceptionUtilities.handleConfigException(e, CAFFirewallException.FIREWALL_CONFIGURE_FAILED);
        }
      }
    }
    
    private synchronized void initCAMFactory(String camInitParam) throws CAFException, CAFFirewallException 
    {
        camFactory = new com.norbevia.accman.jcam.crypto.CAMFactory();
        
        try 
        {   
            // The init document is passed as UTF-8 bytes. A failure is traced and rethrown as
            // CAM_INIT_FAILED, which aborts configure.
            camFactory.initialize(camInitParam.getBytes("UTF-8"));
        }
        catch (Exception e) 
        {
            CAFLog.trace("CAFFirewall camFactory.initialize() failed",
                    CAFLog.TOP);                       
            
            throw new CAFFirewallException(e, CAFFirewallException.CAM_INIT_FAILED);
        }   
    }
    
    private synchronized void initCAFRules() throws CAFException 
    {   
        // Rules are loaded from the caf folder only when validation is enabled.
        if (CAFConfig.m_validationEnabled)
        {
            CAFRules.initialize(m_cafDirPath);
        }
    } 
    
    private synchronized void initCommon() throws CCLConfigurationException, CAFConfigurationException, CAFException
    {
        // Both folders are resolved through the configuration library's effective path, for
        // example "../caf" for the rules folder.
        ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
        cclConfig.init();
        m_cafDirPath = cclConfig.resolveEffectivePath(m_CAF_REL_DIR);
        m_configDirPath = cclConfig.resolveEffectivePath(m_CONFIG_REL_DIR);
        CAFLog.initialize();            
        CAFConfig.initialize(cclConfig, m_configDirPath);
        CAFLog.trace("CAFFirewall configure()", "validation enabled", String.valueOf(CAFConfig.m_validationEnabled),
                CAFLog.TOP);
        CAFProtector.initialize();          
        CAFLibrary.initialize();                    
    }   
    
    /**
     * Gets the specified property as a Boolean value.
     * @param property Property to retrieve.
     * @return boolean
     */
    public boolean getBooleanProperty(String property) throws CAFConfigurationException 
    {    
        boolean res = false;
        try
        {   
           _checkIfConfigured();
           
           Object value = m_properties.get(property);   

           // A missing key or a non-Boolean value fails rather than defaulting to false.
           // handleConfigException always throws, so res is returned only on success.
           if (value != null && value instanceof Boolean)
               res = ((Boolean)value).booleanValue();
           else
                throw new CAFFirewallException(CAFFirewallException.PROPERTY_QUERY_VALUE_NOT_VALID);
            
        }
        catch (Exception e) 
        {
            CAFExceptionUtilities.handleConfigException(e, CAFFirewallException.FIREWALL_GETBOOLEANPROP_FAILED);
        }
        
        return res;         
    } 
    
    /**
     * Gets the specified property as a String value.
     * @param property Property to retrieve
     * @return String
     */
    public String getStringProperty(String property) throws CAFConfigurationException
    {    
        String res = null;
        try 
        {   
            _checkIfConfigured();

            Object value = m_properties.get(property);  
            
            if (value != null && value instanceof String)
               res = (String)value;  
            else
                throw new CAFFirewallException(CAFFirewallException.PROPERTY_QUERY_VALUE_NOT_VALID);                 
            
        }
        catch (Exception e) 
        {
            CAFExceptionUtilities.handleConfigException(e, CAFFirewallException.FIREWALL_GETSTRINGPROP_FAILED);
        }
        return res;     
    }       
    
    /**
     * Apply output escaping in contexts contained in data for rules of type 'output'.
     * @param actionValues The CAF actions (ie: CAF_XSSxXML).
     * @param data The data.
     * @return String
     */
    public String protect(String actionValues, String data)
    {

        String res = null;
        try
        {
            _checkIfConfigured();

            // No signing session is passed for output escaping.
            res = CAFProtector.getInstance().doActions(data, actionValues, null);

        }
        catch(Exception e)  
        {
            CAFExceptionUtilities.handleException(e, CAFFirewallException.FIREWALL_PROTECT_FAILED);
        }      
        return res;
    }
    
    
    /**
     * Frees all resources that belong to this instance of CAFFirewall.
     * @return void
     */
    public void terminate() 
    {   
      synchronized (CAFFactoryImpl.class) {
        try
        {
            // Calls beyond the number of configures do nothing, because m_configured is already
            // false once the count reaches zero.
            if (m_configured)
            { 
                m_configuredCount--;
                // If the configure method has been called enough times, then we can free all resources
                // The resources will only be freed once. The method may be called more times than necessary
                // if needed but will not harm anything.
                if (m_configuredCount == 0)
                {
                    // Only the CAM factory is released here. A later configure reinitializes
                    // everything.
                    m_configured = false;
            
                    if (camFactory != null)
                    {
                        camFactory.terminate();
                        camFactory = null;
                    }
                }
            }
        } 
        catch (Exception e)
        {
            CAFExceptionUtilities.handleException(e, CAFFirewallException.FIREWALL_TERMINATE_FAILED);
        }
      }
    }
}
