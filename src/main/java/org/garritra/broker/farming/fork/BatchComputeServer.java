package org.garritra.broker.farming.fork;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.dispatchers.Dispatcher;
import org.garritra.broker.farming.common.queues.JobQueue;
import org.garritra.broker.util.BrokerUtil;

/**
 * A resource behind a batch system. Its jobs get their script from a ForkJobWrapper as on a fork
 * resource, but the script is submitted through the batch system's commands, run through the
 * dispatcher, into the server's queues, within each queue's limit; the job is followed through the
 * batch system's job list and deleted through it.
 */
public abstract class BatchComputeServer extends ForkComputeServer {

	private static final Logger logger = Logger.getLogger(BatchComputeServer.class);

	/** The queues the broker may use; null: the batch system's default queue. */
	protected Vector queues = null;

	/** Job ID to the queue it was given. */
	private final Hashtable jobQueues = new Hashtable();

	/** Job ID to its batch job ID. */
	private final Hashtable batchIDs = new Hashtable();

	private final Dispatcher submitter;

	protected BatchComputeServer(String hostname, final Dispatcher d) {
		super(hostname, d);
		submitter = d == null ? null : new Dispatcher(d.getStagingDir(), d.getWorkDir()) {
			protected boolean fileExists(String path) throws Exception {
				return d.detectFile(path, 0);
			}

			public String getInputPath() {
				return d.getInputPath();
			}

			public void stageIn(String localSrc, String remoteDest) throws Exception {
				d.stageIn(localSrc, remoteDest);
			}

			public void stageOut(String remoteSrc, String localDest) throws Exception {
				d.stageOut(remoteSrc, localDest);
			}

			public void stageInData(String localSrc, String remoteDest) throws Exception {
				d.stageInData(localSrc, remoteDest);
			}

			public void stageOutData(String remoteSrc, String localDest) throws Exception {
				d.stageOutData(remoteSrc, localDest);
			}

			/** A job's script ("bash <script>") goes to the batch system; other commands run as they are. */
			public void executeCmd(String shellCmd) throws Exception {
				if (shellCmd.startsWith("bash ")) {
					submit(shellCmd.substring(5).trim());
				} else {
					d.executeCmd(shellCmd);
				}
			}

			public String executeAndGetResult(String shellCmd) throws Exception {
				return d.executeAndGetResult(shellCmd);
			}
		};
	}

	/** The dispatcher that jobs see: it submits their scripts through the batch system. */
	public Dispatcher getDispatcher() {
		return submitter;
	}

	/** @param queues JobQueues the broker may use, or null for the default queue */
	public void setQueues(Vector queues) {
		this.queues = queues;
	}

	/** @param names the names of the queues the broker may use, or null for the default queue */
	public void setAvailableQueues(String[] names) {
		if (names == null) {
			queues = null;
			return;
		}
		queues = new Vector();
		for (String n : names) {
			queues.add(new JobQueue(n));
		}
	}

	/** The batch system's submit program, which must be found on the resource: qsub by default. */
	protected String submitProgram() {
		return "qsub";
	}

	/** @return the command that submits the script of the job jobID to the queue (null: default queue) */
	protected abstract String submitCommand(String script, String queue, String jobID);

	/** @return the batch job ID in what the submit command printed: qsub prints the ID, such as 12.server */
	protected String parseBatchID(String output) {
		String id = output.trim();
		return id.matches("\\d+(\\.\\S*)?") ? id : null;
	}

	/** @return the command that lists the batch jobs, one row each, ID first */
	protected String listCommand() {
		return "qstat";
	}

	/** @return the column of a row of listCommand that holds the job's state (qstat's S or state) */
	protected int stateColumn() {
		return 4;
	}

	/** @return the command that deletes a batch job */
	protected String deleteCommand(String batchID) {
		return "qdel " + batchID;
	}

	public void discoverProperties() throws Exception {
		super.discoverProperties();
		if (dispatcher.executeAndGetResult("command -v " + submitProgram()).trim().length() == 0) {
			setAliveFlag(false);
			throw new Exception(submitProgram() + " not found on " + hostname);
		}
	}

	/** @return a usable queue with room for one more job ("" for the default queue), or null */
	private synchronized String freeQueue() {
		if (queues == null) {
			return runningJobs.size() < jobLimit ? "" : null;
		}
		for (Object o : queues) {
			JobQueue q = (JobQueue) o;
			if (q.isAvailable() && (q.getLimit() <= 0 || jobQueues.values().stream().filter(q.getName()::equals).count() < q.getLimit())) {
				return q.getName();
			}
		}
		return null;
	}

	public boolean canAccept(Job job) {
		return alive && freeQueue() != null;
	}

	public synchronized void submitJob(Job job) {
		String q = freeQueue();
		if (q == null) {
			return;
		}
		jobQueues.put(job.getJobID(), q);
		super.submitJob(job);
	}

	protected synchronized void ended(Job job) {
		jobQueues.remove(job.getJobID());
		batchIDs.remove(job.getJobID());
		super.ended(job);
	}

	/** Submits a job's script ("<staging>/<jobID>.sh") into the job's queue. */
	private void submit(String script) throws Exception {
		String jobID = BrokerUtil.getFileName(script);
		jobID = jobID.substring(0, jobID.length() - 3);
		String q = (String) jobQueues.get(jobID);
		String out = dispatcher.executeAndGetResult(submitCommand(script, q == null || q.length() == 0 ? null : q, jobID));
		String id = parseBatchID(out);
		if (id == null) {
			throw new Exception("Batch submission of " + script + " failed: " + out);
		}
		batchIDs.put(jobID, id);
		logger.info("Job " + jobID + " is batch job " + id + (q == null || q.length() == 0 ? "" : " in queue " + q));
	}

	/** @return 2 while the batch system runs the job, 3 while it waits, 4 once it is gone */
	protected int queryJobStatus(Job job) throws Exception {
		String id = (String) batchIDs.get(job.getJobID());
		if (id == null) {
			return super.queryJobStatus(job);
		}
		for (String row : dispatcher.executeAndGetResult(listCommand()).split("\n")) {
			String[] c = row.trim().split("\\s+");
			if (c.length > stateColumn() && (c[0].equals(id) || c[0].startsWith(id + "."))) {
				char s = c[stateColumn()].charAt(0);
				return "rRtTE".indexOf(s) >= 0 ? 2 : "CX".indexOf(s) >= 0 ? 4 : 3;
			}
		}
		return 4;
	}

	public void terminate() {
		for (Object id : batchIDs.values()) {
			try {
				dispatcher.executeCmd(deleteCommand((String) id));
			} catch (Exception e) {
				logger.error("Cannot delete batch job " + id + ": " + e.getMessage());
			}
		}
		super.terminate();
	}

	/** -o and -e options that keep the batch system's own output files in the staging directory. */
	protected String outputOptions(String jobID) {
		String base = BrokerUtil.combinePath(dispatcher.getStagingDir(), "batch." + jobID);
		return " -o " + base + ".out -e " + base + ".err";
	}
}
