package org.garritra.broker.farming.globus;

import gallelor.GlobusJob;
import gallelor.GlobusJobMonitor;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.JobWrapper;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.SubstituteCommand;
import org.garritra.broker.runfile.TaskCommand;
import org.garritra.broker.util.BrokerUtil;
import org.globus.gram.GramJob;
import org.globus.gram.WaitingForCommitException;
import org.globus.io.gass.server.GassServer;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSCredential;

/**
 * Runs a job through GRAM. The job's task becomes one RSL request to the server's contact: copies
 * from this machine are staged in from a GASS server in this JVM, copies to it staged out, and
 * the execute commands run in order in a shell in the job's scratch directory. stdout.<jobID> and
 * stderr.<jobID> come back into the working directory, where GlobusJobMonitor reads them: stderr
 * holds "0" when every command succeeded, else the exit code of the one that failed.
 */
public class GlobusJobWrapper extends JobWrapper {

   private static final Logger logger = Logger.getLogger(GlobusJobWrapper.class);

   /** The GASS server the job managers copy from and to; shut down when no job needs it. */
   private static GassServer gass;
   private static int gassUsers;

   private volatile GlobusJobMonitor monitor;

   private volatile Thread monitorThread;

   public GlobusJobWrapper(Object o) {
      super(o);
   }

   protected void execute(Job job) {
      GlobusComputeServer server = (GlobusComputeServer) job.getServer();
      boolean gassHeld = false;
      try {
         GSSCredential cred = server.getCredential();
         if (cred == null) {
            cred = ExtendedGSSManager.getInstance().createCredential(GSSCredential.INITIATE_AND_ACCEPT);
         }
         String gassURL = holdGass(cred);
         gassHeld = true;
         final GlobusJob gramJob = new GlobusJob(cred, createRSL(job, gassURL));
         try {
            gramJob.request(server.getContact(), true);
         } catch (WaitingForCommitException e) {
            gramJob.signal(GramJob.SIGNAL_COMMIT_REQUEST);
         }
         job.setJobHandle(gramJob.getIDAsString());
         logger.info("execute(Job) - job " + job.getJobID() + " submitted to "
               + server.getContact() + ": " + gramJob.getIDAsString());
         monitor = new GlobusJobMonitor(job);
         monitorThread = new Thread(new Runnable() {
            public void run() {
               monitor.run();
               try {
                  // lets the job manager clean up and forget the job
                  gramJob.signal(GramJob.SIGNAL_COMMIT_END);
               } catch (Exception e) {
                  logger.debug("execute(Job) - commit end: " + e.getMessage());
               }
               releaseGass();
            }
         }, "GlobusJobMonitor-" + job.getJobID());
         monitorThread.start();
      } catch (Exception e) {
         if (gassHeld) {
            releaseGass();
         }
         handleFailedJobSubmission(job, e);
      }
   }

   /** Waits until the job's monitor has stopped. */
   public void waitForJob() throws InterruptedException {
      if (monitorThread != null) {
         monitorThread.join();
      }
   }

   /**
    * Stops the job's monitor, so that it changes the job's status no more, and cancels the GRAM
    * job; returns once the monitor has stopped.
    */
   public void terminate() {
      if (monitor != null) {
         monitor.setRunning(false);
      }
      try {
         GlobusJob gramJob = new GlobusJob("");
         gramJob.setID(job.getJobHandle().toString());
         gramJob.cancel();
      } catch (Exception e) {
         logger.debug("terminate() - cancel: " + e.getMessage());
      }
      if (monitorThread != null) {
         monitorThread.interrupt(); // from its sleep between two polls
         try {
            monitorThread.join();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * The job's RSL. Paths on this machine become GASS URLs (absolute paths after a double slash);
    * relative ones are taken from the input directory (sources) or the working directory
    * (destinations), as the fork wrapper does.
    */
   String createRSL(Job job, String gassURL) {
      Hashtable variables = job.getVariableValueTable();
      String id = job.getJobID();
      StringBuffer stageIn = new StringBuffer();
      StringBuffer stageOut = new StringBuffer();
      // command output goes to stdout; fd 3 takes the status line
      StringBuffer script = new StringBuffer("exec >stdout." + id + " 3>stderr." + id + " 2>&1\n");
      Vector commands = job.getTask().getCommands();
      for (int i = 0; i < commands.size(); i++) {
         TaskCommand tc = (TaskCommand) commands.elementAt(i);
         if (tc.getType().equalsIgnoreCase("copy")) {
            CopyCommand cc = (CopyCommand) tc;
            String src = SubstituteCommand.substituteVariables(cc.getSource(), variables);
            String dest = SubstituteCommand.substituteVariables(cc.getDestination(), variables);
            if (!cc.isSourceRemote()) {
               if (cc.isSourcePathRelative()) {
                  src = BrokerUtil.combinePath(localInputDir, src);
               }
               stageIn.append("(" + gassURL + "/" + absolute(src) + " " + quote(dest) + ")");
            } else if (!cc.isDestinationRemote()) {
               if (cc.isDestinationPathRelative()) {
                  dest = BrokerUtil.combinePath(localWorkingDir, dest);
               }
               stageOut.append("(" + quote(src) + " " + gassURL + "/" + absolute(dest) + ")");
            } else {
               script.append("cp -rf " + src + " " + dest + " || { echo $? >&3; exit 1; }\n");
            }
         } else if (tc.getType().equalsIgnoreCase("execute")) {
            ExecuteCommand ec = (ExecuteCommand) tc;
            String ex = SubstituteCommand.substituteVariables(ec.getExecutable(), variables);
            String line = ex;
            Vector args = ec.getArguments();
            for (int a = 0; a < args.size(); a++) {
               String arg = (String) args.get(a);
               String value = job.getVariableValue(arg);
               line += " " + (value != null ? value
                     : SubstituteCommand.substituteVariables(arg, variables));
            }
            if (ex.startsWith("./") || ex.startsWith("../")) {
               script.append("chmod u+x " + ex + "\n");
            }
            script.append(line + " || { echo $? >&3; exit 1; }\n");
         }
      }
      script.append("echo 0 >&3\n");
      String cwd = new File("").getAbsolutePath();
      stageOut.append("(stdout." + id + " " + gassURL + "/" + absolute(cwd + "/stdout." + id) + ")");
      stageOut.append("(stderr." + id + " " + gassURL + "/" + absolute(cwd + "/stderr." + id) + ")");
      return "&(executable=/bin/sh)(arguments=\"-c\" " + quote(script.toString()) + ")"
            + "(scratch_dir=$(HOME))(directory=$(SCRATCH_DIRECTORY))"
            + (stageIn.length() > 0 ? "(file_stage_in=" + stageIn + ")" : "")
            + "(file_stage_out=" + stageOut + ")(two_phase=600)";
   }

   /** An RSL string literal: double quotes inside are doubled. */
   static String quote(String s) {
      return "\"" + s.replace("\"", "\"\"") + "\"";
   }

   private static String absolute(String path) {
      return new File(path).getAbsolutePath();
   }

   private static synchronized String holdGass(GSSCredential cred) throws Exception {
      if (gass == null) {
         gass = new GassServer(cred, 0);
         gass.setOptions(GassServer.READ_ENABLE | GassServer.WRITE_ENABLE);
      }
      gassUsers++;
      return gass.getURL();
   }

   private static synchronized void releaseGass() {
      if (--gassUsers == 0) {
         gass.shutdown();
         gass = null;
      }
   }
}
