/*
 * Builds one job whose task copies a file in, runs two commands that append to good1.jia, and
 * copies that file back, then submits the job straight to a Globus compute server without a
 * farming engine. The variables $source, $st and $jobname are registered on the job so the task's
 * placeholders can resolve from them. Submission errors are printed, not rethrown.
 */
package org.garritra.broker.test;

import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.globus.GlobusComputeServer;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.SingleVariable;
import org.garritra.broker.runfile.Task;

public class TestJobWrapper {

	public TestJobWrapper() {
		super();
	}
	/**
	 * Starts here 
	 */
	public static void main(String[] args) {

	    Job j = new Job();
	    j.setJobID("j1");
	    
	    Task task = new Task();
	    
	    // copy the file
	    CopyCommand ccmd = new CopyCommand();
	    ccmd.setSource(true, "/home/user2/DataBroker/test_jw.txt", false);
	    // Once $source resolves to good1, the destination becomes good1.jia. That matches the file
	    // the later commands append to and copy back.
	    ccmd.setDestination(false, "$source.jia", true);
	    
	    SingleVariable srv = new SingleVariable("$source", "good1");
	    j.addVariable(srv);
	    
	    // run the command
	    ExecuteCommand ecmd = new ExecuteCommand();
	    ecmd.setExecutable("/bin/ls");
	    ecmd.addArgument("-l");
	    ecmd.addArgument("$st");
	    // The redirection is passed as an ordinary argument, so the ls listing is meant to be
	    // appended to the staged file.
	    ecmd.addArgument(">> good1.jia");
	    
	    SingleVariable sv = new SingleVariable("$st", "-a");
	    j.addVariable(sv);
	    
	    ExecuteCommand ecmd2 = new ExecuteCommand();
	    ecmd2.setExecutable("/bin/hostname");
	    ecmd2.addArgument(">> good1.jia");
	    
	    // copy the file back
	    CopyCommand ccmd2 = new CopyCommand();
	    ccmd2.setSource(false, "good1.jia", true);
	    ccmd2.setDestination(true, "/home/user2/DataBroker/test_jw.$jobname", false);
	    
	    // The job ID is read after setJobID, so $jobname is "j1" and the copied-back file ends in
	    // test_jw.j1.
	    SingleVariable dv = new SingleVariable("$jobname", j.getJobID());
	    j.addVariable(dv);
	      
	    // Commands are added in the order they must run. The file is staged before anything
	    // appends to it, and the copy back comes last.
	    task.addCommand(ccmd);
	    task.addCommand(ecmd);
	    task.addCommand(ecmd2);
	    task.addCommand(ccmd2);

		j.setTask(task);

		GlobusComputeServer s = new GlobusComputeServer("cluster-a.example",
				"jobmanager-pbs", null);
		// The job carries a reference to the same server that submits it.
		j.setServer(s);
		try {
			s.submitJob(j);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}
}
