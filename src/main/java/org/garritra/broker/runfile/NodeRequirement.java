package org.garritra.broker.runfile;

/**
 * A task that runs in a node's kept working directory: its job directory is neither wiped
 * before it runs nor filled with links to the files beside it.
 */
public class NodeRequirement extends Task {

	public NodeRequirement() {
	}
}
