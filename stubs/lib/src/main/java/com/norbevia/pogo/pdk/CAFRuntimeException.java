/* Stand-in for the dispatcher request framework's unchecked firewall failure. */
package com.norbevia.pogo.pdk;

public abstract class CAFRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CAFRuntimeException() {
    }

    public abstract String getDetailMessage();

    public abstract String getMessageID();
}
