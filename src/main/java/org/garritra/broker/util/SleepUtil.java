/*
 * Millisecond sleep constants and two sleep helpers: safeSleep swallows an interrupt and logs it
 * at debug level, while sleep passes it to the caller.
 */
package org.garritra.broker.util;

import org.apache.log4j.Logger;

public class SleepUtil {
	private static final Logger logger = Logger.getLogger(SleepUtil.class);

	public static final int TINY_SLEEP = 100;

	public static final int SMALL_SLEEP = 1000;

	public static final int MEDIUM_SLEEP = 5000;

	public static final int LONG_SLEEP = 10000;

	/**
	 * An interrupt ends the sleep early, and because Thread.sleep clears the interrupt status when
	 * it throws, the caller sees neither the exception nor the flag.
	 */
	public static void safeSleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ex) {
			if (logger.isDebugEnabled())
				logger.debug("Safe sleep " + time + ":" + ex.getMessage());
		}
	}

	public static void sleep(int time) throws InterruptedException {
		Thread.sleep(time);
	}
}
