/*
 * GramJob subclass whose public setStatus lets the job monitor force a status, such as done after
 * repeated contact errors.
 */
package gallelor;

import org.globus.gram.GramJob;
import org.ietf.jgss.GSSCredential;

public class GlobusJob extends GramJob {
   public GlobusJob(String rsl) {
      super(rsl);
   }

   public GlobusJob(GSSCredential cred, String rsl) {
      super(cred, rsl);
   }

   public void setStatus(int status) {
      super.setStatus(status);
   }
}
