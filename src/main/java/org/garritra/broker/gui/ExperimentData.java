package org.garritra.broker.gui;

/**
 * The experiment's settings as the broker last reported them: what is minimised, the budget, the
 * deadline and whether the experiment is feasible. "None" until the broker has sent a value.
 */
public class ExperimentData
{
    public String minField = "None";
    public String budget = "None";
    public String deadline = "None";
    public String feasibility = "None";
}
// of class
