/*
 * Builds the PBS qsub line for one job. Running, polling and cancelling jobs come from
 * BatchComputeServer.
 */
package org.garritra.broker.farming.pbs;

import org.garritra.broker.farming.common.dispatchers.Dispatcher;
import org.garritra.broker.farming.fork.BatchComputeServer;

/**
 * A PBS resource: qsub, qstat and qdel.
 */
public class PBSComputeServer extends BatchComputeServer {

	public PBSComputeServer(String hostname, Dispatcher dispatcher) {
		super(hostname, dispatcher);
	}

	/**
	 * A null queue leaves out -q. For example, queue "long", jobID "j1" and script "run.sh" give
	 * "qsub -q long -N j1" plus outputOptions("j1") plus " run.sh".
	 */
	protected String submitCommand(String script, String queue, String jobID) {
		return "qsub" + (queue == null ? "" : " -q " + queue) + " -N " + jobID + outputOptions(jobID) + " " + script;
	}
}
