/*
 * Runs jobs against a local Globus gatekeeper and checks how they end, what the farming engine's
 * monitor protocol reports and what RSL the job wrapper writes. A proxy certificate is made once
 * before all tests, and its path is put in the X509_USER_PROXY system property for the rest of the
 * JVM. Most tests build jobs with job(), submit them to a GlobusComputeServer and poll with
 * waitEnd() until status 4 or 5. clean() runs after each test to let monitor threads finish and to
 * delete the stdout, stderr and brokerOutput files the jobs leave behind.
 */
package org.garritra.broker.farming.globus;

import static org.junit.Assert.*;

import gallelor.ComputeResourceList;
import gallelor.GlobusJobMonitor;
import gallelor.GridProxy;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.garritra.broker.farming.alchemi.AlchemiComputeServer;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.protocol.ProtocolMethod;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.SingleVariable;
import org.garritra.broker.runfile.Task;
import org.garritra.broker.test.TestJobWrapper;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs on the local gatekeeper (stubs/services), with a 2048-bit proxy made through GridProxy. */
public class GlobusJobTest {

   /**
    * testJobWrapperJobComesBack writes IN before running TestJobWrapper and waits for BACK to
    * appear as the job's result.
    */
   static final File IN = new File("/home/user2/DataBroker/test_jw.txt");
   static final File BACK = new File("/home/user2/DataBroker/test_jw.j1");

   @BeforeClass
   public static void proxy() throws Exception {
      // The proxy goes to a fresh temporary file, which is handed to GridProxy and then published
      // in X509_USER_PROXY; an exception from signOn() stops every test in the class.
      File p = File.createTempFile("x509up_", "");
      new GridProxy(2048, 3600, p.getPath(), "/home/user2/.globus/userkey.pem",
            "/home/user2/.globus/usercert.pem", "<PASSPHRASE>").signOn();
      System.setProperty("X509_USER_PROXY", p.getPath());
   }

