package org.garritra.broker.runfile;

import java.util.Vector;

/**
 * Runs an executable with its arguments; an argument may name a job variable.
 */
public class ExecuteCommand extends TaskCommand {

	private String executable;

	private Vector arguments = new Vector();

	public ExecuteCommand() {
		this("execute");
	}

	public ExecuteCommand(String type) {
		super(type);
	}

	public String getExecutable() {
		return executable;
	}

	public void setExecutable(String executable) {
		this.executable = executable;
	}

	public void addArgument(String argument) {
		arguments.add(argument);
	}

	public Vector getArguments() {
		return arguments;
	}
}
