/*
 * Non-modal-by-default OK dialog that shows a single line of text in a centred label.
 */
package org.garritra.broker.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;

public class MessageDialog extends OkDialog implements ActionListener,
		WindowListener {

	public Label messageLabel = new Label("");

	public MessageDialog(Frame parent) {
		super(parent, "Garritra Monitor Version: 0.1");
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add("Center", messageLabel);
		pack();
	}

	public void show(String message) {
		messageLabel.setText(message);
		// Packing again resizes the dialog to fit the new message's width.
		pack();
		setVisible(true);
	}
}
