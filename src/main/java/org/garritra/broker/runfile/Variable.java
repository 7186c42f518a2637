/*
 * Base of job variables: the constructor sets name and type, and each subclass supplies getValue.
 */
package org.garritra.broker.runfile;

/**
 * A named job variable; names carry their "$".
 */
public abstract class Variable {

	protected String name;

	protected String type;

	protected Variable(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public abstract Object getValue();
}
