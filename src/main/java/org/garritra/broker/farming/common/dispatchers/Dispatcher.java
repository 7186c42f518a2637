package org.garritra.broker.farming.common.dispatchers;

import org.garritra.broker.util.BrokerUtil;
import org.garritra.broker.util.SleepUtil;

/**
 * Moves files between the broker's machine and a resource and runs commands there. The resource
 * has a staging directory, where the broker puts and fetches files (a relative path means a file
 * in it), and a working directory, under which each job gets its own directory.
 */
public abstract class Dispatcher {

	protected String stagingDir;

	protected String workDir;

	protected Dispatcher(String stagingDir, String workDir) {
		this.stagingDir = stagingDir;
		this.workDir = workDir;
	}

	public String getStagingDir() {
		return stagingDir;
	}

	public String getWorkDir() {
		return workDir;
	}

	/** Where input files are put on the resource. */
	public String getInputPath() {
		return stagingDir;
	}

	/** A path on the resource: a relative one is taken in the staging directory. */
	protected String resolve(String path) {
		return path.startsWith("/") ? path : BrokerUtil.combinePath(stagingDir, path);
	}

	/** Waits up to timeoutMs for a file on the resource; true once it is there. */
	public boolean detectFile(String path, int timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!fileExists(resolve(path))) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			SleepUtil.sleep(200);
		}
		return true;
	}

	protected abstract boolean fileExists(String path) throws Exception;

	/** Copies a file of the broker's machine to the resource. */
	public abstract void stageIn(String localSrc, String remoteDest) throws Exception;

	/** Copies a file of the resource to the broker's machine. */
	public abstract void stageOut(String remoteSrc, String localDest) throws Exception;

	/** Copies an input data file to the resource. */
	public void stageInData(String localSrc, String remoteDest) throws Exception {
		stageIn(localSrc, remoteDest);
	}

	/** Copies a result data file back from the resource. */
	public void stageOutData(String remoteSrc, String localDest) throws Exception {
		stageOut(remoteSrc, localDest);
	}

	/** Starts a shell command on the resource and returns without waiting for it. */
	public abstract void executeCmd(String shellCmd) throws Exception;

	/** Runs a shell command on the resource to its end and returns what it printed. */
	public abstract String executeAndGetResult(String shellCmd) throws Exception;
}
