/*
 * Stand-in for the Globus WS client's org.globus.wsrf.utils.AnyHelper (not served by any
 * registry): only the member GT4InfoGatherer calls.
 */
package org.globus.wsrf.utils;

import org.oasis.wsrf.properties.QueryResourcePropertiesResponse;

public class AnyHelper {

    /** The response's content, its elements written one after another as XML text. */
    public static String toSingleString(QueryResourcePropertiesResponse response) {
        return response.getContent();
    }
}
