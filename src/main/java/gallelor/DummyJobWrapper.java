package gallelor;

import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.JobWrapper;

/**
 * Version of a JobWrapper that does nothing at all.
 */
public class DummyJobWrapper extends JobWrapper {
   public DummyJobWrapper(Object o) {
      super(o);
   }

   /**
    * Wraps a new BrokerProperties(true) as the object given to JobWrapper.
    */
   public DummyJobWrapper() {
      this(new BrokerProperties(true));
   }

   /**
    * Jobs passed here are neither run nor updated.
    */
   protected void execute(Job j) {
      // no-op
   }

   public void terminate() {
   }
}
