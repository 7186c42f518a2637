/*
 * Builds the Sun Grid Engine qsub line for one job. Everything else about running jobs comes from
 * BatchComputeServer.
 */
package org.garritra.broker.farming.sge;

import org.garritra.broker.farming.common.dispatchers.Dispatcher;
import org.garritra.broker.farming.fork.BatchComputeServer;

/**
 * A Sun Grid Engine resource: qsub, qstat and qdel.
 */
public class SGEComputeServer extends BatchComputeServer {

	public SGEComputeServer(String hostname, Dispatcher dispatcher) {
		super(hostname, dispatcher);
	}

	/**
	 * -terse makes SGE's qsub print only the job ID, and -S runs the script under /bin/bash. A
	 * null queue leaves out -q, as in the PBS form.
	 */
	protected String submitCommand(String script, String queue, String jobID) {
		return "qsub -terse -S /bin/bash" + (queue == null ? "" : " -q " + queue) + " -N " + jobID
				+ outputOptions(jobID) + " " + script;
	}
}
