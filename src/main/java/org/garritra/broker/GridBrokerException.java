package org.garritra.broker;

/**
 * An error of the broker, with its message.
 */
public class GridBrokerException extends Exception {

	public GridBrokerException(String msg) {
		super(msg);
	}

	public GridBrokerException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
