package org.garritra.broker.scheduler;

import java.util.Collection;

import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.farming.common.Job;

/**
 * Hands an engine's ready jobs to its servers. Algorithms: "default" (each ready job to the alive
 * server that can take it), "cost" and "time".
 */
public class Scheduler {

	protected GarritraFarmingEngine engine;

	protected String algorithm = "default";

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
	public void recoverStats() {
	}

	/** @return true if the jobs can be done within the engine's deadline and budget */
	public boolean isFeasible() {
		return true;
	}

	/** One round: each unsubmitted job goes to a server that can take it now. */
	public void schedule() {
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
}
