package org.garritra.broker.farming.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.garritra.broker.GridBrokerException;

/**
 * The broker's configuration. All instances and the static getters share one store.
 */
public class BrokerProperties {

	private static final Properties store = new Properties();

	/** The default configuration that ships with the broker, on the class path. */
	public static final String DEFAULT_CONFIG = "/Broker.properties";

	public BrokerProperties() {
	}

	/**
	 * @param loadDefaults true to load the default configuration as well
	 */
	public BrokerProperties(boolean loadDefaults) {
		if (loadDefaults) {
			try {
				loadDefaultConfig();
			} catch (GridBrokerException e) {
				// no default configuration: the store stays as it is
			}
		}
	}

	/** @return the value stored under the key, or the default if there is none */
	public static String getProperty(String key, String defaultValue) {
		return store.getProperty(key, defaultValue);
	}

	public String getProperty(String key) {
		return store.getProperty(key);
	}

	public void setProperty(String key, String value) {
		store.setProperty(key, value);
	}

	/** Loads settings from the stream into the shared store. */
	public void load(InputStream in) throws IOException {
		store.load(in);
	}

	/** Adds the default configuration's settings for the keys not set yet. */
	public void loadDefaultConfig() throws GridBrokerException {
		Properties defaults = new Properties();
		try (InputStream in = BrokerProperties.class.getResourceAsStream(DEFAULT_CONFIG)) {
			if (in == null) {
				throw new GridBrokerException("Default configuration " + DEFAULT_CONFIG + " not found");
			}
			defaults.load(in);
		} catch (IOException e) {
			throw new GridBrokerException("Cannot read " + DEFAULT_CONFIG + ": " + e.getMessage(), e);
		}
		synchronized (store) {
			for (String key : defaults.stringPropertyNames()) {
				if (store.getProperty(key) == null) {
					store.setProperty(key, defaults.getProperty(key));
				}
			}
		}
	}

	/** @return the shared store, or null while nothing is stored in it */
	public static Object getBrokerProperties() {
		return store.isEmpty() ? null : store;
	}
}
