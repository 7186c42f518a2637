/*
 * Stand-in for the Globus WS client's org.globus.axis.util.Util (not served by any registry):
 * only the member GT4InfoGatherer calls. The stand-in client in org.oasis.wsrf.properties talks
 * plain HTTP to stubs.IndexServer, so there is no secure transport to register.
 */
package org.globus.axis.util;

public class Util {

    /** Registers the transport for https service URLs; the stand-in's plain HTTP needs none. */
    public static void registerTransport() {
    }
}
