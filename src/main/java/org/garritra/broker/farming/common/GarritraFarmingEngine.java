package org.garritra.broker.farming.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import gallelor.CommonObjects;
import gallelor.ComputeResourceList;

import org.apache.log4j.Logger;
import org.garritra.broker.GridBrokerException;
import org.garritra.broker.persistence.PersistenceFactory;
import org.garritra.broker.persistence.Recorder;
import org.garritra.broker.persistence.State;
import org.garritra.broker.persistence.Writer;
import org.garritra.broker.scheduler.Scheduler;
import org.garritra.broker.scheduler.SchedulerFactory;
import org.garritra.broker.util.SleepUtil;
import org.garritra.broker.xgrl.ClassInterpreter;
import org.garritra.broker.xgrl.XGRLReader;
import org.garritra.broker.xpml.XPMLReader;

/**
 * The broker's engine: its jobs, its servers and the scheduler that hands the one to the other,
 * within a deadline and a budget.
 */
public class GarritraFarmingEngine {

	private static final Logger logger = Logger.getLogger(GarritraFarmingEngine.class);

	/** Format of a deadline given as text. */
	public static final String DEADLINE_FORMAT = "dd MMM yyyy HH:mm:ss";

	protected String brokerID;

	protected String username;

	protected Date startDateStamp;

	protected Collection jobs = new Vector();

	protected Collection servers = new Vector();

	protected String resourceDescriptionFile;

	protected String appDescriptionFile;

	protected Vector dataFileList = new Vector();

	protected Hashtable dataHostTable = new Hashtable();

	protected Scheduler scheduler;

	protected long deadline = -1;

	protected float budget = -1;

	private volatile boolean schedulingStarted = false;

	private volatile boolean schedulingFinished = false;

	private volatile boolean schedulingFailed = false;

	private volatile boolean stopped = false;

	private Thread schedulingThread;

	/** Where the engine records its state when PERSISTENCE_MODE is set; null: not recorded. */
	private Writer recordWriter;

	/** Job ID to the status and handle last recorded. */
	private final Hashtable recordedStatus = new Hashtable();

	/** A new engine with a unique broker ID, stored under BROKERID. */
	public GarritraFarmingEngine() throws GridBrokerException {
		this(UUID.randomUUID().toString().toUpperCase());
	}

	/** An engine for the given broker ID, stored under BROKERID. */
	public GarritraFarmingEngine(String brokerID) throws GridBrokerException {
		this.brokerID = brokerID;
		username = System.getProperty("user.name");
		startDateStamp = new Date();
		new BrokerProperties().setProperty("BROKERID", brokerID);
	}

	/**
	 * An engine whose fields the caller fills in (as from a saved state); it gets no broker ID of
	 * its own.
	 *
	 * @param blank true: leave the broker ID unset
	 */
	protected GarritraFarmingEngine(boolean blank) throws GridBrokerException {
		if (!blank) {
			brokerID = UUID.randomUUID().toString().toUpperCase();
			new BrokerProperties().setProperty("BROKERID", brokerID);
		}
		username = System.getProperty("user.name");
		startDateStamp = new Date();
	}

	public String getBrokerID() {
		return brokerID;
	}

	public String getUsername() {
		return username;
	}

	public Date getStartDateStamp() {
		return startDateStamp;
	}

	public Vector getDataFileList() {
		return dataFileList;
	}

	public Hashtable getDataHostTable() {
		return dataHostTable;
	}

	public String getAppDescriptionFile() {
		return appDescriptionFile;
	}

	public void setAppDescriptionFile(String file) throws GridBrokerException {
		appDescriptionFile = file;
	}

	public String getResourceDescriptionFile() {
		return resourceDescriptionFile;
	}

	public void setResourceDescriptionFile(String file) throws GridBrokerException {
		resourceDescriptionFile = file;
	}

	/** Reads the resource description, then the application description. */
	public void init() throws GridBrokerException {
		initResources();
		initJobs();
	}

	/** Makes the jobs of the application description file, with its data files and hosts. */
	public void initJobs() throws GridBrokerException {
		XPMLReader reader = new XPMLReader();
		reader.parseXML(appDescriptionFile);
		jobs.addAll(reader.getJobs());
		dataFileList = (Vector) CommonObjects.getObject("DataFileList");
		dataHostTable = (Hashtable) CommonObjects.getObject("DataHostTable");
	}

	/**
	 * Makes and starts the servers of the resource description file: a resource list if its name
	 * ends in .rl, else resources in XML.
	 */
	public void initResources() throws GridBrokerException {
		ClassInterpreter interpreter = new ComputeResourceList();
		String file = resourceDescriptionFile;
		try {
			interpreter.process(file != null && file.endsWith(".rl") ? file : XGRLReader.readResources(file));
		} catch (GridBrokerException e) {
			throw e;
		} catch (Exception e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			throw new GridBrokerException("Resource description " + file + ": " + cause.getMessage(), cause);
		}
		servers.addAll(interpreter.getComputeServers());
	}

	public void addServer(ComputeServer server) throws GridBrokerException {
		servers.add(server);
	}

	public void addJob(Job job) throws GridBrokerException {
		jobs.add(job);
	}

