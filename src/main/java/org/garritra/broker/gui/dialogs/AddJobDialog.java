/*
 * Declares an OK/Cancel dialog titled for adding a job, with fields for a task name, server ID,
 * server group, parameter list and entry fields, and a priority. The constructor only sets the
 * title and packs, and button actions go entirely to OkCancelDialog.
 */
package org.garritra.broker.gui.dialogs;

import java.awt.Button;
import java.awt.Frame;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/**
 * AddJob Dialog <br>
 */
public class AddJobDialog extends OkCancelDialog implements ItemListener {

	protected TextField taskNameField = new TextField("job_");
	protected TextField serverIDField = new TextField("");
	protected TextField serverGroupField = new TextField("");
	protected List paramList = new List(5);
	protected TextField paramNameField = new TextField("");
	protected TextField paramValueField = new TextField("");
	protected Button addParamButton = new Button("Add Parameter");
	protected TextField priorityField = new TextField("100");

	/**
	 * Raw Vectors, so elements come back as Object and need a cast.
	 */
	protected Vector paramNames = new Vector();
	protected Vector paramValues = new Vector();

	/**
	 * Constructor.
	 */
	public AddJobDialog(Frame parent) {
		super(parent, "Add New Job...");


		pack();
	}

	/**
	 * ItemListener method
	 */ 
	public void itemStateChanged(ItemEvent ie) {
		ie.getSource();
	}

	/**
	 * ActionListener method.
	 */
	public void actionPerformed(ActionEvent ae) {
		// All OK and Cancel handling is whatever OkCancelDialog.actionPerformed does.
		super.actionPerformed(ae);
	}
}
