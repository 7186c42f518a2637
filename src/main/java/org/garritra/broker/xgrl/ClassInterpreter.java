package org.garritra.broker.xgrl;

import java.util.Collection;

/**
 * Interprets a resource description into the broker's servers and services.
 */
public interface ClassInterpreter {

   void process(Object o) throws Exception;

   Collection getComputeServers();

   Collection getStorageServers();

   Collection getServices();
}
