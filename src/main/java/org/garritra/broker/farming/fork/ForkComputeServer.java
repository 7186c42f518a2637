package org.garritra.broker.farming.fork;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.dispatchers.Dispatcher;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.SubstituteCommand;
import org.garritra.broker.util.BrokerUtil;
import org.garritra.broker.util.SleepUtil;

/**
 * A resource that runs each job as a process of its own, started through its dispatcher's shell.
 * Its jobs run through a ForkJobWrapper and are followed through their queryJobStatus script.
 */
public class ForkComputeServer extends ComputeServer {

	private static final Logger logger = Logger.getLogger(ForkComputeServer.class);

	/** The word a job's stderr holds when one of its commands failed. */
	public static final String ERROR_MARK = "GARRITRA_BROKER_ERROR";

	/** How long to wait between two looks at a running job, in ms. */
	protected int pollInterval = SleepUtil.SMALL_SLEEP;

	public ForkComputeServer(String hostname, Dispatcher dispatcher) {
		super(hostname, dispatcher);
	}

	/** Makes the staging and working directories and learns the OS and the number of CPUs. */
	public void discoverProperties() throws Exception {
		if (dispatcher == null) {
			throw new Exception("No dispatcher for " + hostname);
		}
		String[] out = dispatcher.executeAndGetResult("mkdir -p " + dispatcher.getStagingDir() + " "
				+ dispatcher.getWorkDir() + " && uname -s && (nproc 2>/dev/null || echo 1)").trim().split("\\s+");
		if (out.length < 2) {
			throw new Exception("Cannot set up " + dispatcher.getStagingDir() + " and " + dispatcher.getWorkDir());
		}
		os = out[0];
		jobLimit = Math.max(1, Integer.parseInt(out[1]));
		setAliveFlag(true);
	}

	public void submitJob(final Job job) {
		final ForkJobWrapper w = new ForkJobWrapper(new BrokerProperties());
		acceptJob(job, w);
		new Thread(() -> {
			w.executeJob(job);
			if (!runningJobs.contains(job) && job.getJobHandle() != null) {
				w.terminate(); // terminated while it was being submitted: its process started unfollowed
			}
			if (job.getJobStatus() != 5 && job.getJobHandle() != null && runningJobs.contains(job)) {
				job.setJobStatus(2);
				follow(job, w);
			}
			ended(job);
		}, "job-" + job.getJobID()).start();
	}

	public void recoverJob(final Job job) {
		final ForkJobWrapper w = new ForkJobWrapper(new BrokerProperties());
		w.setJob(job);
		String staging = dispatcher.getStagingDir();
		w.addStageBack(BrokerUtil.combinePath(staging, "stdout." + job.getJobID()), w.getStdoutFile());
		w.addStageBack(BrokerUtil.combinePath(staging, "stderr." + job.getJobID()), w.getStderrFile());
		// and the files its task copies back to this side, as ForkJobWrapper sets them up
		String local = new File(w.getStdoutFile()).getParent();
		for (Object o : job.getTask() == null ? new Vector() : job.getTask().getCommands()) {
			if (o instanceof CopyCommand && !((CopyCommand) o).isDestinationRemote()) {
				CopyCommand c = (CopyCommand) o;
				String dest = SubstituteCommand.substituteVariables(c.getDestination(), job.getVariableValueTable());
				w.addStageBack(c.isDestinationPathRelative() ? BrokerUtil.combinePath(staging, BrokerUtil.getFileName(dest)) : dest,
						c.isDestinationPathRelative() ? BrokerUtil.combinePath(local, dest) : dest);
			}
		}
		runningJobs.add(job);
		wrappers.put(job.getJobID(), w);
		new Thread(() -> {
			follow(job, w);
			ended(job);
		}, "job-" + job.getJobID()).start();
	}

	/** The job's thread has ended: the server has room for another job. */
	protected void ended(Job job) {
		runningJobs.remove(job);
		wrappers.remove(job.getJobID());
	}

	/**
	 * Follows the job until it is gone from the server, then brings its files back: it is done,
	 * or failed where its stderr holds the error mark or its files could not be brought back.
	 */
	protected void follow(Job job, ForkJobWrapper w) {
		try {
			int status;
			while ((status = queryJobStatus(job)) != 4) {
				if (!runningJobs.contains(job)) {
					return; // terminated
				}
				job.setJobStatus(status);
				SleepUtil.sleep(pollInterval);
			}
			if (!runningJobs.contains(job)) {
				return;
			}
			w.stageBack(job);
			File out = new File(w.getStdoutFile());
			if (out.isFile()) {
				job.setJobOutput(new String(Files.readAllBytes(out.toPath())));
			}
			File err = new File(w.getStderrFile());
			boolean failed = w.getStageStatus() != 4
					|| (err.isFile() && new String(Files.readAllBytes(err.toPath())).contains(ERROR_MARK));
			job.setJobCompletedTimestamp();
			job.setJobStatus(failed ? 5 : 4);
			logger.info("Job " + job.getJobID() + " " + job.getStatusString());
		} catch (Exception e) {
			logger.error("Lost job " + job.getJobID() + ": " + e.getMessage());
			job.setJobCompletedTimestamp();
			job.setJobStatus(5);
		}
	}

	/**
	 * Runs the job's queryJobStatus script on the server.
	 *
	 * @return 2 while the job's process runs, 4 once it is gone
	 */
	protected int queryJobStatus(Job job) throws Exception {
		String staging = dispatcher.getStagingDir();
		String out = dispatcher.executeAndGetResult("sh " + BrokerUtil.combinePath(staging, "queryJobStatus.sh." + job.getJobID())
				+ "; cat " + BrokerUtil.combinePath(staging, "queryJobStatus-Result." + job.getJobID()));
		return out.trim().length() > 0 ? 2 : 4;
	}
}
