package org.garritra.broker.runfile;

/**
 * One step of a Task; its type is "copy" or "execute".
 */
public abstract class TaskCommand {

	protected String type;

	protected TaskCommand(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
