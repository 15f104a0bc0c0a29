/* Stand-in for the dispatcher request framework's checked firewall configuration failure. */
package com.norbevia.pogo.pdk;

public abstract class CAFConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public abstract String getDetailMessage();

    public abstract String getMessageID();
}
