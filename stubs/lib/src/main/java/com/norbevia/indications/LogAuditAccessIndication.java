/* Stand-in for the logging framework's audit access indication: an audit indication with a status. */
package com.norbevia.indications;

public class LogAuditAccessIndication extends LogAuditIndication {

    private String status;

    public LogAuditAccessIndication(String component, int version) {
        super(component, version);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    String getStatus() {
        return status;
    }
}
