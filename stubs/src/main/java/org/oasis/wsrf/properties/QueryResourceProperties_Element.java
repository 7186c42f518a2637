/*
 * Stand-in for the WS-ResourceProperties client type of the same name (not served by any
 * registry): a QueryResourceProperties request.
 */
package org.oasis.wsrf.properties;

public class QueryResourceProperties_Element {

    private QueryExpressionType queryExpression;

    public QueryExpressionType getQueryExpression() {
        return queryExpression;
    }

    public void setQueryExpression(QueryExpressionType queryExpression) {
        this.queryExpression = queryExpression;
    }
}
