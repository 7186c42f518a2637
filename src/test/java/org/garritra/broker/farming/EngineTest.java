/*
 * Runs jobs built like those of the broker's test drivers through GarritraFarmingEngine on fork,
 * PBS, SGE and Condor servers and over SSH, checking the result files calc writes under
 * brokerOutput. job builds the three-step task, server makes a local server of a given type, and
 * run schedules the jobs and waits for the engine to finish; assertDone then reads the copied
 * output. Other tests cover termination, queue limits, staging, status words, variable
 * substitution and the shared broker properties.
 */
package org.garritra.broker.farming;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.ServerFactory;
import org.garritra.broker.farming.common.dispatchers.LocalDispatcher;
import org.garritra.broker.farming.common.dispatchers.SSHDispatcher;
import org.garritra.broker.farming.common.queues.JobQueue;
import org.garritra.broker.farming.common.security.SimpleCredential;
import org.garritra.broker.farming.fork.ForkComputeServer;
import org.garritra.broker.farming.fork.ForkJobWrapper;
import org.garritra.broker.farming.pbs.PBSComputeServer;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.SingleVariable;
import org.garritra.broker.runfile.SubstituteCommand;
import org.garritra.broker.runfile.Task;
import org.garritra.broker.util.SSHSession;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs through the engine as the test drivers join it, on fork and on the batch stand-ins. */
public class EngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Absolute, so the copy finds calc whatever directory the job runs in.
	 */
	static final String CALC = new File("stubs/testbroker/calc").getAbsolutePath();

	/**
	 * Results copied back to local relative paths land here, under the working directory; read and
	 * assertDone look up names in it.
	 */
	static final File OUT = new File("brokerOutput");

	/** Later engines in this JVM record nothing: loadDefaultConfig() left PERSISTENCE_MODE=db. */
	@After
	public void noPersistence() {
		// getBrokerProperties returns the shared store as an Object, so it is cast to Properties
		// to remove the key.
		Object store = BrokerProperties.getBrokerProperties(); // null while empty
		if (store != null) {
			((Properties) store).remove("PERSISTENCE_MODE");
		}
	}

	/** A job as TestHundredTimes makes it: copy calc in, run it with $X, bring output<id> back. */
	public static Job job(String id, String executable, int x, int seconds) {
		// The task copies calc to calc<id>, runs it with $X and $time_base_value, then copies
		// output<id> back as output.<id>; the two variables supply their values. A non-null
		// executable replaces ./calc<id>, which is how a failing job is made.
		Job j = new Job();
		j.setJobID(id);
		CopyCommand in = new CopyCommand();
		in.setSource(true, CALC, false);
		in.setDestination(false, "calc" + id, true);
		ExecuteCommand exec = new ExecuteCommand("execute");
		exec.setExecutable(executable == null ? "./calc" + id : executable);
		exec.addArgument("$X");
		exec.addArgument("$time_base_value");
		CopyCommand results = new CopyCommand();
		results.setSource(false, "output" + id, true);
		results.setDestination(true, "output." + id, true);
		Task task = new Task();
		task.addCommand(in);
		task.addCommand(exec);
		task.addCommand(results);
		j.setTask(task);
		j.addVariable(new SingleVariable("$X", String.valueOf(x)));
		j.addVariable(new SingleVariable("$time_base_value", String.valueOf(seconds)));
		return j;
	}

	ComputeServer server(int type) throws Exception {
		return new ServerFactory(new BrokerProperties()).getComputeServer(type, "localhost",
				new LocalDispatcher(tmp.getRoot() + "/staging", tmp.getRoot() + "/work"));
	}

	/**
	 * Waits up to 600 polls of 100 ms, one minute, for isSchedulingComplete, then asserts
	 * isSchedulingFinished.
	 */
	static GarritraFarmingEngine run(ComputeServer cs, Job... jobs) throws Exception {
		GarritraFarmingEngine fe = new GarritraFarmingEngine();
		fe.addServer(cs);
		for (Job j : jobs) {
			fe.addJob(j);
		}
		fe.schedule();
		for (int i = 0; i < 600 && !fe.isSchedulingComplete(); i++) {
			Thread.sleep(100);
		}
		assertTrue("scheduling ended", fe.isSchedulingFinished());
		return fe;
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(OUT, name).toPath())).trim();
	}

	static void assertDone(Job j, int x, int seconds) throws Exception {
		assertEquals(j.getJobID(), "done", j.getStatusString());
		// calc writes x, seconds and x squared: for x = 3 and 0 seconds the file reads 3 0 9.
		assertEquals(x + " " + seconds + " " + x * x, read("output." + j.getJobID()));
	}

	@Test
	public void forkJobsComeBackDoneAndAFailingOneFailedWithItsStderr() throws Exception {
		String p = "f" + System.nanoTime() % 100000;
		// bad runs ./missing, which the shell cannot find, so it exits with 127 and the job ends
		// in status 5, failed; the other two are the two done jobs counted below.
		Job a = job(p + "a", null, 3, 0), bad = job(p + "b", "./missing", 4, 0), c = job(p + "c", null, 5, 0);
		GarritraFarmingEngine fe = run(server(ServerFactory.FORK), a, bad, c);
		assertDone(a, 3, 0);
		assertDone(c, 5, 0);
		assertEquals(5, bad.getJobStatus());
		assertTrue(read("stderr." + bad.getJobID()).contains("GARRITRA_BROKER_ERROR: 127"));
		assertEquals(2, fe.getJobs(4).size());
		// the script reported its process through jobhandle.<id>, which queryJobStatus.sh.<id> follows
		String pid = (String) a.getJobHandle();
		assertEquals("ReportPID:" + pid, read("jobhandle." + a.getJobID()));
		assertTrue(new File(tmp.getRoot(), "staging/queryJobStatus.sh." + a.getJobID()).isFile());
	}

	@Test
	public void terminateKillsRunningJobsAndEndsScheduling() throws Exception {
		String id = "t" + System.nanoTime() % 100000;
		// 20 seconds keeps the job running long enough to be seen in status 2, active.
		Job j = job(id, null, 1, 20);
		GarritraFarmingEngine fe = new GarritraFarmingEngine();
		fe.addServer(server(ServerFactory.FORK));
		fe.addJob(j);
		fe.schedule();
		for (int i = 0; i < 300 && j.getJobStatus() != 2; i++) {
			Thread.sleep(100);
		}
		assertEquals("active", j.getStatusString());
		// terminate sets the job back to unsubmitted; a second later its process, whose id is the
		// job handle, no longer has an entry under /proc.
		fe.terminate();
		assertTrue(fe.isSchedulingComplete());
		assertEquals("unsubmitted", j.getStatusString());
		Thread.sleep(1000);
		assertFalse(new File("/proc/" + j.getJobHandle()).exists());
	}

	/** Counts the stand-in's jobs in a queue while a run goes on; fails on a job in "closed". */
	static int[] watchQueue(String queue, boolean[] stop) {
		// One-element arrays let the polling lambda write the maximum and read the stop flag,
		// since it can capture only effectively final locals.
		int[] max = { 0 };
		new Thread(() -> {
			while (!stop[0]) {
				try {
					Process p = new ProcessBuilder("qstat").start();
					int n = 0;
					for (String l : new BufferedReader(new InputStreamReader(p.getInputStream())).lines().toArray(String[]::new)) {
						// Lines ending in the queue name are counted; any line ending in closed
						// sets 99, far above the limit, so the final assertion fails.
						n += l.endsWith(" " + queue) ? 1 : 0;
						max[0] = l.endsWith(" closed") ? 99 : max[0];
					}
					max[0] = Math.max(max[0], n);
					Thread.sleep(100);
				} catch (Exception e) {
					// A failed qstat call records -1.
					max[0] = -1;
				}
			}
		}).start();
		return max;
	}

	@Test
	public void pbsJobsRunWithinTheirQueueLimit() throws Exception {
		PBSComputeServer pbs = (PBSComputeServer) server(ServerFactory.PBS);
		Vector queues = new Vector();
		JobQueue closed = new JobQueue("closed");
		closed.setAvailable(false);
		// The random suffix keeps this queue's name apart from queues of other runs.
		JobQueue q = new JobQueue("testing" + System.nanoTime() % 100000);
		// Four 2-second jobs against a limit of 2, so at most two should sit in the queue at once,
		// and the unavailable closed queue must get none.
		q.setLimit(2);
		queues.add(closed);
		queues.add(q);
		pbs.setQueues(queues);
		String p = "p" + System.nanoTime() % 100000;
		boolean[] stop = { false };
		int[] max = watchQueue(q.getName(), stop);
		Job[] jobs = { job(p + "a", null, 1, 2), job(p + "b", null, 2, 2), job(p + "c", null, 3, 2), job(p + "d", null, 4, 2) };
		run(pbs, jobs);
		stop[0] = true;
		for (int i = 0; i < jobs.length; i++) {
			assertDone(jobs[i], i + 1, 2);
		}
		assertEquals("jobs at once in the queue", 2, max[0]);
	}

	@Test
	public void sgeAndCondorJobsRunThroughTheirCommands() throws Exception {
		String p = "s" + System.nanoTime() % 100000;
		Job s = job(p + "s", null, 6, 0), c = job(p + "c", null, 7, 0);
		run(server(ServerFactory.SGE), s);
		run(server(ServerFactory.CONDOR), c);
		assertDone(s, 6, 0);
		assertDone(c, 7, 0);
	}

	/** Through the SSH stand-in that stubs/services starts (user1 as in TestHundredTimes ssh). */
	@Test
	public void forkJobOverSSHAndItsStaging() throws Exception {
		String root = tmp.getRoot().getPath();
		// The dispatcher reaches cluster-b.example as user1, with staging and work directories
		// under the temporary folder.
		SSHDispatcher d = new SSHDispatcher("cluster-b.example", root + "/staging", root + "/work", new SimpleCredential("user1", "<PASSWORD>"));
		Job j = job("h" + System.nanoTime() % 100000, null, 8, 0);
		run(new ServerFactory(new BrokerProperties()).getComputeServer(ServerFactory.FORK, "localhost", d), j);
		assertDone(j, 8, 0);
		// executeCmd returns before its command ends; a relative path is taken in the staging directory
		d.executeCmd("sleep 1; echo x > " + root + "/staging/later");
		assertFalse(new File(root, "staging/later").exists());
		// detectFile waits, with a limit of 10000, for the file to appear; it is then copied back
		// with stageOut.
		assertTrue(d.detectFile("later", 10000));
		d.stageOut("later", root + "/back");
		assertEquals("x", new String(Files.readAllBytes(new File(root, "back").toPath())).trim());
	}

	/** SSHSession alone: a host whose key is not recorded, close before connect, a bare file name. */
	@Test
	public void sshSessionChecksTheHostKeyFreesItsLockAndCopiesABareName() throws Exception {
		// localhost reaches the stand-in too, but stubs/services records its key only under its names
		assertFalse(new SSHSession("localhost", "user1", "<PASSWORD>").connect());
		// close on a session never connected must release its lock: a second close from another
		// thread has to return within 5 seconds.
		SSHSession s = new SSHSession("cluster-b.example", "user1", "<PASSWORD>");
		s.close();
		Thread other = new Thread(s::close);
		other.setDaemon(true);
		other.start();
		other.join(5000);
		assertFalse("the lock is free again", other.isAlive());
		assertTrue(s.connect());
		// A name with no directory part checks that scpTo copies from the working directory.
		File bare = new File("bare" + System.nanoTime() % 100000); // in the working directory
		Files.write(bare.toPath(), "y".getBytes());
		try {
			assertTrue(s.scpTo(bare.getName(), tmp.getRoot() + "/copied"));
		} finally {
			bare.delete();
			s.close();
		}
		assertEquals("y", new String(Files.readAllBytes(new File(tmp.getRoot(), "copied").toPath())));
	}

	@Test
	public void stageBackReportsCopyErrors() throws Exception {
		ForkComputeServer cs = (ForkComputeServer) server(ServerFactory.FORK);
		// The empty temporary file result is the source for both wrappers.
		File src = tmp.newFile("result");
		Job j = new Job();
		j.setJobID("sb");
		j.setServer(cs);
		ForkJobWrapper ok = new ForkJobWrapper(null);
		ok.addStageBack(src.getPath(), tmp.getRoot() + "/back/result");
		ok.stageBack(j);
		// Stage status 4 follows a good copy; 8 follows a copy whose destination lies under a
		// regular file and so cannot be created.
		assertEquals(4, ok.getStageStatus());
		assertTrue(new File(tmp.getRoot(), "back/result").isFile());
		ForkJobWrapper bad = new ForkJobWrapper(null);
		bad.addStageBack(src.getPath(), src.getPath() + "/cannot");
		bad.stageBack(j);
		assertEquals(8, bad.getStageStatus());
	}

	@Test
	public void statusWordsAndVariables() throws Exception {
		Job j = new Job();
		// Status numbers 0 to 5 map to these words in this order.
		String[] words = { "unsubmitted", "submitted", "active", "pending", "done", "failed" };
		for (int i = 0; i < words.length; i++) {
			j.setJobStatus(i);
			assertEquals(words[i], j.getStatusString());
		}
		Hashtable v = new Hashtable();
		v.put("$X", "1");
		v.put("$XY", "2");
		// $XY is replaced as a whole rather than as $X followed by Y, giving a1-2.
		assertEquals("a1-2", SubstituteCommand.substituteVariables("a$X-$XY", v));
	}

	@Test
	public void defaultConfigKeepsWhatIsSetAndIsShared() throws Exception {
		BrokerProperties bp = new BrokerProperties();
		bp.setProperty("SCHEDULE", "cost");
		// A value set before loadDefaultConfig survives it, and the static getProperty sees it.
		bp.loadDefaultConfig();
		assertEquals("cost", BrokerProperties.getProperty("SCHEDULE", null));
		// A fresh BrokerProperties reads PERSISTENCE_MODE as db, so the store is shared, not kept
		// per instance.
		assertEquals("db", new BrokerProperties().getProperty("PERSISTENCE_MODE"));
		bp.setProperty("SCHEDULE", "default");
		String id = new GarritraFarmingEngine().getBrokerID();
		// Each engine records its broker ID under BROKERID, and a second engine gets a different
		// one.
		assertEquals(id, BrokerProperties.getProperty("BROKERID", ""));
		assertNotEquals(id, new GarritraFarmingEngine().getBrokerID());
	}
}
