/* Stand-in for the logging framework's audit indication: a level, an operation and a line of data. */
package com.norbevia.indications;

public class LogAuditIndication {

    private int level;
    private String operation;
    private String logData;

    public LogAuditIndication(String component, int version) {
    }

    public void setLevel(int level) {
        this.level = level;
    }

    int getLevel() {
        return level;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    String getOperation() {
        return operation;
    }

    public void setLogData(String logData) {
        this.logData = logData;
    }

    String getLogData() {
        return logData;
    }
}
