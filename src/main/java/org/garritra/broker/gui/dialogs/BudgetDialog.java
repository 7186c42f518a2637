/*
 * Collects an experiment deadline, a minimisation goal and a budget in an OK/Cancel dialog. The
 * deadline section can be switched off with a checkbox; getDeadline then returns -1. Otherwise it
 * joins the day, month, year and time widgets into one string and parses it into epoch
 * milliseconds. The other getters read the radio group and the budget field as they stand.
 */
package org.garritra.broker.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.garritra.broker.gui.main.EtchedPanel;
import org.garritra.broker.gui.main.NumField;

/**
 * Budget Dialog <br>
 */
public class BudgetDialog extends OkCancelDialog implements ItemListener {

	Checkbox deadlineCheckbox = new Checkbox("Deadline",true);
	Panel datePanel = new Panel();
	Choice yearChoice = new Choice();
	Choice monthChoice = new Choice();
	TextField dayField = new NumField("15",0,0,5);
	TextField timeField = new TextField("22:44:57");
	CheckboxGroup minimisationGroup = new CheckboxGroup();
	Checkbox noMinCheckbox = new Checkbox("None",true,minimisationGroup);
	Checkbox costMinCheckbox = new Checkbox("Cost",false,minimisationGroup);
	Checkbox timeMinCheckbox = new Checkbox("Time",false,minimisationGroup);
	NumField budgetField = new NumField("12345.0",1,0,5);
	
	protected static final String[] MONTHS =
	{
		"January","February","March","April",
		"May","June","July","August",
		"September","October","November","December"
	};

	/**
	 * Constructor. Creates a new dialog box
	 */
	public BudgetDialog(Frame parentFrame) {
		super(parentFrame, "Set Experiment Budgets...");

		// create and setup sub-panels
		Panel minimisePanel = new Panel();
		minimisePanel.add(new Label("Minimise: "));
		minimisePanel.add(noMinCheckbox);
		minimisePanel.add(costMinCheckbox);
		minimisePanel.add(timeMinCheckbox);
		
		Panel budgetPanel = new Panel(new BorderLayout());
		budgetPanel.add(BorderLayout.WEST,new Label("Budget: "));
		budgetPanel.add(BorderLayout.CENTER,budgetField);
		
		Panel deadlinePanel = new EtchedPanel("Deadline: ",new BorderLayout());
		// Adds 18 year entries; a Choice selects its first item by default, so the first year
		// starts selected.
		for (int i=2003;i<=2020;i++) yearChoice.add(""+i);
		for (int i=0;i<MONTHS.length;i++) monthChoice.add(MONTHS[i]);
		
		deadlinePanel.add(BorderLayout.NORTH,deadlineCheckbox);
		deadlineCheckbox.addItemListener(this);

		// Choice indexes are zero-based, so index 8 is September.
		monthChoice.select(8); // Sept
		datePanel.add(new Label("Date: "));
		datePanel.add(dayField);
		datePanel.add(monthChoice);
		datePanel.add(yearChoice);
		datePanel.add(new Label("Time (24 Hour Format - HH:MM:SS): "));
		datePanel.add(timeField);
		deadlinePanel.add(BorderLayout.SOUTH,datePanel);
		
		// build the dialog
		contentPanel.setLayout(new BorderLayout());
		
		// deadline panel goes on top
		Panel topPanel = new Panel(); 
		topPanel.add(deadlinePanel);
		Panel bottomPanel = new Panel(new GridLayout(2,1)); 
		bottomPanel.add(minimisePanel);
		bottomPanel.add(budgetPanel);
		contentPanel.add(BorderLayout.NORTH,topPanel);		
		contentPanel.add(BorderLayout.SOUTH,bottomPanel);
		
		pack();
	}

	/**
	 * ItemListener method
	 */ 
	public void itemStateChanged(ItemEvent ie) {

		if (ie.getSource() == deadlineCheckbox) {
			// getDeadline ignores the date fields whenever this box is unchecked, whatever the
			// panel's enabled state.
			datePanel.setEnabled(deadlineCheckbox.getState());

		}
	}

	public long getDeadline()
	{
		// -1 means no deadline, and a parse failure below also returns -1, so callers cannot tell
		// the two apart.
		if (!deadlineCheckbox.getState()) return -1;
		try
		{
			// The month gets 1 added because the index is zero-based; with the defaults this gives
			// "15-9-<year> 22:44:57". SimpleDateFormat parses leniently by default, so a day of 31
			// in September rolls over to 1 October.
			String dateString = dayField.getText()+"-"+(1+monthChoice.getSelectedIndex()) + "-" + yearChoice.getSelectedItem() + " "+timeField.getText();
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Date date = format.parse(dateString);
			return date.getTime();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return -1;
	}

	public String getMinimisation()
	{
		// The group is exclusive, so at most one of these is true; "None" falls through to
		// "default".
		if (costMinCheckbox.getState()) return "cost";
		if (timeMinCheckbox.getState()) return "time";
		return "default";
	}
	
	public String getBudget()
	{
		// Returned as raw text; parsing is left to the caller.
		return budgetField.getText();
	}
	
	public void setMinimisation(boolean canChange)
	{
		// Only enables or disables the radio buttons; the current selection is kept.
		noMinCheckbox.setEnabled(canChange);
		costMinCheckbox.setEnabled(canChange);
		timeMinCheckbox.setEnabled(canChange);
	}
	


	
}
