package org.garritra.broker.runfile;

/**
 * Copies a file between the broker's side and the resource. Each end is given as
 * (local, path, relative): local says the file is on the broker's side, relative that the path
 * is relative (to the input directory on the broker's side, to the job's directory on the
 * resource).
 */
public class CopyCommand extends TaskCommand {

	private boolean sourceLocal;

	private String source;

	private boolean sourceRelative;

	private boolean destinationLocal;

	private String destination;

	private boolean destinationRelative;

	public CopyCommand() {
		super("copy");
	}

	public void setSource(boolean local, String path, boolean relative) {
		sourceLocal = local;
		source = path;
		sourceRelative = relative;
	}

	public void setDestination(boolean local, String path, boolean relative) {
		destinationLocal = local;
		destination = path;
		destinationRelative = relative;
	}

	public String getSource() {
		return source;
	}

	public String getDestination() {
		return destination;
	}

	public boolean isSourceRemote() {
		return !sourceLocal;
	}

	public boolean isSourcePathRelative() {
		return sourceRelative;
	}

	public boolean isDestinationRemote() {
		return !destinationLocal;
	}

	public boolean isDestinationPathRelative() {
		return destinationRelative;
	}
}
