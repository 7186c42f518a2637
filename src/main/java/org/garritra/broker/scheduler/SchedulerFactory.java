/*
 * Builds a new Scheduler for the engine on each call; a null algorithm name becomes "default", any
 * other is kept.
 */
package org.garritra.broker.scheduler;

import org.garritra.broker.farming.common.GarritraFarmingEngine;

/**
 * Makes the scheduler for an algorithm name.
 */
public class SchedulerFactory {

	public static Scheduler getScheduler(String algorithm, GarritraFarmingEngine engine) {
		Scheduler s = new Scheduler(engine);
		s.setAlgorithm(algorithm == null ? "default" : algorithm);
		return s;
	}
}
