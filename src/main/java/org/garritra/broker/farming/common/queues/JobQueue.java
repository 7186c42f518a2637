package org.garritra.broker.farming.common.queues;

/**
 * A batch queue of a resource: its name, whether the broker may use it, and how many of the
 * broker's jobs it may hold at once (0 or less: no limit).
 */
public class JobQueue {

	private String name;

	private boolean available = true;

	private int limit = 0;

	public JobQueue(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
