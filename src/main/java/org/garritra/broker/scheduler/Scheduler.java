package org.garritra.broker.scheduler;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.farming.common.Job;

/**
 * Hands an engine's ready jobs to its servers. Algorithms: "default" (each ready job to the alive
 * server that can take it), "cost" (the cheapest alive servers first; a dearer one only when the
 * cheaper ones cannot end the ready jobs before the deadline) and "time" (the fastest alive
 * servers first). Cost and time submit no job that the budget cannot pay for.
 * <p>
 * A job costs its server's price per job once it is done. Job times are learned from the done
 * jobs; a server with none yet counts as fast and as meeting the deadline.
 */
public class Scheduler {

	protected GarritraFarmingEngine engine;

	protected String algorithm = "default";

	/** What the done jobs cost. */
	protected float budgetSpent = 0;

	/** The done jobs already charged. */
	private final Set charged = new HashSet();

	/** Server to { jobs done, ms they took }. */
	private final Hashtable times = new Hashtable();

	public Scheduler(GarritraFarmingEngine engine) {
		this.engine = engine;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getAlgorithm() throws GridBrokerException {
		return algorithm;
	}

	/** Brings back the algorithm's figures from the engine's jobs after a recovery. */
	public synchronized void recoverStats() {
		budgetSpent = 0;
		charged.clear();
		times.clear();
		account();
	}

	/** Charges the jobs done since the last look and learns their times; a job run again is charged again. */
	protected synchronized void account() {
		for (Object o : new Vector(engine.getJobs())) {
			Job j = (Job) o;
			if (j.getJobStatus() != 4) {
				charged.remove(j);
			} else if (j.getServer() != null && charged.add(j)) {
				budgetSpent += j.getServer().getPricePerJob();
				long[] t = (long[]) times.computeIfAbsent(j.getServer(), k -> new long[2]);
				t[0]++;
				t[1] += j.returnWallClockTimeTaken();
			}
		}
	}

	public synchronized float getBudgetSpent() {
		account();
		return budgetSpent;
	}

	/** @return the mean ms a job took on the server, 0 while none is done */
	protected long jobTime(ComputeServer cs) {
		long[] t = (long[]) times.get(cs);
		return t == null ? 0 : Math.max(1, t[1] / t[0]);
	}

	/** @return true if the servers can end the waiting jobs before the deadline (-1: none) */
	protected boolean inTime(Collection servers, int waiting, long deadline) {
		if (deadline < 0) {
			return true;
		}
		double rate = 0; // jobs per ms
		for (Object o : servers) {
			ComputeServer cs = (ComputeServer) o;
			rate += jobTime(cs) > 0 ? cs.getJobLimit() / (double) jobTime(cs) : 0;
		}
		return System.currentTimeMillis() + (rate > 0 ? waiting / rate : 0) <= deadline;
	}

	/** @return what the jobs running or done cost */
	private float committed() {
		float cost = budgetSpent;
		for (Object o : new Vector(engine.getJobs())) {
			Job j = (Job) o;
			if (j.getJobStatus() >= 1 && j.getJobStatus() <= 3 && j.getServer() != null) {
				cost += j.getServer().getPricePerJob();
			}
		}
		return cost;
	}

	/**
	 * @return true if the jobs not yet ended can end within the engine's deadline and budget, at
	 *         the cheapest price (of the alive servers, or of all while none is alive)
	 */
	public synchronized boolean isFeasible() {
		account();
		try {
			Vector servers = alive();
			if (servers.isEmpty()) {
				servers = new Vector(engine.getServers());
			}
			int waiting = engine.getJobs(0).size();
			int left = waiting + engine.getJobs(1).size() + engine.getJobs(2).size() + engine.getJobs(3).size();
			if (left == 0) {
				return true;
			}
			if (servers.isEmpty() || engine.getDeadline() >= 0 && System.currentTimeMillis() > engine.getDeadline()) {
				return false;
			}
			int cheapest = Integer.MAX_VALUE;
			for (Object o : servers) {
				cheapest = Math.min(cheapest, ((ComputeServer) o).getPricePerJob());
			}
			float budget = engine.getBudget();
			return (budget < 0 || committed() + (float) waiting * cheapest <= budget)
					&& inTime(servers, waiting, engine.getDeadline());
		} catch (GridBrokerException e) {
			return false;
		}
	}

	private Vector alive() {
		Vector alive = new Vector();
		for (Object o : new Vector(engine.getServers())) {
			if (((ComputeServer) o).isAlive()) {
				alive.add(o);
			}
		}
		return alive;
	}

	/** @return the alive servers the algorithm uses for that many waiting jobs, best first */
	protected Vector usable(int waiting) throws GridBrokerException {
		Vector alive = alive();
		Comparator<Object> price = Comparator.comparingInt(o -> ((ComputeServer) o).getPricePerJob());
		Comparator<Object> time = Comparator.comparingLong(o -> jobTime((ComputeServer) o));
		alive.sort("cost".equals(algorithm) ? price.thenComparing(time) : time.thenComparing(price));
		if (!"cost".equals(algorithm)) {
			return alive;
		}
		Vector use = new Vector();
		for (Object o : alive) {
			int p = ((ComputeServer) o).getPricePerJob();
			if (!use.isEmpty() && p > ((ComputeServer) use.lastElement()).getPricePerJob()
					&& inTime(use, waiting, engine.getDeadline())) {
				break;
			}
			use.add(o);
		}
		return use;
	}

	/** One round: each unsubmitted job goes to a server that can take it now. */
	public synchronized void schedule() {
		account();
		if ("cost".equals(algorithm) || "time".equals(algorithm)) {
			try {
				schedulePolicy();
			} catch (GridBrokerException e) {
			}
			return;
		}
		Collection servers = engine.getServers();
		for (Object o : engine.getJobs(0)) {
			Job job = (Job) o;
			ComputeServer target = null;
			for (Object s : servers) {
				ComputeServer cs = (ComputeServer) s;
				if (cs.canAccept(job) && (target == null || cs.getRunningJobs().size() < target.getRunningJobs().size())) {
					target = cs;
				}
			}
			if (target == null) {
				return;
			}
			target.submitJob(job);
		}
	}

	private void schedulePolicy() throws GridBrokerException {
		Collection ready = engine.getJobs(0);
		Vector use = usable(ready.size());
		float cost = committed();
		float budget = engine.getBudget();
		for (Object o : ready) {
			Job job = (Job) o;
			ComputeServer target = null;
			for (Object s : use) {
				ComputeServer cs = (ComputeServer) s;
				if (cs.canAccept(job) && (budget < 0 || cost + cs.getPricePerJob() <= budget)) {
					target = cs;
					break;
				}
			}
			if (target == null) {
				return;
			}
			cost += target.getPricePerJob();
			target.submitJob(job);
		}
	}
}
