/*
 * Drives the broker's monitor in three ways: a full session over TCP against an engine started by
 * TestMonitorEngine.main, direct MonitorEngine.call lines on a ProtocolMethod, and the scheduler's
 * cost and time policies on two fork servers. The helpers ask and waitFor use the out and in
 * streams that only the first test opens. history gives each server one past job before
 * scheduling, and sent counts where jobs went and waits for both servers to go idle.
 */
package gallelor.org.garritra.broker.protocol;

import static org.garritra.broker.farming.EngineTest.job;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.ServerFactory;
import org.garritra.broker.farming.common.dispatchers.LocalDispatcher;
import org.garritra.broker.protocol.ProtocolMethod;
import org.garritra.broker.test.TestMonitorEngine;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The monitor's protocol over TCP, its command dispatch, and the scheduling policies. */
public class MonitorEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each server gets its own staging and work directories under the temporary folder, and one
	 * price for both a job and a CPU second.
	 */
	ComputeServer fork(String dir, int price) throws Exception {
		ComputeServer cs = new ServerFactory(new BrokerProperties()).getComputeServer(ServerFactory.FORK, "localhost",
				new LocalDispatcher(tmp.getRoot() + "/" + dir + "/staging", tmp.getRoot() + "/" + dir + "/work"));
		cs.setPricePerJob(price);
		cs.setPricePerCpuSec(price);
		return cs;
	}

	PrintWriter out;

	BufferedReader in;

	String ask(String cmd) throws Exception {
		out.println(cmd);
		return in.readLine();
	}

	/**
	 * Polls up to 300 times, 100 ms apart (about 30 s), and returns the last reply, which may
	 * still differ from the one wanted, so the caller checks it.
	 */
	String waitFor(String cmd, String reply) throws Exception {
		String r = null;
		for (int i = 0; i < 300 && !(r = ask(cmd)).equals(reply); i++) {
			Thread.sleep(100);
		}
		return r;
	}

	/**
	 * X runs from 1 to 4 in steps of 1, giving jobs j1 to j4; %s is filled with the temporary
	 * folder, from which each job copies calc$X.
	 */
	static final String APP = "<xpml><parameter name='X' type='integer'><range from='1' to='4' step='1'/></parameter><task>"
			+ "<copy><source local='true' path='%s/calc$X'/><destination path='calc$X' relative='true'/></copy>"
			+ "<execute executable='./calc$X'><arg>$X</arg><arg>0</arg></execute>"
			+ "<copy><source path='output$X' relative='true'/><destination local='true' path='output.$X' relative='true'/></copy>"
			+ "</task></xpml>";

	@Test
	public void clientRunsJobsOnTheCheapServerWithinBudgetAndRerunsAFailedOne() throws Exception {
		File dir = tmp.getRoot(), calc = new File("stubs/testbroker/calc"), db = new File("DB.properties");
		// Only calc1 to calc3 are copied, so j4 fails on its first run.
		for (int x = 1; x <= 3; x++) {
			Files.copy(calc.toPath(), new File(dir, "calc" + x).toPath());
		}
		Files.write(new File(dir, "app.xml").toPath(), String.format(APP, dir).getBytes());
		// Two resources priced 5 and 1; getservers lists them in this order, which the split below
		// relies on.
		Files.write(new File(dir, "list.rl").toPath(), "alchemi dear.example 5\nalchemi cheap.example 1\n".getBytes());
		// DB.properties is written in the working directory and removed in the finally block
		// whether or not main throws.
		Files.write(db.toPath(), ("APP_DESC_FILE=" + dir + "/app.xml\nRESOURCE_DESC_FILE=" + dir + "/list.rl\n").getBytes());
		try {
			TestMonitorEngine.main(new String[0]);
		} finally {
			db.delete();
		}
		try (Socket s = new Socket("localhost", MonitorEngine.PORT)) {
			out = new PrintWriter(s.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			assertEquals("OK", ask("director"));
			assertEquals("j1 j2 j3 j4 ", ask("getjobs"));
			String[] ids = ask("getservers").split(" ");
			String dear = ids[0], cheap = ids[1];
			assertEquals("5", ask("getserverkey " + dear));
			assertEquals("job j1 status ready host none server s-1 time none", ask("getjobinfo j1"));
			assertTrue(ask("nosuchcommand x").startsWith("ERROR"));
			assertEquals("OK", ask("setkey schedule 'cost'"));
			long secs = System.currentTimeMillis() / 1000 + 3600;
			assertEquals("OK", ask("setkey deadline " + secs));
			assertEquals("OK", ask("setkey budget 3"));
			// A budget of 3 cannot pay for four jobs at the cheap price of 1, so the plan is
			// infeasible; 4 is just enough.
			assertEquals("No", ask("getkey feasibility"));
			assertEquals("OK", ask("setkey budget 4"));
			assertEquals("OK{ 'minimise' : 'cost', 'budget' : 4.0, 'deadline' : " + secs + "}", ask("getkey deadline"));
			assertEquals("Yes", ask("getkey feasibility"));
			assertEquals("OK", ask("start"));
			// all go to the cheap server; j4 fails, its calc is missing
			assertEquals("j4 ", waitFor("getfailjobs", "j4 "));
			waitFor("getdonejobs", "j1 j2 j3 ");
			// Three done jobs at 1 each; the failed j4 adds nothing.
			assertEquals("3.0", ask("getkey budgetspent"));
			for (int x = 1; x <= 4; x++) {
				assertTrue(ask("getjobinfo j" + x).contains(" server " + cheap + " "));
			}
			// the job's stdout comes on one line
			assertTrue(ask("getjoboutput j1").contains("Executing command: ./calc1 GBX:0 *Command done "));
			assertEquals("node " + cheap + " host cheap.example user Linux status alive", ask("getserverinfo " + cheap));
			// the failed job waits again and runs at the next start
			Files.copy(calc.toPath(), new File(dir, "calc4").toPath());
			assertEquals("OK", ask("setjobwait j4"));
			assertEquals("j4 ", ask("getreadyjobs"));
			assertEquals("OK", ask("start"));
			waitFor("getdonejobs", "j1 j2 j3 j4 ");
			// calc writes X, its second argument and X squared: 4, 0 and 16.
			assertEquals("4 0 16", new String(Files.readAllBytes(new File("brokerOutput/output.4").toPath())).trim());
			assertEquals("4.0", ask("getkey budgetspent"));
			// a deadline gone by is no matter once every job is done
			assertEquals("OK", ask("setkey deadline " + (secs - 7200)));
			assertEquals("Yes", ask("getkey feasibility"));
			assertEquals("OK", ask("setkey gridmonitorstarttime 12:00"));
			assertEquals("12:00", ask("getkey gridmonitorstarttime"));
			assertEquals("hello there", ask("response hello there"));
			assertEquals("OK", ask("stop"));
			assertEquals("OK", ask("shutdown"));
			assertTrue(ask("getjobs").startsWith("ERROR"));
		} finally {
			for (int x = 1; x <= 4; x++) {
				new File("brokerOutput/output." + x).delete();
			}
		}
	}

	@Test
	public void lineNamesAMethodByItsWordsRunTogetherAndTheRestIsItsArgument() {
		// With a null engine, commands that need none still work, while getjobs fails with a
		// NullPointerException named in its error line.
		ProtocolMethod pm = new ProtocolMethod(null);
		// Upper-case command words are accepted, and the argument keeps its inner spacing, double
		// space included.
		assertEquals("a b  c", MonitorEngine.call(pm, "RESPONSE a b  c"));
		assertEquals("", MonitorEngine.call(pm, "response"));
		assertEquals("OK\n", MonitorEngine.call(pm, "set key grid monitor deltatime 5"));
		assertEquals("5\n", MonitorEngine.call(pm, "getkeygridmonitordeltatime"));
		// director, notify and readfile cannot be reached through call; each gives an ERROR
		// unknown line.
		assertTrue(MonitorEngine.call(pm, "director now").startsWith("ERROR unknown"));
		assertTrue(MonitorEngine.call(pm, "notify").startsWith("ERROR unknown"));
		assertTrue(MonitorEngine.call(pm, "readfile /etc/passwd").startsWith("ERROR unknown"));
		assertTrue(MonitorEngine.call(pm, "getjobs").startsWith("ERROR java.lang.NullPointerException"));
	}

	@Test
	public void unknownServerKeyAndBadDeadlineAreAnsweredWithALine() throws Exception {
		ProtocolMethod pm = new ProtocolMethod(new GarritraFarmingEngine());
		assertEquals("server s9 costpercpusec -1 costperjob  -1\n", MonitorEngine.call(pm, "getserverkey s9"));
		assertEquals("ERROR: Couldnot set deadline\n", MonitorEngine.call(pm, "setkey deadline abc"));
	}

	/** Ready jobs after one job took 1.5 s on the cheap server and next to none on the dear one. */
	GarritraFarmingEngine history(String algorithm, int deadlineSecs, int ready, ComputeServer cheap, ComputeServer dear)
			throws Exception {
		// dear is added before cheap; each server then gets one finished job (status 4) lasting
		// about 1.5 s on cheap and 1 ms on dear, the history recoverStats is later run on.
		GarritraFarmingEngine fe = new GarritraFarmingEngine();
		fe.addServer(dear);
		fe.addServer(cheap);
		for (ComputeServer cs : new ComputeServer[] { cheap, dear }) {
			cs.discoverProperties();
			Job h = new Job();
			h.setJobID("h" + cs.getServerID());
			h.setServer(cs);
			h.setJobSubmittedTimestamp();
			Thread.sleep(cs == cheap ? 1500 : 1);
			h.setJobCompletedTimestamp();
			h.setJobStatus(4);
			fe.addJob(h);
		}
		for (int i = 0; i < ready; i++) {
			fe.addJob(job("p" + System.nanoTime() % 1000000 + i, null, 7, 0));
		}
		fe.getScheduler().setAlgorithm(algorithm);
		// The deadline lies deadlineSecs from now, in the dd MMM yyyy HH:mm:ss form given to
		// setDeadline.
		fe.setDeadline(new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + deadlineSecs * 1000L)));
		fe.getScheduler().recoverStats();
		fe.getScheduler().schedule();
		return fe;
	}

	/** @return how many jobs the cheap and the dear server were sent, once they have ended */
	String sent(GarritraFarmingEngine fe, ComputeServer cheap, ComputeServer dear) throws Exception {
		int c = 0, d = 0;
		// Counts jobs in status 1, submitted, by their server, then waits up to 30 s for both
		// servers to have no running jobs so the next round starts idle.
		for (Object o : fe.getJobs(1)) {
			c += ((Job) o).getServer() == cheap ? 1 : 0;
			d += ((Job) o).getServer() == dear ? 1 : 0;
		}
		for (int i = 0; i < 300 && cheap.getRunningJobs().size() + dear.getRunningJobs().size() > 0; i++) {
			Thread.sleep(100);
		}
		return c + " " + d;
	}

	@Test
	public void costUsesTheDearServerOnlyToMeetTheDeadlineTimeTheFastestBothWithinBudget() throws Exception {
		ComputeServer cheap = fork("c", 1), dear = fork("d", 9);
		GarritraFarmingEngine fe = history("cost", 3600, 8, cheap, dear);
		int n = cheap.getJobLimit();
		// The two history jobs cost 1 and 9, so 10 is spent before any ready job runs.
		assertEquals(10f, fe.getBudgetSpent(), 0);
		// Under cost, the cheap server takes as many jobs as its job limit n allows and the dear
		// one takes none.
		assertEquals(n + " 0", sent(fe, cheap, dear));
		// the budget pays for one more job only
		fe.setBudget(10 + n + 1);
		fe.getScheduler().schedule();
		assertEquals("1 0", sent(fe, cheap, dear));
		// eight jobs at 1.5 s on the cheap server's slots miss a deadline 3 s away
		assertEquals(n + " " + n, sent(history("cost", 3, 8, cheap, dear), cheap, dear));
		// time sends all n jobs to the dear server, whose history job was the fastest.
		assertEquals("0 " + n, sent(history("time", 3600, n, cheap, dear), cheap, dear));
	}
}
