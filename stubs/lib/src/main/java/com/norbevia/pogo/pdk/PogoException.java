/* Stand-in for the dispatcher request framework's handler failure. */
package com.norbevia.pogo.pdk;

public class PogoException extends Exception {

    private static final long serialVersionUID = 1L;
}
