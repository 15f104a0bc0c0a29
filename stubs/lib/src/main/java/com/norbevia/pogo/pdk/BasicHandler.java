/* Stand-in for the dispatcher request framework's handler base class: the host calls invokeImpl for each message. */
package com.norbevia.pogo.pdk;

public abstract class BasicHandler {

    protected BasicHandler(String name) {
    }

    public abstract void invokeImpl(MessageContext mc) throws PogoException;
}
