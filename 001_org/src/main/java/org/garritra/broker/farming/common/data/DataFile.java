package org.garritra.broker.farming.common.data;

/**
 * A data file the application's jobs use, by its name.
 */
public class DataFile {

	private String filename;

	public DataFile(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
}
