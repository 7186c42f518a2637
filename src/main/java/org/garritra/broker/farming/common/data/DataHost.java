package org.garritra.broker.farming.common.data;

/**
 * A host that holds data files of the application, named in its description.
 */
public class DataHost {

	private String hostname;

	public DataHost(String hostname) {
		this.hostname = hostname;
	}

	public String getHostname() {
		return hostname;
	}
}