	public Collection getServers() {
		return servers;
	}

	public Collection getJobs() {
		return jobs;
	}

	/** @return the jobs with the given status code (4: done) */
	public Collection getJobs(int status) {
		Vector found = new Vector();
		for (Object o : new Vector(jobs)) {
			if (((Job) o).getJobStatus() == status) {
				found.add(o);
			}
		}
		return found;
	}

	public Scheduler getScheduler() {
		if (scheduler == null) {
			scheduler = SchedulerFactory.getScheduler(BrokerProperties.getProperty("SCHEDULE", "default"), this);
		}
		return scheduler;
	}

	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	/** @param deadline a time as "dd MMM yyyy HH:mm:ss" */
	public void setDeadline(String deadline) throws GridBrokerException {
		try {
			this.deadline = new SimpleDateFormat(DEADLINE_FORMAT).parse(deadline).getTime();
		} catch (ParseException e) {
			throw new GridBrokerException("Deadline " + deadline + " is not " + DEADLINE_FORMAT);
		}
	}

	/** @return the deadline in ms since the epoch, -1 if none is set */
	public long getDeadline() throws GridBrokerException {
		return deadline;
	}

	public void setBudget(float budget) {
		this.budget = budget;
	}

	/** @return the budget, -1 if none is set */
	public float getBudget() throws GridBrokerException {
		return budget;
	}

	/** @return what the done jobs cost at their servers' prices */
	public float getBudgetSpent() {
		return getScheduler().getBudgetSpent();
	}

	/** @return true if the jobs can be done within the deadline and the budget */
	public boolean isFeasible() {
		return getScheduler().isFeasible();
	}

	/**
	 * Starts scheduling in the background: the servers are started, then, until every job is done
	 * or failed, the scheduler hands the unsubmitted jobs to the alive servers.
	 */
	public synchronized void schedule() {
		if (schedulingThread != null && schedulingThread.isAlive()) {
			return;
		}
		getScheduler();
		stopped = false;
		schedulingFinished = false;
		schedulingFailed = false;
		schedulingStarted = true;
		schedulingThread = new Thread(this::runScheduling, "scheduler-" + brokerID);
		schedulingThread.start();
	}

	private void runScheduling() {
		String mode = BrokerProperties.getProperty("PERSISTENCE_MODE", null);
		if (mode != null && recordWriter == null) {
			try {
				recordWriter = PersistenceFactory.getWriter(mode, true);
			} catch (Exception e) {
				logger.error("The broker's state is not recorded: " + e.getMessage());
			}
		}
		record(true);
		Vector starters = new Vector();
		for (Object o : new Vector(servers)) {
			final ComputeServer cs = (ComputeServer) o;
			Thread t = new Thread(cs::startup, "startup-" + cs.getServerID());
			t.start();
			starters.add(t);
		}
		for (Object t : starters) {
			try {
				((Thread) t).join();
			} catch (InterruptedException e) {
				return;
			}
		}
		while (!stopped) {
			scheduler.schedule();
			record(false);
			if (getJobs(4).size() + getJobs(5).size() == jobs.size()) {
				schedulingFinished = true;
				logger.info("Scheduling finished");
				record(true);
				return;
			}
			boolean alive = false;
			boolean running = false;
			for (Object o : new Vector(servers)) {
				alive |= ((ComputeServer) o).isAlive();
				running |= ((ComputeServer) o).getRunningJobs().size() > 0;
			}
			if (!alive && !running) {
				schedulingFailed = true;
				logger.error("Scheduling failed: no server is alive");
				record(true);
				return;
			}
			SleepUtil.safeSleep(SleepUtil.SMALL_SLEEP);
		}
	}

	/**
	 * Records through a Recorder the whole state (all), or else each job whose status or handle
	 * changed since it was last recorded.
	 */
	private void record(boolean all) {
		if (recordWriter == null) {
			return;
		}
		if (all) {
			try {
				new Recorder(recordWriter, new State(this)).run();
			} catch (GridBrokerException e) {
				logger.error("Cannot record the broker's state: " + e.getMessage());
			}
		}
		for (Object o : new Vector(jobs)) {
			Job j = (Job) o;
			String status = j.getJobStatus() + " " + j.getJobHandle();
			if (!status.equals(recordedStatus.put(j.getJobID(), status)) && !all) {
				new Recorder(recordWriter, j, brokerID).run();
			}
		}
	}

	/** @return true once scheduling has ended: all jobs ended, no server left, or terminated */
	public boolean isSchedulingComplete() {
		return schedulingStarted && (schedulingFinished || schedulingFailed || stopped);
	}

	public boolean isSchedulingFinished() {
		return schedulingFinished;
	}

	public boolean isSchedulingFailed() {
		return schedulingFailed;
	}

	/** Stops scheduling and terminates the running jobs through their wrappers. */
	public void terminate() {
		stopped = true;
		Thread t = schedulingThread;
		if (t != null) {
			t.interrupt();
			if (t != Thread.currentThread()) {
				try {
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		for (Object o : new Vector(servers)) {
			((ComputeServer) o).terminate();
		}
	}
}
