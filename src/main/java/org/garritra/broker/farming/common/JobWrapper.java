package org.garritra.broker.farming.common;

import java.io.File;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.dispatchers.Dispatcher;
import org.garritra.broker.util.BrokerUtil;

/**
 * Runs one job on its server. The broker keeps the job's files in a local working directory
 * ("brokerOutput" in the current directory); on the server the job runs in its own directory
 * under the dispatcher's working directory.
 */
public abstract class JobWrapper {

	private static final Logger logger = Logger.getLogger(JobWrapper.class);

	/** The broker's local working directory. */
	public static final String LOCAL_DIR = "brokerOutput";

	protected Job job;

	protected String localWorkingDir;

	protected String remoteWorkingDir;

	protected String thisJobDir;

	protected String localInputDir;

	protected String stdoutFileName;

	protected String stderrFileName;

	/**
	 * @param o the broker's properties; the wrapper does not keep them
	 */
	protected JobWrapper(Object o) {
	}

	/** Runs the job on its server. */
	public void executeJob(Job job) {
		setJob(job);
		execute(job);
	}

	/** Takes the job and sets the directories and file names for it. */
	public void setJob(Job job) {
		this.job = job;
		File local = new File(LOCAL_DIR).getAbsoluteFile();
		local.mkdirs();
		localWorkingDir = local.getPath();
		localInputDir = new File("").getAbsolutePath();
		thisJobDir = job.getJobID();
		Dispatcher d = job.getServer() == null ? null : job.getServer().getDispatcher();
		remoteWorkingDir = BrokerUtil.combinePath(d == null ? null : d.getWorkDir(), thisJobDir);
		stdoutFileName = "stdout." + job.getJobID();
		stderrFileName = "stderr." + job.getJobID();
	}

	/** @return the local copy of the job's standard output */
	public String getStdoutFile() {
		return BrokerUtil.combinePath(localWorkingDir, stdoutFileName);
	}

	/** @return the local copy of the job's standard error */
	public String getStderrFile() {
		return BrokerUtil.combinePath(localWorkingDir, stderrFileName);
	}

	protected abstract void execute(Job job);

	public abstract void terminate();

	/** The job could not be submitted: it fails. */
	protected void handleFailedJobSubmission(Job job, Exception e) {
		logger.error("Job " + job.getJobID() + " could not be submitted: " + e.getMessage());
		job.setJobOutput(e.getMessage());
		job.setJobStatus(5);
		job.setJobCompletedTimestamp();
	}

	/** @return the script lines that set up SRB access for the job; "" as no SRB is set up */
	protected String genSRBInitScript(Job job) {
		return "";
	}

	/**
	 * @return the script lines that fetch an "srb..." argument into the job's directory, then
	 *         check for errors with errorScript
	 */
	protected String genSRBGetScript(String srbArg, String errorScript) {
		return "Sget " + srbArg + " .\n" + errorScript;
	}
}
