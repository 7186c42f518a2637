/*
 * Polls GRAM for the status of one submitted job, found through its job handle, and mirrors each
 * change onto the broker Job's status codes. run loops until the job reaches completed (4) or
 * failed (5), or a credential or interrupt error stops it. statusChanged does the mapping and, on
 * done, reads the job's output files to choose between success and failure, while handleFailedJob
 * marks failure and ends the loop through the shared running flag.
 */
package gallelor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.log4j.Logger;
import org.globus.gram.Gram;
import org.globus.gram.GramException;
import org.globus.gram.GramJob;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.util.SleepUtil;
import org.ietf.jgss.GSSException;

/**
 * A thread that monitors the status of a running job.
 * Updates job's status
 * Records the job's completion time
 * Rudimentary fault tolerance
 * Make Globus-specific calls that check on job's staus, etc.
 */
public class GlobusJobMonitor implements Runnable {

   private static final Logger logger = Logger.getLogger(GlobusJobMonitor.class);

   private Job job;
   private GlobusJob gramJob;

   /**
    * Starts at -1 so that the first polled status normally counts as a change and gets mapped.
    */
   private int prevStatus = -1;
   /**
    * Contact-manager errors absorbed before giving up: the first three decrement this, and the
    * fourth forces the job to done.
    */
   private int counter = 3;

   /**
    * Cleared by handleFailedJob, by the loop on a final status or error, or from outside through
    * setRunning, which stops run after its current pass.
    */
   private boolean running = true;

   public GlobusJobMonitor(Job job) {
      this.job = job;
   }

   public void run() {
      // The empty RSL is never submitted; this object only serves status queries once setID points
      // it at the running job.
      gramJob = new GlobusJob("");
      try {
         gramJob.setID(String.valueOf(job.getJobHandle()));
      } catch (MalformedURLException e) {
         if (logger.isDebugEnabled()) {
            logger.error("run() - Job handle is null:" + job.getJobHandle(), e);
         } else {
            logger.error("run() - Job handle is null:" + job.getJobHandle());
         }
         // On a bad handle the job is marked failed and running is cleared, so the poll loop below
         // never runs.
         handleFailedJob();
      }

      while (isRunning()) {
         try {
            try {
               // A null pointer from the status query is only logged, and the loop goes on with
               // whatever status gramJob already holds.
               Gram.jobStatus(gramJob);
            }
            catch(NullPointerException e){
               if(logger.isDebugEnabled()) {
                  logger.error("Gram.jobStatus threw null pointer exception.");
               }
            }
            if (gramJob.getStatus() != prevStatus) {
               statusChanged(gramJob);
               prevStatus = gramJob.getStatus();
            }
            // 4 = completed, 5 = failed
            if ((job.getJobStatus() == 4) ||
               (job.getJobStatus() == 5) ) {
               setRunning(false);
            } else {
               // Polls every 10 seconds; error 79 is retried at once without this pause, any other
               // GRAM error after the same pause.
               Thread.sleep(SleepUtil.LONG_SLEEP);
            }
         }
         catch (GramException e) {
            // The counter is never reset, so the fourth contact error during monitoring,
            // consecutive or not, forces the done path.
            if (e.getErrorCode() == GramException.ERROR_CONTACTING_JOB_MANAGER) {
               if (counter != 0) {
                  counter--;
               } else {
                  // retries exhausted: treat the job as done
                  gramJob.setStatus(GramJob.STATUS_DONE);
                  // The done path still reads the stdout and stderr files, so a job whose output
                  // never arrived ends as failed.
                  statusChanged(gramJob);
               }
            } else {
               try {
                  Thread.sleep(SleepUtil.LONG_SLEEP);
               } catch (InterruptedException ie) {
                  setRunning(false);
               }
            }
         }
         catch (GSSException e) {
            // A credential error ends monitoring without changing the job status.
            setRunning(false);
         }
         catch (InterruptedException ie) {
            setRunning(false);
         }
      }
      

      logger.info("run() - Monitoring for job " + job.getJobID() + " stopped");
      
   }

   // Maps the GRAM job state onto the broker's job status codes
   private void statusChanged(GramJob gramJob) {
      // Logs the status string held before this change is applied.
      logger.info("statusChanged(GramJob) - Job--" + job.getJobID() 
         + " Status:" + job.getStatusString());
      switch (gramJob.getStatus()) {
      case GramJob.STATUS_PENDING:
         job.setJobStatus(3);
         break;
      case GramJob.STATUS_ACTIVE:
         job.setJobStatus(2);
         break;
      case GramJob.STATUS_FAILED:
           logger.warn("statusChange(GramJob) GramJob.STATUS_FAILED. -- handling failed job..." + job.getJobID());
           handleFailedJob();
         break;
      case GramJob.STATUS_DONE:
         String strLine = "";
         boolean hasError = false;

         try {
            // Completion time and status 4 are set first; a failed output check below overwrites
            // the status with 5.
            job.setJobCompletedTimestamp();
            job.setJobStatus(4);

            String tempDir = "";

            //Get the std out and std err file of each job.
            StringBuffer sbf = new StringBuffer();

            // With tempDir empty, the files are looked up as stdout.<jobID> and stderr.<jobID> in
            // the working directory; a missing file raises IOException and fails the job.
            File stdout = new File(tempDir + "stdout." + job.getJobID());
            BufferedReader bout = new BufferedReader(new FileReader(stdout));
            while ( (strLine = bout.readLine()) != null) {
               sbf.append(strLine);
            }

            bout.close();
            sbf = new StringBuffer();

            // Every stderr line must be exactly "0": a file holding "0" succeeds, one holding "0"
            // then "1" fails, and an empty file succeeds.
            File stderr = new File(tempDir + "stderr." + job.getJobID());
            BufferedReader berr = new BufferedReader(new FileReader(stderr));
            while ( (strLine = berr.readLine()) != null) {
               sbf.append(strLine);
               if (!strLine.equals("0")) {
                  logger.warn ( "Err_Code = [" + strLine + "] -- handling failed job..." + job.getJobID());
                  hasError = true;
               }
            }
            berr.close();
            if (hasError) {
               handleFailedJob();
            }
            setRunning(false);
            // This break leaves the switch on success, so the break after the catch blocks runs
            // only after a failure was handled.
            break;

         } catch (NumberFormatException e) {
            logger.warn("NumberFormatException. -- handling failed job..." + job.getJobID());
            handleFailedJob();
         } catch ( IOException e) {
            logger.warn("IOException." + "Unable to get stdout/stderr of batch job -- handling failed job..." + job.getJobID());
            handleFailedJob();
         }

         break;
      case GramJob.STATUS_UNSUBMITTED:
         job.setJobStatus(0);
         break;
      case GramJob.STATUS_STAGE_IN:
         job.setJobStatus(1);
         break;
      // Any other GRAM state leaves the job status unchanged.
      default:
         break;
      }
   }

   /**
    * Sets status 5 and stops the loop; used by the bad-handle, failed-state and output-check
    * paths.
    */
   private void handleFailedJob() {
      job.setJobStatus(5);
			logger.warn("handleFailedJob() - job " + job.getJobID() + 
				" failed on server " +
				job.getServer().getHostname());
      setRunning(false);
   }

   public boolean isRunning() {
      return running;
   }

   public void setRunning(boolean b) {
      running = b;
   }

}
