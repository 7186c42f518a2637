package gallelor.org.garritra.broker.protocol;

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
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.SingleVariable;
import org.garritra.broker.runfile.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The monitor's protocol over TCP, its command dispatch, and the scheduling policies. */
public class MonitorEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A job that copies calc from src, runs it and brings its output back. */
	static Job job(String id, String src) {
		Job j = new Job();
		j.setJobID(id);
		CopyCommand in = new CopyCommand();
		in.setSource(true, src, false);
		in.setDestination(false, "calc" + id, true);
		ExecuteCommand exec = new ExecuteCommand("execute");
		exec.setExecutable("./calc" + id);
		exec.addArgument("$X");
		exec.addArgument("0");
		CopyCommand out = new CopyCommand();
		out.setSource(false, "output" + id, true);
		out.setDestination(true, "output." + id, true);
		Task t = new Task();
		t.addCommand(in);
		t.addCommand(exec);
		t.addCommand(out);
		j.setTask(t);
		j.addVariable(new SingleVariable("$X", "7"));
		return j;
	}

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

	String waitFor(String cmd, String reply) throws Exception {
		String r = null;
		for (int i = 0; i < 300 && !(r = ask(cmd)).equals(reply); i++) {
			Thread.sleep(100);
		}
		return r;
	}

	@Test
	public void clientRunsJobsOnTheCheapServerWithinBudgetAndRerunsAFailedOne() throws Exception {
		String p = "m" + System.nanoTime() % 100000;
		File late = tmp.newFile("late");
		late.delete();
		String calc = new File("stubs/testbroker/calc").getAbsolutePath();
		GarritraFarmingEngine fe = new GarritraFarmingEngine();
		ComputeServer dear = fork("dear", 5), cheap = fork("cheap", 1);
		fe.addServer(dear);
		fe.addServer(cheap);
		for (String id : new String[] { p + "a", p + "b", p + "c" }) {
			fe.addJob(job(id, calc));
		}
		fe.addJob(job(p + "f", late.getPath()));
		MonitorEngine me = new MonitorEngine(fe, true);
		Thread t = new Thread(me);
		t.setDaemon(true);
		t.start();
		try (Socket s = new Socket("localhost", MonitorEngine.PORT)) {
			out = new PrintWriter(s.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			assertEquals("OK", ask("director"));
			assertEquals(p + "a " + p + "b " + p + "c " + p + "f ", ask("getjobs"));
			assertEquals(dear.getServerID() + " " + cheap.getServerID() + " ", ask("getservers"));
			assertEquals("5", ask("getserverkey " + dear.getServerID()));
			assertEquals("job " + p + "a status ready host none server s-1 time none", ask("getjobinfo " + p + "a"));
			assertTrue(ask("nosuchcommand x").startsWith("ERROR"));
			assertEquals("OK", ask("setkey schedule 'cost'"));
			long secs = System.currentTimeMillis() / 1000 + 3600;
			assertEquals("OK", ask("setkey deadline " + secs));
			assertEquals("OK", ask("setkey budget 3"));
			assertEquals("No", ask("getkey feasibility"));
			assertEquals("OK", ask("setkey budget 4"));
			assertEquals("OK{ 'minimise' : 'cost', 'budget' : 4.0, 'deadline' : " + secs + "}", ask("getkey deadline"));
			assertEquals("Yes", ask("getkey feasibility"));
			assertEquals("OK", ask("start"));
			// all go to the cheap server; the fourth job fails, its calc is missing
			assertEquals(p + "f ", waitFor("getfailjobs", p + "f "));
			waitFor("getdonejobs", p + "a " + p + "b " + p + "c ");
			assertEquals("3.0", ask("getkey budgetspent"));
			for (String id : new String[] { p + "a", p + "b", p + "c", p + "f" }) {
				assertTrue(ask("getjobinfo " + id).contains(" server " + cheap.getServerID() + " "));
			}
			// the job's stdout comes on one line
			assertTrue(ask("getjoboutput " + p + "a").contains("Executing command: ./calc" + p + "a GBX:0 *Command done "));
			assertEquals("node " + cheap.getServerID() + " host localhost user Linux status alive",
					ask("getserverinfo " + cheap.getServerID()));
			// the failed job waits again and runs at the next start
			Files.copy(new File(calc).toPath(), late.toPath());
			assertEquals("OK", ask("setjobwait " + p + "f"));
			assertEquals(p + "f ", ask("getreadyjobs"));
			assertEquals("OK", ask("start"));
			waitFor("getdonejobs", p + "a " + p + "b " + p + "c " + p + "f ");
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
		}
	}

	@Test
	public void lineNamesAMethodByItsWordsRunTogetherAndTheRestIsItsArgument() {
		ProtocolMethod pm = new ProtocolMethod(null);
		assertEquals("a b  c", MonitorEngine.call(pm, "RESPONSE a b  c"));
		assertEquals("", MonitorEngine.call(pm, "response"));
		assertEquals("OK\n", MonitorEngine.call(pm, "set key grid monitor deltatime 5"));
		assertEquals("5\n", MonitorEngine.call(pm, "getkeygridmonitordeltatime"));
		assertTrue(MonitorEngine.call(pm, "director now").startsWith("ERROR unknown"));
		assertTrue(MonitorEngine.call(pm, "notify").startsWith("ERROR unknown"));
		assertTrue(MonitorEngine.call(pm, "readfile /etc/passwd").startsWith("ERROR unknown"));
		assertTrue(MonitorEngine.call(pm, "getjobs").startsWith("ERROR java.lang.NullPointerException"));
	}

	/** Ready jobs after one job took 1.5 s on the cheap server and next to none on the dear one. */
	GarritraFarmingEngine history(String algorithm, int deadlineSecs, int ready, ComputeServer cheap, ComputeServer dear)
			throws Exception {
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
			fe.addJob(job("p" + System.nanoTime() % 1000000 + i, "/bin/true"));
		}
		fe.getScheduler().setAlgorithm(algorithm);
		fe.setDeadline(new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + deadlineSecs * 1000L)));
		fe.getScheduler().recoverStats();
		fe.getScheduler().schedule();
		return fe;
	}

	/** @return how many jobs the cheap and the dear server were sent */
	String sent(GarritraFarmingEngine fe, ComputeServer cheap, ComputeServer dear) {
		int c = 0, d = 0;
		for (Object o : fe.getJobs(1)) {
			c += ((Job) o).getServer() == cheap ? 1 : 0;
			d += ((Job) o).getServer() == dear ? 1 : 0;
		}
		fe.terminate();
		return c + " " + d;
	}

	@Test
	public void costUsesTheDearServerOnlyToMeetTheDeadlineAndTimeTheFastestFirst() throws Exception {
		ComputeServer cheap = fork("c", 1), dear = fork("d", 9);
		GarritraFarmingEngine fe = history("cost", 3600, 8, cheap, dear);
		int n = cheap.getJobLimit();
		assertEquals(10f, fe.getBudgetSpent(), 0);
		assertEquals(n + " 0", sent(fe, cheap, dear));
		// eight jobs at 1.5 s on the cheap server's slots miss a deadline 3 s away
		assertEquals(n + " " + n, sent(history("cost", 3, 8, cheap, dear), cheap, dear));
		assertEquals("0 " + n, sent(history("time", 3600, n, cheap, dear), cheap, dear));
	}
}
