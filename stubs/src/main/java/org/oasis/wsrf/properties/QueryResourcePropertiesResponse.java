/*
 * Stand-in for the WS-ResourceProperties client type of the same name (not served by any
 * registry): the answer to a query, the matching elements as XML text.
 */
package org.oasis.wsrf.properties;

public class QueryResourcePropertiesResponse {

    private final String content;

    public QueryResourcePropertiesResponse(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
