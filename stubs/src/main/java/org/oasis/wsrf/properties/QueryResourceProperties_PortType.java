/*
 * Stand-in for the WS-ResourceProperties client port of the same name (not served by any
 * registry).
 */
package org.oasis.wsrf.properties;

import java.io.IOException;

public interface QueryResourceProperties_PortType {

    QueryResourcePropertiesResponse queryResourceProperties(QueryResourceProperties_Element request)
            throws IOException;
}
