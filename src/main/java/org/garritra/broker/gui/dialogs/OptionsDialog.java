/*
 * Options dialog with OK and Cancel buttons and an empty five-row, two-column content grid.
 */
package org.garritra.broker.gui.dialogs;

import java.awt.Frame;
import java.awt.GridLayout;

public class OptionsDialog extends OkCancelDialog {

	public OptionsDialog(Frame parent) {
		super(parent, "Options...");

		contentPanel.setLayout(new GridLayout(5, 2));

		pack();
	}
}
