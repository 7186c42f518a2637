package org.garritra.broker.farming.globus;

import gallelor.GlobusJobMonitor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.security.ProxyCredential;
import org.globus.gram.Gram;
import org.ietf.jgss.GSSCredential;

/**
 * A resource behind a GRAM gatekeeper, reached at host[:port]/jobmanager. Its jobs run through a
 * GlobusJobWrapper and are followed by a GlobusJobMonitor. With no user credential it uses the
 * default proxy.
 */
public class GlobusComputeServer extends ComputeServer {

   private static final Logger logger = Logger.getLogger(GlobusComputeServer.class);

   private String contact;

   /** A server with no host, for java.beans.XMLEncoder, which sets its properties after. */
   public GlobusComputeServer() {
      this("", null, null);
   }

   /**
    * @param host the gatekeeper's host, or a whole contact host[:port]/jobmanager
    * @param jobManager the job manager's service name; null for the one in host, if any
    */
   public GlobusComputeServer(String host, String jobManager, ProxyCredential credential) {
      super(host, null);
      int slash = host.indexOf('/');
      if (jobManager == null && slash >= 0) {
         jobManager = host.substring(slash + 1);
         host = host.substring(0, slash);
      }
      contact = jobManager == null ? host : host + "/" + jobManager;
      hostname = host.indexOf(':') >= 0 ? host.substring(0, host.indexOf(':')) : host;
      userCredential = credential;
   }

   /** @return the GRAM contact, host[:port][/jobmanager] */
   public String getContact() {
      return contact;
   }

   /** @return the user's proxy, or null for the default one */
   public GSSCredential getCredential() {
      if (userCredential instanceof ProxyCredential) {
         return ((ProxyCredential) userCredential).getProxy();
      }
      return userCredential instanceof GSSCredential ? (GSSCredential) userCredential : null;
   }

   /** The server is alive when its gatekeeper takes the user's credential. */
   public void discoverProperties() throws Exception {
      Gram.ping(getCredential(), contact);
      setAliveFlag(true);
   }

   public void submitJob(final Job job) {
      final GlobusJobWrapper w = new GlobusJobWrapper(new BrokerProperties());
      acceptJob(job, w);
      new Thread(() -> {
         w.executeJob(job);
         if (!runningJobs.contains(job)) { // terminated while it was being submitted
            w.terminate();
            job.setJobStatus(0);
         }
         try {
            w.waitForJob();
         } catch (InterruptedException e) {
            logger.debug("submitJob(Job) - " + e.getMessage());
         }
         // its stdout came back into the working directory, unless it was terminated
         File out = new File("stdout." + job.getJobID());
         if (runningJobs.remove(job) && out.isFile()) {
            try {
               job.setJobOutput(new String(Files.readAllBytes(out.toPath())));
            } catch (IOException e) {
               logger.error("submitJob(Job) - output of job " + job.getJobID() + ": " + e.getMessage());
            }
         }
         wrappers.remove(job.getJobID());
      }, "job-" + job.getJobID()).start();
   }

   public void recoverJob(final Job job) {
      GlobusJobWrapper w = new GlobusJobWrapper(new BrokerProperties());
      w.setJob(job);
      runningJobs.add(job);
      wrappers.put(job.getJobID(), w);
      new Thread(() -> {
         new GlobusJobMonitor(job).run();
         runningJobs.remove(job);
         wrappers.remove(job.getJobID());
      }, "job-" + job.getJobID()).start();
   }
}
