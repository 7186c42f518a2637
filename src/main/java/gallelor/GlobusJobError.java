package gallelor;

import org.garritra.broker.farming.common.Job;

public class GlobusJobError {

   private Job job;
   private StringBuffer errBuf = null ;

   public GlobusJobError(Job j) {
      job = j;
   }

   /**
   Returns the stderr of the job; currently always an empty buffer.<BR>
   */
   public StringBuffer get(boolean retain)  throws Exception {
      // A new buffer per call, so callers may append without affecting later calls.
      return new StringBuffer();
   }

   /**
   Returns the same as get(retain).<BR>
   */
   public StringBuffer getFiltered(boolean retain) throws Exception{
      return get(retain) ;
   }
}
