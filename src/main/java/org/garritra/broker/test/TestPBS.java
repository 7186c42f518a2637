/*
 * Runs one job on a PBS server through the farming engine and waits until scheduling completes. A
 * first argument of exactly "ssh" selects an SSH dispatcher with password credentials; otherwise
 * local staging and work directories are used. The job stages calc and Test.java, runs ./calc with
 * $X bound to 1 and $time_base_value to 0, and copies outputj1 back as output.j1.
 */
package org.garritra.broker.test;

import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.ServerFactory;
import org.garritra.broker.farming.common.dispatchers.LocalDispatcher;
import org.garritra.broker.farming.common.dispatchers.SSHDispatcher;
import org.garritra.broker.farming.common.security.SimpleCredential;
import org.garritra.broker.farming.pbs.PBSComputeServer;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.SingleVariable;
import org.garritra.broker.runfile.Task;
import org.garritra.broker.util.SleepUtil;

public class TestPBS {

    public static void main(String a[]) throws GridBrokerException {

		final GarritraFarmingEngine fe = new GarritraFarmingEngine();
		
	    BrokerProperties bp = new BrokerProperties();
		bp.loadDefaultConfig();		
		ServerFactory sf = new ServerFactory(bp);		

		// server type 5: pbs
		final PBSComputeServer pcs;
		// The length check guards the a[0] access, and the match is case-sensitive. The cast to
		// PBSComputeServer is needed for setAvailableQueues. It throws ClassCastException if the
		// factory returns another type.
		if(a.length!=0&&a[0].equals("ssh"))
			pcs = (PBSComputeServer) sf.getComputeServer(
					ServerFactory.PBS, "cluster-a", new SSHDispatcher(
							"cluster-a.example", "/home/sge/staging.tmpwork", "/home/sge/tmpwork",
							new SimpleCredential("sge", "<PASSWORD>")));
		else
			pcs = (PBSComputeServer) sf.getComputeServer(
					ServerFactory.PBS, "cluster-a", new LocalDispatcher(
							"/home/testuser/staging.tmpwork", "/home/testuser/tmpwork"));

        // set available queues, left null if not used.
        // like this pcs.setAvailableQueues(new String[]{"queue1","queue2"}); 
		pcs.setAvailableQueues(null);
		// The server is added only after its queue setting, so the engine receives it fully
		// configured.
		fe.addServer(pcs);

		Job currentJob = new Job();
		currentJob.setJobID("j1");

		CopyCommand copy = new CopyCommand();
		copy.setSource(true, "/home/testuser/testbroker/calc", false);
		copy.setDestination(false, "calc", true);

		CopyCommand copy2 = new CopyCommand();
		copy2.setSource(true, "/home/testuser/testbroker/Test.java", false);
		copy2.setDestination(false, "testjava", true);

		ExecuteCommand exec = new ExecuteCommand("execute");
		exec.setExecutable("./calc");
		exec.addArgument("$X");
		exec.addArgument("$time_base_value");

		CopyCommand results = new CopyCommand();
		// Only the output files carry the job ID, so j1 copies outputj1 back as output.j1. The
		// staged files use fixed names.
		results.setSource(false, "output" + currentJob.getJobID(), true);
		results.setDestination(true, "output." + currentJob.getJobID(), true);

		Task task = new Task();
		task.addCommand(copy);
		task.addCommand(copy2);
		task.addCommand(exec);
		task.addCommand(results);

		currentJob.setTask(task);

		currentJob.addVariable(new SingleVariable("$X", "1"));
		currentJob.addVariable(new SingleVariable("$time_base_value", "0"));

		fe.addJob(currentJob);

		try {
			// After scheduling starts, the engine is polled every MEDIUM_SLEEP. Any exception,
			// including an interruption, stops the wait and is printed.
			fe.schedule();
			while (!fe.isSchedulingComplete()) {
				Thread.sleep(SleepUtil.MEDIUM_SLEEP);				
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}
}
