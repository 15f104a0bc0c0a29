/*
 * Keeps a singleton map from service name to base URL. The map is rebuilt by initialize from three
 * sources, each overwriting the one before: services.properties in the parent of
 * server.config.dir, the http.port of each sibling directory's bootstrap.properties, and the JSON
 * in the BIProxy.services configuration property. A callback on that property merges new JSON into
 * the live map whenever it changes. getAddress picks the service name from the request path and
 * looks it up. If any directory lacked a usable port, the next lookup rebuilds the whole map
 * first.
 */
package com.ibm.bi.platform.commons.web;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.netflix.config.DynamicStringProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service registry - all services located in local directories are checked for http.port.
 * 
 */
public class LocalServiceRegistry {

    private final Logger LOGGER = LoggerFactory.getLogger(LocalServiceRegistry.class);

    private static final LocalServiceRegistry instance = new LocalServiceRegistry();

    /**
     * "../" is appended directly, so server.config.dir must end with a separator. If the property
     * is unset, the path starts with "null../".
     */
    private final String SERVER_DIR = System.getProperty("server.config.dir") + "../";

    private final String BOOTSTRAP_PROPERTIES = "/bootstrap.properties";

    private final Set<String> skipDirs = new HashSet<>(
            Arrays.asList("cognosserver", "javasharedresources", ".classCache", ".logs"));

    private final DynamicStringProperty configServices = ConfigurationPropertyFactory.getInstance()
            .getStringProperty("BIProxy.services", "");

    protected Map<String, String> serviceAddresses = null;

    /**
     * True only when the system property api-docs equals "true", ignoring case.
     */
    private boolean enableApiDocs = Boolean.getBoolean("api-docs");

    /**
     * Set when a service directory has no usable port yet; reload clears it before rebuilding.
     */
    boolean doReload = false;
    
    private LocalServiceRegistry() {
        // The callback merges into the current map without clearing it, so entries from the other
        // sources survive a config change.
        configServices.addCallback(new Runnable() {
            @Override
            public void run() {
                loadFromConfig(configServices.get());

            }
        });
        initialize();
    }

    private void initialize() {
        // A fresh map is assigned, so entries from an earlier load that no longer appear in any
        // source disappear on reload.
        serviceAddresses = new HashMap<>();
        File directory = new File(SERVER_DIR);
        File propertyFile = new File(directory.getPath() + "/services.properties");
        if (propertyFile.exists())
            loadFromPropertiesFile(propertyFile);
        loadFromDirectories(directory);
        loadFromConfig(configServices.get());
    }

    private void loadFromPropertiesFile(File propertyFile) {
        Properties props = new Properties();
        try (InputStream input = new FileInputStream(propertyFile);) {
            props.load(input);
            props.forEach((key, value) -> {
                LOGGER.info("Adding service {}", value);
                serviceAddresses.put((String) key, (String) value);
            });
        } catch (IOException e) {
            LOGGER.error(e.getLocalizedMessage());                    
        }
    }

    private void loadFromDirectories(File directory) {
        String[] services = directory.list(new FilenameFilter() {

            @Override
            public boolean accept(File current, String name) {
                // Keeps only subdirectories whose names are not in skipDirs.
                return !skipDirs.contains(name) && new File(current, name).isDirectory();
            }
        });
        // list() returns null when the directory does not exist or cannot be read
        if (services == null)
            return;
        Arrays.asList(services).forEach(name -> {
            Properties prop = new Properties();
            // A missing or unreadable bootstrap.properties is logged and skipped; it does not set
            // doReload.
            try (InputStream input = new FileInputStream(SERVER_DIR + name + BOOTSTRAP_PROPERTIES);) {
                prop.load(input);
                String port = prop.getProperty("http.port");
                // An empty or "0" port is treated as not yet assigned, so the next getAddress call
                // retries via reload.
                if (!StringUtils.isEmpty(port) && !"0".equals(port))
                    serviceAddresses.put(name, serviceFromDispatcherURL(HttpUtils.getDefaultAddress(), name, port));
                else {
                    LOGGER.warn(
                            "No http.port configured in {}{}, {} may not be available yet.",
                            name, BOOTSTRAP_PROPERTIES, name);
                    doReload = true;
                }

            } catch (IOException e) {
                LOGGER.error(e.getLocalizedMessage());                    
            }
        });
    }

    String serviceFromDispatcherURL(String defaultAddress, String name, String port) {
        try {
            URI internalDispatcherURL = new URI(defaultAddress);
            StringBuilder sb = new StringBuilder(internalDispatcherURL.getScheme());
            sb.append("://")
              .append(internalDispatcherURL.getHost())
              .append(":")
              .append(port);
            LOGGER.info("Adding service {}{}", sb.toString() + "/", name);
            return sb.toString();
        } catch (Exception ge) {
            LOGGER.warn(ge.getLocalizedMessage(), ge);
            LOGGER.info("Adding service {}{}{}{}", "http://localhost:", port, "/", name);
            return "http://localhost:" + port; 
        }
    }

    /**
     * Expects a JSON object of name to URL. An empty value removes that name, an empty string is
     * ignored, and a parse failure is logged without changing the map.
     */
    synchronized void loadFromConfig(String cf) {
        if (StringUtils.isNotEmpty(cf)) {
            try {

                JsonObject services = JsonObject.parseString(cf, true);
                services.forEach((key, value) -> {
                    if (StringUtils.isNotEmpty((String) value)) {
                        LOGGER.info("Adding service {}", value);
                        serviceAddresses.put(key, (String) value);
                    } else {
                        LOGGER.info("Removing service {}", key);
                        serviceAddresses.remove(key);
                    }
                });
            } catch (IOException e) {
                LOGGER.error("bad configuration setting for BIProxy.services: {}", cf);
            }
        }
    }
    
    public static LocalServiceRegistry getInstance() {
        return instance;
    }

    synchronized String getAddress(String urlPath) {
        // Rebuilding happens before validation, so even a call with a null path triggers a pending
        // reload.
        if ( doReload )
            reload();
        
        if (null == urlPath) {
            throw new IllegalArgumentException("urlPath cannot be null");
        }
        String serviceName = getServiceName(urlPath);
        if (StringUtils.isNotEmpty(serviceName) && serviceAddresses.containsKey(serviceName))
            return serviceAddresses.get(serviceName);
        // With api-docs enabled, any path containing /api-docs/ that matched no service goes to
        // the default address.
        if (enableApiDocs && urlPath.contains("/api-docs/"))
            return HttpUtils.getDefaultAddress();
        return null;
    }

    /**
     * The name is the fourth "/"-separated piece. "/bi/v1/svc/x" splits to "", "bi", "v1", "svc",
     * "x" and gives "svc". A path without a leading slash shifts this by one, and fewer than four
     * pieces gives null.
     */
    String getServiceName(String urlPath) {
        if (StringUtils.isEmpty(urlPath))
            return null;
        String[] parts = urlPath.split("/");
        return parts.length >= 4 ? parts[3] : null;
    }

    public synchronized void reload() {
        doReload = false;
        initialize();
    }

    public synchronized boolean isEmpty() {
        return serviceAddresses.isEmpty();
    }

    /**
     * doReload is left as it is, so the map stays empty until the next reload, whether explicit or
     * triggered by getAddress.
     */
    public synchronized void clear() {
        serviceAddresses.clear();
    }

    public synchronized String getServiceAddress(String service) {
        return serviceAddresses.get(service);
    }
    
}
