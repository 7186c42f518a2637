/*
 * Runs the broker with database persistence against the gridbusbroker database and reads its state
 * back. setUp() loads the default config and opens a database reader and writer. Each test saves
 * rows under its own broker ID, usually a random UUID, and at the end removes every row with that
 * ID through delete(). Jobs come from EngineTest.job and run on a fork server through a
 * LocalDispatcher under a temporary folder; the recovery test starts a broker in a child JVM
 * through main(), kills it, and recovers it here.
 */
package org.garritra.broker.persistence;

import static org.garritra.broker.farming.EngineTest.job;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.ServerFactory;
import org.garritra.broker.farming.common.dispatchers.LocalDispatcher;
import org.garritra.broker.farming.globus.GlobusComputeServer;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.Task;
import org.garritra.broker.test.TestPersistence;
import org.junit.Before;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The broker's state in the gridbusbroker database (stubs/services), as the broker joins it. */
public class PersistenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Reader reader;

	Writer writer;

	@Before
	public void setUp() throws Exception {
		new BrokerProperties().loadDefaultConfig(); // PERSISTENCE_MODE=db and the DB_* settings
		reader = PersistenceFactory.getReader("db", false);
		writer = PersistenceFactory.getWriter("db", true);
	}

	/** Later engines in this JVM record nothing: loadDefaultConfig() left PERSISTENCE_MODE=db. */
	@After
	public void noPersistence() {
		((Properties) BrokerProperties.getBrokerProperties()).remove("PERSISTENCE_MODE");
	}

	/**
	 * Job names join the first 8 characters of the broker ID with j and the index, so runs under
	 * different IDs do not share output file names; job i gets $X = i and the given run time.
	 */
	static GarritraFarmingEngine engine(String id, File root, int jobs, int seconds) throws Exception {
		GarritraFarmingEngine fe = new GarritraFarmingEngine(id);
		fe.addServer(new ServerFactory().getComputeServer(ServerFactory.FORK, "cluster-a",
				new LocalDispatcher(root + "/staging", root + "/work")));
		for (int i = 0; i < jobs; i++) {
			fe.addJob(job(id.substring(0, 8) + "j" + i, null, i, seconds));
		}
		return fe;
	}

	static void waitFor(GarritraFarmingEngine fe) throws Exception {
		// Polls isSchedulingComplete() every 100 ms, up to 1200 times (two minutes), then requires
		// isSchedulingFinished().
		for (int i = 0; i < 1200 && !fe.isSchedulingComplete(); i++) {
			Thread.sleep(100);
		}
		assertTrue("scheduling finished", fe.isSchedulingFinished());
	}

	static void assertOutput(Job j, int x, int seconds) throws Exception {
		assertEquals(j.getJobID(), "done", j.getStatusString());
		// The job's output file holds x, the run time and x squared: job 3 with 3 seconds writes 3
		// 3 9.
		assertEquals(x + " " + seconds + " " + x * x, new String(Files.readAllBytes(
				new File("brokerOutput/output." + j.getJobID()).toPath())).trim());
	}

	/** 25 jobs (status i % 3) and 25 servers (alive when i is even) saved under the ID. */
	void save25(String id) throws Exception {
		// Old rows are removed first, since the fixed-ID test saves under the same ID on every
		// run.
		delete(id);
		for (int i = 0; i < 25; i++) {
			Job j = job("p" + i, null, i, 0);
			// i % 3 spreads statuses 0, 1 and 2 over p0..p24: nine jobs at 0 and eight each at 1
			// and 2; servers at even i are alive, 13 of them, and the other 12 are not.
			j.setJobStatus(i % 3);
			writer.saveJob(j, id);
			ComputeServer cs = new ServerFactory().getComputeServer(ServerFactory.FORK, "h" + i, (String) null);
			cs.setAliveFlag(i % 2 == 0);
			writer.saveServer(cs, id);
		}
	}

	static void delete(String id) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/gridbusbroker", "brokeruser",
				"<DB_PASSWORD>")) {
			// Each listed table is cleared of the rows with this broker ID through a bound
			// parameter.
			for (String t : "broker server task task_command job variable data_file data_host event".split(" ")) {
				PreparedStatement ps = c.prepareStatement("DELETE FROM " + t + " WHERE broker_id = ?");
				ps.setString(1, id);
				ps.executeUpdate();
			}
		}
	}

	@Test
	public void aRunWithPersistenceLeavesTheBrokerItsJobsAndServersInTheDatabase() throws Exception {
		String id = UUID.randomUUID().toString();
		GarritraFarmingEngine fe = engine(id, tmp.getRoot(), 3, 0);
		// A second engine is created after fe; fe's jobs must be saved under fe's own ID, so none
		// may show up under the other.
		String other = new GarritraFarmingEngine().getBrokerID(); // BROKERID now names another engine
		fe.schedule();
		waitFor(fe);
		assertEquals(0, reader.readJobCount(other));
		State s = reader.read(id);
		assertEquals("completed", s.getStatusString());
		// All three jobs must be stored with status 4.
		assertEquals(3, reader.readJobCount(id, 4));
		ComputeServer cs = (ComputeServer) s.getServers().iterator().next();
		assertEquals(((ComputeServer) fe.getServers().iterator().next()).getServerID(), cs.getServerID());
		assertEquals(tmp.getRoot() + "/staging", cs.getDispatcher().getStagingDir());
		// The third job, index 2, is read back by its ID: its handle, server, $X value and three
		// commands must match what ran.
		Job saved = (Job) new Vector(fe.getJobs()).get(2), read = reader.readJob(id, saved.getJobID());
		assertEquals(saved.getJobHandle(), read.getJobHandle());
		assertNotNull(read.getServer());
		assertEquals("2", read.getVariableValue("$X"));
		Task t = read.getTask();
		assertEquals(3, t.countCommands());
		CopyCommand in = (CopyCommand) t.getCommands().get(0);
		// The first command copies from the broker side to a relative remote destination.
		assertFalse(in.isSourceRemote());
		assertTrue(in.isDestinationRemote() && in.isDestinationPathRelative());
		assertEquals(saved.getTask().getCommands().get(1).getClass(), t.getCommands().get(1).getClass());
		assertEquals(new Vector(((ExecuteCommand) saved.getTask().getCommands().get(1)).getArguments()),
				((ExecuteCommand) t.getCommands().get(1)).getArguments());
		delete(id);
	}

	@Test
	public void testPersistencePrintsAPageOfJobsAndTheJobCount() throws Exception {
		// A fixed ID; the output check expects a page of 10 and a count of 25 from the 25 jobs
		// saved under it.
		String id = "6290F3B1-C8DE-0C55-8BC1-BF325A51106F";
		save25(id);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer to capture what TestPersistence.main prints, and it
		// is restored in finally.
		System.setOut(new PrintStream(buf, true));
		try {
			TestPersistence.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("job count = 10\nreadJobCount = 25\n", buf.toString());
		// From offset 20 the page holds p20..p24, so the last job is p24.
		assertEquals("p24", ((Job) reader.readJobs(id, 20, 10, -999).lastElement()).getJobID());
		// The offset counts within the filtered jobs: the status 2 jobs are p2, p5, ..., p23,
		// eight in all, and from the sixth of them on only three remain.
		assertEquals(3, reader.readJobs(id, 5, 10, 2).size()); // p17, p20, p23
		delete(id);
	}

	@Test
	public void activeSetPagesThroughJobsAndServersAndCountsThemByStatus() throws Exception {
		String id = UUID.randomUUID().toString();
		save25(id);
		// BROKERID points ActiveSet at the rows just saved.
		new BrokerProperties().setProperty("BROKERID", id);
		ActiveSet as = new ActiveSet(writer, reader);
		assertEquals(25, as.getTotalJobCount());
		// The counts follow save25: 9 jobs at status 0, 8 at status 2, 13 alive servers under 1
		// and 12 others under 0.
		assertEquals(9, as.getJobCount(0));
		assertEquals(8, as.getJobCount(2));
		assertEquals(13, as.getServerCount(1));
		assertEquals(12, as.getAllServers(0).size());
		int[] pages = new int[4], serverPages = new int[4];
		for (int i = 0; i < 4; i++) {
			pages[i] = as.getNextNJobs(10).size();
			serverPages[i] = as.getNextNServers(10).size();
		}
		// Pages of 10 through 25 rows give 10, 10 and 5, then 0 once the end is reached.
		assertArrayEquals(new int[] { 10, 10, 5, 0 }, pages);
		assertArrayEquals(new int[] { 10, 10, 5, 0 }, serverPages);
		// a status filter pages after the last job any page returned
		as = new ActiveSet(writer, reader);
		// The status 1 jobs are p1, p4 and p7, so a page of 3 ends at p7, and the next unfiltered
		// page of 1 gives p8.
		Vector first = (Vector) as.getNextNJobs(3, 1);
		assertEquals("p7", ((Job) first.lastElement()).getJobID());
		assertEquals("p8", ((Job) ((Vector) as.getNextNJobs(1)).get(0)).getJobID());
		delete(id);
	}

	@Test
	public void aGlobusServerComesBackWithItsPortAndJobManager() throws Exception {
		String id = UUID.randomUUID().toString(), contact = "gk.example:2120/jobmanager-pbs";
		ComputeServer cs = new ServerFactory().getComputeServer(ServerFactory.GLOBUS, contact);
		writer.saveServer(cs, id);
		// The contact, with its port and job manager, must come back unchanged.
		assertEquals(contact, ((GlobusComputeServer) reader.readServer(id, cs.getServerID())).getContact());
		delete(id);
	}

	@Test
	public void stateStatusWordsKeepStartedAndCompletedApart() throws Exception {
		State s = new State("x");
		s.setStatusString("started");
		assertEquals(State.STARTED, s.getStatus());
		assertEquals("started", s.getStatusString());
		s.setStatusString("completed");
		assertEquals("completed", s.getStatusString());
	}

	@Test(expected = Exception.class)
	public void recoveringAnUnknownBrokerFails() throws Exception {
		// No rows exist under this ID, so recovery must throw.
		Recovery.recover("no-such-broker");
	}

	/** recoverFromDB reads through the database reader it sets up, whatever PERSISTENCE_MODE says. */
	@Test
	public void recoverFromDBReadsTheDatabaseUnderAnotherPersistenceMode() throws Exception {
		String id = UUID.randomUUID().toString();
		// Saves a State that carries only this broker ID, so there is something to recover.
		writer.save(new State(id));
		new BrokerProperties().setProperty("PERSISTENCE_MODE", "xml");
		assertEquals(id, Recovery.recoverFromDB(id).getBrokerID());
		delete(id);
	}

	/** A broker in a JVM of its own, killed while its jobs run, then recovered here. */
	@Test
	public void recoveryResumesRunningForkJobsAndRerunsUnsubmittedOnesToDone() throws Exception {
		String id = UUID.randomUUID().toString();
		// The child runs main() with the broker ID, the temporary folder and processors + 2 jobs,
		// each running for 3 seconds; its output goes to broker.log.
		Process broker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), PersistenceTest.class.getName(), id, tmp.getRoot().getPath(),
				String.valueOf(Runtime.getRuntime().availableProcessors() + 2))
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "broker.log")).start();
		Hashtable running = new Hashtable(); // job ID to the handle of its process
		// Polls every 100 ms, up to 300 times, for jobs at status 2 that have a handle, recording
		// each ID with its handle.
		for (int i = 0; i < 300 && running.isEmpty(); i++) {
			Thread.sleep(100);
			for (Object o : reader.readJobs(id, 2)) {
				if (((Job) o).getJobHandle() != null) {
					running.put(((Job) o).getJobID(), ((Job) o).getJobHandle());
				}
			}
		}
		// The broker is killed without a shutdown and then waited for, so its rows stay as they
		// were mid-run.
		broker.destroyForcibly().waitFor();
		assertFalse("a job ran before the kill", running.isEmpty());
		// At least one job must still be at status 0, so that it runs only after recovery.
		assertTrue("jobs left to run", reader.readJobCount(id, 0) > 0);

		State s = Recovery.recover(id);
		Vector jobs = new Vector(s.getJobs());
		s.schedule();
		waitFor(s);
		// The recovered jobs come back in order, so job i must have written i 3 i*i; the jobs that
		// were running at the kill must keep the handle seen earlier.
		for (int i = 0; i < jobs.size(); i++) {
			Job j = (Job) jobs.get(i);
			assertOutput(j, i, 3);
			if (running.containsKey(j.getJobID())) { // followed, not run again
				assertEquals(running.get(j.getJobID()), reader.readJob(id, j.getJobID()).getJobHandle());
			}
		}
		// Every job ends with status 4.
		assertEquals(jobs.size(), reader.readJobCount(id, 4));
		delete(id);
	}

	/** The broker that recoveryResumesRunningForkJobsAndRerunsUnsubmittedOnesToDone kills. */
	public static void main(String[] a) throws Exception {
		new BrokerProperties().loadDefaultConfig();
		// Loads the same config as setUp() and schedules without waiting; the parent test kills
		// this JVM.
		engine(a[0], new File(a[1]), Integer.parseInt(a[2]), 3).schedule();
	}
}
