package org.garritra.broker.farming.common;

import java.util.Hashtable;
import java.util.Vector;

import gallelor.DiscoveryThread;

import org.garritra.broker.farming.common.dispatchers.Dispatcher;

/**
 * One compute resource: its ID, host, OS, prices, liveness, dispatcher and credential, and the
 * jobs it runs for the broker.
 */
public abstract class ComputeServer {

	private static int count = 0;

	protected String serverID;

	protected String hostname;

	/** The server's OS; "none", the monitor protocol's word for an unknown field, until it is learned. */
	protected String os = "none";

	protected int pricePerCpuSec = 0;

	protected int pricePerJob = 0;

	protected volatile boolean alive = false;

	protected Dispatcher dispatcher;

	protected Object userCredential;

	/** How many of the broker's jobs the server runs at once. */
	protected int jobLimit = 1;

	/** The jobs handed to this server that have not ended. */
	protected final Vector runningJobs = new Vector();

	/** Job ID to the JobWrapper that runs it. */
	protected final Hashtable wrappers = new Hashtable();

	protected ComputeServer(String hostname, Dispatcher dispatcher) {
		this.hostname = hostname;
		this.dispatcher = dispatcher;
		synchronized (ComputeServer.class) {
			serverID = "s" + (++count);
		}
	}

	public String getServerID() {
		return serverID;
	}

	/** Gives back a server rebuilt from the persistent store the ID it was saved under. */
	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getOS() {
		return os;
	}

	public int getPricePerCpuSec() {
		return pricePerCpuSec;
	}

	public void setPricePerCpuSec(int price) {
		pricePerCpuSec = price;
	}

	public int getPricePerJob() {
		return pricePerJob;
	}

	public void setPricePerJob(int price) {
		pricePerJob = price;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAliveFlag(boolean alive) {
		this.alive = alive;
	}

	public Dispatcher getDispatcher() {
		return dispatcher;
	}

	/** @param credential a SimpleCredential, a proxy credential or whatever the middleware takes */
	public void setUserCredential(Object credential) {
		userCredential = credential;
	}

	public int getJobLimit() {
		return jobLimit;
	}

	/** Starts the server: finds it and its properties, through a DiscoveryThread. */
	public void startup() {
		new DiscoveryThread(this).run();
	}

	/** Contacts the server and learns its properties; the server is alive once this succeeds. */
	public abstract void discoverProperties() throws Exception;

	/** @return true if the server is alive and can take the job now */
	public boolean canAccept(Job job) {
		return alive && runningJobs.size() < jobLimit;
	}

	/** Hands the job to the server, which runs it and follows it to its end. */
	public abstract void submitJob(Job job);

	/** Takes the job in before w runs it: it is submitted here, with no handle yet. */
	protected void acceptJob(Job job, JobWrapper w) {
		job.setServer(this);
		job.setJobHandle(null);
		job.setJobStatus(1);
		job.setJobSubmittedTimestamp();
		runningJobs.add(job);
		wrappers.put(job.getJobID(), w);
	}

	/** Follows again a job that has a handle from an earlier run of the broker. */
	public abstract void recoverJob(Job job);

	/** @return the jobs handed to this server that have not ended */
	public Vector getRunningJobs() {
		return new Vector(runningJobs);
	}

	/** Terminates the running jobs through their wrappers; they become unsubmitted again. */
	public void terminate() {
		for (Object o : getRunningJobs()) {
			Job j = (Job) o;
			JobWrapper w = (JobWrapper) wrappers.get(j.getJobID());
			runningJobs.remove(j);
			if (w != null) {
				w.terminate();
			}
			j.setJobStatus(0);
		}
	}
}
