/*
 * Stand-in for the collector host's message class: the rows a collector returns for one table
 * (the first row holds the column names), or an error in place of them.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {
    private final String tableName;
    private final Vector dataVector = new Vector();
    private String errorId;
    private String errorText;

    public Message(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Vector getDataVector() {
        return dataVector;
    }

    public void setError(String errorId, String errorText) {
        this.errorId = errorId;
        this.errorText = errorText;
    }

    /**
     * @return the message id of the error, or null when the message holds rows.
     */
    public String getErrorId() {
        return errorId;
    }

    public String getErrorText() {
        return errorText;
    }
}
