/*
 * Runnable that has one compute server discover its own properties, so probing can run on its own
 * thread; any exception marks the server not alive instead of escaping, with the stack trace
 * logged only when debug is enabled.
 */
package gallelor;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.ComputeServer;

public class DiscoveryThread implements Runnable {

   private static final Logger logger = Logger.getLogger(DiscoveryThread.class);

   ComputeServer cs;

   public DiscoveryThread(ComputeServer cs) {
      this.cs = cs;
   }


   public void run() {
      try {
         cs.discoverProperties();
         logger.info("Got server " + cs.getHostname() + "...");
      } catch (Exception e) {
         cs.setAliveFlag(false);
         if (logger.isDebugEnabled()) {
            logger.error("run() - Server " + cs.getHostname() + " cannot be contacted ", e);
         } else {
            logger.error("run() - Server " + cs.getHostname() + " cannot be contacted " + e.getMessage());
         }
      }
   }

}
