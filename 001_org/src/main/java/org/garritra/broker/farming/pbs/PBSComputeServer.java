package org.garritra.broker.farming.pbs;

import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.dispatchers.Dispatcher;
import org.garritra.broker.farming.fork.BatchComputeServer;

/**
 * A PBS resource: qsub, qstat and qdel.
 */
public class PBSComputeServer extends BatchComputeServer {

	public PBSComputeServer(String hostname, Dispatcher dispatcher) {
		super(hostname, dispatcher);
	}

	protected String submitProgram() {
		return "qsub";
	}

	protected String submitCommand(String script, String queue, Job job) {
		return "qsub" + (queue == null ? "" : " -q " + queue) + " -N " + job.getJobID() + outputOptions(job) + " " + script;
	}

	/** qsub prints the job ID, such as 12.server. */
	protected String parseBatchID(String output) {
		String id = output.trim();
		return id.matches("\\d+(\\.\\S*)?") ? id : null;
	}

	protected String listCommand() {
		return "qstat";
	}

	/** Job id, Name, User, Time Use, S, Queue. */
	protected int stateColumn() {
		return 4;
	}

	protected String deleteCommand(String batchID) {
		return "qdel " + batchID;
	}
}
