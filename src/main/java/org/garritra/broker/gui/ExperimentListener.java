package org.garritra.broker.gui;

/**
 * Told when the experiment's settings have been read again from the broker.
 */
public interface ExperimentListener
{
    public void experimentDataRefreshed( ExperimentData expData);
}
// of interface ExperimentListener