   @After
   public void clean() throws InterruptedException {
      // Monitor threads are found by their name prefix, and each gets up to 30 seconds to end, so
      // they do not write job files after the deletions below or during the next test.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
         if (t.getName().startsWith("GlobusJobMonitor-")) {
            t.join(30000);
         }
      }
      // The pattern takes a1 with an optional dotted prefix and an optional .sh ending, such as
      // a1, stdout.a1 and a1.sh; listFiles gives null when brokerOutput is missing, which the
      // loop's null check covers.
      File[] local = new File("brokerOutput").listFiles((d, n) -> n.matches("(.*\\.)?a1(\\.sh)?"));
      for (int i = 0; local != null && i < local.length; i++) {
         local[i].delete();
      }
      // Deleting a directory only succeeds once it is empty, so any other files left there keep
      // it.
      new File("brokerOutput").delete();
      // Removes the stdout. and stderr. files for the job IDs the tests use from the working
      // directory.
      for (String f : new String[] { "stdout.", "stderr." }) {
         for (String id : new String[] { "j1", "t1", "g1", "g2", "a1", "m1" }) {
            new File(f + id).delete();
         }
      }
   }

   /**
    * Builds a job with one task holding one execute command: cmd[0] is the executable and the rest
    * are its arguments in order, so cmd needs at least one element.
    */
   static Job job(String id, String... cmd) {
      Job j = new Job();
      j.setJobID(id);
      Task t = new Task();
      ExecuteCommand e = new ExecuteCommand();
      e.setExecutable(cmd[0]);
      for (int i = 1; i < cmd.length; i++) {
         e.addArgument(cmd[i]);
      }
      t.addCommand(e);
      j.setTask(t);
      return j;
   }

   static void waitEnd(Job j) throws InterruptedException {
      // Polls every 500 ms, at most 120 times (about a minute), until status 4 or 5; on timeout it
      // returns quietly and leaves the failure to the caller's assertions.
      for (int i = 0; i < 120 && j.getJobStatus() != 4 && j.getJobStatus() != 5; i++) {
         Thread.sleep(500);
      }
   }

   @Test
   public void testJobWrapperJobComesBack() throws Exception {
      Files.write(IN.toPath(), "input line\n".getBytes());
      // Removed first, so a file left by an earlier run cannot end the wait at once.
      BACK.delete();
      TestJobWrapper.main(new String[0]);
      // Waits up to about a minute for the returned file; the extra half second after it appears
      // gives the writer time to finish, since the file can exist before all its lines are in.
      for (int i = 0; i < 120 && !BACK.exists(); i++) {
         Thread.sleep(500);
      }
      Thread.sleep(500);
      String out = new String(Files.readAllBytes(BACK.toPath()));
      // The returned text must start with the input line, contain lines ending in good1.jia and
      // .., and end with this machine's host name.
      assertTrue(out, out.startsWith("input line\n"));
      assertTrue(out, out.contains(" good1.jia\n") && out.contains(" ..\n"));
      assertTrue(out, out.endsWith(InetAddress.getLocalHost().getHostName() + "\n"));
   }

   @Test
   public void jobsEndDoneOrFailedByTheirCommands() throws Exception {
      GlobusComputeServer s = new GlobusComputeServer("localhost/jobmanager-fork", null, null);
      // $v in the arguments is replaced by the job's variable, so this job runs /bin/echo fine,
      // while the ls of a missing path exits with an error.
      Job ok = job("g1", "/bin/echo", "$v");
      ok.addVariable(new SingleVariable("$v", "fine"));
      Job bad = job("g2", "/bin/ls", "/no/such/file");
      s.submitJob(ok);
      s.submitJob(bad);
      waitEnd(ok);
      waitEnd(bad);
      // The succeeding command ends at 4 and the failing one at 5; the handle is an https URL on
      // localhost.
      assertEquals(4, ok.getJobStatus());
      assertEquals(5, bad.getJobStatus());
      assertTrue(ok.getJobHandle().toString().startsWith("https://localhost:"));
   }

   @Test
   public void resourceListGivesStartedPricedServersThatRunJobs() throws Exception {
      ComputeResourceList crl = new ComputeResourceList();
      // Each line gives a type, a contact and an optional price; the servers come back in line
      // order, and the Globus host name is the part of the contact before the slash.
      crl.process(Arrays.asList("globus localhost/jobmanager-fork 5", "alchemi manager.example"));
      Vector v = new Vector(crl.getComputeServers());
      assertEquals(2, v.size());
      ComputeServer g = (ComputeServer) v.get(0), a = (ComputeServer) v.get(1);
      assertTrue(g instanceof GlobusComputeServer && a instanceof AlchemiComputeServer);
      assertEquals("localhost", g.getHostname());
      for (ComputeServer c : new ComputeServer[] { g, a }) {
         assertTrue(c.isAlive());
         // a line without a price costs 1
         assertEquals(c == g ? 5 : 1, c.getPricePerCpuSec());
         assertEquals(c == g ? 5 : 1, c.getPricePerJob());
      }
      Job gj = job("m1", "/bin/true"), aj = job("a1", "/bin/true");
      g.submitJob(gj);
      a.submitJob(aj);
      waitEnd(gj);
      waitEnd(aj);
      assertEquals(4, gj.getJobStatus());
      assertEquals(4, aj.getJobStatus());
      // Port 1 is one where nothing is expected to listen, so startup() must leave this server
      // marked not alive.
      GlobusComputeServer down = new GlobusComputeServer("localhost:1", "jobmanager-fork", null);
      down.startup();
      assertFalse(down.isAlive());
   }

   /** The monitor protocol on an engine with one job on a Globus server of the local gatekeeper. */
   static ProtocolMethod monitor(Job j) throws Exception {
      GarritraFarmingEngine fe = new GarritraFarmingEngine();
      fe.addServer(new GlobusComputeServer("localhost/jobmanager-fork", null, null));
      fe.addJob(j);
      return new ProtocolMethod(fe);
   }

   @Test
   public void doneJobAnswersOneTokenAFieldAndItsOutput() throws Exception {
      Job j = job("g1", "/bin/echo", "hello");
      ProtocolMethod pm = monitor(j);
      // start() answers OK before the job has run; the info lines below are read only after
      // waitEnd().
      assertEquals("OK\n", pm.start());
      waitEnd(j);
      String sid = j.getServer().getServerID();
      // The job line has host none, names the server by its ID and ends with a time text followed
      // by its length in seconds in brackets, such as (1sec).
      assertTrue(pm.getjobinfo("g1"), pm.getjobinfo("g1").matches(
            "job g1 status done host none server " + sid + " time \\S+\\(\\d+sec\\)\n"));
      assertEquals("node " + sid + " host localhost user none status alive\n", pm.getserverinfo(sid));
      // the submit thread reads the output just after the monitor has marked the job done
      for (int i = 0; i < 20 && pm.getjoboutput("g1").isEmpty(); i++) {
         Thread.sleep(250);
      }
      assertEquals("hello\n", pm.getjoboutput("g1"));
   }

   @Test
   public void stopPutsARunningJobBackToReadyAndStartRunsItToDone() throws Exception {
      Job j = job("m1", "/bin/sleep", "15");
      ProtocolMethod pm = monitor(j);
      pm.start();
      // until its monitor has seen it active or pending, at its second poll
      for (int i = 0; i < 120 && j.getJobStatus() < 2; i++) {
         Thread.sleep(250);
      }
      // Job lists come back as IDs, each followed by a space, and then a newline.
      assertEquals("m1 \n", pm.getexecjobs());
      assertEquals("OK\n", pm.stop());
      // After stop() the running job is listed as ready again, and the second start() runs it to
      // done.
      assertEquals("m1 \n", pm.getreadyjobs());
      pm.start();
      waitEnd(j);
      assertEquals("m1 \n", pm.getdonejobs());
   }

   @Test
   public void rslStagesLocalFilesThroughGass() throws Exception {
      GlobusJobWrapper w = new GlobusJobWrapper(null);
      Job j = job("r1", "./prog", "$n", "\"q\"");
      CopyCommand in = new CopyCommand(), out = new CopyCommand(), there = new CopyCommand();
      in.setSource(true, "data/$n.in", true);
      in.setDestination(false, "in.txt", true);
      out.setSource(false, "res.txt", true);
      out.setDestination(true, "/tmp/res.$n", false);
      // With neither end on the broker side, the copy runs inside the job script as cp -rf,
      // writing the exit code to descriptor 3 and exiting if it fails.
      there.setSource(false, "a", true);
      there.setDestination(false, "/tmp/b", false);
      j.getTask().addCommand(in);
      j.getTask().addCommand(there);
      j.getTask().addCommand(out);
      j.addVariable(new SingleVariable("$n", "7"));
      j.setServer(new GlobusComputeServer("h.example/jobmanager-fork", null, null));
      w.setJob(j);
      String rsl = w.createRSL(j, "https://g:1");
      String cwd = new File("").getAbsolutePath();
      assertTrue(rsl, rsl.contains("(file_stage_in=(https://g:1/" + cwd + "/data/7.in \"in.txt\"))"));
      assertTrue(rsl, rsl.contains("(file_stage_out=(\"res.txt\" https://g:1//tmp/res.7)"
            + "(stdout.r1 https://g:1/" + cwd + "/stdout.r1)"));
      assertTrue(rsl, rsl.contains("\ncp -rf a /tmp/b || { echo $? >&3; exit 1; }\n"));
      // The executable is made runnable before it runs; the argument "q" has its quotes doubled to
      // ""q"", and $n becomes 7.
      assertTrue(rsl, rsl.contains("\nchmod u+x ./prog\n./prog 7 \"\"q\"\" || {"));
      // A script that gets through every step writes 0 to descriptor 3, and the job runs with
      // scratch_dir=$(HOME).
      assertTrue(rsl, rsl.contains("echo 0 >&3\n\")(scratch_dir=$(HOME))"));
   }

   @Test
   public void monitorJudgesAJobByItsStderr() throws Exception {
      // Each case pairs the first line of stderr.t1 with the expected status: 0 gives 4, 2 gives
      // 5, and no files at all gives 5.
      String[][] cases = { { "0", "4" }, { "2", "5" }, { null, "5" } };
      for (String[] c : cases) {
         Job j = job("t1", "/bin/true");
         j.setServer(new GlobusComputeServer("localhost/jobmanager-fork", null, null));
         // nothing listens there: after three tries the job counts as done
         j.setJobHandle("https://localhost:1/1/2/");
         if (c[0] != null) {
            Files.write(new File("stdout.t1").toPath(), "out\n".getBytes());
            Files.write(new File("stderr.t1").toPath(), (c[0] + "\n").getBytes());
         }
         // run() is called on this thread, so the status is final when it returns.
         new GlobusJobMonitor(j).run();
         assertEquals(c[0], Integer.parseInt(c[1]), j.getJobStatus());
         // clean() deletes stdout.t1 and stderr.t1 between cases, which the last case needs
         // because it expects no files.
         clean();
      }
   }
}
