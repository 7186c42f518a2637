package org.garritra.broker.farming.common;

import java.util.Date;
import java.util.Hashtable;

import org.garritra.broker.runfile.Task;
import org.garritra.broker.runfile.Variable;

/**
 * A job of the broker: its task, variables, server, handle and status.
 * <p>
 * Status codes: 0 unsubmitted, 1 submitted (stage-in), 2 active, 3 pending, 4 done, 5 failed.
 */
public class Job {

	private static final String[] STATUS_WORDS = { "unsubmitted", "submitted", "active", "pending", "done", "failed" };

	private String jobID;

	private Task task;

	private Hashtable variableTable = new Hashtable();

	private ComputeServer server;

	private Object jobHandle;

	private volatile int jobStatus = 0;

	private Date submitted;

	private Date completed;

	private Object jobOutput;

	private String remoteDir;

	public Job() {
	}

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public ComputeServer getServer() {
		return server;
	}

	public void setServer(ComputeServer server) {
		this.server = server;
	}

	/** @return the job's handle on its server (a process or batch job ID, a GRAM URL), null if none */
	public Object getJobHandle() {
		return jobHandle;
	}

	public void setJobHandle(Object jobHandle) {
		this.jobHandle = jobHandle;
	}

	public int getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(int jobStatus) {
		this.jobStatus = jobStatus;
	}

	/** @return the status word: unsubmitted, submitted, active, pending, done or failed */
	public String getStatusString() {
		return jobStatus >= 0 && jobStatus < STATUS_WORDS.length ? STATUS_WORDS[jobStatus] : null;
	}

	public void addVariable(Variable variable) {
		variableTable.put(variable.getName(), variable);
	}

	/** @return variable name to Variable */
	public Hashtable getVariableTable() {
		return variableTable;
	}

	/** @return variable name to value */
	public Hashtable getVariableValueTable() {
		Hashtable values = new Hashtable();
		for (Object v : variableTable.values()) {
			values.put(((Variable) v).getName(), String.valueOf(((Variable) v).getValue()));
		}
		return values;
	}

	/** @return the value of the named variable, null if the job has no such variable */
	public String getVariableValue(String name) {
		Variable v = (Variable) variableTable.get(name);
		return v == null ? null : String.valueOf(v.getValue());
	}

	public String getRemoteDir() {
		return remoteDir;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public Object getJobOutput() {
		return jobOutput;
	}

	public void setJobOutput(Object jobOutput) {
		this.jobOutput = jobOutput;
	}

	/** Stamps now as the time the job was submitted. */
	public void setJobSubmittedTimestamp() {
		submitted = new Date();
		completed = null;
	}

	/** Stamps now as the time the job ended. */
	public void setJobCompletedTimestamp() {
		completed = new Date();
	}

	public String getJobSubmittedTimestamp() {
		return submitted == null ? null : submitted.toString();
	}

	public String getJobCompletedTimestamp() {
		return completed == null ? null : completed.toString();
	}

	/** @return ms from submission to the end, or to now while the job runs; 0 if never submitted */
	public long returnWallClockTimeTaken() {
		if (submitted == null) {
			return 0;
		}
		return (completed == null ? System.currentTimeMillis() : completed.getTime()) - submitted.getTime();
	}
}
