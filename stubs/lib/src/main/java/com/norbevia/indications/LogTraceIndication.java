/* Stand-in for the logging framework's trace indication: a level and a message. */
package com.norbevia.indications;

public class LogTraceIndication {

    private int level;
    private String message;

    public LogTraceIndication(String component, int version) {
    }

    public void setLevel(int level) {
        this.level = level;
    }

    int getLevel() {
        return level;
    }

    public void setObject(String object) {
    }

    public void setAction(byte action) {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    String getMessage() {
        return message;
    }
}
