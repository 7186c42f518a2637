/*
 * Holds one string value fixed at construction; getValue returns it, and the two-argument
 * constructor gives type "string".
 */
package org.garritra.broker.runfile;

/**
 * A variable with one value.
 */
public class SingleVariable extends Variable {

	private String value;

	public SingleVariable(String name, String value) {
		this(name, "string", value);
	}

	public SingleVariable(String name, String type, String value) {
		super(name, type);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
