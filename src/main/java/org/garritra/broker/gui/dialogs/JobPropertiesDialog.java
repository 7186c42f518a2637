/*
 * Shows one job's name, status, priority, time and server ID in a non-modal dialog. show fills the
 * fields from a Job, or blanks them for null, and then makes the dialog visible. The getters read
 * the fields back: priority is parsed as an int, and status is turned back into its index in
 * Job.jobStatusStrings.
 */
package org.garritra.broker.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.garritra.broker.gui.Director;
import org.garritra.broker.gui.Job;

public class JobPropertiesDialog extends OkDialog implements ItemListener {

	/*
	 * Components
	 */

	protected TextField jobNameField = new TextField(20);

	protected TextField jobTimeField = new TextField(20);

	protected TextField jobPriorityField = new TextField("100");

	protected TextField jobStatusField = new TextField(20);

	protected List jobParamList = new List(5);

	protected TextField serverIDField = new TextField("");

	/*
	 * Data
	 */

	protected Job currJob;

	protected Director director = null;

	public JobPropertiesDialog(Frame parent) {
		super(parent, "Job Properties...");
		setModal(false);

		// Name, status and priority are display only; the time and server ID fields are left
		// editable.
		jobNameField.setEditable(false);
		jobStatusField.setEditable(false);
		jobPriorityField.setEditable(false);

		contentPanel.setLayout(new BorderLayout());
		// Configure North Panel
		Panel contentNorthPanel = new Panel(new GridLayout(8, 2));
		contentNorthPanel.add(new Label("Job Name: "));
		contentNorthPanel.add(jobNameField);
		contentNorthPanel.add(new Label("Job Status: "));
		contentNorthPanel.add(jobStatusField);
		contentNorthPanel.add(new Label("Job Priority: "));
		contentNorthPanel.add(jobPriorityField);
		contentNorthPanel.add(new Label("Job Time: "));
		contentNorthPanel.add(jobTimeField);
		contentNorthPanel.add(new Label("Server ID: "));
		contentNorthPanel.add(serverIDField);

		// Complete
		contentPanel.add("North", contentNorthPanel);
		pack();
	}

	public void itemStateChanged(ItemEvent e) {
		e.getSource();
	}

	/**
	 * The job and director are stored before any field is filled, so getCurrentJob returns the new
	 * job, or null, as soon as this returns.
	 */
	public void show(Director director, Job job) {
		currJob = job;
		this.director = director;
		if (job != null) {
			jobNameField.setText(job.jobName);
			jobTimeField.setText(job.jobTime);
			jobPriorityField.setText(new StringBuffer().append(
					job.jobPriority).toString());
			// jobStatus is used as an index into jobStatusStrings, so it must lie within that
			// array or this throws ArrayIndexOutOfBoundsException.
			jobStatusField.setText(Job.jobStatusStrings[job.jobStatus]);
			serverIDField.setText(job.serverID);

		} else {
			// With no job, every field is blanked, including priority.
			jobNameField.setText("");
			jobTimeField.setText("");
			jobPriorityField.setText("");
			jobStatusField.setText("");
			serverIDField.setText("");
		}
		setVisible(true);
	}

	/**
	 * Gets the priority of this job.
	 */
	public int getPriority() {
		// Integer.parseInt throws NumberFormatException on text that is not a whole number, as
		// with the blank field left by show(director, null).
		return Integer.parseInt(jobPriorityField.getText());
	}

	/**
	 * Gets the server ID of this job.
	 */
	public String getServerID() {
		// Leading and trailing spaces in the editable field are dropped, so "  s1 " gives "s1".
		return serverIDField.getText().trim();
	}

	/**
	 * Yet to be implemented.
	 *
	 * @return the server group (currently always empty).
	 */
	public String getServerGroup() {
		return "";
	}

	/**
	 * Gets the status of the job
	 */
	public byte getJobStatus() {
		// Linear search that returns the index of the first status string equal to the field text;
		// for example, text equal to jobStatusStrings[2] gives 2, and text that matches no entry
		// gives -1.
		for (int i = 0; i < Job.jobStatusStrings.length; i++)
			if (Job.jobStatusStrings[i].equals(jobStatusField.getText())) {
				return (byte) i;
			}
		return -1;
	}

	// Getters
	public Job getCurrentJob() {
		return currJob;
	}

	public void actionPerformed(ActionEvent ae) {
		super.actionPerformed(ae);
	}

	public Button getRemoveButton() {
		return null;
	}
}
