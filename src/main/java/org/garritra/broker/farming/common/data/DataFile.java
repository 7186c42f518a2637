package org.garritra.broker.farming.common.data;

/**
 * A data file of the application: a file on a data host, given by its URL in the application
 * description.
 */
public class DataFile {

	private String filename;

	/** @param filename the file's URL */
	public DataFile(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
}
