/*
 * Adds a Cancel button to the OK dialog's south panel and records whether the user cancelled,
 * either with that button or by closing the window; callers read this with wasCancelled.
 */
package org.garritra.broker.gui.dialogs;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

public class OkCancelDialog extends OkDialog {

	/**
	 * Nothing in this class sets this back to false, so once it is set it stays true for this
	 * instance.
	 */
	protected boolean cancelled = false;

	protected Button cancelButton = new Button("Cancel");

	public OkCancelDialog(Frame parent, String title) {
		super(parent, title);
		southPanel.add(cancelButton);
		this.cancelButton.addActionListener(this);
		addWindowListener(this);
		pack();
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == cancelButton) {
			this.cancelled = true;
			setVisible(false);
		} else {
			// Any other source, such as the OK button, gets the base dialog's handling.
			super.actionPerformed(e);
		}
	}

	public boolean wasCancelled() {
		return cancelled;
	}

	public void windowClosing(WindowEvent e) {
		// Closing the window counts as a cancel, and it is marked before the base close handling
		// runs.
		cancelled = true;
		super.windowClosing(e);
	}

	public Button getCancelButton() {
		return cancelButton;
	}
}
