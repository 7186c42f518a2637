package org.garritra.broker.farming.condor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.garritra.broker.farming.common.dispatchers.Dispatcher;
import org.garritra.broker.farming.fork.BatchComputeServer;
import org.garritra.broker.util.BrokerUtil;

/**
 * A Condor pool: condor_submit, condor_q and condor_rm.
 */
public class CondorComputeServer extends BatchComputeServer {

	private static final Pattern CLUSTER = Pattern.compile("submitted to cluster (\\d+)");

	public CondorComputeServer(String hostname, Dispatcher dispatcher) {
		super(hostname, dispatcher);
	}

	protected String submitProgram() {
		return "condor_submit";
	}

	/** The submit description goes to condor_submit on its standard input. */
	protected String submitCommand(String script, String queue, String jobID) {
		String base = BrokerUtil.combinePath(dispatcher.getStagingDir(), "batch." + jobID);
		return "printf 'universe = vanilla\\nexecutable = /bin/bash\\narguments = " + script + "\\noutput = " + base
				+ ".out\\nerror = " + base + ".err\\n" + (queue == null ? "" : "+Queue = \"" + queue + "\"\\n")
				+ "queue\\n' | condor_submit";
	}

	/** condor_submit prints "1 job(s) submitted to cluster 42."; the job is 42.0. */
	protected String parseBatchID(String output) {
		Matcher m = CLUSTER.matcher(output);
		return m.find() ? m.group(1) : null;
	}

	protected String listCommand() {
		return "condor_q";
	}

	/** ID, OWNER, SUBMITTED (date and time), RUN_TIME, ST, ... */
	protected int stateColumn() {
		return 5;
	}

	protected String deleteCommand(String batchID) {
		return "condor_rm " + batchID;
	}
}
