/* Stand-in for the configuration library's checked exception. */
package com.norbevia.cclcfgapi;

public class CCLConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CCLConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
