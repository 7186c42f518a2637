/*
 * Stand-in for the WS-ResourceProperties client type of the same name (not served by any
 * registry): a query and the dialect it is written in.
 */
package org.oasis.wsrf.properties;

public class QueryExpressionType {

    private String dialect;
    private String value;

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
