/*
 * Keeps a task's commands in insertion order; getCommands returns the live Vector, so changes made
 * through it show here.
 */
package org.garritra.broker.runfile;

import java.util.Vector;

/**
 * The ordered commands a job runs.
 */
public class Task {

	private Vector commands = new Vector();

	public Task() {
	}

	public void addCommand(TaskCommand command) {
		commands.add(command);
	}

	public Vector getCommands() {
		return commands;
	}

	public int countCommands() {
		return commands.size();
	}
}
