/*
 * Builds one compute server chosen by the first argument, queues a hundred four-step jobs on a
 * farming engine, schedules them, and writes progress lines to a statistics file until scheduling
 * finishes. The first argument is matched case-insensitively against condor, sge and pbs. Anything
 * else, or no argument, falls back to fork. A second argument of exactly "ssh" picks an SSH
 * dispatcher instead of a local one. PBS and SGE servers each get one queue with limit 2. Each job
 * stages two files, runs its own staged executable with its index as $X, and copies its output
 * back.
 */
package org.garritra.broker.test;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collection;

import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.ServerFactory;
import org.garritra.broker.farming.common.dispatchers.LocalDispatcher;
import org.garritra.broker.farming.common.dispatchers.SSHDispatcher;
import org.garritra.broker.farming.common.queues.JobQueue;
import org.garritra.broker.farming.common.security.SimpleCredential;
import org.garritra.broker.farming.pbs.PBSComputeServer;
import org.garritra.broker.farming.sge.SGEComputeServer;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.SingleVariable;
import org.garritra.broker.runfile.Task;

public class TestHundredTimes {

	public static void main(String a[]) throws GridBrokerException {
		int serverType;
		// Both values are milliseconds. The poll loop sleeps sleepUnit on each pass and writes a
		// report line once per reportUnit of sleeping.
		int sleepUnit = 1000;
		int reportUnit = 10000;
		// A null or empty argument array and an unrecognised first argument both take the fork
		// default, so serverType is always assigned.
		if(a==null||a.length==0){
			System.out.println("NO SERVER SPECIFIED -- USE FORK");
			serverType=ServerFactory.FORK;
		}
		else{
			if(a[0].compareToIgnoreCase("condor")==0){
				serverType=ServerFactory.CONDOR;
			}
			else if(a[0].compareToIgnoreCase("sge")==0){
				serverType=ServerFactory.SGE;
			}
			else if(a[0].compareToIgnoreCase("pbs")==0){
				serverType=ServerFactory.PBS;
			}
			else{
				System.out.println("NO SERVER SPECIFIED -- USE FORK");
				serverType=ServerFactory.FORK;
			}
		}
		final GarritraFarmingEngine fe = new GarritraFarmingEngine();
		
	    BrokerProperties bp = new BrokerProperties();
		// The defaults are loaded before the factory is built, because the factory receives these
		// properties.
		bp.loadDefaultConfig();		
		ServerFactory sf = new ServerFactory(bp);		

		ComputeServer pcs;
		// Only an exact, case-sensitive "ssh" in the second position selects the remote
		// dispatcher. Any other value, or none, uses the local staging and work directories.
		if(a.length>1&&a[1].equals("ssh"))
			pcs = sf.getComputeServer(
				serverType, "cluster-b.example", new SSHDispatcher(
								"cluster-b.example", "/home/user1/staging.tmpwork", "/home/user1/tmpwork",
								new SimpleCredential("user1", "<PASSWORD>")));
		else
			pcs = sf.getComputeServer(
				serverType, "cluster-a", new LocalDispatcher(
								"/home/testuser/staging.tmpwork", "/home/testuser/tmpwork"));
		// The two queue-based server types each get a single available queue with limit 2. Other
		// server types are added to the engine without queue setup.
		if (pcs instanceof PBSComputeServer) {
			java.util.Vector queues = new java.util.Vector();
			JobQueue q = new JobQueue("testing");
			q.setAvailable(true);
			q.setLimit(2);
			queues.add(q);					
			((PBSComputeServer) pcs).setQueues(queues);
		}
        if (pcs instanceof SGEComputeServer) {
			java.util.Vector queues = new java.util.Vector();
			JobQueue q = new JobQueue("all.q");
			q.setAvailable(true);
			q.setLimit(2);
			queues.add(q);
			((SGEComputeServer) pcs).setQueues(queues);
        }
		fe.addServer(pcs);

		// Job IDs run from j0 to j99 and are appended to every staged file name, so the hundred
		// jobs do not collide. For example, job j7 runs ./calcj7 and its output comes back as
		// output.j7.
		for (int i = 0; i < 100; i++) {
			Job currentJob = new Job();
			currentJob.setJobID("j" + i);

			CopyCommand copy = new CopyCommand();
			copy.setSource(true, "/home/testuser/testbroker/calc", false);
			copy.setDestination(false, "calc" + currentJob.getJobID(), true);

			CopyCommand copy2 = new CopyCommand();
			copy2.setSource(true, "/home/testuser/testbroker/Test.java", false);
			copy2.setDestination(false, "testjava" + currentJob.getJobID(),
					true);

			ExecuteCommand exec = new ExecuteCommand("execute");
			exec.setExecutable("./calc" + currentJob.getJobID());
			// These are placeholders bound by the variables added to the job below. For job j7, $X
			// resolves to "7" and $time_base_value to "0".
			exec.addArgument("$X");
			exec.addArgument("$time_base_value");

			CopyCommand results = new CopyCommand();
			results.setSource(false, "output" + currentJob.getJobID(), true);
			results.setDestination(true, "output." + currentJob.getJobID(),
					true);

			Task task = new Task();
			task.addCommand(copy);
			task.addCommand(copy2);
			task.addCommand(exec);
			task.addCommand(results);

			currentJob.setTask(task);

			currentJob.addVariable(new SingleVariable("$X",String.valueOf(i)));
			currentJob.addVariable(new SingleVariable("$time_base_value", "0"));

			// This only queues the job; nothing runs until schedule() is called.
			fe.addJob(currentJob);
		}

		try {
			// The file is named from the raw first argument, for example statistics_sge, or
			// statistics_fork when there is no argument.
			final PrintStream ps=new PrintStream(new FileOutputStream("statistics_"+(a.length>0?a[0]:"fork")));
			fe.schedule();
			int cnt=0;
			// The loop polls until the engine reports completion. A failure in sleeping or in
			// opening the file ends the run through the catch, which prints the stack trace.
			while (!fe.isSchedulingComplete()) {
				Thread.sleep(sleepUnit);
				cnt++;
				// reportUnit/sleepUnit = 10000/1000 = 10, so a line is written on every 10th poll.
				// reportUnit must not be smaller than sleepUnit, or the divisor becomes 0 and the
				// modulo throws ArithmeticException.
				if(cnt%(reportUnit/sleepUnit)==0){
                    // 4: finished jobs
                    Collection c=fe.getJobs(4);
					int finished=(c==null)?0:c.size();
					// cnt*sleepUnit/1000 turns the poll count into seconds. The 10th poll prints
					// "After 10 seconds, " followed by the finished count, and a null collection
					// counts as 0.
					ps.println("After "+cnt*sleepUnit/1000+" seconds, "+finished);
				}
			}
			ps.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}
	public static int getFinishedJobNum(GarritraFarmingEngine fe){
		Collection col=fe.getJobs();
		col.iterator();
		return 0;
	}
}
